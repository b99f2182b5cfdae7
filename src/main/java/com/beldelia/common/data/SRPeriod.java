package com.beldelia.common.data;

/**
 * A named polling interval in milliseconds.
 */
public class SRPeriod {

	public String key;
	public int value;

	public SRPeriod(String key, int value) {
		this.key = key;
		this.value = value;
	}
}
