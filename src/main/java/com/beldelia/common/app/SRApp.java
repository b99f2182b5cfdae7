package com.beldelia.common.app;

/**
 * Base of an application: started once, ticked regularly by a Ticker, stopped at the end.
 */
public abstract class SRApp {

	public String version = "";

	public abstract void init();

	public abstract void start();

	public abstract void stop();

	public abstract void tick();
}
