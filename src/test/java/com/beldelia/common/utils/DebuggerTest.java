/*
 * Checks that Debugger stores log and error lines, drops debug lines and keeps a heartbeat row in
 * data/logs.db, and that the viewer prints the stored lines and reads the heartbeat. A second test
 * checks the daily log file written by SRFileLogger. Both tests write to fixed paths under the
 * working folder, so rows and files from earlier runs remain, and a nanoTime nonce keeps each
 * run's messages apart.
 */
package com.beldelia.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldelia.common.app.SRApp;
import com.beldelia.common.database.DatabaseSQLite;
import com.beldelia.common.database.GenericTable;
import com.beldelia.remote.viewer.RemoteViewer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * The server's lines reach data/logs.db through Debugger, and the viewer, headless here, prints
 * them and reads the heartbeat.
 */
class DebuggerTest {

	/**
	 * An SRApp with empty lifecycle methods; only its version matters, as it appears in the
	 * heartbeat status "App 9.9".
	 */
	static class App extends SRApp {
		App() {
			version = "9.9";
		}

		public void init() {
		}

		public void start() {
		}

		public void stop() {
		}

		public void tick() {
		}
	}

	/**
	 * Polls up to 100 times with 100 ms sleeps, about 10 seconds, then returns one last check so a
	 * late success still counts.
	 */
	private static boolean waitFor(java.util.function.BooleanSupplier condition) {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Utils.sleep(100);
		return condition.getAsBoolean();
	}

	@Test
	void viewerShowsDebuggerLinesAndHeartbeat() throws Exception {
		String nonce = String.valueOf(System.nanoTime());
		Debugger.init(new App());
		Debugger.log("hello viewer " + nonce);
		Debugger.error("boom " + nonce);
		Debugger.debug("hidden " + nonce);

		DatabaseSQLite db = new DatabaseSQLite("data/logs.db");
		db.readOnly = false;
		db.connect();
		// Debugger writes asynchronously, so the row is polled for rather than read at once.
		assertTrue(waitFor(() -> db.getData("select msg from srl_logs where msg=?", "boom " + nonce).next()));
		GenericTable errors = db.getData("select type from srl_logs where msg=?", "boom " + nonce);
		errors.next();
		// Lines logged with error are stored with type 1.
		assertEquals(1, errors.getByte("type"));
		assertTrue(db.getData("select msg from srl_logs where msg=?", "hidden " + nonce).isEmpty());
		GenericTable signal = db.getData("select status from srl_signal");
		assertTrue(signal.next());
		assertEquals("App 9.9", signal.getString("status"));

		// System.out is swapped to capture what the viewer prints and restored in finally even if
		// the wait fails.
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		RemoteViewer viewer;
		try {
			viewer = new RemoteViewer();
			assertTrue(waitFor(() -> out.toString().contains("hello viewer " + nonce) && out.toString().contains("boom " + nonce)));
		} finally {
			System.setOut(console);
		}
		// In a headless run the viewer reports that no GUI is available and falls back to printing
		// the lines.
		assertTrue(out.toString().contains("GUI is not available"));

		// readSignal is private, so it is reached by reflection; it returns true while the
		// heartbeat row is fresh.
		Method readSignal = RemoteViewer.class.getDeclaredMethod("readSignal");
		readSignal.setAccessible(true);
		assertTrue((Boolean) readSignal.invoke(viewer));
		Debugger.dispose();
		// After dispose stops the heartbeat, the stored time is set 11 seconds back, which
		// readSignal must treat as stale.
		db.execute("update srl_signal set tm=?", System.currentTimeMillis() - 11000);
		assertFalse((Boolean) readSignal.invoke(viewer));
		db.disconnect();
	}

	@Test
	void fileLoggerWritesDailyFiles() throws Exception {
		String nonce = String.valueOf(System.nanoTime());
		SRFileLogger.logDaily("DebuggerTest", "daily " + nonce);
		// The expected file is logs/<name>_<yyyy-MM-dd>.log for today's date.
		Path file = Path.of("logs", "DebuggerTest_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
		assertTrue(Files.readString(file).contains("daily " + nonce));
	}
}
