package com.hp.lhagent;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.hp.lhagent";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 58;
  public static final String VERSION_NAME = "";
  // Fields from build type: release
  public static final boolean GENERATE_UNIQUE_DEVICE_ID = true;
  public static final boolean LOGGING = false;
  public static final boolean OPTIONAL_APPS_ENABLED = true;
  public static final boolean SUBMIT_CASE_ENABLED = true;
  public static final boolean SSL_CHECKING = true;
  public static final boolean CERT_PINNING = true;
  public static final boolean ENCRYPT_APP_DATA = true;
  public static final boolean IS_AUTO_UNIT_TESTING = false;
  public static final boolean UN_ENROLL_ON_EXCEEDING_GRACE_PERIOD_ENABLED = true;
  public static final boolean APP_UTIL_COLLECTION_ENABLED = true;
  public static final String AZURE_RESOURCE_ID = "https://graph.windows.net/";
  public static final String AZURE_CLIENT_ID = "YOUR_AZURE_CLIENT_ID";
  public static final String DEV_SERVER = "https://dev.server.example";
  public static final String QA_SERVER = "https://qa.server.example";
  public static final String PREPROD_SERVER = "https://preprod.server.example";
  public static final String PROD_SERVER = "https://prod.server.example";
  public static final int SERVER_TYPE = 3;
  public static final int SERVER_HEARTBEAT_TIMEOUT = 60;
  public static final int JOB_POLLING_CHECK_TIMER_ALARM = 60;
  public static final int POLICY_CHECK_TIMER_ALARM = 60;
  public static final int UN_ENROLL_GRACE_PERIOD = 43200;
  public static final int APP_UTIL_COLLECTION_TIME_PERIOD = 7;
  public static final String PROVISION_PUB_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0wp8J4qDpMDFTe0l1iOKgWV8982OkDJ7utz2OqabykhaJElZM/hfFZJodpdb2YBovDAOPzf8mVdeDYFmPVSe5kyPz9iDSJmGYo1lR8bxhdSWPRMORsoOnbFDu51ED7RIiOK5T1EMKJOJZ/3Kf1UO61j+bDO8RprMbtYvAXdRpOAuIhwdouQUNX05vG0EUkb8p4PgBxh617VshkA8dJB7CVT6rY0qrjtiPQWVxcubrAG2Qb8GsDzwMTNaoNEf54cJDYmUezBLvalTu8Lu0ZLKWasbJSMfSAqW3Ba5tZzBxOMcGBF8LhSHZg3uwSLE7Zn1zZPtfFtFhmbZ/a5fwAqouwIDAQAB";
}
