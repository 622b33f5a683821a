/*
 * Stores one installed app (package name, app name, version, update date, status) as a row of the
 * mobile_deviceapp table through the LHContent base class. toContentValues and restore convert
 * between these fields and a row. insert, update and delete act on the row whose package name
 * equals packagename. The static restore methods read all rows, one package, or the rows with a
 * given status. The STATUS constants are the values kept in the status column.
 */
package com.hp.apmagent.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.hp.apmagent.db.provider.LHContent;
import com.hp.dmapplib.utils.LogUtil;

import java.util.ArrayList;

/**
 * Device app item model
 */
public class DeviceAppItem extends LHContent {

    private static final String TAG = DeviceAppItem.class.getSimpleName();

    /**
     * These public fields serve both as Gson properties and as table columns; each JSON key is the
     * same as its column name in Columns.
     */
    @Expose
    @SerializedName("packagename")
    public String packagename;
    @Expose
    @SerializedName("appname")
    public String appname;
    @Expose
    @SerializedName("packageversion")
    public String packageversion;
    @Expose
    @SerializedName("updatedate")
    public String updatedate;
    @Expose
    @SerializedName("status")
    public String status;

    /** table name */
    public static final String TABLE_NAME = "mobile_deviceapp";
    /** Columns */
    public static class Columns {
        public static final String PACKAGE_NAME = "packagename";
        public static final String APP_NAME = "appname";
        public static final String PACKAGE_VERSION = "packageversion";
        public static final String UPDATED_DATE = "updatedate";
        public static final String STATUS = "status";
    }

    /** ColumnIndex */
    public static class ColumnIndex {
        /**
         * Positions within CONTENT_PROJECTION. restore reads the cursor by these indexes, so both
         * must keep the same order.
         */
        public static final int PACKAGE_NAME = 0;
        public static final int APP_NAME = 1;
        public static final int PACKAGE_VERSION = 2;
        public static final int UPDATED_DATE = 3;
        public static final int STATUS = 4;
    }

    public static final String[] CONTENT_PROJECTION = new String[] {
        Columns.PACKAGE_NAME,
        Columns.APP_NAME,
        Columns.PACKAGE_VERSION,
        Columns.UPDATED_DATE,
        Columns.STATUS,
    };
    /**
     * Resolves to LHContent.CONTENT_URI followed by "/mobile_deviceapp"; every query and write in
     * this class uses it.
     */
    public static final Uri CONTENT_URI =
            Uri.parse(LHContent.CONTENT_URI + "/" + TABLE_NAME);

    /**
     * Constructor
     */
    public DeviceAppItem() {
        super();
        // The inherited base URI must name this table. restore sets it again, so items filled from
        // a cursor carry it too.
        mBaseUri = CONTENT_URI;
    }

    /**
     * Get ContentValues from class
     * @see LHContent#toContentValues()
     */
    @Override
    public ContentValues toContentValues() {
        final ContentValues values = new ContentValues();
        values.put(Columns.PACKAGE_NAME, packagename);
        values.put(Columns.APP_NAME, appname);
        values.put(Columns.PACKAGE_VERSION, packageversion);
        values.put(Columns.UPDATED_DATE, updatedate);
        values.put(Columns.STATUS, status);
        return values;
    }

    /**
     * Get values from cursor
     * @see LHContent#restore(Cursor)
     */
    @Override
    public void restore(Cursor cursor) {
        mBaseUri = CONTENT_URI;
        // Assumes the cursor was queried with CONTENT_PROJECTION; any other column order would put
        // values into the wrong fields.
        packagename = cursor.getString(ColumnIndex.PACKAGE_NAME);
        appname = cursor.getString(ColumnIndex.APP_NAME);
        packageversion = cursor.getString(ColumnIndex.PACKAGE_VERSION);
        updatedate = cursor.getString(ColumnIndex.UPDATED_DATE);
        status = cursor.getString(ColumnIndex.STATUS);
    }


