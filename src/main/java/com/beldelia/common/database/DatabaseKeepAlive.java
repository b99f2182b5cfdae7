package com.beldelia.common.database;

import com.beldelia.common.utils.Utils;

/**
 * Checks the connection every 30 seconds; checkConnection() makes a dropped one again.
 */
public class DatabaseKeepAlive extends Thread {

	private DBGeneric database;

	public DatabaseKeepAlive(DBGeneric database) {
		super("DatabaseKeepAlive-" + database.name);
		this.database = database;
		setDaemon(true);
		start();
	}

	@Override
	public void run() {
		while (true) {
			Utils.sleep(30000);
			database.checkConnection();
		}
	}
}
