/*
 * Holds named polling periods as public static SRPeriod fields, each pairing a string key with a
 * millisecond count, and indexes a chosen subset of them by key in one shared ConcurrentHashMap.
 * init() must run before lookups, because it alone fills the map that get() and list() read. get()
 * resolves a key to its period and falls back to NONE, and list() copies the registered periods
 * out. The fields are static but not final, and the map keeps the objects it held when init() ran,
 * so reassigning a field afterwards leaves the map entry unchanged.
 */
package com.beldelia.common.data;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of named polling intervals in milliseconds, looked up by string key. Only periods
 * registered through init() can be found by get() or list().
 */
public class Periods {
	
	/**
	 * 30_000 ms is thirty seconds, the most common value in this class.
	 */
	public static SRPeriod HOST_PING = new SRPeriod("param-period-host-ping", 30_000);
	/**
	 * UNKNOWN and NONE both hold 3,600,000 ms (one hour) but under different keys, so init()
	 * stores them as two separate map entries.
	 */
	public static SRPeriod UNKNOWN = new SRPeriod("param-period-unknown", 3600_000);
	public static SRPeriod NONE = new SRPeriod("param-period-none", 3600_000);
	public static SRPeriod SAP_RUNTIME_ERROR_CHECK = new SRPeriod("param-period-sap-runtime-error-check", 60_000);
	public static SRPeriod SCHEDULED_TASK = new SRPeriod("param-period-scheduled-task", 30_000);
	public static SRPeriod DISK = new SRPeriod("param-period-disk", 60_000);
	/**
	 * 24 * 3600_000 = 86,400,000 ms, one day, which still fits in an int.
	 */
	public static SRPeriod OS_LIFETIME = new SRPeriod("param-period-os-lifetime", 24 * 3600_000);
	/**
	 * After init() only this object sits under its key, because MEMORY and SWAP below are the same
	 * object.
	 */
	public static SRPeriod CPU = new SRPeriod("param-period-cpu", 30_000);
	public static SRPeriod MAINTENANCE = new SRPeriod("param-period-maintenance", 60_000);
	
	/**
	 * MEMORY and SWAP are the same object as CPU, not copies, so they share its key and value.
	 * Registering all three leaves one map entry.
	 */
	public static SRPeriod MEMORY = CPU;
	public static SRPeriod SWAP = CPU;
	
	public static SRPeriod CHECK_PROBE_CONNECTION = new SRPeriod("param-period-check-probe-connection", 30_000);
	public static SRPeriod SAP_WORKPROCESS_TABLE_CHECK = new SRPeriod("param-period-sap-wp-table-check", 30_000);
	public static SRPeriod SAP_PROCESS_CHECK = new SRPeriod("param-period-sap-process-check", 30_000);
	public static SRPeriod DB_STATUS_CHECK = new SRPeriod("param-period-db-status-check", 30_000);
	public static SRPeriod DB_CONNECTION_CHECK = new SRPeriod("param-period-db-connection-check", 30_000);
	/**
	 * 24 * 3600_000 = 86,400,000 ms, a full day, which is the longest period used here.
	 */
	public static SRPeriod DB_LICENSE_CHECK = new SRPeriod("param-period-db-license-check", 24 * 3600_000);
	public static SRPeriod DB_USAGE_CHECK = new SRPeriod("param-period-db-usage-check", 300_000);
	public static SRPeriod DB_CPU_MEMORY_CHECK = new SRPeriod("param-period-db-cpu-memory-check", 60_000);
	public static SRPeriod DB_ALERT_CHECK = new SRPeriod("param-period-db-alert-check", 300_000);
	public static SRPeriod DB_PORT_CHECK = new SRPeriod("param-period-db-port-check", 30_000);
	
	public static SRPeriod HOST_PORT_SCAN = new SRPeriod("param-period-host-port-scan", 60_000);
	
	public static SRPeriod VCENTER_ALARM_CHEK = new SRPeriod("param-period-vcenter-alarm-check", 60_000);
	public static SRPeriod VCENTER_HOST_DISCOVERY = new SRPeriod("param-period-vcenter-host-discovery", 300_000);
	public static SRPeriod VCENTER_UPDATE_HOST_VALUES = new SRPeriod("param-period-vcenter-update-host-values", 300_000);
	public static SRPeriod DISK_WRITE_CHECK = new SRPeriod("param-period-disk-write-check", 300_000);
	
	public static SRPeriod CHECK_SERVICE = new SRPeriod("param-period-service-check", 300_000);

