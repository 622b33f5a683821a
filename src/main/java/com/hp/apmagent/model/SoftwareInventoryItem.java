package com.hp.apmagent.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.hp.apmagent.db.provider.LHContent;
import com.hp.dmapplib.utils.LogUtil;

import java.util.ArrayList;

/**
 * Maps one installed app to a row in software_inventory_list and to its JSON inventory entry.
 */
public class SoftwareInventoryItem extends LHContent {
	
	private static final String TAG = SoftwareInventoryItem.class.getSimpleName();
	
	public static final String TABLE_NAME = "software_inventory_list";
	public static final Uri CONTENT_URI = Uri.parse(LHContent.CONTENT_URI+"/"+TABLE_NAME);

	/**
	 * Points the base URI at this table, so a freshly built item refers to the same table that
	 * restore() sets.
	 */
	public SoftwareInventoryItem() {
		mBaseUri = CONTENT_URI;
	}
	
	/**
	 * The order must match ColumnIndex, because restore() reads columns by position rather than by
	 * name.
	 */
	public static final String[] CONTENT_PROJECTION = new String[] { "_id",
		Columns.APP_ID, Columns.INSTALL_LOCATION, Columns.INSTALL_DATE, Columns.LAST_UPDATE, Columns.STORE_VERSION, Columns.APP_NAME, Columns.APP_VERSION };
	
	public static class Columns {
		/**
		 * Package name
		 */
		public static final String APP_ID = "app_id";
		public static final String INSTALL_LOCATION = "install_location";
		public static final String INSTALL_DATE = "install_date";
		public static final String LAST_UPDATE = "last_update";
		public static final String STORE_VERSION = "store_version";
		/**
		 * Pretty name
		 */
		public static final String APP_NAME = "name";
		public static final String APP_VERSION = "version";
	}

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

	@Expose
	@SerializedName("id")
	public String package_name;

	/**
	 * Kept only in JSON. It is not stored in the table, so a restored item keeps this default.
	 */
	@Expose
	@SerializedName("type")
	private String type = "sw-android";

	@Expose
	@SerializedName("name")
	public String name;

	@Expose
	@SerializedName("publisher")
	public String publisher;

	@Expose
	@SerializedName("install_date")
	public String install_date;

	@Expose
	@SerializedName("install_location")
	public String install_location;

	@Expose
	@SerializedName("version")
	public String version;

	@Expose
	@SerializedName("last_update")
	public String last_update;

	@Expose
	@SerializedName("store_version")
	public String store_version;
	
	
	@Override
	public ContentValues toContentValues(){
		final ContentValues values = new ContentValues();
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
	public void restore(final Cursor cursor){
		mBaseUri = CONTENT_URI;
		// Positions come from ColumnIndex, so the cursor must have been queried with
		// CONTENT_PROJECTION.
		mId = cursor.getLong(ColumnIndex._ID);
		package_name = cursor.getString(ColumnIndex.APP_ID);
		name = cursor.getString(ColumnIndex.APP_NAME);
		version = cursor.getString(ColumnIndex.APP_VERSION);
		install_date = cursor.getString(ColumnIndex.INSTALL_DATE);
		last_update = cursor.getString(ColumnIndex.LAST_UPDATE);
		store_version = cursor.getString(ColumnIndex.STORE_VERSION);
		install_location = cursor.getString(ColumnIndex.INSTALL_LOCATION);
		// Publisher has no column, so after a restore it always repeats the package name.
		publisher = package_name;
	}

	/**
	 * Only package name, store version and version are compared, ignoring case. The name, dates
	 * and location do not count.
	 */
	@Override
	public boolean equals(final Object obj) {
		boolean result = true;	
		
		// An object of another class throws ClassCastException instead of returning false.
		if (obj != null && getClass() != obj.getClass()) {
			throw new ClassCastException("Object obj must match class: " + getClass().getName() + "\n Object class returned: " + obj.getClass().getName());
		}
		SoftwareInventoryItem newObject = (SoftwareInventoryItem) obj;
		if (this == obj) {
			result = true;

		} else if (obj == null) {
			result = false;

		} else if(!(equalsIgnoreCaseOrNull(package_name, newObject.package_name) && 
				equalsIgnoreCaseOrNull(store_version, newObject.store_version) && 
				equalsIgnoreCaseOrNull(version, newObject.version)))
		{
			result = false;
		}

		return result;
	}

	private static boolean equalsIgnoreCaseOrNull(final String a, final String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}
	/**
	 * Checks whether the object is present in the database
	 * @param context context to query the database
	 * @return true if the object is present in the database
	 */
	public boolean isExistInDatabase(Context context) {
		LogUtil.d(TAG, "inside isExistsInDatabase");
		String key_WhereClause = SoftwareInventoryItem.Columns.APP_ID + " = ?";
		String[] key_WhereParamValue = { this.package_name };
		boolean result = false;
		Cursor cursor = null;
		try {

			// look up the row of this package in the database
			cursor = context.getContentResolver().query(SoftwareInventoryItem.CONTENT_URI,
					SoftwareInventoryItem.CONTENT_PROJECTION, key_WhereClause,
					key_WhereParamValue, null);

			// check if any row is returned from the database
			if ((cursor != null) && cursor.moveToFirst()) {
				// Column 0 is _id. If several rows share the package, only the first one's id is
				// kept.
				mId = cursor.getLong(ColumnIndex._ID);
				result = true;
			} else {
				// With no match, mId becomes -1. If the query throws, mId keeps its old value and
				// the result is false.
				mId = -1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		LogUtil.d(TAG, "exists in database: result = " + result);
		return result;
	}

	/**
	 * inserts or updates the software object to the database.
	 * @param context context to query the database
	 */
	public void insertOrUpdateSoftware(Context context){
		LogUtil.d(TAG, "Inside insert or update");
		// check if the software already exists in the database
		if (isExistInDatabase(context)) {
			// if exists then update it
			LogUtil.d(TAG, "already exists in the database. update it");
			update(context);
		} else {
			// save the new software to the database
			LogUtil.d(TAG, "add a new software");
			save(context);
		}
	}

	/**
	 * Deletes the package matches with package name passed as argument
	 * @param context context to query the database
	 * @param packageName package name of the package to delete
	 * @return returns number of deleted rows
	 */
	public static int delete(final Context context, final String packageName) {
		
		if (context == null) {
		      throw new IllegalArgumentException("context cannot be null");
		}
		final String where = (Columns.APP_ID+" = ?");
		// Matches the exact stored package name, unlike equals(), which ignores case.
		final String [] whereArgs = {packageName};
	
		return delete(context,CONTENT_URI, where, whereArgs);
	}
	
	/**
	 * Deletes all the rows from the table
	 * @param context context to query the table
	 * @return Number of deleted rows
	 */
	public static int deleteAll(final Context context) {
		if (context == null) {
		      throw new IllegalArgumentException("context cannot be null");
		}
		// A null selection with null arguments removes every row of the table.
		return delete(context,CONTENT_URI, null, null);
	}
	
	/**
	 * Restores all software items from table
	 * @param context context to query the table
	 * @return List of software items from table
	 */
	public static ArrayList<SoftwareInventoryItem> restoreAll(final Context context){
		if (context == null) {
		      throw new IllegalArgumentException("Context cannot be null");
		}
		// Reads every row with no filter or sort order.
		return getContentList(context, SoftwareInventoryItem.class, CONTENT_PROJECTION, CONTENT_URI, null, null);
	}
}
