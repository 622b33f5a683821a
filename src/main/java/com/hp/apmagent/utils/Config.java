/*
 * Holds build-level settings for the agent as static fields with no methods: feature switches,
 * scheduling periods, timer durations, per-environment server addresses and fixed encoded strings.
 * Fields marked final are compile-time constants that the Java compiler copies into each class
 * that reads them, so an edit takes effect only once those classes are recompiled. The non-final
 * fields are shared, process-wide mutable state that any code may reassign at runtime. They are
 * not volatile, so a write on one thread has no visibility guarantee for readers on another.
 */
package com.hp.apmagent.utils;

public class Config {

    public static final int SERVER_TYPE = 3;
    public static final int BATTERY_INFO_TIME_PERIOD = 10080;
    public static final int STORAGE_INFO_TIME_PERIOD = 1440;
    public static final int MEMORY_EVENT_TIME_PERIOD = 1440;

    /**
     * These switches are constant true or false, so a branch guarded by one of them is fixed when
     * the reading class is compiled, not when the app runs.
     */
    public static final boolean LOGGING = false;
    public static final boolean MEMORY_EVENT_ENABLED = false;
    public static final boolean BATTERY_INFO_ENABLED = true;
    public static final boolean STORAGE_INFO_ENABLED = true;
    public static final boolean NETWORK_UTILIZATION_ENABLED = true;
    public static final boolean SUBMIT_CASE = true;
    public static final boolean APP_Util_COLLECTION = true;
    public static final boolean UN_ENROLL_ON_EXCEEDING_GRACE_PERIOD_ENABLED  = true;
    public static final boolean GENERATE_UNIQUE_DEVICE_ID  = true;
    public static final boolean ENABLE_SAVE_KINESIS_DATA_LOCALLY  = false;
    public static final boolean OPTIONAL_APPS_ENABLED = false;

    /**
     * Unlike the switches above, these are not final: the values here are only the state at class
     * load, and later assignments elsewhere are seen by every later reader.
     */
    public static boolean USE_AAD = true;
    public static boolean USE_RDC = true;
    public static boolean SSL_CHECKING = true;
    public static boolean CERT_PINNING = true;
    public static boolean ENCRYPT_APP_DATA = true;
    public static boolean IS_AUTO_UNIT_TESTING = false;

    public static final long ACTIVATE_DPM_TIMER_DURATION = 10000;
    /**
     * Mutable, unlike the timer duration just above, so it can be changed after class load without
     * rebuilding its readers.
     */
    public static long RETRY_GCM_REGISTER_DURATION = 30000;

    /**
     * Mutable integer periods for scheduling; these declarations give no unit, so check how the
     * scheduling code interprets a value before changing it.
     */
    public static int SERVER_HEARTBEAT_TIMEOUT = 60;
    public static int JOB_POLLING_CHECK_TIMER_ALARM = 60;
    public static int POLICY_CHECK_TIMER_ALARM = 60;
    public static int UN_ENROLL_GRACE_PERIOD = 43200;
    public static int APP_UTIL_COLLECTION_TIME_PERIOD = 7;
    public static int NETWORK_UTILIZATION_TIME_PERIOD = 10080;

    /**
     * One base address per environment, each a full scheme-and-host string with no trailing slash,
     * so a relative path joined to one needs a separator added between them.
     */
    public static final String DEV_SERVER = "https://regression.testcloud.example";
    public static final String PREPROD_SERVER = "https://stabling.testcloud.example";
    public static final String PROD_SERVER = "https://www.maincloud.example";
    public static final String QA_SERVER = "https://daily.testcloud.example";

    /**
     * Fixed encoded string kept on one line; as a compile-time constant it is copied into readers,
     * so replacing it means rebuilding every class that uses it.
     */
    public static final String PROVISION_PUB_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0wp8J4qDpMDFTe0l1iOKgWV8982OkDJ7utz2OqabykhaJElZM/hfFZJodpdb2YBovDAOPzf8mVdeDYFmPVSe5kyPz9iDSJmGYo1lR8bxhdSWPRMORsoOnbFDu51ED7RIiOK5T1EMKJOJZ/3Kf1UO61j+bDO8RprMbtYvAXdRpOAuIhwdouQUNX05vG0EUkb8p4PgBxh617VshkA8dJB7CVT6rY0qrjtiPQWVxcubrAG2Qb8GsDzwMTNaoNEf54cJDYmUezBLvalTu8Lu0ZLKWasbJSMfSAqW3Ba5tZzBxOMcGBF8LhSHZg3uwSLE7Zn1zZPtfFtFhmbZ/a5fwAqouwIDAQAB";

    /**
     * These three values exist here only in encoded form; nothing in this class decodes them, and
     * each reader must handle that step itself.
     */
    public static final String ENCRYPTED_KINESIS_POOL_ID = "o4qzLL48IVFSfqQvXu2Ta4B7aSwkuQ9OanG5RCi7iT8KqkcGyFB2uodayzthpUZV8TTFs1v6oR/YoA65S4rsl8tl7oAoi5o4GnIULHCEnmcBpOtJA0P0TFwTdpEhQwihiorE2V/Og3z/vTt5lyQiENRUzwOmSUryGt78jIxm0LtQI0knrakK1snaTITNBz6OfoZsy0tXTKN3GKHi4kbd/GZwLzQ7oY2KIdq4YcIzYzPzZ4y9pZK/QZK0EVlZbLPRwc7I9G1S+64WypLfGd0X6rOYafroHcaNLANKercazIoC0FRb66xH4HXtInqotglDPahor2KJs9obK5XSE7Griw==";
    public static final String ENCRYPTED_KINESIS_STREAM = "lxPRRCrIO/WvrOafV5Rekh9cIqYRyBa/EKMmRnBh8dD/UMPsk4GFd1qLe6Acqe58///QqcA8rlZThRUca2VlG6lbzB9cv4l1uW+hwZkzLyjlPPGelVH0aFtLAjoV3GJkNxfUVEW8BWlPhGJR2UVfwZFUSPgtHuZF8a9CAqEX+4+0I8ZgyTqAyT67eTUGPHw/Cu0SHNuUox723ZOpMfGZK/qJ4bNGafHuruiCQV69X8MR+Ow+11MQYeTN77nyyfYianBNEAdrS7gTp5ePeA22Z0tDA4wHXzs4tSxsK1A353lK6tRZaGl5tHRthdRrA+P5btqt+5ZDGEUSTLWxIQrp3g==";
    public static final String ENCRYPTED_KINESIS_REGION = "n9xZFsB7iCtPPXzCXum2Cfb2PkZRj4rxUYRC2P1qCbPEodvx3QJx4SpNOweS+7xqrqK8GsG1AONnUDzoE1lcecUi3IX09BGiDTQS0F6VZAtSZHxux4yIn5hOrGuk7+jySx2g86nrD5oQTqWrUIpoolXQDbgDB9uPA8IrZt2Y9pjZtm06wQYnCDjuSXiHMzS0qe78naFvk6gwVnfl7cUIOAaWY5Id43ABSGPToF7b5Zb4qUOlq13cdDiodU2m6Rl+SClha+tFzuJUMapnbOqgKCyl5bISqHMuGfZQeWnbPBJEEnG56V/TaX8iyv6q/1me18DT/f0zx8RiipSrzh6g5g==";


}
