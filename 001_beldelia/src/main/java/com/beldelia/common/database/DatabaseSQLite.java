package com.beldelia.common.database;

/**
 * A SQLite database in a file, e.g. "data/logs.db".
 */
public class DatabaseSQLite extends DBGeneric {

	public DatabaseSQLite(String path) {
		// SQLite takes no credentials; these only pass DBGeneric's check for blank ones.
		super(SQLITE, "", 0, path, "sqlite", "sqlite");
	}
}