    public void insert(Context context) {
    	LogUtil.d(TAG, "Inside insert device app");
    	// Delegates to the inherited save. Nothing here checks for an existing row with the same
    	// package name, so the caller chooses between insert and update.
    	save(context);
    }

    @Override
    public int update(Context context) {
    	LogUtil.d(TAG, "Inside updateDeviceApp ");
    	String where = Columns.PACKAGE_NAME + " = ?";
    	// String.valueOf turns a null packagename into the text "null", which is then matched
    	// literally. Every row with this package name has all five columns overwritten, and the
    	// inherited update's result is returned.
    	String[] selectionArgs = { String.valueOf(packagename) };
    	return update(context, CONTENT_URI, 
    			where, selectionArgs, 
    			this.toContentValues());
    }
    
    /**
     * delete
     * 
     * @param context androidContext
     * return DB result
     */
    public int delete(final Context context) {
    	LogUtil.d(TAG, "Inside delete deviceapp," + packagename);
    	// Fails fast on a null context before any provider call.
    	if (context == null){
    		throw new IllegalArgumentException("context cannot be null");
    	}

    	final String whereClause = Columns.PACKAGE_NAME + " = ?";
    	// Unlike update, packagename is passed unchanged, so a null value goes in as the selection
    	// argument.
    	final String[] selectionArgs = new String[] { packagename };
    	return delete(context, CONTENT_URI, whereClause, selectionArgs);
    }

    
    /**
     * Values stored in the status column and matched by restoreContentWithStatus.
     */
    public static class STATUS {
    	public static final String APPLICATION_UNINSTALLED = "application_uninstalled";
    	public static final String APPLICATION_UPDATED = "application_updated";
    	public static final String APPLICATION_INSTALLED = "application_installed";
    	public static final String APPLICATION_INSTALLED_UNSYNC = "application_installed_but_not_sync";
    }
    
    /**
     * Get All DeviceApp's from DB
     * @param context androidContext
     * @return List of all DeviceApp's
     */
    public static ArrayList<DeviceAppItem> restoreAll(final Context context) {
        LogUtil.e(TAG, "Inside restoreAll deviceApp's");
        if(context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        final Class<DeviceAppItem> clazz = DeviceAppItem.class;
        final String[] projection = CONTENT_PROJECTION;
        final Uri contentUri = CONTENT_URI;
        // No filter: a null where clause and null arguments select every row in the table.
        final String where = null;
        final String[] selectionArgs = null;
        return getContentList(context, clazz, projection, contentUri, where,
                selectionArgs);
    }

    /**
     * Get DeviceAppItem with package
     */
    public static DeviceAppItem restoreContentWithPackageName(Context context,
            String packageName) {
        if(context == null) {
            throw new IllegalArgumentException("Required parameter can not be null");
        }

        final String where = Columns.PACKAGE_NAME + " = ?";
        final String[] selectionArgs = { packageName };
        // Matches the exact package name. restoreContent gets the same projection that restore's
        // column indexes depend on.
        return restoreContent(context, DeviceAppItem.class, CONTENT_URI, CONTENT_PROJECTION, where,
                selectionArgs);
    }
    
    /**
     * Get DeviceAppItem list with status
     */
    public static ArrayList<DeviceAppItem> restoreContentWithStatus(Context context, String packageflag) {
    	Log.e(TAG, "*** Into restoreContentWithFlag(), package:" + packageflag);
        if(context == null) {
            throw new IllegalArgumentException("Required parameter can not be null");
        }

        final Class<DeviceAppItem> clazz = DeviceAppItem.class;
        final String[] projection = CONTENT_PROJECTION;
        final Uri contentUri = CONTENT_URI;
        final String where = Columns.STATUS + " = ?";
        // Pass a STATUS value. For example, STATUS.APPLICATION_INSTALLED returns the rows whose
        // status is "application_installed"; a null flag becomes the text "null".
        final String[] selectionArgs = {String.valueOf(packageflag)};
        return getContentList(context, clazz, projection, contentUri, where, selectionArgs);
    }
   
}
