/*
 * Exposes the agent's SQLite tables through Android's content-provider interface so other
 * components can query, insert, update and delete rows by URI. A static UriMatcher turns each
 * incoming URI into an integer code, and every operation switches on that code to pick the table
 * name. For codes that carry a numeric id, the statement is also restricted to that row's _id.
 * Each operation first fetches a writable database from DatabaseHelper and keeps it in mDatabase,
 * which shutdown later closes. After a write that changes rows, observers of the URI are notified,
 * and query cursors register for those notifications so they can refresh.
 */
package com.hp.apmagent.db.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.hp.apmagent.analytics.model.MemoryItem;
import com.hp.apmagent.analytics.model.MobileBatteryItem;
import com.hp.apmagent.analytics.model.StorageItem;
import com.hp.apmagent.db.DatabaseHelper;
import com.hp.apmagent.model.DeviceAppItem;
import com.hp.apmagent.model.DeviceProperties;
import com.hp.apmagent.model.Event;
import com.hp.apmagent.model.Job;
import com.hp.apmagent.model.SoftwareInventoryItem;
import com.hp.apmagent.model.lpolicy.AppCatalogItem;
import com.hp.apmagent.model.lpolicy.WiFiCatalogItem;

/**
 * Content provider giving CRUD access to the agent's local database tables.
 * 
 */
public class LHProvider extends ContentProvider {

	/**
	 * Starts with NO_MATCH, so any URI outside the registered patterns yields -1, which reaches
	 * the default branch of delete, insert and query.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	/**
	 * Codes come in pairs per table: the odd code matches the bare table path (all rows), and the
	 * following even code matches that path plus a numeric id (one row). A new table needs both
	 * codes, both patterns below and a case in each switch.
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
	
	private static final int MOBILE_BATTERY_ITEM = 13;
	private static final int MOBILE_BATTERY_ITEM_ID = 14;	

	private static final int MOBILE_DEVICE_APP_ITEM = 15;
	private static final int MOBILE_DEVICE_APP_ITEM_ID = 16;	
	
	private static final int MOBILE_STORAGE_ITEM = 17;
	private static final int MOBILE_STORAGE_ITEM_ID = 18;	

	private static final int MOBILE_MEMORY_ITEM = 19;
	private static final int MOBILE_MEMORY_ITEM_ID = 20;
	
	/**
	 * Re-fetched at the start of every operation rather than in onCreate, so it only holds a value
	 * once a call has been made; shutdown relies on that by checking for null.
	 */
	private SQLiteDatabase mDatabase;

	static {
		// The "#" wildcard only matches a path segment made of digits, so ContentUris.parseId on
		// an id code always sees a numeric last segment: jobs/42 gives 42, while jobs/abc matches
		// nothing and is rejected.
		sUriMatcher.addURI("com.hp.apmagent.lhprovider", "jobs", JOBS);
		sUriMatcher.addURI("com.hp.apmagent.lhprovider", "jobs/#", JOB_ID);
		
		sUriMatcher.addURI("com.hp.apmagent.lhprovider", "events", EVENTS);
		sUriMatcher.addURI("com.hp.apmagent.lhprovider", "events/#", EVENT_ID);

		sUriMatcher.addURI("com.hp.apmagent.lhprovider", "deviceState", DEVICE_PROPERTIES);
		sUriMatcher.addURI("com.hp.apmagent.lhprovider", "deviceState/#", DEVICE_PROPERTY_ID);

		sUriMatcher.addURI("com.hp.apmagent.lhprovider", "gold_list_apps", APP_CATALOG_ITEM);
		sUriMatcher.addURI("com.hp.apmagent.lhprovider", "gold_list_apps/#", APP_CATALOG_ITEM_ID);

		sUriMatcher.addURI("com.hp.apmagent.lhprovider", "wifi_gold_list", WIFI_CATALOG_ITEM);
		sUriMatcher.addURI("com.hp.apmagent.lhprovider", "wifi_gold_list/#", WIFI_CATALOG_ITEM_ID);

		sUriMatcher.addURI("com.hp.apmagent.lhprovider", "software_inventory_list", SOFTWARE_INVENTORY_ITEM);
		sUriMatcher.addURI("com.hp.apmagent.lhprovider", "software_inventory_list/#", SOFTWARE_INVENTORY_ITEM_ID);

		sUriMatcher.addURI("com.hp.apmagent.lhprovider", "mobile_battery", MOBILE_BATTERY_ITEM);
		sUriMatcher.addURI("com.hp.apmagent.lhprovider", "mobile_battery/#", MOBILE_BATTERY_ITEM_ID);

		sUriMatcher.addURI("com.hp.apmagent.lhprovider", "mobile_deviceapp", MOBILE_DEVICE_APP_ITEM);
		sUriMatcher.addURI("com.hp.apmagent.lhprovider", "mobile_deviceapp/#", MOBILE_DEVICE_APP_ITEM_ID);
		
		sUriMatcher.addURI("com.hp.apmagent.lhprovider", "mobile_storage", MOBILE_STORAGE_ITEM);
		sUriMatcher.addURI("com.hp.apmagent.lhprovider", "mobile_storage/#", MOBILE_STORAGE_ITEM_ID);

		sUriMatcher.addURI("com.hp.apmagent.lhprovider", "mobile_memory", MOBILE_MEMORY_ITEM);
		sUriMatcher.addURI("com.hp.apmagent.lhprovider", "mobile_memory/#", MOBILE_MEMORY_ITEM_ID);
	}

