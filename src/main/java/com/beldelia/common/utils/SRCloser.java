package com.beldelia.common.utils;

import com.beldelia.common.interfaces.Disposable;

/**
 * Closes and disposes quietly: null is skipped and errors are ignored.
 */
public class SRCloser {

	public static void close(AutoCloseable c) {
		try {
			if (c != null) c.close();
		} catch (Exception e) {
		}
	}

	public static void dispose(Disposable d) {
		try {
			if (d != null) d.dispose();
		} catch (Exception e) {
		}
	}
}
