/*
 * Keeps one installed app both as a row of the software_inventory_list table behind the content
 * provider and as a Gson JSON object. toContentValues and restore map the fields to columns and
 * back, and restore reads by the fixed positions of CONTENT_PROJECTION. insertOrUpdateSoftware
 * first calls isExistInDatabase, which looks the app up by package name and sets mId, then calls
 * update or save. Static helpers delete rows by package name, delete every row, or load all rows
 * as objects.
 */
package com.hp.lhagent.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.hp.dmapplib.utils.LogUtil;
import com.hp.lhagent.db.provider.LHContent;

import java.util.ArrayList;

public class SoftwareInventoryItem extends LHContent {
	private static final String TAG = SoftwareInventoryItem.class
			.getSimpleName();
	public static final String TABLE_NAME = "software_inventory_list";
	public static final Uri CONTENT_URI = Uri
			.parse(LHContent.CONTENT_URI + "/" + TABLE_NAME);
	/**
	 * The order here fixes the cursor positions in ColumnIndex, so reordering or inserting a
	 * column means changing both.
	 */
	public static final String[] CONTENT_PROJECTION = { "_id",
			Columns.APP_ID, Columns.INSTALL_LOCATION, Columns.INSTALL_DATE,
			Columns.LAST_UPDATE, Columns.STORE_VERSION, Columns.APP_NAME,
			Columns.APP_VERSION };

	@Expose
	@SerializedName("id")
	public String package_name;
	@Expose
	@SerializedName("name")
	public String name;
	@Expose
	@SerializedName("publisher")
	public String publisher;
	/**
	 * Has no setter and no column, so it stays "sw-android" for every object.
	 */
	@Expose
	@SerializedName("type")
	private String type = "sw-android";
	@Expose
	@SerializedName("version")
	public String version;
	@Expose
	@SerializedName("install_date")
	public String install_date;
	@Expose
	@SerializedName("last_update")
	public String last_update;
	@Expose
	@SerializedName("store_version")
	public String store_version;
	@Expose
	@SerializedName("install_location")
	public String install_location;

	public SoftwareInventoryItem() {
		mBaseUri = CONTENT_URI;
	}

