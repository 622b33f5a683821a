/*
 * Keeps the agent's SQLite schema in one process-wide helper. getInstance lazily builds a single
 * SQLiteOpenHelper bound to the application context. When a database is first opened, the platform
 * calls onCreate for a fresh file or onUpgrade for an older one. onCreate builds the current
 * schema by running the per-version table builders in order and then adding two extra
 * gold_list_apps columns, while onUpgrade walks an older file forward one version at a time.
 * getInstance also sets the static mContext that the version 1 upgrade hands to the crypto and
 * preference migrators, and close clears the singleton so the next getInstance builds a fresh
 * helper.
 */
package com.hp.lhagent.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.hp.dmapplib.utils.LogUtil;
import com.hp.lhagent.data.security.KeyStoreUtils;
import com.hp.lhagent.data.security.SecurePreferences;
import com.hp.lhagent.model.DeviceProperties;
import com.hp.lhagent.model.Event;
import com.hp.lhagent.model.Job;
import com.hp.lhagent.utils.Config;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = DatabaseHelper.class.getSimpleName();
    // Database Version
    private static final int DATABASE_VERSION = 7;
    // Database Name
    private static String DATABASE_NAME = "lighthouse.db";

    /**
     * Written only when the singleton is built and left set by close; onUpgrade reads it, which
     * works because getInstance assigns it before the constructor runs and the database is opened
     * only later.
     */
    private static Context mContext;

    private static DatabaseHelper sInstance = null;

    static {

        if (true == Config.IS_AUTO_UNIT_TESTING) {

            DATABASE_NAME = null; //Load database in RAM mode
        }

    }

    /**
     * Synchronized on the class, the same lock close takes, so two threads can't build two
     * helpers; a context passed after the first call is ignored until close resets the instance.
     */
    public synchronized static DatabaseHelper getInstance(Context ctx) {

        if (sInstance == null) {
            // The application context is stored rather than the caller's, so the static field is
            // not tied to the caller's component lifetime.
            mContext = ctx.getApplicationContext();
            sInstance = new DatabaseHelper(mContext);
        }

        return sInstance;
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        LogUtil.d(TAG, "Creating tables...");
        // Order matters: the version 4 builder creates gold_list_apps, and the final ALTER step
        // adds optional and publisher to it; ALTER ADD COLUMN fails on a column that already
        // exists, so it can run only once on a table built without them.
        createTablesOfVersion2(sqLiteDatabase);
        createTablesOfVersion4(sqLiteDatabase);
        createTablesOfVersion5(sqLiteDatabase);
        createTablesOfVersion6(sqLiteDatabase);
        alterGoldListAppsTableAddColumns(sqLiteDatabase);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion,
            int newVersion) {
        LogUtil.d(TAG, "Database upgrading from " + oldVersion + " to " + newVersion);
        // Each block moves oldVersion one step so the following blocks run too; a file at version
        // 3, for instance, passes through V3ToV4, V4ToV5, V5ToV6 and V6ToV7 in one call.
        if (oldVersion == 1) {
            // Version 1 rows are read and rewritten before the key store and secure preference
            // migrations below run.
            writeDataOfV1ToV2(sqLiteDatabase);
            /*************************************************************
             ** Upgrade Crypto from V1 to V2
             *************************************************************/
            //Upgrade the KeyStore aliases
            KeyStoreUtils cryptoHelper = KeyStoreUtils.getInstance(mContext);
            cryptoHelper.upgradeFromV1toV2();
            //Upgrade the secure stored conf values
            SecurePreferences securePreferences = SecurePreferences.getInstance(mContext);
            securePreferences.upgradePreferencesFromV1ToV2();
            oldVersion = 2;
        }
        if (oldVersion == 2) {
            upgradeFromV2ToV3(sqLiteDatabase);
            oldVersion = 3;
        }
        if (oldVersion == 3) {
            upgradeFromV3ToV4(sqLiteDatabase);
            oldVersion = 4;
        }
        if (oldVersion == 4) {
            upgradeFromV4ToV5(sqLiteDatabase);
            oldVersion = 5;
        }
        if (oldVersion == 5) {
            upgradeFromV5ToV6(sqLiteDatabase);
            oldVersion = 6;
        }
        if (oldVersion == 6) {
            upgradeFromV6ToV7(sqLiteDatabase);
        }
    }


    /***************************************************************************
     * 
     * CREATE TABLES VERSION 4
     */
    private void createTablesOfVersion4(SQLiteDatabase sqLiteDatabase) {
        createAppGoldListTable(sqLiteDatabase);
    }


    /***************************************************************************
     * 
     * CREATE TABLES VERSION 5
     */
    private void createTablesOfVersion5(SQLiteDatabase sqLiteDatabase) {
        createWiFiGoldListTable(sqLiteDatabase);
    }


    /***************************************************************************
     * 
     * CREATE TABLES VERSION 6
     */
    private void createTablesOfVersion6(SQLiteDatabase sqLiteDatabase) {
        createSoftwareInventoryTable(sqLiteDatabase);
    }

    private void createSoftwareInventoryTable(SQLiteDatabase sqliteDb) {
        // IF NOT EXISTS lets this builder serve both onCreate and the version 5 to 6 step without
        // failing on a table that is already there.
        sqliteDb.execSQL("CREATE TABLE IF NOT EXISTS software_inventory_list("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " + "app_id TEXT, "
                + "install_location TEXT, " + "install_date TEXT, " + "last_update TEXT, "
                + "store_version TEXT, " + "name TEXT, " + "version TEXT )");
    }

    private void createWiFiGoldListTable(SQLiteDatabase sqliteDb) {
        sqliteDb.execSQL("CREATE TABLE IF NOT EXISTS " + "wifi_gold_list" + "("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + "job_id INTEGER, ssid TEXT,"
                + "security TEXT," + "security_detail TEXT," + "password TEXT,"
                + "is_auto_join INTEGER," + "is_proxy_enabled INTEGER," + "http_proxy_uri TEXT,"
                + "proxy_require_authentication INTEGER," + "proxy_username TEXT,"
                + "proxy_password TEXT," + "proxy_exceptions TEXT," + "network_id INTEGER)");
    }

    private void createAppGoldListTable(SQLiteDatabase sqliteDb) {
        // Because of IF NOT EXISTS, calling this again, as upgradeFromV3ToV4 does after
        // upgradeFromV2ToV3, leaves an existing table and its rows as they are.
        sqliteDb.execSQL("CREATE TABLE IF NOT EXISTS " + "gold_list_apps" + "("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + "job_id INTEGER,"
                + "package_name TEXT," + "json_data TEXT," + "app_title TEXT,"
                + "app_description TEXT," + "app_icon_url TEXT," + "app_version TEXT,"
                + "status TEXT," + "app_icon BLOB" + ", "
                + "flags" + " INTEGER" + " )");
    }


    /**********************************************************************
     *
     * Methods to create tables for different versions
     *
     **********************************************************************/
    private void createTablesOfVersion2(SQLiteDatabase sqliteDb) {

        // jobId is the only column besides _id declared NOT NULL, so an insert without it fails.
        sqliteDb.execSQL("CREATE TABLE IF NOT EXISTS jobs("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                + "jobId INTEGER NOT NULL," + "jobType TEXT," + "method TEXT," + "state TEXT,"
                + "jobProcessingState TEXT," + "data TEXT," + "serviceKey TEXT," + "createdTs TEXT,"
                + "securityBlockSignature TEXT, " + "jobResponse TEXT)");

        sqliteDb.execSQL("CREATE TABLE IF NOT EXISTS deviceState("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + "assetId TEXT,"
                + "deviceName TEXT," + "storage TEXT," + "activeNetworks TEXT," + "userInfo TEXT,"
                + "location TEXT," + "peripherals TEXT," + "rooted TEXT," + "software TEXT)");

        sqliteDb.execSQL("CREATE TABLE IF NOT EXISTS events("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + "eventTriggerType TEXT,"
                + "eventType TEXT," + "eventState TEXT," + "eventCreatedTs TEXT)");
    }

    /**********************************************************************
     *
     * Methods to drop tables for different versions
     *
     **********************************************************************/
    private void dropTablesOfVersion2(SQLiteDatabase sqliteDb) {
        LogUtil.d(TAG, "Droping tables");
        // IF EXISTS keeps the drops from failing on a file where one of the tables was never
        // created.
        sqliteDb.execSQL("DROP TABLE IF EXISTS " + "jobs");
        sqliteDb.execSQL("DROP TABLE IF EXISTS " + "events");
        sqliteDb.execSQL("DROP TABLE IF EXISTS " + "deviceState");
    }

    private void dropTablesOfVersion3(SQLiteDatabase sqliteDb) {
        LogUtil.d(TAG, "Droping tables of version 3 #");
        // Neither of these tables is created anywhere in this helper; the version 3 to 4 step only
        // removes them.
        sqliteDb.execSQL("DROP TABLE IF EXISTS " + "lh_settings");
        sqliteDb.execSQL("DROP TABLE IF EXISTS " + "catalog");
    }


    /*****************************************************************************
     * Functions to update different versions
     *****************************************************************************/
    private void upgradeFromV1ToV2(SQLiteDatabase sqliteDb) {
        // The drop comes first so the tables are rebuilt with the version 2 columns;
        // writeDataOfV1ToV2 has already read the old rows out and calls this inside its
        // transaction.
        dropTablesOfVersion2(sqliteDb);
        createTablesOfVersion2(sqliteDb);
    }

    private void upgradeFromV2ToV3(SQLiteDatabase sqliteDb) {
        //Create AppsGoldListTable
        createAppGoldListTable(sqliteDb);
    }

    private void upgradeFromV3ToV4(SQLiteDatabase sqliteDb) {
        //Create AppsGoldListTable

        createAppGoldListTable(sqliteDb);

        // The gold list table is created before the old tables are dropped; on files that already
        // passed the version 2 to 3 step its IF NOT EXISTS makes the create do nothing.
        dropTablesOfVersion3(sqliteDb);
    }

    private void upgradeFromV4ToV5(SQLiteDatabase sqliteDb) {
        //Create WiFis gold list table;
        createWiFiGoldListTable(sqliteDb);
    }

    private void upgradeFromV5ToV6(SQLiteDatabase sqliteDb) {
        createSoftwareInventoryTable(sqliteDb);
    }

    private void upgradeFromV6ToV7(SQLiteDatabase sqliteDb) {
        LogUtil.d(TAG, "Upgrade From V6 to V7");
        alterGoldListAppsTableAddColumns(sqliteDb);
    }

    private void alterGoldListAppsTableAddColumns(SQLiteDatabase sqLiteDatabase) {
        LogUtil.d(TAG, "In alterGoldListAppsTableAddColumns method");
        // The DEFAULT gives every existing row the text 'false' for optional, while publisher
        // starts as null.
        String Alter_Table_Add_Column_Optional_Query = "ALTER TABLE " + "gold_list_apps" + " ADD COLUMN optional TEXT " + " DEFAULT 'false' ";
        String Alter_Table_Add_Column_Publisher_Query = "ALTER TABLE " + "gold_list_apps" + " ADD COLUMN publisher TEXT ";

        LogUtil.d(TAG, "Alter Table Query for adding Optional Column=    " + Alter_Table_Add_Column_Optional_Query);
        LogUtil.d(TAG, "Alter Table Query for adding Publisher Column= " + Alter_Table_Add_Column_Publisher_Query);
        // Either statement throws if its column is already present, so this must run once per
        // database: from onCreate on new files or from the version 6 to 7 step on upgraded ones.
        sqLiteDatabase.execSQL(Alter_Table_Add_Column_Optional_Query);
        sqLiteDatabase.execSQL(Alter_Table_Add_Column_Publisher_Query);
    }

    /**
     * Method to write values of old version 1 data to version 2
     */
    private void writeDataOfV1ToV2(SQLiteDatabase sqLiteDatabase) {

        LogUtil.d(TAG, "Writing previous data from version1 to version2");
        // The old rows are loaded before the transaction starts and before the drop, which would
        // otherwise discard them.
        ArrayList<Job> oldJobsList = Job.getJobsV1(mContext, sqLiteDatabase);
        ArrayList<Event> oldEvents = Event.getEventsV1(mContext, sqLiteDatabase);
        DeviceProperties oldDeviceProperties = DeviceProperties.getDevicePropertiesV1(
                mContext, sqLiteDatabase);

        try {
            sqLiteDatabase.beginTransaction();

            //Create tables of version2
            upgradeFromV1ToV2(sqLiteDatabase);

            //Write old jobs values to the new jobs
            if (null != oldJobsList) {
                for (Job oldJob : oldJobsList) {
                    // SQLiteDatabase.insert returns -1 on error instead of throwing, so a row that
                    // cannot be written is skipped without stopping the copy.
                    sqLiteDatabase.insert("jobs", null, oldJob.toContentValues());
                }
            }

            //Write old Events values to the new Events
            if (null != oldEvents) {
                for (Event oldEvent : oldEvents) {
                    sqLiteDatabase.insert("events", null, oldEvent.toContentValues());
                }
            }

            //Write old DeviceState to the new DeviceProperties
            if (null != oldDeviceProperties) {
                sqLiteDatabase.insert(
                        "deviceState", null, oldDeviceProperties.toContentValues());
            }

            // Reached only when no step threw; after an exception the transaction stays unmarked,
            // so endTransaction does not commit the drop, the recreate or the copied rows.
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Placed in finally so the transaction is closed whether it commits or not.
            sqLiteDatabase.endTransaction();
        }
    }

    @Override
    public synchronized void close() {

        synchronized (DatabaseHelper.class) {
            // Clearing the singleton under the class lock means the next getInstance builds and
            // reopens a new helper instead of returning this closed one.
            sInstance = null;
            super.close();
        }
    }
}
