/*
 * Wraps one JDBC connection for several database kinds, chosen by a short type code that init maps
 * to a URL and a driver class. connect loads the driver, opens a read-only connection and replaces
 * the query queue with a fresh one bound to this instance. checkConnection reconnects when needed
 * unless an earlier failure flagged credentials. executeBlocked enqueues a query and waits on a
 * future that execute(SRQuery) completes. Errors go to daily log files named from host, type and
 * name, and the last message is kept in connectionError for healthy.
 */
package com.beldelia.common.database;

import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.common.utils.SRCloser;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Utils;

import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class DBGeneric extends Database{
	
	/**
	 * Short type codes passed to init and compared in connect; typeName gives display names for
	 * only six of them.
	 */
	public final static String HANA = "hdb";
	public final static String ASE = "syb";
	public final static String ORACLE = "ora";
	public final static String DB2 = "db6";
	public final static String MAXDB = "ada";
	public final static String MSSQL = "mss";
	public final static String SQLITE = "sqlite";
	public final static String MYSQL = "mysql";
	
	public String type;
	private String className = "";
	private String user;
	private String password;
	private String host;
	private int port;
	/**
	 * init puts user and password here, adds driver-specific keys and clears everything for
	 * sqlite; values must be non-null because Properties rejects nulls.
	 */
	Properties props = new Properties();
	public String connectionName = "";

	/**
	 * While true, checkConnection returns "Connecting..." at once instead of starting another
	 * attempt.
	 */
	private volatile boolean connecting = false;

	/**
	 * Set on blank credentials or a driver authorization failure; while set, checkConnection
	 * reports an error rather than reconnecting, and only a successful connect clears it.
	 */
	public volatile boolean authError = false;
	
	
	/**
	 * Leaves type, host and credentials unset, so init with arguments must run before connect or
	 * init().
	 */
	public DBGeneric(String connectionName) {
		this.connectionName = connectionName;
	}
	
	public DBGeneric(String type, String host, int port, String name, String user, String password) {
		init(type, host, port, name, user, password);
	}
	
	public void init(String type, String host, int port, String name, String user, String password) {
		this.type = type;
		this.name = name;
		this.user = user;
		this.password = password;
		this.host = host;
		this.port = port;
		props.put("user",user); props.put("password",password);
		// connect sets every connection it opens to read-only while this is true.
		readOnly = true;
		queue = new SRQueryQueue(this);
		switch (type) {
		case MYSQL:{
			connectionString = "jdbc:mysql://"+host+":"+port+"/"+name;
			className = "com.mysql.cj.jdbc.Driver";
			break;
		}
		case SQLITE:{
			connectionString = "jdbc:sqlite:"+this.name;
			className = "org.sqlite.JDBC";
			// The sqlite URL is just the file name, and clearing drops the user and password added
			// above.
			props.clear();
			break;
		}
		case ASE:{
			connectionString = "jdbc:sybase:Tds:"+host+":"+port+"/"+name;
			className = "com.sybase.jdbc4.jdbc.SybDriver";
			props.put("ENCRYPT_PASSWORD", "true");
			break;
		}
		case HANA:{
			connectionString = "jdbc:sap://"+host+":"+port;
			className = "com.sap.db.jdbc.Driver";
			props.put("nonBlockingIO", "false");
			break;
		}
		case ORACLE:{
			connectionString = "jdbc:oracle:thin:@//"+host+":"+port+"/"+name;
			className = "oracle.jdbc.OracleDriver";
			break;
		}
		case MSSQL:{
			// SQL Server takes the database name and encryption flags inside the URL itself.
			connectionString = "jdbc:sqlserver://"+host+":"+port+";databaseName="+name+";encrypt=true;trustServerCertificate=false;";
			className = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
			break;
		}
		default:
			break;
		}
		
		
	}
	
	/**
	 * Returns null for sqlite, mysql and any unknown code, so typeAllowed rejects those.
	 */
	public static String typeName(String type) {
		switch (type) {
		case ASE: return "SyBase";
		case HANA: return "Hana";
		case ORACLE: return "Oracle";
		case DB2: return "DB2";
		case MAXDB: return "MaxDB";
		case MSSQL: return "MsSQL";
		}
		return null;
	}
	
	public static boolean typeAllowed(String type) {
		return typeName(type)!= null;
	}

	/**
	 * Reapplies the stored settings, for example after updateInfo, to rebuild the URL and the
	 * queue.
	 */
	public void init() {
		init(type, host, port, name, user, password);
	}
	
	/**
	 * Only props and fields change; the URL keeps the old port until init() runs, and an open
	 * connection is unaffected.
	 */
	public  void updateInfo(String user, String password, int port) {
		if(!user.equals(this.user)) props.put("user",user);
		if(!password.equals(this.password)) props.put("password",password);
		this.user = user;
		this.password = password;
		this.port = port;
	}
	
	public void disconnect() {
		connected = false;
		close();
	}
	
	@Override
	public synchronized CallResult connect() {
		connected = false;
		connecting = true;
		log("Connecting...");
		close();
		// Blank credentials fail before any driver call and set authError, which stops
		// checkConnection from retrying.
		if(user.isBlank() || password.isBlank()) {
			this.authError = true;
			this.connecting =false;
			return error("Connect.Credentials are not set",null);
		}
		try {
			Class.forName(this.className);
			conn = DriverManager.getConnection(this.connectionString, props);
			if (conn == null) {
				Debugger.print("Cannot connect to database:" + name);
				return error("Cannot connect to database Host:"+host+"/"+port+" DB:" +name,null);
			}
			if(type.equals(HANA)) conn.setClientInfo("APPLICATION", "BeldeLia");
			if(readOnly) conn.setReadOnly(true);
			connected = true;
			connecting = false;
			connectionError = "";
			this.authError = false;
			log("Connected");
			Debugger.print("Connected Database:" + name);
			if(queue !=null) queue.dispose();
			queue = new SRQueryQueue(this);
			queue.init();
			return CallResult.success();
		}catch(Exception e) {
			String errName = e.getClass().getName();
			// Authorization failures are recognised by exception class name because driver classes
			// are not imported; a HANA driver exception whose message holds [414] counts as well.
			if(errName.equals("com.sap.db.jdbc.exceptions.SQLInvalidAuthorizationSpecExceptionSapDB")
					|| errName.contains("Authorization")) {
				this.authError = true;
			}else if(errName.equals("com.sap.db.jdbc.exceptions.JDBCDriverException") && e.getMessage().contains("[414]")) {
				this.authError = true;
			}
			close();
			return error("Connect.Exception.Cannot connect to database", e);
		}finally {
			connecting = false;
		}
	}
	
	public String logFileName() {
		return "dbconnector_"+host+"_"+type+"_"+name;
	}
	
	/**
	 * Marks the instance disconnected and logs the message; with an exception it appends the
	 * exception message and writes the stack trace to a separate "_ST" log. The returned
	 * CallResult carries the short message while connectionError keeps the longer one.
	 */
	private CallResult error(String error, Exception e) {
		connected = false;
		connecting =false;
		String err = error;
		SRFileLogger.logDaily(logFileName(),"ERROR "+type+" - "+name+" - "+user+" -- "+err);
		if(e != null) {
			err += " "+e.getMessage();
			String stLog = "\n-------------------------------- "+type+" - "+name+" - "+user+" -- "+err+"\n"+Utils.stackTraceToString(e);
			SRFileLogger.logDaily(logFileName()+"_ST", stLog);
		}
		connectionError = err;
		return CallResult.error(error, e);
	}
	
	@Override
	public boolean log(String log){
		SRFileLogger.logDaily(logFileName(),type+" - "+name+" - "+user+" -- "+log);
		return true;
	}
	
	/**
	 * Order matters: return if a connect is running, reconnect when not connected, test isValid(0)
	 * (zero means no timeout), then call getCatalog as a basic access probe.
	 */
	public CallResult checkConnection() {
		if(connecting) return CallResult.error("Connecting...");
		if(conn == null || !connected) {
			if(this.authError) {
				return error("Connector.Authentication error", null);
			}
			CallResult c = connect();
			if(c.error) return c;
		}
		try {
			if(!conn.isValid(0)) {
				close();
				return error("Database connection is not valid", null);
			}
		}catch(Exception e) {
			close();
			return error("Database connection is not valid", e);
		}
		//--- VALIDATE IF YOUR ACCOUNT HAS BASIC ACCESS ...
		try {	
			conn.getCatalog();
		}catch(Exception e) {
			return error(e.getMessage(), e);
		}
		return CallResult.success("Healthy");
	}
	
	/**
	 * Reports only the last recorded state and never touches the connection.
	 */
	public CallResult healthy() {
		if(!connected) {
			return CallResult.error(connectionError);
		}
		return CallResult.success();
	}
	
	/**
	 * Returns JSON with a "tables" array whose objects hold each table name under "n"; every
	 * filter is null, so all catalogs and schemas are listed, and an SQLException yields a JSON
	 * error string instead.
	 */
	public String getAllTables() {
		SRJson json = new SRJson();
		SRJsonNode array = json.addArray("tables");
		ResultSet rs = null;
	
        try {
			DatabaseMetaData md = conn.getMetaData();
			  rs = md.getTables(null, null, null, null);
			  while (rs.next()) {
			    SRJsonNode obj = new SRJsonNode("table");
			    obj.add("n", rs.getString("Table_NAME"));
			    array.addToArray(obj);
			  }
			  
		} catch (SQLException e) {
			e.printStackTrace();
			return JsonUtils.error("Error while getting database list");
		} finally {
			SRCloser.close(rs);
		}
		
		return json.toString();
	}
	
	@Override
	QueryResult execute(SRQuery q) {
		QueryResult res = execute(q.query, q.values);
		if(q.listener != null) q.listener.complete(res);
		return res;
	}
	
	@Override
	public QueryResult executeBlocked(String query,Object... args) {
		log("ExecuteBlocked - "+query);
		SRQuery q = new SRQuery(query,args);
		q.listener = new CompletableFuture<>();
		queue(q);
		log("ExecuteBlocked -  Added to queue"+query);
		try {
			return q.listener.get(120,TimeUnit.SECONDS);
		}catch(TimeoutException e) {
			return QueryResult.error("Database timeout exceeded");
		} catch (Exception e) {
			return QueryResult.error("Interrupted: "+Utils.exception(e));
		}
	};
	
	
	/**
	 * Binds each argument by its runtime class, e.g. ("a", 5, null) gives setString(1,"a"),
	 * setInt(2,5), setString(3,""); unlisted classes are bound as String.valueOf text. Runs
	 * executeUpdate, so no rows come back, and failures are stored in the result rather than
	 * thrown.
	 */
	public QueryResult execute(String query,Object... args) {
		QueryResult result = new QueryResult();
		PreparedStatement stm = null;
		try {
			stm = conn.prepareStatement(query);
			int n =0;
			for(Object arg : args) {
				// This local shadows the type field.
				String type = "String";
				if(arg != null) type = arg.getClass().getSimpleName();
				else arg ="";
				switch(type) {
				case "String" : {stm.setString(n+1, String.valueOf(arg)); break;}
				case "Byte" : {stm.setByte(n+1, (byte)arg); break;}
				case "Integer" : {stm.setInt(n+1, (int)arg); break;}
				case "Long" : {stm.setLong(n+1, (long)arg); break;}
				default:
					stm.setString(n+1, String.valueOf(arg));
				}
				n++;
			}
			stm.executeUpdate();
			stm.close();
			result.error = false;
		} catch (Exception e) {
			result.error = true;
			result.errorMessage = e.getMessage();
			result.exception = e;
			SRCloser.close(stm);
			Debugger.debug(e.getMessage()+" "+query);
		}
		return result;
	}

	@Override
	public QueryResult executeStructuralQuery(String query) {
		QueryResult rs = new QueryResult();
		return rs;
	}

	@Override
	public QueryResult batch(SRQueryBatch batch) {
		return QueryResult.error("Not implemented");
	}

	public DBGeneric setConnectionError(String msg) {
		connected = false;
		connectionError = msg;
		return this;
	}
	
	/**
	 * Case-insensitive lookup that returns the name as the database spells it, e.g. "users"
	 * finding "USERS"; returns "" when absent or on error.
	 */
	public String safeTableName(String tableName) {
		ResultSet rs = null;
		try {
			DatabaseMetaData md = conn.getMetaData();
		  	rs = md.getTables(null, null, null, null);
		  	String tbl = "";
		  	while (rs.next()) {
		  		tbl = rs.getString("Table_NAME");
		  		if(tbl.equalsIgnoreCase(tableName)) {
		  			return tbl;
		  		}
		  	}
		}catch(Exception e) {
			e.printStackTrace();
		} finally {
			SRCloser.close(rs);
		}
		return "";
	}
	
	@Override
	public boolean queue(SRQuery q) {
		// Rejects only when disconnected and more than 1000 queries are already queued.
		if(!connected && queue != null && queue.size() > 1000) {
			error("Cannot add query to queue because connected=false",null);
			return false;
		}
		if(q==null) {
			Debugger.error(name+" Query = null");
			return false;
		}
		if(queue == null) {
			Debugger.error(name+" Queue is not started");
			return false;
		}
		queue.add(q);
		return true;
	};

	public boolean isConnected() {
		return connected;
	}

	@Override
	public boolean queue(SRQueryBatch batch) {
		return false;
	};

}
