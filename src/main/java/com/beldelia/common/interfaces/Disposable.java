package com.beldelia.common.interfaces;

/**
 * A worker that can be told to stop.
 */
public interface Disposable {

	public void dispose();
}
