package com.beldelia.remote.viewer;

import com.beldelia.common.database.SRLogEntry;

import java.awt.GraphicsEnvironment;

/**
 * Wrapper for managing GUI object
 */
public class GUI{
	
	public static boolean available = false;
	public static RemoteViewer manager;
	public static GUIMain frame;
	
	/**
	 * Sets the manager before the headless check. When headless it returns false and frame stays
	 * null. log and status then check available and never touch the frame.
	 */
	public static boolean init( RemoteViewer manager ) {
		
		GUI.manager = manager;
		
		//Make it possible to unify GUI and non-gui objects
		available = !GraphicsEnvironment.isHeadless();
		if( !available ) {
			System.out.println("GUI is not available");
			return false;
		}
		
		frame = new GUIMain( manager );
		return true;
	}

	/**
	 * Log to the frame, or to the console when no frame is available.
	 *
	 * @param entry
	 */
	public static void log( SRLogEntry entry ){
		
		if( available ) {
			frame.log(entry);
		} else {
			//frame not available
			System.out.println(entry.message);
		}
	}

	/**
	 * Show the status text.
	 *
	 * @param text
	 * @param running
	 * @return running
	 */
	public static boolean status( String text, boolean running ){

		if( available ) {
			frame.status(text,running);
		}
		// Returns running so callers can hand it straight back as their own result.
		return running;
	}
	
	/**
	 * Returns true after the full delay, or false if the thread was interrupted.
	 */
	public static boolean sleep( long delay ) {
		try {
			Thread.sleep(delay);
			return true;
		} catch( InterruptedException e ) {
			e.printStackTrace();
		}
		
		return false;
	}
}
