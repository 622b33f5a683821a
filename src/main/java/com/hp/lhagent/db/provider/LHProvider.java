/*
 * Exposes the agent's six SQLite tables through a ContentProvider. The static UriMatcher maps each
 * table name under the provider's authority, alone or followed by a numeric id, to a code. delete,
 * insert, query and update switch on that code to pick the table, and for id URIs they restrict
 * the statement to that _id. Every operation fetches the writable database from the DatabaseHelper
 * singleton on demand and stores it in mDatabase, which shutdown later closes. Successful changes
 * are announced through the content resolver, so cursors returned by query, which register for
 * their request URI, learn when to reload.
 */
package com.hp.lhagent.db.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.hp.lhagent.db.DatabaseHelper;
import com.hp.lhagent.model.DeviceProperties;
import com.hp.lhagent.model.Event;
import com.hp.lhagent.model.Job;
import com.hp.lhagent.model.SoftwareInventoryItem;
import com.hp.lhagent.model.lpolicy.AppCatalogItem;
import com.hp.lhagent.model.lpolicy.WiFiCatalogItem;

public class LHProvider extends ContentProvider {

    /**
     * NO_MATCH makes match return -1 for any URI not added below, which sends each operation to
     * its default branch.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Codes come in pairs: each odd code is a whole table and the even code after it is a single
     * row of that table by _id.
     */
    private static final int JOBS = 1;
    private static final int JOB_ID = 2;
    private static final int EVENTS = 3;
    private static final int EVENT_ID = 4;
    private static final int DEVICE_PROPERTIES = 5;
    private static final int DEVICE_PROPERTY_ID = 6;
    private static final int APP_CATALOG_ITEM = 7;
    private static final int APP_CATALOG_ITEM_ID = 8;
    private static final int WIFI_CATALOG_ITEM = 9;
    private static final int WIFI_CATALOG_ITEM_ID = 10;
    private static final int SOFTWARE_INVENTORY_ITEM = 11;
    private static final int SOFTWARE_INVENTORY_ITEM_ID = 12;

    static {

        sUriMatcher.addURI("com.hp.lhagent.lhprovider",
                "jobs",
                JOBS);

        // '#' matches only digits, so jobs/12 gets JOB_ID while jobs/abc matches nothing and is
        // rejected.
        sUriMatcher.addURI("com.hp.lhagent.lhprovider",
                "jobs" + "/#",
                JOB_ID);

        sUriMatcher.addURI("com.hp.lhagent.lhprovider",
                "events",
                EVENTS);

        sUriMatcher.addURI("com.hp.lhagent.lhprovider",
                "events" + "/#",
                EVENT_ID);

        sUriMatcher.addURI("com.hp.lhagent.lhprovider",
                "deviceState",
                DEVICE_PROPERTIES);

        sUriMatcher.addURI("com.hp.lhagent.lhprovider",
                "deviceState" + "/#",
                DEVICE_PROPERTY_ID);

        sUriMatcher.addURI("com.hp.lhagent.lhprovider",
                "gold_list_apps",
                APP_CATALOG_ITEM);

        sUriMatcher.addURI("com.hp.lhagent.lhprovider",
                "gold_list_apps" + "/#",
                APP_CATALOG_ITEM_ID);

        sUriMatcher.addURI("com.hp.lhagent.lhprovider",
                "wifi_gold_list",
                WIFI_CATALOG_ITEM);

        sUriMatcher.addURI("com.hp.lhagent.lhprovider",
                "wifi_gold_list" + "/#",
                WIFI_CATALOG_ITEM_ID);

        sUriMatcher.addURI("com.hp.lhagent.lhprovider",
                "software_inventory_list",
                SOFTWARE_INVENTORY_ITEM);

        sUriMatcher.addURI("com.hp.lhagent.lhprovider",
                "software_inventory_list" + "/#",
                SOFTWARE_INVENTORY_ITEM_ID);
    }

    /**
     * Reassigned by every operation from the shared helper, so it holds whatever database the
     * latest call obtained; shutdown closes that one.
     */
    private SQLiteDatabase mDatabase;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        int affectedRows = 0;
        // The database is fetched here rather than in onCreate, so whichever operation runs first
        // is what makes DatabaseHelper create or upgrade the schema.
        mDatabase = DatabaseHelper.getInstance(getContext()).getWritableDatabase();

