package com.beldelia.common.host;

/**
 * Active alert counts by severity, as an agent reports them.
 */
public class SRAlertCount {

	public volatile int unknown = 0;
	public volatile int info = 0;
	public volatile int warning = 0;
	public volatile int critical = 0;
	public volatile int fatal = 0;
}