	/**
	 * Builds the values for an insert or update. _id, publisher and type are left out, so the
	 * store holds only the seven app columns.
	 */
	@Override
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put(Columns.APP_ID, package_name);
		values.put(Columns.APP_NAME, name);
		values.put(Columns.APP_VERSION, version);
		values.put(Columns.INSTALL_DATE, install_date);
		values.put(Columns.LAST_UPDATE, last_update);
		values.put(Columns.STORE_VERSION, store_version);
		values.put(Columns.INSTALL_LOCATION, install_location);
		return values;
	}

	@Override
	public void restore(Cursor cursor) {
		mBaseUri = SoftwareInventoryItem.CONTENT_URI;
		// Reads by position, so the cursor must come from a query using CONTENT_PROJECTION; a
		// shorter or reordered projection reads the wrong columns.
		mId = cursor.getLong(ColumnIndex._ID);
		this.package_name = cursor.getString(ColumnIndex.APP_ID);
		this.name = cursor.getString(ColumnIndex.APP_NAME);
		this.version = cursor.getString(ColumnIndex.APP_VERSION);
		this.install_date = cursor.getString(ColumnIndex.INSTALL_DATE);
		this.last_update = cursor.getString(ColumnIndex.LAST_UPDATE);
		this.store_version = cursor.getString(ColumnIndex.STORE_VERSION);
		this.install_location = cursor.getString(ColumnIndex.INSTALL_LOCATION);
		// No publisher column exists, so the package name is used as the publisher of restored
		// items.
		this.publisher = package_name;
	}

	public static class Columns {
		public static final String APP_ID = "app_id";
		public static final String APP_NAME = "name";
		public static final String APP_VERSION = "version";
		public static final String INSTALL_DATE = "install_date";
		public static final String LAST_UPDATE = "last_update";
		public static final String STORE_VERSION = "store_version";
		public static final String INSTALL_LOCATION = "install_location";
	}

	/**
	 * Each value is the index of that column in CONTENT_PROJECTION; for example, APP_NAME is 6
	 * because "name" is its seventh entry.
	 */
	public static class ColumnIndex {
		public static final int _ID = 0;
		public static final int APP_ID = 1;
		public static final int INSTALL_LOCATION = 2;
		public static final int INSTALL_DATE = 3;
		public static final int LAST_UPDATE = 4;
		public static final int STORE_VERSION = 5;
		public static final int APP_NAME = 6;
		public static final int APP_VERSION = 7;
	}

	/**
	 * Two items match when package name, store version and app version agree, ignoring case, and
	 * mId is left out. This object's three fields must be non-null because equalsIgnoreCase is
	 * called on them, while a null field on the other side only yields false.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean receive = true;
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		if (this == obj) {
			receive = true;
		} else if (obj == null) {
			receive = false;
		} else {
			// mId is not compared; it is meaningless until the object is saved in the db
			SoftwareInventoryItem newObject = (SoftwareInventoryItem) obj;
			if (package_name.equalsIgnoreCase(newObject.package_name)
					&& store_version
							.equalsIgnoreCase(newObject.store_version)
					&& version.equalsIgnoreCase(newObject.version)) {
				receive = true;
			} else {
				receive = false;
			}

		}
		return receive;
	}

	/**
	 * Queries the rows whose app_id equals package_name. On a hit, the first row's _id goes into
	 * mId; on no hit, mId becomes -1. If the query throws, the stack trace is printed, false is
	 * returned and mId keeps its old value.
	 */
	public boolean isExistInDatabase(Context context) {
		LogUtil.d(TAG, "inside isExistsInDatabase");
		boolean result = false;
		Cursor cursor = null;
		String whereClause = Columns.APP_ID + " = ?";
		String[] selectionArgs = new String[] { package_name };
		try {
			cursor = context.getContentResolver().query(CONTENT_URI,
					SoftwareInventoryItem.CONTENT_PROJECTION, whereClause,
					selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				mId = cursor.getLong(ColumnIndex._ID);
				result = true;
			} else {
				mId = -1l;
				result = false;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		LogUtil.d(TAG, "exists in database: result = " + result);
		return result;
	}

	public void insertOrUpdateSoftware(Context context) {
		LogUtil.d(TAG, "Inside insert or update");
		// The lookup must come first because it sets mId to the matching row before update runs.
		if (isExistInDatabase(context)) {
			LogUtil.d(TAG, "already exists in the database. update it");
			update(context);
		} else {
			LogUtil.d(TAG, "add a new software");
			save(context);
		}
	}

	/**
	 * Removes every row whose app_id equals the given package name and returns the count from the
	 * inherited delete.
	 */
	public static int delete(Context context, String package_name) {
		if (context == null) {
			throw new IllegalArgumentException("context cannot be null");
		} else {
			final String whereClause = Columns.APP_ID + " = ?";
			final String[] whereArgs = new String[] { package_name };
			return delete(context, CONTENT_URI, whereClause, whereArgs);
		}
	}

	public static int deleteAll(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context cannot be null");
		} else {
			// A null selection and null arguments match all rows in the table.
			return delete(context, CONTENT_URI, null, null);
		}
	}

	public static ArrayList<SoftwareInventoryItem> restoreAll(Context context) {
		ArrayList<SoftwareInventoryItem> softwareItems = null;

		if (context == null) {
			throw new IllegalArgumentException("Context cannot be null");
		}

		// A null selection loads every row, using the projection that restore's fixed indexes
		// expect.
		softwareItems = getContentList(context, SoftwareInventoryItem.class,
				CONTENT_PROJECTION, CONTENT_URI, null, null);

		return softwareItems;
	}

}
