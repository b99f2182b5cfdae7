/*
 * Reads every row of a select into memory as a list of column-to-value maps, then lets callers
 * step through them with a cursor. Callers call next() before each row, including the first, and
 * read columns through getString, getLong, getInt or getByte. A failed query is a table with error
 * set and no rows, so next() answers false at once.
 */
package com.beldelia.common.database;

import com.beldelia.common.utils.Utils;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The rows of a select, read into memory. Columns are found by name, case aside. Missing values
 * read as 0 or "".
 */
public class GenericTable {

	public boolean error = false;
	public String errorMessage = "";
	/**
	 * Keys are lower-cased column labels, so "ID" and "id" find the same value.
	 */
	private ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
	/**
	 * -1 means before the first row, so a read before the first next() finds no row and gives 0 or
	 * "".
	 */
	private int index = -1;

	public GenericTable() {
	}

	public GenericTable(ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		while (rs.next()) {
			HashMap<String, Object> row = new HashMap<>();
			// If two columns share a label, the later one overwrites the earlier in the map.
			for (int i = 1; i <= md.getColumnCount(); i++) row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
			rows.add(row);
		}
	}

	public static GenericTable error(String message) {
		GenericTable table = new GenericTable();
		table.error = true;
		table.errorMessage = message;
		return table;
	}

	public boolean next() {
		// With 3 rows, index moves 0, 1, 2 and the fourth call answers false without moving.
		if (index + 1 >= rows.size()) return false;
		index++;
		return true;
	}

	public boolean isEmpty() {
		return rows.isEmpty();
	}

	private Object get(String column) {
		if (index < 0 || index >= rows.size()) return null;
		return rows.get(index).get(column.toLowerCase());
	}

	public String getString(String column) {
		Object value = get(column);
		return value == null ? "" : value.toString();
	}

	public long getLong(String column) {
		Object value = get(column);
		// A numeric column is used as is; a text value such as "42" is parsed, and any other text
		// gives 0.
		return value instanceof Number ? ((Number) value).longValue() : Utils.toLong(getString(column));
	}

	public int getInt(String column) {
		// Values outside int range are cut to their low 32 bits by the cast.
		return (int) getLong(column);
	}

	public byte getByte(String column) {
		return (byte) getLong(column);
	}

	public void close() {
		rows.clear();
		index = -1;
	}
}
