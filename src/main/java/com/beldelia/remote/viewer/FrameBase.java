package com.beldelia.remote.viewer;

import com.beldelia.common.database.SRLogEntry;

/**
 * Base-interface
 */
public interface FrameBase{

	/**
	 * Queue a log entry for display.
	 *
	 * @param entry
	 */
	void log( SRLogEntry entry );

	
	/**
	 * Show the status text.
	 *
	 * @param text
	 * @param running
	 */
	void status( String text, boolean running );

}