	public static SRPeriod CHECK_LATEST_VERSION = new SRPeriod("param-period-check-latest-beldelia-version", 60_000);
	public static SRPeriod CHECK_SAP_RFC_CONNECTION = new SRPeriod("param-period-check-sap-rfc-connection", 60_000);
	/**
	 * 5 * 3600_000 = 18,000,000 ms, five hours.
	 */
	public static SRPeriod CHECK_SAP_SYSTEM_REPORTS = new SRPeriod("param-period-check-sap-system-reports", 5 * 3600_000);
	/**
	 * 600_000 ms is ten minutes. This period is not passed to init(), so get() with its key
	 * returns NONE instead.
	 */
	public static SRPeriod CHECK_SAP_RFC_SETUP = new SRPeriod("param-period-check-sap-rfc-setup", 600_000); 
	public static SRPeriod CHECK_RFC_SDF_MON = new SRPeriod("param-period-check-rfc-sdf-mon", 3600_000);
	
	public static SRPeriod SAP_SM37_BACKGROUND_JOBS = new SRPeriod("param-period-check-sap-jobs", 300_000);
	public static SRPeriod SAP_SM37_STORE_JOBS = new SRPeriod("param-period-sap-store-jobs", 300_000);
	public static SRPeriod SAP_SM37_CANCELLED_JOB_ALERT_CONTROL = new SRPeriod("param-period-cancelled-sap-jobs", 300_000);
	
	public static SRPeriod SAP_ICM_CONTROL = new SRPeriod("param-period-sap-icm-control", 300_000);
	public static SRPeriod SAP_MAIL_ERROR_CHECK = new SRPeriod("param-period-sap-mail-error-control", 300_000);
	public static SRPeriod SAP_UPDATE_ERROR_CHECK = new SRPeriod("param-period-sap-update-error-control", 300_000);

	public static SRPeriod SAP_REMOVE_OLD_JOB_LOGS_FROM_BELDELIA_DATABASE = new SRPeriod("param-period-remove-old-job-logs", 24 * 3600_000);
	
	public static SRPeriod SAP_TABLE_LOCK_COUNT = new SRPeriod("param-period-sap-table-lock-count", 60_000);
	public static SRPeriod SAP_TABLE_LOCK_DATE = new SRPeriod("param-period-sap-table-lock-date", 300_000);
	
	/**
	 * 5 * 3600_000 = 18,000,000 ms. This period is not registered in init(), so a lookup by its
	 * key falls back to NONE.
	 */
	public static SRPeriod BELDELIA_LICENSE_CHECK = new SRPeriod("param-period-beldelia-license-check", 5 * 3600_000);
	/**
	 * 5 * 60_000 = 300,000 ms, five minutes, the same value as the 300_000 literals elsewhere.
	 */
	public static SRPeriod SAP_SOST_WAIT_CHECK = new SRPeriod("param-period-sap-sost-waiting", 5 * 60_000);
	public static SRPeriod SAP_WORKLOAD_DATA_COLLECTOR = new SRPeriod("param-period-sap-workload-collector", 3600_000);
	
	/**
	 * Only the CHECK period of this pair is registered in init(), so get() with this UPDATE key
	 * returns NONE.
	 */
	public static SRPeriod SAP_RFC_DESTINATION_CHECKER_UPDATE = new SRPeriod("param-period-sap-rfc-destination-checker-update", 3600_000);
	public static SRPeriod SAP_RFC_DESTINATION_CHECKER_CHECK = new SRPeriod("param-period-sap-rfc-destination-checker-check", 300_000);
	
	public static SRPeriod SAP_STRUST_CHECK = new SRPeriod("param-period-sap-strust-check", 3600_000);
	
	public static SRPeriod SAP_CHECK_SYSTEM_MESSAGES = new SRPeriod("param-period-sap-check-system-messages", 300_000);
	
	public static SRPeriod SAP_BUFFER_HITRATIO = new SRPeriod("param-period-sap-check-buffer-hit-ratio", 300_000);

	/**
	 * Not registered in init(), so get() by this key yields NONE and list() omits it.
	 */
	public static SRPeriod SAP_TRUSTED_SYSTEMS = new SRPeriod("param-period-sap-check-trusted-systems", 300_000);
	
	public static SRPeriod SAP_SYSTEM_PARAMETERS = new SRPeriod("param-period-sap-system-parameters", 600_000);
	
	/**
	 * Not registered in init(). A lookup by its key yields NONE, which has the same one-hour value
	 * but is a different object with a different key.
	 */
	public static SRPeriod SAP_SYSTEM_TIME = new SRPeriod("param-period-sap-system-time", 3600_000);
	
	/**
	 * 10_000 ms, ten seconds, is the shortest period in this class.
	 */
	public static SRPeriod SAP_CCMS_ST06 = new SRPeriod("param-period-sap-check-ccms-st06", 10_000);
	
	public static SRPeriod SAP_SRTUTIL_ERRORS = new SRPeriod("param-period-sap-check-srtutil-errors", 300_000);
	
	public static SRPeriod CHECK_REMOTE_CONNECTION = new SRPeriod("param-period-check-remote-connection", 300_000);	
	
	public static SRPeriod SAP_SUIM_AUTHORIZATION_CHANGES = new SRPeriod("param-period-sap-check-suim-authorization-changes", 5*60_000);
	