        // Every id case goes through selectionWithId, so both the row id and the caller's
        // selection must hold; selectionArgs pass through unchanged because the id is written into
        // the SQL text, not bound.
        switch (sUriMatcher.match(uri)) {

            case JOBS:
                affectedRows = mDatabase.delete(
                        "jobs",
                        selection,
                        selectionArgs);
                break;

            case JOB_ID:
                affectedRows = mDatabase.delete(
                        "jobs",
                        selectionWithId(ContentUris.parseId(uri), selection),
                        selectionArgs);
                break;

            case EVENTS:
                affectedRows = mDatabase.delete(
                        "events",
                        selection,
                        selectionArgs);
                break;

            case EVENT_ID:
                affectedRows = mDatabase.delete(
                        "events",
                        selectionWithId(ContentUris.parseId(uri), selection),
                        selectionArgs);
                break;

            case DEVICE_PROPERTIES:
                affectedRows = mDatabase.delete(
                        "deviceState",
                        selection,
                        selectionArgs);
                break;

            case DEVICE_PROPERTY_ID:
                affectedRows = mDatabase.delete(
                        "deviceState",
                        selectionWithId(ContentUris.parseId(uri), selection),
                        selectionArgs);
                break;
            case APP_CATALOG_ITEM:
                affectedRows = mDatabase.delete(
                        "gold_list_apps",
                        selection,
                        selectionArgs);
                break;
            case APP_CATALOG_ITEM_ID:
                affectedRows = mDatabase.delete(
                        "gold_list_apps",
                        selectionWithId(ContentUris.parseId(uri), selection),
                        selectionArgs);
                break;

            case WIFI_CATALOG_ITEM:
                affectedRows = mDatabase.delete(
                        "wifi_gold_list",
                        selection,
                        selectionArgs);
                break;
            case WIFI_CATALOG_ITEM_ID:
                affectedRows = mDatabase.delete(
                        "wifi_gold_list",
                        selectionWithId(ContentUris.parseId(uri), selection),
                        selectionArgs);
                break;

            case SOFTWARE_INVENTORY_ITEM:
                affectedRows = mDatabase.delete(
                        "software_inventory_list",
                        selection,
                        selectionArgs);
                break;
            case SOFTWARE_INVENTORY_ITEM_ID:
                affectedRows = mDatabase.delete(
                        "software_inventory_list",
                        selectionWithId(ContentUris.parseId(uri), selection),
                        selectionArgs);
                break;
            // An unknown URI throws, so no delete runs and no change is announced.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers are told only when at least one row was removed, and on the URI exactly as the
        // caller gave it.
        if (affectedRows > 0) {

            getContext().getContentResolver().notifyChange(
                    uri,
                    null);
        }

        return affectedRows;
    }

    @Override
    public String getType(Uri uri) {

        // No MIME type is reported for any URI, including unknown ones.
        return null;
    }

