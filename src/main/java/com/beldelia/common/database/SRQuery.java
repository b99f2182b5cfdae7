package com.beldelia.common.database;

import java.util.concurrent.CompletableFuture;

/**
 * A statement with its values, bound in order. A listener, when set, is completed with the result.
 */
public class SRQuery {

	public String query;
	public Object[] values;
	public CompletableFuture<QueryResult> listener = null;

	public SRQuery(String query, Object... values) {
		this.query = query;
		this.values = values;
	}
}