	/**
	 * 24*3600_000 = 86,400,000 ms. Like the three fields after it, this one is absent from init().
	 */
	public static SRPeriod SAP_USER_CHECK = new SRPeriod("param-period-sap-check-users",24*3600_000);
	
	/**
	 * 60*60_000 = 3,600,000 ms, the same hour that 3600_000 writes elsewhere.
	 */
	public static SRPeriod SAP_MODIFICATION_SETTINGS = new SRPeriod("param-period-sap-check-modification-settings", 60*60_000);
	
	public static SRPeriod SAP_GOD_MODE = new SRPeriod("param-period-sap-check-god-mode", 5*60_000);
	
	
	/**
	 * HOURLY is not registered, so get("param-period-check-hourly", ...) returns NONE rather than
	 * this object.
	 */
	public static SRPeriod HOURLY = new SRPeriod("param-period-check-hourly", 3600_000);
	
	/**
	 * Stays empty until init() runs, so every get() before that returns NONE.
	 */
	public static ConcurrentHashMap<String, SRPeriod> periods = new ConcurrentHashMap<String, SRPeriod>();
	
	/**
	 * Safe to call more than once, since re-adding replaces each entry with the same object. The
	 * 50 arguments yield 48 map entries once MEMORY and SWAP collapse into CPU's key.
	 */
	public static void init() {
		// Periods left out of this list stay out of the map, so get() by their key returns NONE
		// and list() omits them.
		add(HOST_PING, UNKNOWN, NONE, 
				SAP_RUNTIME_ERROR_CHECK, 
				SCHEDULED_TASK, 
				MAINTENANCE,
				DISK, OS_LIFETIME, CPU, MEMORY, SWAP,
				CHECK_PROBE_CONNECTION, SAP_WORKPROCESS_TABLE_CHECK, SAP_PROCESS_CHECK,
				DB_STATUS_CHECK, DB_CONNECTION_CHECK, DB_LICENSE_CHECK, DB_USAGE_CHECK, DB_CPU_MEMORY_CHECK, DB_PORT_CHECK,
				HOST_PORT_SCAN,
				VCENTER_ALARM_CHEK, VCENTER_HOST_DISCOVERY, VCENTER_UPDATE_HOST_VALUES,
				DISK_WRITE_CHECK,CHECK_SERVICE,
				CHECK_LATEST_VERSION,
				CHECK_RFC_SDF_MON,
				SAP_SM37_BACKGROUND_JOBS, SAP_SM37_STORE_JOBS, SAP_SM37_CANCELLED_JOB_ALERT_CONTROL,
				SAP_ICM_CONTROL, SAP_MAIL_ERROR_CHECK, SAP_UPDATE_ERROR_CHECK,
				SAP_REMOVE_OLD_JOB_LOGS_FROM_BELDELIA_DATABASE,
				SAP_TABLE_LOCK_COUNT, SAP_TABLE_LOCK_DATE,
				CHECK_SAP_RFC_CONNECTION,
				SAP_SOST_WAIT_CHECK,
				SAP_WORKLOAD_DATA_COLLECTOR,
				SAP_RFC_DESTINATION_CHECKER_CHECK,
				SAP_STRUST_CHECK,
                DB_ALERT_CHECK,
                SAP_CHECK_SYSTEM_MESSAGES,
                SAP_BUFFER_HITRATIO,
                SAP_SYSTEM_PARAMETERS,
                SAP_CCMS_ST06,
                CHECK_REMOTE_CONNECTION,
                SAP_SRTUTIL_ERRORS,
                SAP_SUIM_AUTHORIZATION_CHANGES
		);
	}
	
	/**
	 * An unregistered key returns NONE (one hour), never null. A null key throws, as
	 * ConcurrentHashMap rejects null lookups.
	 */
	public static SRPeriod get(String key, int monitorType) {
		// A key of a period left out of init(), such as HOURLY's, misses here just like a key that
		// no field uses.
		SRPeriod s = periods.get(key);
		if(s == null) return NONE;
		return s;
	}
	
	/**
	 * Returns a fresh list in the map's iteration order, not registration order. Later changes to
	 * the map do not affect it.
	 */
	public static ArrayList<SRPeriod> list(){
		ArrayList<SRPeriod> list = new ArrayList<SRPeriod>();
		// Iterating a ConcurrentHashMap entry set does not throw if init() runs at the same time,
		// and after init() the list holds 48 periods with CPU appearing once.
		for(Map.Entry<String, SRPeriod> e : periods.entrySet())list.add(e.getValue());
		return list;
	}
	
	/**
	 * Entries are keyed by p.key, so a later period with the same key replaces an earlier one.
	 */
	private static void add(SRPeriod... array) {
		// A null element in the array throws NullPointerException when p.key is read, leaving the
		// map holding only the entries added before it.
		for(SRPeriod p : array) periods.put(p.key,p);
	}

}
