package com.beldelia.common.database;

import com.beldelia.common.utils.CallResult;

/**
 * A SQLite database in a file, e.g. "data/logs.db".
 */
public class DatabaseSQLite extends DBGeneric {

	public DatabaseSQLite(String path) {
		// SQLite takes no credentials; these only pass DBGeneric's check for blank ones.
		super(SQLITE, "", 0, path, "sqlite", "sqlite");
	}

	/**
	 * SQLite fixes read-only when the file is opened (open mode 1), not after, so the flag goes in
	 * with the connection.
	 */
	@Override
	public synchronized CallResult connect() {
		if (readOnly) props.put("open_mode", "1");
		else props.remove("open_mode");
		return super.connect();
	}
}
