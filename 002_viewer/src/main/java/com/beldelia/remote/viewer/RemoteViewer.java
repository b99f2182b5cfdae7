/*
 * Read-only viewer thread that polls the SQLite log database once a second and pushes new rows to
 * the GUI wrapper. It also builds a status line from the service's signal table. The constructor
 * sets up the GUI first, then opens the database and starts the thread. Reading can be paused
 * through read, which the tray code switches off when the window is hidden; the database still
 * gets its tick every tenth loop.
 */
package com.beldelia.remote.viewer;

import com.beldelia.common.database.DatabaseSQLite;
import com.beldelia.common.database.QueryResult;
import com.beldelia.common.database.SRLogEntry;
import com.beldelia.common.utils.Time;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Simple read/only log viewer
 */
public class RemoteViewer extends Thread{
	private SimpleDateFormat df;
	private SimpleDateFormat dfTime;
	private DatabaseSQLite db;
	/**
	 * Timestamp of the newest row already shown; each query asks only for rows after it.
	 */
	private long lastLogTime = 0l;
	private volatile boolean read = true;
	private long tick = 0l;
	
	public RemoteViewer(){
		super("BeldeLia Log Viewer");

		GUI.init( this );
		this.db = new DatabaseSQLite("logs");
		
		this.db.connect();
		this.df = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
		this.dfTime = new SimpleDateFormat("HH:mm:ss");
		
		start();
	}
	
	public void run() {
		
		// If the first read fails, the thread ends and the viewer stops polling.
		if( !readLogs() ) return;
		
		Time trun = new Time();
		//main viewer loop
		while( true ) {
			
			if( this.read ) {
				//Read the logs
				readLogs();
				
				//Read current status
				readSignal();
			}
			
			// With the one-second sleep below, the modulo check makes the database tick roughly
			// every 10 seconds.
			this.tick++;
			
			//Tick the database every 10 loops
			if( this.tick%10==0 )
				this.db.tick();
			
			// The argument 4*3600*1000 is 14,400,000 ms, which is four hours.
			if( trun.elapsed(4*3600*1000)) {
				//call the gc
				GUI.log(new SRLogEntry( (byte) 0,System.currentTimeMillis(),"System.GC"));
				System.gc();
			}
			
			//Sleep 1 sec
			GUI.sleep(1000);	
		}
	}
	
	private boolean readLogs() {
		// Takes at most the 50 newest info rows (type 0) and the 50 newest error rows (type 1)
		// after lastLogTime. The union is then ordered by time ascending, so the last row read is
		// the newest.
		QueryResult rs = this.db.select("select * from (select ROWID,tm,type,msg from srl_logs where tm>? and type=0 order by tm desc limit 50) union " + 
				" select * from (select ROWID,tm,type,msg from srl_logs where tm>? and type=1 order by tm desc limit 50) " + 
				" order by tm", this.lastLogTime,this.lastLogTime);
		
		if( rs.error ) {
			rs.close();
			return error("Cannot read log database:"+rs.errorMessage);
		}
		SRLogEntry l;
		String s;
		
		while( rs.next() ) {
			l = new SRLogEntry();
			l.type = rs.getByte("type");
			l.time = rs.getLong("tm");
			l.id = rs.getLong("ROWID");
			
			s = rs.getString("msg");
			
			String tm = this.df.format(new Date(l.time));
			s = s.replaceAll("\n", " ");
			
			// The shown line is the row id, the formatted time and the message, with newlines
			// turned into spaces so each entry stays on one line.
			l.message = l.id+" "+tm+" "+s;
			
			//add message
			GUI.log(l);
			
			// Rows arrive oldest first, so after the loop this holds the newest timestamp read.
			this.lastLogTime = l.time;
		}
		rs.close();
		
		return true;
	}
	
	private boolean error( String s ) {
		
		// Shows the message both in the error area and as a red status. It returns false so
		// callers can return it directly.
		SRLogEntry entry = new SRLogEntry((byte) 1,System.currentTimeMillis(),s);
		GUI.log(entry);
		GUI.status(entry.message,false);
		return false;
	}
	
	private boolean readSignal() {
		
		QueryResult rs = this.db.select("select tm,status from srl_signal");
		try {
			if( rs.error ) {
				return error( rs.errorMessage);			
			}
			
			if( rs.isEmpty() ) {
				return error( "Cannot read signal from the app");
			}
			rs.next();
			
			long time = rs.getLong("tm");
			String status = rs.getString("status");
			
			// A signal older than 10 seconds counts as stopped; for example, with the clock at
			// 100000 ms, a tm of 89000 is below 90000.
			if( time<System.currentTimeMillis()-10*1000 ) {
				return GUI.status( "Service is not running", false );
			}
			
			return GUI.status( " Service is running. ["+status+"] -----"+ this.dfTime.format(new Date(time)), true );
		} catch( Exception e ) {
			return error( e.getMessage() );
		} finally {
			rs.close();
		}
	}
	
	/**
	 * Enable/Disable the read of the logs
	 *
	 * @param status
	 */
	public void read( boolean status ) {
		this.read = status;
	}
	
	public static void main( String[] args ) {
		new RemoteViewer();
	}
}