    @Override
    public boolean onCreate() {

        // Nothing is opened here; the database is first opened by whichever operation runs first.
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        // Starting at -1 matches what SQLiteDatabase.insert returns on failure, and a failed
        // insert leaves newRowUri null.
        long rowID = -1;
        Uri newRowUri = null;
        mDatabase = DatabaseHelper.getInstance(getContext()).getWritableDatabase();

        // Only whole-table URIs are handled; an id URI such as events/3 falls to default and
        // throws, since the AUTOINCREMENT column chooses a new row's id.
        switch (sUriMatcher.match(uri)) {

            case JOBS:
                rowID = mDatabase.insert(
                        "jobs",
                        "",
                        values);

                // The new row's URI is built from Job.CONTENT_URI, not from the request URI; row
                // 42, for example, gives that content URI with /42 appended, and it gets its own
                // notification.
                if (rowID > 0) {

                    newRowUri = ContentUris.withAppendedId(Job.CONTENT_URI, rowID);
                    getContext().getContentResolver().notifyChange(
                            newRowUri,
                            null);
                }

                break;

            case EVENTS:
                rowID = mDatabase.insert(
                        "events",
                        "",
                        values);

                if (rowID > 0) {

                    newRowUri = ContentUris.withAppendedId(Event.CONTENT_URI, rowID);
                    getContext().getContentResolver().notifyChange(
                            newRowUri,
                            null);
                }

                break;

            case DEVICE_PROPERTIES:
                rowID = mDatabase.insert(
                        "deviceState",
                        "",
                        values);

                if (rowID > 0) {

                    newRowUri = ContentUris.withAppendedId(DeviceProperties.CONTENT_URI, rowID);
                    getContext().getContentResolver().notifyChange(
                            newRowUri,
                            null);
                }
                break;

            case APP_CATALOG_ITEM:
                rowID = mDatabase.insert(
                        "gold_list_apps",
                        "",
                        values);

                if (rowID > 0) {

                    newRowUri = ContentUris.withAppendedId(AppCatalogItem.CONTENT_URI, rowID);
                    getContext().getContentResolver().notifyChange(newRowUri, null);
                }

                break;

            case WIFI_CATALOG_ITEM:
                rowID = mDatabase.insert(
                        "wifi_gold_list",
                        "",
                        values);

                if (rowID > 0) {

                    newRowUri = ContentUris.withAppendedId(WiFiCatalogItem.CONTENT_URI, rowID);
                    getContext().getContentResolver().notifyChange(newRowUri, null);
                }

                break;

            case SOFTWARE_INVENTORY_ITEM:
                rowID = mDatabase.insert(
                        "software_inventory_list",
                        "",
                        values);

                if (rowID > 0) {

                    newRowUri = ContentUris.withAppendedId(
                            SoftwareInventoryItem.CONTENT_URI, rowID);
                    getContext().getContentResolver().notifyChange(newRowUri, null);
                }

                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // The request URI is notified after every matched insert, even one that returned -1.
        getContext().getContentResolver().notifyChange(uri, null);

        // Null tells the caller the insert produced no row.
        return newRowUri;
    }

    @Override
    public Cursor query(
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder) {

        // Reads also use the writable database, obtained from the same helper that insert, update
        // and delete use.
        mDatabase = DatabaseHelper.getInstance(getContext()).getWritableDatabase();
        SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();

        // For id URIs the row restriction goes into the builder's WHERE, which the builder joins
        // to the caller's selection with AND, so a query on events/3 with selection eventState=?
        // returns row 3 only if its eventState matches.
        switch (sUriMatcher.match(uri)) {

            case JOBS:
                sqlBuilder.setTables("jobs");
                break;

            case JOB_ID:
                sqlBuilder.setTables("jobs");
                // The id in the URI is matched against _id, as in delete and update on the same
                // URI. The id is inlined safely because parseId yields a long.
                sqlBuilder.appendWhere("_id" + " = " + ContentUris.parseId(uri));
                break;

            case EVENTS:
                sqlBuilder.setTables("events");
                break;

            case EVENT_ID:
                sqlBuilder.setTables("events");
                sqlBuilder.appendWhere("_id" + " = " + ContentUris.parseId(uri));
                break;

            case DEVICE_PROPERTIES:
                sqlBuilder.setTables("deviceState");
                break;

            case DEVICE_PROPERTY_ID:
                sqlBuilder.setTables("deviceState");
                sqlBuilder.appendWhere("_id" + " = " + ContentUris.parseId(uri));
                break;

            case APP_CATALOG_ITEM:
                sqlBuilder.setTables("gold_list_apps");
                break;

            case APP_CATALOG_ITEM_ID:
                sqlBuilder.setTables("gold_list_apps");
                sqlBuilder.appendWhere("_id" + " = " + ContentUris.parseId(uri));
                break;

            case WIFI_CATALOG_ITEM:
                sqlBuilder.setTables("wifi_gold_list");
                break;

            case WIFI_CATALOG_ITEM_ID:
                sqlBuilder.setTables("wifi_gold_list");
                sqlBuilder.appendWhere("_id" + " = " + ContentUris.parseId(uri));
                break;

            case SOFTWARE_INVENTORY_ITEM:
                sqlBuilder.setTables("software_inventory_list");
                break;

            case SOFTWARE_INVENTORY_ITEM_ID:
                sqlBuilder.setTables("software_inventory_list");
                sqlBuilder.appendWhere("_id" + " = " + ContentUris.parseId(uri));
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // send query to the database
        Cursor c = sqlBuilder.query(
                mDatabase,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder);

        // configure to watch for content changes
        if ((c != null) && !isTemporary()) {

            // Registering the request URI lets the cursor hear notifyChange calls from the other
            // operations on that URI or a row under it; this is skipped when the provider is a
            // temporary instance.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return c;
    }

    @Override
    public int update(
            Uri uri,
            ContentValues values,
            String selection,
            String[] selectionArgs) {

        mDatabase = DatabaseHelper.getInstance(getContext()).getWritableDatabase();

        // -1 is the result whenever no case matches, because this switch has no throwing default.
        int affectedRows = -1;

        switch (sUriMatcher.match(uri)) {

            case JOBS:
                affectedRows = mDatabase.update(
                        "jobs",
                        values,
                        selection,
                        selectionArgs);
                break;

            case JOB_ID:
                affectedRows = mDatabase.update(
                        "jobs",
                        values,
                        selectionWithId(ContentUris.parseId(uri), selection),
                        selectionArgs);
                break;

            case EVENTS:
                affectedRows = mDatabase.update(
                        "events",
                        values,
                        selection,
                        selectionArgs);
                break;

            case EVENT_ID:
                affectedRows = mDatabase.update(
                        "events",
                        values,
                        selectionWithId(ContentUris.parseId(uri), selection),
                        selectionArgs);
                break;

            case DEVICE_PROPERTIES:
                affectedRows = mDatabase.update(
                        "deviceState",
                        values,
                        selection,
                        selectionArgs);
                break;

            case DEVICE_PROPERTY_ID:
                affectedRows = mDatabase.update(
                        "deviceState",
                        values,
                        selectionWithId(ContentUris.parseId(uri), selection),
                        selectionArgs);
                break;
            case APP_CATALOG_ITEM:
                affectedRows = mDatabase.update(
                        "gold_list_apps",
                        values,
                        selection,
                        selectionArgs);
                break;

            case APP_CATALOG_ITEM_ID:
                affectedRows = mDatabase.update(
                        "gold_list_apps",
                        values,
                        selectionWithId(ContentUris.parseId(uri), selection),
                        selectionArgs);
                break;

            case WIFI_CATALOG_ITEM:
                affectedRows = mDatabase.update(
                        "wifi_gold_list",
                        values,
                        selection,
                        selectionArgs);
                break;

            case WIFI_CATALOG_ITEM_ID:
                affectedRows = mDatabase.update(
                        "wifi_gold_list",
                        values,
                        selectionWithId(ContentUris.parseId(uri), selection),
                        selectionArgs);
                break;

            case SOFTWARE_INVENTORY_ITEM:
                affectedRows = mDatabase.update(
                        "software_inventory_list",
                        values,
                        selection,
                        selectionArgs);
                break;

            case SOFTWARE_INVENTORY_ITEM_ID:
                affectedRows = mDatabase.update(
                        "software_inventory_list",
                        values,
                        selectionWithId(ContentUris.parseId(uri), selection),
                        selectionArgs);
                break;
            // Unlike delete and insert, an unknown URI is not rejected here; the caller gets -1
            // instead of an exception.
            default:
                break;
        }

        // Zero rows, or the -1 from an unmatched URI, means no notification is sent.
        if (affectedRows > 0) {

            getContext().getContentResolver().notifyChange(uri, null);
        }

        return affectedRows;
    }

    /**
     * Builds the WHERE text for id URIs: id 5 with selection state=? gives _id=5 AND (state=?),
     * and an empty or null selection gives just _id=5. The parentheses keep an OR in the caller's
     * selection from escaping the id, yielding _id=5 AND (a OR b) rather than _id=5 AND a OR b.
     */
    private String selectionWithId(long id, String selection) {

        final StringBuilder sb = new StringBuilder(256);
        sb.append("_id=").append(id);
        if (!TextUtils.isEmpty(selection)) {

            sb.append(" AND (").append(selection).append(')');
        }

        return sb.toString();
    }

    @Override
    public void shutdown() {

        super.shutdown();

        // Only the database from the most recent operation is closed; if no operation ever ran,
        // mDatabase is still null and nothing is closed.
        if (mDatabase != null) {

            mDatabase.close();
        }
    }
}
