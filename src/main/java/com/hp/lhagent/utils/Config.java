/*
 * Holds the agent's build settings: feature switches, four server base URLs with a SERVER_TYPE
 * number, and timer, grace-period and collection values. The final fields are compile-time
 * constants copied into each caller, while the non-final statics can be reassigned at runtime by
 * any code and the new value is then seen process-wide.
 */
package com.hp.lhagent.utils;

public class Config{
	
	public static final String PROVISION_PUB_KEY =
		        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0wp8J4qDpMDFTe0l1iOKgWV8982OkDJ7utz2OqabykhaJElZM/hfFZJodpdb2YBovDAOPzf8mVdeDYFmPVSe5kyPz9iDSJmGYo1lR8bxhdSWPRMORsoOnbFDu51ED7RIiOK5T1EMKJOJZ/3Kf1UO61j+bDO8RprMbtYvAXdRpOAuIhwdouQUNX05vG0EUkb8p4PgBxh617VshkA8dJB7CVT6rY0qrjtiPQWVxcubrAG2Qb8GsDzwMTNaoNEf54cJDYmUezBLvalTu8Lu0ZLKWasbJSMfSAqW3Ba5tZzBxOMcGBF8LhSHZg3uwSLE7Zn1zZPtfFtFhmbZ/a5fwAqouwIDAQAB";
	
	public static final boolean LOGGING = false;
	public static final boolean SUBMIT_CASE = true;
	public static final boolean APP_Util_COLLECTION = true;
	
	/**
	 * These switches are not final, so any code can flip them while the app runs, and every reader
	 * sees the change; the final flags above are fixed at build time.
	 */
	public static boolean USE_AAD = true;
	public static boolean USE_RDC = true;
	public static boolean SSL_CHECKING = true;
	public static boolean CERT_PINNING = true;
	public static boolean ENCRYPT_APP_DATA = true;
	public static boolean IS_AUTO_UNIT_TESTING = false;
	public static long RETRY_GCM_REGISTER_DURATION  = 30000;//30 secs
	//SERVERS
	public static final int SERVER_TYPE = 3;	
	public static final String QA_SERVER 			    = "https://daily.agent-backend.example";
	public static final String DEV_SERVER 			    = "https://regression.agent-backend.example";
	public static final String PREPROD_SERVER 			= "https://stabling.agent-backend.example";
	public static final String PROD_SERVER    			= "https://www.device-portal.example";
	
	public static int SERVER_HEARTBEAT_TIMEOUT = 60;
	
	public static int JOB_POLLING_CHECK_TIMER_ALARM = 60;
	public static int POLICY_CHECK_TIMER_ALARM = 60;
	public static int UN_ENROLL_GRACE_PERIOD = 43200;
	public static int APP_UTIL_COLLECTION_TIME_PERIOD = 7;
	
	/**
	 * As static final booleans these are inlined into callers at compile time, so changing one
	 * takes effect only after every user is recompiled.
	 */
	public static final boolean OPTIONAL_APPS_ENABLED = true;
	public static final boolean UN_ENROLL_ON_EXCEEDING_GRACE_PERIOD_ENABLED = true;
	public static final boolean GENERATE_UNIQUE_DEVICE_ID = true;
	
	public static final long ACTIVATE_DPM_TIMER_DURATION  = 10000;//10 Seconds
}
