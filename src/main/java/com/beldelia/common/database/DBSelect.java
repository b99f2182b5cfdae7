/*
 * Callback contract: completed receives a QueryResult and returns a boolean.
 */
package com.beldelia.common.database;

public interface DBSelect {

	public boolean completed(QueryResult result);
}
