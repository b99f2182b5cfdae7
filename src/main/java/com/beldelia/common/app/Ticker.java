package com.beldelia.common.app;

import com.beldelia.common.utils.Utils;

/**
 * Daemon thread that calls the app's tick() once a second.
 */
public class Ticker extends Thread {

	private SRApp app;

	public Ticker(SRApp app) {
		super("Ticker");
		this.app = app;
		setDaemon(true);
		start();
	}

	@Override
	public void run() {
		while (true) {
			Utils.sleep(1000);
			app.tick();
		}
	}
}
