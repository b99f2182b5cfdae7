package com.beldelia.common.database;

/**
 * Outcome of a statement that returns no rows.
 */
public class QueryResult {

	public boolean error = false;
	public String errorMessage = "";
	public Exception exception = null;

	public static QueryResult error(String message) {
		QueryResult result = new QueryResult();
		result.error = true;
		result.errorMessage = message;
		return result;
	}
}
