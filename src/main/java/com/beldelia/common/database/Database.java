package com.beldelia.common.database;

import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.SRCloser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * A database connection with a query queue. Subclasses connect and run statements; selects go
 * through getData.
 */
public abstract class Database {

	public String name = "";
	public String connectionString = "";
	public boolean readOnly = true;
	protected volatile boolean connected = false;
	public String connectionError = "";
	protected Connection conn = null;
	protected SRQueryQueue queue = null;

	public abstract CallResult connect();

	public abstract boolean log(String log);

	abstract QueryResult execute(SRQuery q);

	public abstract QueryResult executeBlocked(String query, Object... args);

	public abstract QueryResult executeStructuralQuery(String query);

	public abstract QueryResult batch(SRQueryBatch batch);

	public abstract boolean queue(SRQuery q);

	public abstract boolean queue(SRQueryBatch batch);

	public void close() {
		SRCloser.close(conn);
		conn = null;
	}

	/**
	 * Runs a select with the args bound in order. A failure, or no connection, gives a table with
	 * error set.
	 */
	public GenericTable getData(String query, Object... args) {
		Connection c = conn;
		if (c == null) return GenericTable.error("Not connected: " + name);
		try (PreparedStatement stm = c.prepareStatement(query)) {
			for (int i = 0; i < args.length; i++) stm.setObject(i + 1, args[i]);
			try (ResultSet rs = stm.executeQuery()) {
				return new GenericTable(rs);
			}
		} catch (Exception e) {
			log("getData - " + e.getMessage() + " " + query);
			return GenericTable.error(e.getMessage());
		}
	}
}
