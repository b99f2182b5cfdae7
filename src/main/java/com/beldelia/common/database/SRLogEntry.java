package com.beldelia.common.database;

/**
 * One log line: type 0 is debug, 1 is error; time in ms.
 */
public class SRLogEntry {

	public byte type = 0;
	public long time = 0;
	public long id = 0;
	public String message = "";

	public SRLogEntry() {
	}

	public SRLogEntry(byte type, long time, String message) {
		this.type = type;
		this.time = time;
		this.message = message;
	}
}
