/*
 * Polls a SQLite log database and feeds the rows to the GUI log, and reads a heartbeat row to set
 * the status label. The constructor calls GUI.init, opens the database and starts this thread.
 * run() reads once and ends if that fails, then repeats each second. lastLogTime carries the
 * newest row time between reads, and read() pauses or resumes polling.
 */
package com.beldelia.remote.viewer;

import com.beldelia.common.database.DatabaseSQLite;
import com.beldelia.common.database.GenericTable;
import com.beldelia.common.database.SRLogEntry;
import com.beldelia.common.utils.Time;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RemoteViewer extends Thread {

	private SimpleDateFormat     df;
	private SimpleDateFormat     dfTime;
	private DatabaseSQLite       db;
	private long                 lastLogTime = 0;
	/**
	 * Volatile, so a change made by read() from another thread reaches the polling loop.
	 */
	private volatile boolean     read        = true;

	public RemoteViewer() {
		super("BeldeLia Log Viewer");
		GUI.init(this);
		db = new DatabaseSQLite("data/logs.db");
		db.connect();
		df = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
		dfTime = new SimpleDateFormat("HH:mm:ss");
		start();
	}

	@Override
	public void run() {
		if (!readLogs())
			return;
		Time timer = new Time();
		while (true) {
			if (read) {
				readLogs();
				readSignal();				
			}
			// When timer.elapsed reports 4 hours (14,400,000 ms), a marker entry is logged and a
			// collection is requested.
			if(timer.elapsed(4*60*60*1000)){
				GUI.log(new SRLogEntry((byte) 0, System.currentTimeMillis(), "System.GC"));
				System.gc();
			}
			GUI.sleep(1000);
		}
	}

	private boolean readLogs() {
		// Takes up to 50 of the newest rows of each type after lastLogTime, then orders the union
		// by time.
		GenericTable rsp = db.getData("select * from (select ROWID,tm,type,msg from srl_logs where tm>? and type=0 order by tm desc limit 50) " +
				                          "union  select * from (select ROWID,tm,type,msg from srl_logs where tm>? and type=1 order by tm desc limit 50) " +
                                          " order by tm",lastLogTime,lastLogTime);
		if (rsp.error)
			return error("Cannot read log database:" + rsp.errorMessage);

		while (rsp.next()) {
			SRLogEntry e = new SRLogEntry();
			e.type = rsp.getByte("type");
			e.time = rsp.getLong("tm");
			e.id   = rsp.getLong("ROWID");
			String msg = rsp.getString("msg");
			String tm = df.format(new Date(e.time));
			msg = msg.replaceAll("\n", " ");
			e.message= e.id+" "+tm + " " + msg;
			GUI.log(e);
			// Rows arrive in ascending tm, so this ends at the newest time read.
			lastLogTime = e.time;
		}		
		rsp.close();
		return true;
	}

	/**
	 * Always returns false, so callers can write return error(...).
	 */
	private boolean error(final String msg) {
		SRLogEntry er = new SRLogEntry((byte) 1, System.currentTimeMillis(), msg);
		GUI.log(er);
		GUI.status(er.message, false);
		return false;
	}

	private boolean readSignal() {
		GenericTable rsp = db.getData("select tm,status from srl_signal");
		try {
			if (rsp.error)
				return error(rsp.errorMessage);
			if (rsp.isEmpty()) // No signal from app
				return error("Cannot read signal from the app");

			rsp.next();
			long tm = rsp.getLong("tm");
			String status = rsp.getString("status");
			// A heartbeat older than 10 s, e.g. 15,000 ms old, reports the service as down.
			if (tm < System.currentTimeMillis() - 10000) // Signal is old
				return GUI.status("Service is not running", false);
			return GUI.status(" Service is running. "+"["+status + "] -----" + dfTime.format(new Date(tm)), true);
		} catch (Exception e) {
			return error(e.getMessage());
		} finally {
			rsp.close();
		}
	}
	
	public void read(boolean read){
		this.read = read;
	}
	
	public static void main(String[] args) {
		new RemoteViewer();
	}

}
