/*
 * Checks the database layer against a SQLite file in a per-test temporary folder and against the
 * local MySQL server at localhost:3306. The SQLite tests cover bound arguments, queued and blocked
 * writes, reading rows through GenericTable, table listing and the read-only default. The MySQL
 * tests cover refused or failed logins and reconnection after the server kills a session. Each
 * test opens and closes its own connections, so no state is shared between them.
 */
package com.beldelia.common.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldelia.common.utils.CallResult;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DBGenericTest {

	/**
	 * JUnit fills this non-static field with a fresh directory for each test method, so every test
	 * starts from an empty database file.
	 */
	@TempDir
	Path dir;

	@Test
	void executesBoundArgsQueuesAndReadsTables() {
		DatabaseSQLite db = new DatabaseSQLite(dir.resolve("t.db").toString());
		// Connections are read-only unless told otherwise, as readOnlyUnlessTold shows, so this
		// must be cleared before any create or insert.
		db.readOnly = false;
		assertFalse(db.connect().error);
		assertFalse(db.execute("create table sr_users(id integer, name text)").error);
		assertFalse(db.execute("insert into sr_users values(?,?)", 1, "alice").error);
		// queue takes a ready SRQuery (here with a Long id) and only reports whether it was
		// accepted, not whether the insert ran.
		assertTrue(db.queue(new SRQuery("insert into sr_users values(?,?)", 2L, "bob")));
		// The blocked query waits behind the queued one, so both are in when it returns.
		assertFalse(db.executeBlocked("insert into sr_users values(?,?)", 3, "carol").error);

		// With the bound 1, the rows with ids 2 and 3 match and alice is left out, so the cursor
		// should yield bob, then carol, then nothing.
		GenericTable t = db.getData("select id,name from sr_users where id>? order by id", 1);
		assertTrue(t.next());
		// "ID" and "Name" differ in case from the selected columns, so GenericTable column lookup
		// is expected to ignore case.
		assertEquals(2, t.getInt("ID"));
		assertEquals("bob", t.getString("Name"));
		assertTrue(t.next());
		assertEquals("carol", t.getString("name"));
		assertFalse(t.next());

		// getAllTables returns JSON text rather than a structure, with each table as an object
		// holding its name under "n".
		assertTrue(db.getAllTables().startsWith("{\"tables\":["));
		assertTrue(db.getAllTables().contains("{\"n\":\"sr_users\"}"));
		// The upper-case name maps to the table's stored name, and a name with no table maps to
		// "".
		assertEquals("sr_users", db.safeTableName("SR_USERS"));
		assertEquals("", db.safeTableName("sr_company"));
		// The lookup holds no read open, so another connection can write.
		DatabaseSQLite other = new DatabaseSQLite(dir.resolve("t.db").toString());
		other.readOnly = false;
		other.connect();
		assertFalse(other.execute("insert into sr_users values(?,?)", 4, "dave").error);
		assertEquals("Healthy", db.checkConnection().message);

		// A failing query is expected to return an empty GenericTable flagged with error rather
		// than throw, and so is a failing execute.
		GenericTable failed = db.getData("select id from sr_company");
		assertTrue(failed.error);
		assertTrue(failed.isEmpty());
		assertTrue(db.execute("insert into sr_company values(1)").error);

		db.disconnect();
		// Once disconnected, both the health check and further reads report an error instead of
		// reconnecting on their own.
		assertTrue(db.healthy().error);
		assertTrue(db.getData("select id from sr_users").error);
	}

	@Test
	void readOnlyUnlessTold() {
		DatabaseSQLite writer = new DatabaseSQLite(dir.resolve("r.db").toString());
		writer.readOnly = false;
		writer.connect();
		writer.execute("create table srl_logs(msg text)");
		DatabaseSQLite reader = new DatabaseSQLite(dir.resolve("r.db").toString());
		// The reader keeps the default, so it can connect and select but is expected to have its
		// insert refused.
		assertFalse(reader.connect().error);
		assertTrue(reader.execute("insert into srl_logs values(?)", "x").error);
		assertFalse(reader.getData("select msg from srl_logs").error);
	}

	@Test
	void refusesBlankCredentialsAndFailedLogin() {
		// A password of one space is treated as not set: connect fails before trying the server,
		// sets authError and gives the shown message.
		DBGeneric blank = new DBGeneric(DBGeneric.MYSQL, "localhost", 3306, "beldelia", "beldelia", " ");
		CallResult result = blank.connect();
		assertTrue(result.error);
		assertTrue(blank.authError);
		assertEquals("Connect.Credentials are not set", result.message);

		DBGeneric wrong = new DBGeneric(DBGeneric.MYSQL, "localhost", 3306, "beldelia", "beldelia", "wrong-password");
		assertTrue(wrong.connect().error);
		assertFalse(wrong.isConnected());
		assertTrue(wrong.getData("select 1").error);

		// updateInfo replaces the login details on the same object, so the next connect uses them
		// without building a new DBGeneric.
		wrong.updateInfo("beldelia", "DB_PASSWORD_PLACEHOLDER", 3306);
		assertFalse(wrong.connect().error);
		assertFalse(wrong.getData("select 1").error);
		wrong.disconnect();
	}

	@Test
	void checkConnectionMakesADroppedConnectionAgain() {
		DBGeneric db = new DBGeneric(DBGeneric.MYSQL, "localhost", 3306, "beldelia", "beldelia", "DB_PASSWORD_PLACEHOLDER");
		assertFalse(db.connect().error);
		// connection_id() gives the server's id for db's own session, which the second connection
		// then kills.
		GenericTable id = db.getData("select connection_id() id");
		id.next();
		DBGeneric killer = new DBGeneric(DBGeneric.MYSQL, "localhost", 3306, "beldelia", "beldelia", "DB_PASSWORD_PLACEHOLDER");
		killer.readOnly = false;
		killer.connect();
		// The server drops db's session without db being told, so db still holds a dead
		// connection.
		QueryResult kill = killer.execute("kill connection " + id.getLong("id"));
		assertFalse(kill.error, kill.errorMessage);
		killer.disconnect();
		// DatabaseKeepAlive's round finds the connection dropped; the next one makes it again.
		assertTrue(db.checkConnection().error);
		assertEquals("Healthy", db.checkConnection().message);
		assertFalse(db.getData("select 1").error);
		db.disconnect();
	}

	@Test
	void typesAllowed() {
		// typeName gives a display name for a type constant; typeAllowed accepts MSSQL but rejects
		// MYSQL and unknown strings.
		assertEquals("Hana", DBGeneric.typeName(DBGeneric.HANA));
		assertTrue(DBGeneric.typeAllowed(DBGeneric.MSSQL));
		assertFalse(DBGeneric.typeAllowed(DBGeneric.MYSQL));
		assertFalse(DBGeneric.typeAllowed("xyz"));
	}
}