	public LHProvider() {

	}

	/**
	 * Deletes rows from the matched table and returns how many were removed. For a collection URI
	 * the caller's selection is used as-is, so a null selection deletes every row in that table.
	 * For an id URI, selectionWithId puts the _id test in front of the caller's selection. An
	 * unknown URI throws IllegalArgumentException before anything is deleted.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		mDatabase = DatabaseHelper.getInstance(getContext()).getWritableDatabase();
		int count;

		switch (sUriMatcher.match(uri)) {
		case JOBS:
			count = mDatabase.delete("jobs", selection, selectionArgs);
			break;
		case JOB_ID:
			count = mDatabase.delete("jobs", selectionWithId(ContentUris.parseId(uri), selection), selectionArgs);
			break;
		case EVENTS:
			count = mDatabase.delete("events", selection, selectionArgs);
			break;
		case EVENT_ID:
			count = mDatabase.delete("events", selectionWithId(ContentUris.parseId(uri), selection), selectionArgs);
			break;
		case DEVICE_PROPERTIES:
			count = mDatabase.delete("deviceState", selection, selectionArgs);
			break;
		case DEVICE_PROPERTY_ID:
			count = mDatabase.delete("deviceState", selectionWithId(ContentUris.parseId(uri), selection),
					selectionArgs);
			break;
		case APP_CATALOG_ITEM:
			count = mDatabase.delete("gold_list_apps", selection, selectionArgs);
			break;
		case APP_CATALOG_ITEM_ID:
			count = mDatabase.delete("gold_list_apps", selectionWithId(ContentUris.parseId(uri), selection),
					selectionArgs);
			break;
		case WIFI_CATALOG_ITEM:
			count = mDatabase.delete("wifi_gold_list", selection, selectionArgs);
			break;
		case WIFI_CATALOG_ITEM_ID:
			count = mDatabase.delete("wifi_gold_list", selectionWithId(ContentUris.parseId(uri), selection), selectionArgs);
			break;
		case SOFTWARE_INVENTORY_ITEM:
			count = mDatabase.delete("software_inventory_list", selection, selectionArgs);
			break;
		case SOFTWARE_INVENTORY_ITEM_ID:
			count = mDatabase.delete("software_inventory_list", selectionWithId(ContentUris.parseId(uri), selection), selectionArgs);
			break;
		case MOBILE_BATTERY_ITEM:
			count = mDatabase.delete("mobile_battery", selection, selectionArgs);
			break;
		case MOBILE_BATTERY_ITEM_ID:
			count = mDatabase.delete("mobile_battery", selectionWithId(ContentUris.parseId(uri), selection), selectionArgs);
			break;
		case MOBILE_DEVICE_APP_ITEM:
			count = mDatabase.delete("mobile_deviceapp", selection, selectionArgs);
			break;
		case MOBILE_DEVICE_APP_ITEM_ID:
			count = mDatabase.delete("mobile_deviceapp", selectionWithId(ContentUris.parseId(uri), selection), selectionArgs);
			break;
		case MOBILE_STORAGE_ITEM:
			count = mDatabase.delete("mobile_storage", selection, selectionArgs);
			break;
		case MOBILE_STORAGE_ITEM_ID:
			count = mDatabase.delete("mobile_storage", selectionWithId(ContentUris.parseId(uri), selection), selectionArgs);
			break;
		case MOBILE_MEMORY_ITEM:
			count = mDatabase.delete("mobile_memory", selection, selectionArgs);
			break;
		case MOBILE_MEMORY_ITEM_ID:
			count = mDatabase.delete("mobile_memory", selectionWithId(ContentUris.parseId(uri), selection), selectionArgs);
			break;	

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Notifies only when something actually changed, and on the URI exactly as given, so
		// deleting through jobs/5 notifies jobs/5 rather than a URI rebuilt from the table name.
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return count;
	}

	/**
	 * Reports no MIME type for any URI, including unmatched ones.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Adds one row to the table named by a collection URI and returns that row's URI, built from
	 * the model class's CONTENT_URI plus the new id. Id URIs such as jobs/3 have no case here and
	 * fall to the default branch, which throws.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		mDatabase = DatabaseHelper.getInstance(getContext()).getWritableDatabase();
		long rowID;
		Uri returnValue = null;

		switch (sUriMatcher.match(uri)) {
		case JOBS:
			// SQLiteDatabase.insert returns -1 on failure, so rowID > 0 separates a stored row
			// from a failed one; on failure returnValue stays null and the caller receives null.
			rowID = mDatabase.insert("jobs", "", values);

			if (rowID > 0) {
				// The returned URI is built from Job.CONTENT_URI, not from the incoming uri, so
				// the row URI and the collection URI notified below are separate values.
				returnValue = ContentUris.withAppendedId(Job.CONTENT_URI, rowID);
				getContext().getContentResolver().notifyChange(returnValue, null);
			}

			break;
		case EVENTS:
			rowID = mDatabase.insert("events", "", values);

			if (rowID > 0) {
				returnValue = ContentUris.withAppendedId(Event.CONTENT_URI, rowID);
				getContext().getContentResolver().notifyChange(returnValue, null);
			}

			break;
		case DEVICE_PROPERTIES:
			rowID = mDatabase.insert("deviceState", "", values);

			if (rowID > 0) {
				returnValue = ContentUris.withAppendedId(DeviceProperties.CONTENT_URI, rowID);
				getContext().getContentResolver().notifyChange(returnValue, null);
			}

			break;
			case APP_CATALOG_ITEM:
			rowID = mDatabase.insert("gold_list_apps", "", values);

			if (rowID > 0) {
				returnValue = ContentUris.withAppendedId(AppCatalogItem.CONTENT_URI, rowID);
				getContext().getContentResolver().notifyChange(returnValue, null);
			}

			break;
		case WIFI_CATALOG_ITEM:
			rowID = mDatabase.insert("wifi_gold_list", "", values);

			if (rowID > 0) {
				returnValue = ContentUris.withAppendedId(WiFiCatalogItem.CONTENT_URI, rowID);
				getContext().getContentResolver().notifyChange(returnValue, null);
			}

			break;
		case SOFTWARE_INVENTORY_ITEM:
			rowID = mDatabase.insert("software_inventory_list", "", values);

			if (rowID > 0) {
				returnValue = ContentUris.withAppendedId(SoftwareInventoryItem.CONTENT_URI, rowID);
				getContext().getContentResolver().notifyChange(returnValue, null);
			}

			break;
		case MOBILE_BATTERY_ITEM:
			rowID = mDatabase.insert("mobile_battery", "", values);

			if (rowID > 0) {
				returnValue = ContentUris.withAppendedId(MobileBatteryItem.CONTENT_URI, rowID);
				getContext().getContentResolver().notifyChange(returnValue, null);
			}

			break;
		case MOBILE_DEVICE_APP_ITEM:
			rowID = mDatabase.insert("mobile_deviceapp", "", values);

			if (rowID > 0) {
				returnValue = ContentUris.withAppendedId(DeviceAppItem.CONTENT_URI, rowID);
				getContext().getContentResolver().notifyChange(returnValue, null);
			}

			break;
		case MOBILE_STORAGE_ITEM:
			rowID = mDatabase.insert("mobile_storage", "", values);

			if (rowID > 0) {
				returnValue = ContentUris.withAppendedId(StorageItem.CONTENT_URI, rowID);
				getContext().getContentResolver().notifyChange(returnValue, null);
			}

			break;
		case MOBILE_MEMORY_ITEM:
			rowID = mDatabase.insert("mobile_memory", "", values);

			if (rowID > 0) {
				returnValue = ContentUris.withAppendedId(MemoryItem.CONTENT_URI, rowID);
				getContext().getContentResolver().notifyChange(returnValue, null);
			}

			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Runs for every matched case, including a failed insert, so observers of the collection
		// URI hear of a change even when null is returned. After a successful insert there are two
		// notifications: first for the row URI, then for the collection.
		getContext().getContentResolver().notifyChange(uri, null);
		return returnValue;
	}

	/**
	 * Builds a SELECT over the matched table with SQLiteQueryBuilder and returns the cursor.
	 * Projection, selection, selectionArgs and sortOrder pass straight through, and grouping and
	 * HAVING are never applied. The database is opened writable here too, the same way as in the
	 * write methods.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		mDatabase = DatabaseHelper.getInstance(getContext()).getWritableDatabase();
		Cursor c = null;
		SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();

		switch (sUriMatcher.match(uri)) {
		case JOBS:
			sqlBuilder.setTables("jobs");
			break;
		case JOB_ID:
			sqlBuilder.setTables("jobs");
			// appendWhere sets the builder's own WHERE part, and the builder joins it to the
			// caller's selection with AND. So jobs/9 with selection "state=?" returns row 9 only,
			// and only if its state matches.
			sqlBuilder.appendWhere("_id = " + ContentUris.parseId(uri));
			break;
		case EVENTS:
			sqlBuilder.setTables("events");
			break;
		case EVENT_ID:
			sqlBuilder.setTables("events");
			sqlBuilder.appendWhere("_id = " + ContentUris.parseId(uri));
			break;
		case DEVICE_PROPERTIES:
			sqlBuilder.setTables("deviceState");
			break;
		case DEVICE_PROPERTY_ID:
			sqlBuilder.setTables("deviceState");
			sqlBuilder.appendWhere("_id = " + ContentUris.parseId(uri));
			break;
		case APP_CATALOG_ITEM:
			sqlBuilder.setTables("gold_list_apps");
			break;
		case APP_CATALOG_ITEM_ID:
			sqlBuilder.setTables("gold_list_apps");
			sqlBuilder.appendWhere("_id = " + ContentUris.parseId(uri));
			break;
		case WIFI_CATALOG_ITEM:
			sqlBuilder.setTables("wifi_gold_list");
			break;
		case WIFI_CATALOG_ITEM_ID:
			sqlBuilder.setTables("wifi_gold_list");
			sqlBuilder.appendWhere("_id = " + ContentUris.parseId(uri));
			break;
		case SOFTWARE_INVENTORY_ITEM:
			sqlBuilder.setTables("software_inventory_list");
			break;
		case SOFTWARE_INVENTORY_ITEM_ID:
			sqlBuilder.setTables("software_inventory_list");
			sqlBuilder.appendWhere("_id = " + ContentUris.parseId(uri));
			break;
		case MOBILE_BATTERY_ITEM:
			sqlBuilder.setTables("mobile_battery");
			break;
		case MOBILE_BATTERY_ITEM_ID:
			sqlBuilder.setTables("mobile_battery");
			sqlBuilder.appendWhere("_id = " + ContentUris.parseId(uri));
			break;
		case MOBILE_DEVICE_APP_ITEM:
			sqlBuilder.setTables("mobile_deviceapp");
			break;
		case MOBILE_DEVICE_APP_ITEM_ID:
			sqlBuilder.setTables("mobile_deviceapp");
			sqlBuilder.appendWhere("_id = " + ContentUris.parseId(uri));
			break;
		case MOBILE_STORAGE_ITEM:
			sqlBuilder.setTables("mobile_storage");
			break;
		case MOBILE_STORAGE_ITEM_ID:
			sqlBuilder.setTables("mobile_storage");
			sqlBuilder.appendWhere("_id = " + ContentUris.parseId(uri));
			break;	
		case MOBILE_MEMORY_ITEM:
			sqlBuilder.setTables("mobile_memory");
			break;
		case MOBILE_MEMORY_ITEM_ID:
			sqlBuilder.setTables("mobile_memory");
			sqlBuilder.appendWhere("_id = " + ContentUris.parseId(uri));
			break;				

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		c = sqlBuilder.query(mDatabase, projection, selection, selectionArgs, null, null, sortOrder);

		// The cursor watches the requested URI, so a later notifyChange on that URI from delete,
		// insert or update tells the cursor's observers its data is stale. This is skipped when
		// isTemporary reports the provider instance as temporary.
		if (c != null && !isTemporary()) {
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}

		return c;
	}

	/**
	 * Changes rows in the matched table to the given values and returns the number changed. Id
	 * URIs restrict the statement through selectionWithId, the same way delete does, and a null
	 * selection on a collection URI updates every row.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		mDatabase = DatabaseHelper.getInstance(getContext()).getWritableDatabase();
		// There is no default branch here, so a URI that matches none of the cases leaves count at
		// -1. That value is returned as-is, nothing is written and no notification is sent.
		int count = -1;

		switch (sUriMatcher.match(uri)) {
		case JOBS:
			count = mDatabase.update("jobs", values, selection, selectionArgs);
			break;
		case JOB_ID:
			count = mDatabase.update("jobs", values, selectionWithId(ContentUris.parseId(uri), selection), selectionArgs);
			break;
		case EVENTS:
			count = mDatabase.update("events", values, selection, selectionArgs);
			break;
		case EVENT_ID:
			count = mDatabase.update("events", values, selectionWithId(ContentUris.parseId(uri), selection), selectionArgs);
			break;
		case DEVICE_PROPERTIES:
			count = mDatabase.update("deviceState", values, selection, selectionArgs);
			break;
		case DEVICE_PROPERTY_ID:
			count = mDatabase.update("deviceState", values, selectionWithId(ContentUris.parseId(uri), selection),
					selectionArgs);
			break;
		case APP_CATALOG_ITEM:
			count = mDatabase.update("gold_list_apps", values, selection, selectionArgs);
			break;
		case APP_CATALOG_ITEM_ID:
			count = mDatabase.update("gold_list_apps", values, selectionWithId(ContentUris.parseId(uri), selection), selectionArgs);
			break;
		case WIFI_CATALOG_ITEM:
			count = mDatabase.update("wifi_gold_list", values, selection, selectionArgs);
			break;
		case WIFI_CATALOG_ITEM_ID:
			count = mDatabase.update("wifi_gold_list", values, selectionWithId(ContentUris.parseId(uri), selection), selectionArgs);
			break;
		case SOFTWARE_INVENTORY_ITEM:
			count = mDatabase.update("software_inventory_list", values, selection, selectionArgs);
			break;
		case SOFTWARE_INVENTORY_ITEM_ID:
			count = mDatabase.update("software_inventory_list", values, selectionWithId(ContentUris.parseId(uri), selection), selectionArgs);
			break;
		case MOBILE_BATTERY_ITEM:
			count = mDatabase.update("mobile_battery", values, selection, selectionArgs);
			break;
		case MOBILE_BATTERY_ITEM_ID:
			count = mDatabase.update("mobile_battery", values, selectionWithId(ContentUris.parseId(uri), selection), selectionArgs);
			break;
		case MOBILE_DEVICE_APP_ITEM:
			count = mDatabase.update("mobile_deviceapp", values, selection, selectionArgs);
			break;
		case MOBILE_DEVICE_APP_ITEM_ID:
			count = mDatabase.update("mobile_deviceapp", values, selectionWithId(ContentUris.parseId(uri), selection), selectionArgs);
			break;
		case MOBILE_STORAGE_ITEM:
			count = mDatabase.update("mobile_storage", values, selection, selectionArgs);
			break;
		case MOBILE_STORAGE_ITEM_ID:
			count = mDatabase.update("mobile_storage", values, selectionWithId(ContentUris.parseId(uri), selection), selectionArgs);
			break;
		case MOBILE_MEMORY_ITEM:
			count = mDatabase.update("mobile_memory", values, selection, selectionArgs);
			break;
		case MOBILE_MEMORY_ITEM_ID:
			count = mDatabase.update("mobile_memory", values, selectionWithId(ContentUris.parseId(uri), selection), selectionArgs);
			break;		
		}

		// Zero affected rows, for example an id that does not exist, sends no notification.
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return count;
	}

	/**
	 * Builds the WHERE clause for single-row operations: id 7 with selection "status=?" gives
	 * "_id=7 AND (status=?)", and with a null or empty selection just "_id=7". The parentheses
	 * keep an OR inside the caller's clause from escaping the id test, so "a=1 OR b=2" still
	 * touches only row 7. The id is written as a literal instead of a "?" placeholder, so the
	 * caller's selectionArgs still line up with the placeholders in their own selection.
	 */
	private String selectionWithId(long id, String selection) {
		// 256 is only the starting capacity; the StringBuilder grows when a long selection needs
		// more.
		StringBuilder sb = new StringBuilder(256);

		sb.append("_id=");
		sb.append(id);

		if (!TextUtils.isEmpty(selection)) {
			sb.append(" AND (");
			sb.append(selection);
			sb.append(')');
		}

		return sb.toString();
	}

	/**
	 * Closes the database handle stored by the latest operation when the provider shuts down; if
	 * no operation has run, mDatabase is still null and nothing is closed.
	 */
	@Override
	public void shutdown() {
		super.shutdown();
		if (mDatabase != null) {
			mDatabase.close();
		}
	}

	/**
	 * Reports successful creation without touching the database; the first query, insert, update
	 * or delete opens it instead.
	 */
	@Override
	public boolean onCreate() {
		return true;
	}
}
