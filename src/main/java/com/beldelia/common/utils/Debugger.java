/*
 * Sends every log line to the console and, once init has opened the SQLite file, also queues it as
 * a row in srl_logs. init makes the tables, keeps one row in srl_signal and starts a heartbeat
 * thread that renews that row's time every 3 seconds. dispose stops the heartbeat and drops the
 * database, so write() falls back to the console alone.
 */
package com.beldelia.common.utils;

import com.beldelia.common.app.SRApp;
import com.beldelia.common.database.DatabaseSQLite;
import com.beldelia.common.database.SRQuery;
import com.beldelia.remote.Data;

import java.io.File;

/**
 * Log lines go to the console and, after init, into data/logs.db (srl_logs), which the viewer
 * reads. While the app runs, a heartbeat row in srl_signal is renewed every 3 seconds.
 */
public class Debugger {

	private static final String file = "data/logs.db";
	/**
	 * Read without the lock by write() and the heartbeat, so it is volatile.
	 */
	private static volatile DatabaseSQLite db = null;
	private static volatile boolean running = false;

	public static synchronized void init(SRApp app) {
		// Closes any earlier database first, so a second init never leaves two heartbeats or two
		// open files.
		dispose();
		new File(file).getAbsoluteFile().getParentFile().mkdirs();
		DatabaseSQLite database = new DatabaseSQLite(file);
		database.readOnly = false;
		CallResult result = database.connect();
		// On failure db stays null and logging stays on the console only.
		if (result.error) {
			System.err.println("Debugger cannot open " + file + ": " + database.connectionError);
			return;
		}
		String status = app.getClass().getSimpleName() + " " + app.version;
		database.execute("create table if not exists srl_logs(tm integer, type integer, msg text)");
		database.execute("create table if not exists srl_signal(tm integer, status text)");
		// The table is emptied before the insert, so it holds one row, which the heartbeat then
		// updates.
		database.execute("delete from srl_signal");
		database.execute("insert into srl_signal(tm,status) values(?,?)", System.currentTimeMillis(), status);
		// db is set only after srl_logs exists, so queued log inserts always have their table.
		db = database;
		running = true;
		Thread heartbeat = new Thread(() -> {
			// After dispose and a new init, running is true again but db is a new object, so the
			// old thread still ends.
			while (running && db == database) {
				database.queue(new SRQuery("update srl_signal set tm=?,status=?", System.currentTimeMillis(), status));
				Utils.sleep(3000);
			}
		}, "Debugger-Heartbeat");
		heartbeat.setDaemon(true);
		heartbeat.start();
	}

	private static void write(int type, String msg) {
		String line = Utils.date() + " " + msg;
		if (type == 1) System.err.println(line);
		else System.out.println(line);
		// A local copy, because dispose may set db to null between the check and the call.
		DatabaseSQLite database = db;
		if (database != null) database.queue(new SRQuery("insert into srl_logs(tm,type,msg) values(?,?,?)", System.currentTimeMillis(), type, msg));
	}

	public static void print(String msg) {
		write(0, msg);
	}

	public static void log(String msg) {
		write(0, msg);
	}

	public static void debug(String msg) {
		// Written only when Data.debug is set; print and log always write.
		if (Data.debug) write(0, msg);
	}

	public static void error(String msg) {
		write(1, msg);
	}

	public static void exception(Exception e) {
		write(1, Utils.stackTraceToString(e));
	}

	/**
	 * Stops the heartbeat and closes the log database; later lines go to the console only.
	 */
	public static synchronized void dispose() {
		running = false;
		DatabaseSQLite database = db;
		db = null;
		if (database != null) database.disconnect();
	}
}
