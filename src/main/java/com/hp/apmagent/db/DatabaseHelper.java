/*
 * Owns the app's single SQLite database: getInstance lazily builds one helper on the application
 * context. SQLiteOpenHelper then calls onCreate for a new database, or onUpgrade when the stored
 * version is below DATABASE_VERSION. onCreate builds the whole version-11 schema directly, while
 * onUpgrade walks a chain of one-step migrations from the stored version, so both paths must end
 * with the same tables and columns. The upgrade from version 1 also carries old rows over and
 * upgrades the key store and secure preferences, using the context saved by getInstance.
 */
package com.hp.apmagent.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.hp.apmagent.model.DeviceProperties;
import com.hp.apmagent.model.Event;
import com.hp.apmagent.model.Job;
import com.hp.apmagent.utils.Config;
import com.hp.dmapplib.utils.LogUtil;
import com.hp.lhagent.data.security.KeyStoreUtils;
import com.hp.lhagent.data.security.SecurePreferences;

import java.util.ArrayList;

/**
 * Manages the database creation and versioning.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = DatabaseHelper.class.getSimpleName();
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as oldVersion.
     * Each raise needs a matching step in onUpgrade and a matching table call in onCreate.
     */
    private static final int DATABASE_VERSION = 11;
    /**
     * Not final because the static block below may replace it.
     */
    private static String DATABASE_NAME = "lighthouse.db";
    private static DatabaseHelper sInstance = null;
    /**
     * Application context kept by getInstance and passed on by onUpgrade and writeDataOfV1ToV2;
     * getInstance sets it before the helper exists, so it is in place whenever the database opens.
     */
    private static Context mContext;

    static {
        // Under auto unit testing the name becomes null, which SQLiteOpenHelper treats as an
        // in-memory database, so a test database is built through onCreate and is not kept on
        // disk.
        if (true == Config.IS_AUTO_UNIT_TESTING) {
            DATABASE_NAME = null;
        }
    }

    /**
     * The first call fixes the context and the helper; later calls return the same helper whatever
     * context they pass, until close clears sInstance. Using the application context keeps the
     * singleton from holding a short-lived component.
     */
    public synchronized static DatabaseHelper getInstance(Context context) {
        if (null == sInstance) {
            mContext = context.getApplicationContext();
            sInstance = new DatabaseHelper(mContext);
        }
        return sInstance;
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        LogUtil.d(TAG, "Creating tables...");
        // Order matters: alterGoldListAppsTableAddColumns alters gold_list_apps, so it must follow
        // createTablesOfVersion4, which creates that table. For any one database it runs either
        // here or in the V6 to V7 step, never both.
        createTablesOfVersion2(db);
        createTablesOfVersion4(db);
        createTablesOfVersion5(db);
        createTablesOfVersion6(db);
        alterGoldListAppsTableAddColumns(db);
        createTablesOfVersion8(db);
        createTablesOfVersion9(db);
        createTablesOfVersion10(db);
        createTablesOfVersion11(db);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.d(TAG, "Database upgrading from " + oldVersion + " to " + newVersion);
        // Each block moves oldVersion one step up, so the blocks after it run too. For example, a
        // stored version of 8 runs the V8 to V9, V9 to V10 and V10 to V11 steps in that order.
        // newVersion is only logged.
        if (1 == oldVersion) {
            // writeDataOfV1ToV2 catches its own exceptions, so the key store and preference
            // upgrades and all later steps still run if copying fails.
            writeDataOfV1ToV2(db);
            KeyStoreUtils keyStoreUtils = KeyStoreUtils.getInstance(mContext);
            keyStoreUtils.upgradeFromV1toV2();
            SecurePreferences securePreferences = SecurePreferences.getInstance(mContext);
            securePreferences.upgradePreferencesFromV1ToV2();
            oldVersion = 2;
        }
        if (2 == oldVersion) {
            upgradeFromV2ToV3(db);
            oldVersion = 3;
        }
        if (3 == oldVersion) {
            upgradeFromV3ToV4(db);
            oldVersion = 4;
        }

        if (4 == oldVersion) {
            upgradeFromV4ToV5(db);
            oldVersion = 5;
        }

        if (5 == oldVersion) {
            upgradeFromV5ToV6(db);
            oldVersion = 6;
        }

        if(6 == oldVersion) {
            upgradeFromV6ToV7(db);
            oldVersion = 7;
        }
        if(7 == oldVersion) {
            upgradeFromV7ToV8(db);
            oldVersion = 8;
        }
        if(8 == oldVersion) {
            upgradeFromV8ToV9(db);
            oldVersion = 9;
        }
        if(9 == oldVersion) {
            upgradeFromV9ToV10(db);
            oldVersion = 10;
        }
        if(10 == oldVersion) {
            // This is the last step, so oldVersion is not advanced. A version 12 step would need
            // oldVersion = 11 here and a new block below.
            upgradeFromV10ToV11(db);
        }

    }

    /**
     * Wrappers used only by onCreate, each building the tables that a given schema version added,
     * so onCreate follows the order of the upgrade steps.
     */
    private void createTablesOfVersion4(SQLiteDatabase db) {
        createAppGoldListTable(db);
    }

    private void createTablesOfVersion5(SQLiteDatabase db) {
        createWiFiGoldListTable(db);
    }

    private void createTablesOfVersion6(SQLiteDatabase db) { createSoftwareInventoryTable(db);}

    private void createTablesOfVersion8(SQLiteDatabase db) {  createMobileBatteryTable(db); }

    private void createTablesOfVersion9(SQLiteDatabase db) {  createDeviceAppTable(db); }

    private void createTablesOfVersion10(SQLiteDatabase db) {  createStorageTable(db); }

    private void createTablesOfVersion11 (SQLiteDatabase db){ createMemoryTable (db);  }

    /**
     * IF NOT EXISTS in every create statement here lets a create run on a database that already
     * has the table without raising an error.
     */
    private void createSoftwareInventoryTable(SQLiteDatabase db) {
        String loSQLQuery = "CREATE TABLE IF NOT EXISTS software_inventory_list("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + "app_id TEXT, "
                + "install_location TEXT, "
                + "install_date TEXT, "
                + "last_update TEXT, "
                + "store_version TEXT, "
                + "name TEXT, "
                + "version TEXT )";

        db.execSQL(loSQLQuery);
    }

    private void createMobileBatteryTable(SQLiteDatabase db) {
        String loSQLQuery = "CREATE TABLE IF NOT EXISTS mobile_battery("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + "eventdate TEXT, "
                + "detected TEXT, "
                + "health TEXT, "
                + "tech TEXT, "
                + "designcap INTEGER, "
                + "remaincap INTEGER, "
                + "avgcurrent INTEGER, "
                + "current INTEGER, "
                + "voltage INTEGER, "
                + "temperature INTEGER )";
        db.execSQL(loSQLQuery);
    }
    private void createDeviceAppTable(SQLiteDatabase db) {
        // packagename is NOT NULL UNIQUE, so a second row for the same package, or a row without a
        // package, is refused; SQLiteDatabase.insert then returns -1 rather than throwing.
        String loSQLQuery = "CREATE TABLE IF NOT EXISTS mobile_deviceapp("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + "packagename TEXT NOT NULL UNIQUE, "
                + "appname TEXT, "
                + "packageversion TEXT, "
                + "updatedate TEXT ,"
                + "status TEXT )";
        db.execSQL(loSQLQuery);
    }

    private void createStorageTable(SQLiteDatabase db) {
        // The key column here is storage_id, not _id as in most tables, so queries and cursor code
        // must use that name.
        String loSQLQuery = "CREATE TABLE IF NOT EXISTS mobile_storage("
                + "storage_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + "storage_path TEXT , "
                + "storage_uuid TEXT, "
                + "storage_type TEXT, "
                + "storage_removable TEXT, "
                + "storage_instance TEXT ,"
                + "storage_state TEXT, "
                + "storage_size INTEGER, "
                + "storage_freespace INTEGER ,"
                + "storage_descrition TEXT ,"
                + "storage_status TEXT )";
        db.execSQL(loSQLQuery);
    }

    private void createMemoryTable (SQLiteDatabase db) {
        LogUtil.e(TAG, "into createMemoryTable()");
        // Keyed by memory_id rather than _id, in the same way that mobile_storage is keyed by
        // storage_id.
        String loSQLQuery = "CREATE TABLE IF NOT EXISTS mobile_memory("
                + "memory_id INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL, "
                + "memory_level_type TEXT, "
                + "memory_level INTEGER, "
                + "captured_datetime TEXT,"
                + "avail_memory INTEGER)";
        db.execSQL(loSQLQuery);

    }

    private void createWiFiGoldListTable(SQLiteDatabase db) {
        String loSQLQuery = "CREATE TABLE IF NOT EXISTS wifi_gold_list("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                + "job_id INTEGER, "
                + "ssid TEXT,"
                + "security TEXT,"
                + "security_detail TEXT,"
                + "password TEXT,"
                + "is_auto_join INTEGER,"
                + "is_proxy_enabled INTEGER,"
                + "http_proxy_uri TEXT,"
                + "proxy_require_authentication INTEGER,"
                + "proxy_username TEXT,"
                + "proxy_password TEXT,"
                + "proxy_exceptions TEXT,"
                + "network_id INTEGER)";

        db.execSQL(loSQLQuery);
    }

    private void createAppGoldListTable(SQLiteDatabase db) {
        // Both the V2 to V3 and the V3 to V4 steps create this table; IF NOT EXISTS makes the
        // second call a no-op when the first already ran. The optional and publisher columns are
        // added later by alterGoldListAppsTableAddColumns.
        String loSQLQuery = "CREATE TABLE IF NOT EXISTS gold_list_apps"
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                + "job_id INTEGER,"
                + "package_name TEXT,"
                + "json_data TEXT,"
                + "app_title TEXT,"
                + "app_description TEXT,"
                + "app_icon_url TEXT,"
                + "app_version TEXT,"
                + "status TEXT,"
                + "app_icon BLOB, "
                + "flags INTEGER )";

        db.execSQL(loSQLQuery);
    }

    private void createTablesOfVersion2(SQLiteDatabase db) {
        // jobId is NOT NULL, unlike every other column apart from the row key, so each inserted
        // job must carry it.
        String loSQLQuery = "CREATE TABLE IF NOT EXISTS jobs("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                + "jobId INTEGER NOT NULL,"
                + "jobType TEXT,"
                + "method TEXT,"
                + "state TEXT,"
                + "jobProcessingState TEXT,"
                + "data TEXT,"
                + "serviceKey TEXT,"
                + "createdTs TEXT,"
                + "securityBlockSignature TEXT, "
                + "jobResponse TEXT)";

        db.execSQL(loSQLQuery);

        loSQLQuery = "CREATE TABLE IF NOT EXISTS deviceState(_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,assetId TEXT,"
                + "deviceName TEXT,storage TEXT,"
                + "activeNetworks TEXT,userInfo TEXT,"
                + "location TEXT,peripherals TEXT,"
                + "rooted TEXT,software TEXT)";

        db.execSQL(loSQLQuery);

        loSQLQuery = "CREATE TABLE IF NOT EXISTS events(_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,eventTriggerType TEXT,"
                + "eventType TEXT,eventState TEXT,"
                + "eventCreatedTs TEXT" + ")";

        db.execSQL(loSQLQuery);
    }

    private void dropTablesOfVersion2(SQLiteDatabase db) {
        LogUtil.d(TAG, "Droping tables");
        // Drops the three version-2 tables so that upgradeFromV1ToV2 can recreate them with the
        // version-2 columns; any rows still in them are lost.
        String loSQLQuery = "DROP TABLE IF EXISTS jobs";
        db.execSQL(loSQLQuery);

        loSQLQuery = "DROP TABLE IF EXISTS events";
        db.execSQL(loSQLQuery);

        loSQLQuery = "DROP TABLE IF EXISTS deviceState";
        db.execSQL(loSQLQuery);
    }

    private void dropTablesOfVersion3(SQLiteDatabase db) {
        LogUtil.d(TAG, "Droping tables of version 3 #");
        // Removes lh_settings and catalog, which no create method here builds.
        String loSQLQuery = "DROP TABLE IF EXISTS lh_settings";
        db.execSQL(loSQLQuery);

        loSQLQuery = "DROP TABLE IF EXISTS catalog";
        db.execSQL(loSQLQuery);
    }

    private void upgradeFromV1ToV2(SQLiteDatabase db) {
        // Called only from writeDataOfV1ToV2, inside its transaction and after the old rows have
        // been read.
        dropTablesOfVersion2(db);
        createTablesOfVersion2(db);
    }

    private void upgradeFromV2ToV3(SQLiteDatabase db) {
        createAppGoldListTable(db);
    }

    private void upgradeFromV3ToV4(SQLiteDatabase db) {
        // Creating the table again is harmless for databases that already got it in the V2 to V3
        // step; the old settings and catalog tables are then dropped.
        createAppGoldListTable(db);
        dropTablesOfVersion3(db);
    }

    private void upgradeFromV4ToV5(SQLiteDatabase db) {
        createWiFiGoldListTable(db);
    }

    private void upgradeFromV5ToV6(SQLiteDatabase db) {
        createSoftwareInventoryTable(db);
    }

    private void upgradeFromV6ToV7(SQLiteDatabase db) {
        LogUtil.d(TAG, "Upgrade From V6 to V7");
        alterGoldListAppsTableAddColumns(db);
    }

    private void upgradeFromV7ToV8(SQLiteDatabase db) {
        LogUtil.d(TAG, "Upgrade From V6 to V7");
        createMobileBatteryTable(db);
    }

    private void upgradeFromV8ToV9(SQLiteDatabase db) {
        LogUtil.d(TAG, "Upgrade From V7 to V8");
        createDeviceAppTable(db);
    }

    private void upgradeFromV9ToV10(SQLiteDatabase db) {
        LogUtil.d(TAG, "Upgrade From V9 to V10");
        createStorageTable(db);
    }

    private void upgradeFromV10ToV11(SQLiteDatabase db) {
        LogUtil.d(TAG, "Upgrade From V10 to V11");
        createMemoryTable(db);
    }

    private void alterGoldListAppsTableAddColumns(SQLiteDatabase db) {
        LogUtil.d(TAG, "In alterGoldListAppsTableAddColumns method");
        LogUtil.d(TAG,
                "Alter Table Query for adding Optional Column=    ALTER TABLE gold_list_apps ADD COLUMN optional TEXT  DEFAULT 'false' ");
        LogUtil.d(TAG,
                "Alter Table Query for adding Publisher Column= ALTER TABLE gold_list_apps ADD COLUMN publisher TEXT ");
        // ALTER TABLE ADD COLUMN has no IF NOT EXISTS form, so running it a second time on the
        // same table fails with a duplicate column error. That is why it runs once, from onCreate
        // or from the V6 to V7 step. Existing rows get optional set to 'false' and publisher set
        // to NULL.
        String loSQLQuery = "ALTER TABLE gold_list_apps ADD COLUMN optional TEXT  DEFAULT 'false' ";
        db.execSQL(loSQLQuery);
        loSQLQuery = "ALTER TABLE gold_list_apps ADD COLUMN publisher TEXT ";
        db.execSQL(loSQLQuery);
    }

    private void writeDataOfV1ToV2(SQLiteDatabase db) {
        LogUtil.d(TAG, "Writing previous data from version1 to version2");
        // The version-1 rows are read before the transaction, because upgradeFromV1ToV2 below
        // drops the tables they live in.
        ArrayList<Job> listPreviousJobs = Job.getJobsV1(mContext, db);
        ArrayList<Event> listPreviousEvents = Event.getEventsV1(mContext, db);
        DeviceProperties deviceProperties = DeviceProperties.getDevicePropertiesV1(mContext, db);

        try {
            db.beginTransaction();

            upgradeFromV1ToV2(db);

            // A null list, or null properties, means there is nothing to copy, and the new table
            // stays empty.
            if (null != listPreviousJobs) {
                for (Job job : listPreviousJobs) {
                    ContentValues loValues = job.toContentValues();
                    // The return value of insert is ignored, so a row that the new table refuses
                    // is skipped without notice.
                    db.insert("jobs", null, loValues);
                }
            }

            if (null != listPreviousEvents) {
                for (Event event : listPreviousEvents) {
                    ContentValues loValues = event.toContentValues();
                    db.insert("events", null, loValues);
                }
            }

            if (deviceProperties != null) {
                ContentValues loValues = deviceProperties.toContentValues();
                db.insert("deviceState", null, loValues);
            }

            // Reached only when the drop, the recreate and every insert ran without throwing.
            // Otherwise the catch only prints the trace, and endTransaction closes a transaction
            // that was never marked successful.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public synchronized void close() {
        // Clearing sInstance first means the next getInstance builds a fresh helper instead of
        // returning this closed one.
        sInstance = null;
        super.close();
    }
}
