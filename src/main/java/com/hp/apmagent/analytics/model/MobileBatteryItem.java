/*
 * Stores one battery reading as a row of the mobile_battery table through the LHContent base, and
 * also carries the values as Gson-exposed fields. Writing goes through toContentValues, which maps
 * each field to its column, and then save. Reading goes through restoreAll, which asks
 * LHContent.getContentList for rows with CONTENT_PROJECTION and fills each object with restore.
 * Deletion matches the _id column, either against a given id string or against the mId that a
 * restored object holds. The numeric readings are Integer rather than int so that a missing value
 * stays null both when written and when read back.
 */
package com.hp.apmagent.analytics.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.hp.apmagent.db.provider.LHContent;
import com.hp.dmapplib.utils.LogUtil;

import java.util.ArrayList;

public class MobileBatteryItem extends LHContent {

    private static final String TAG = MobileBatteryItem.class.getSimpleName();

	@Expose
    @SerializedName("eventdate")
    public String eventdate;
	@Expose
    @SerializedName("detected")
    public String detected;
	@Expose
    @SerializedName("health")
    public String health;
	@Expose
    @SerializedName("tech")
    public String tech;
	@Expose
    @SerializedName("designcap")
    public Integer designcap;
	@Expose
    @SerializedName("remaincap")
    public Integer remaincap;
	@Expose
    @SerializedName("avgcurrent")
    public Integer avgcurrent;
	@Expose
    @SerializedName("current")
    public Integer current;
	@Expose
    @SerializedName("voltage")
    public Integer voltage;
	@Expose
    @SerializedName("temperature")
    public Integer temperature;

	public static class Columns {
        public static final String BATTERY_ID = "battery_id";
        public static final String EVENT_DATE = "eventdate";
        public static final String DETECTED = "detected";
        public static final String HEALTH = "health";
        public static final String TECH = "tech";
        public static final String DESIGN_CAP = "designcap";
        public static final String REMAIN_CAP = "remaincap";
        public static final String AVG_CURRENT = "avgcurrent";
        public static final String CURRENT = "current";
        public static final String VOLTAGE = "voltage";
        public static final String TEMPERATURE = "temperature";
    }

    /**
     * These are positions in CONTENT_PROJECTION, not in the table itself. For example, _ID 0
     * matches "_id" and TEMPERATURE 10 matches the last projection entry.
     */
    public static class ColumnIndex {
        public static final int _ID = 0;
        public static final int EVENT_DATE = 1;
        public static final int DETECTED = 2;
        public static final int HEALTH = 3;
        public static final int TECH = 4;
        public static final int DESIGN_CAP = 5;
        public static final int REMAIN_CAP = 6;
        public static final int AVG_CURRENT = 7;
        public static final int CURRENT = 8;
        public static final int VOLTAGE = 9;
        public static final int TEMPERATURE = 10;

    }

    public static final String TABLE_NAME = "mobile_battery";
    public static final Uri CONTENT_URI = Uri.parse(LHContent.CONTENT_URI + "/" + TABLE_NAME);
    /**
     * The order of this array defines what each ColumnIndex constant means, so entries and indices
     * must be changed together.
     */
    public static final String[] CONTENT_PROJECTION = new String[] { "_id", Columns.EVENT_DATE, Columns.DETECTED, Columns.HEALTH, Columns.TECH, Columns.DESIGN_CAP, Columns.REMAIN_CAP, Columns.AVG_CURRENT, Columns.CURRENT, Columns.VOLTAGE, Columns.TEMPERATURE, };

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(Columns.EVENT_DATE, eventdate);
        values.put(Columns.DETECTED, detected);
        values.put(Columns.HEALTH, health);
        values.put(Columns.TECH, tech);
        values.put(Columns.DESIGN_CAP, designcap);
        values.put(Columns.REMAIN_CAP, remaincap);
        values.put(Columns.AVG_CURRENT, avgcurrent);
        values.put(Columns.CURRENT, current);
        values.put(Columns.VOLTAGE, voltage);
        values.put(Columns.TEMPERATURE, temperature);
        return values;
    }

    @Override
    public void restore(final Cursor cursor) {
        mBaseUri = CONTENT_URI;
        mId = cursor.getLong(ColumnIndex._ID);
        eventdate = cursor.getString(ColumnIndex.EVENT_DATE);
        detected = cursor.getString(ColumnIndex.DETECTED);
        health = cursor.getString(ColumnIndex.HEALTH);
        tech = cursor.getString(ColumnIndex.TECH);
        designcap = getIntOrNull(cursor, ColumnIndex.DESIGN_CAP);
        remaincap = getIntOrNull(cursor, ColumnIndex.REMAIN_CAP);
        avgcurrent = getIntOrNull(cursor, ColumnIndex.AVG_CURRENT);
        current = getIntOrNull(cursor, ColumnIndex.CURRENT);
        voltage = getIntOrNull(cursor, ColumnIndex.VOLTAGE);
        temperature = getIntOrNull(cursor, ColumnIndex.TEMPERATURE);
    }

    /** A NULL column (a reading that was unavailable) stays null instead of turning into 0. */
    private static Integer getIntOrNull(Cursor cursor, int columnIndex) {
        return cursor.isNull(columnIndex) ? null : cursor.getInt(columnIndex);
    }

    public MobileBatteryItem() {
        // Setting mBaseUri here means the object carries the table URI from creation, before any
        // save or restore.
        this.mBaseUri = CONTENT_URI;
    }

    /*
     * Insert the event information into db
     * 
     * @param context
     */
    public void insert(Context context) {
    	LogUtil.d(TAG, "Inside insert battery");
        save(context);
    }

    /*
     * delete the event information from db
     * 
     * @param context
     */
    public static int delete(Context context, String batteryId) {
    	LogUtil.d(TAG, "Inside delete battery," + batteryId);

        // The null check comes before the query is built, so a missing context fails with this
        // message.
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        // Matches the primary key _id, not the battery_id column. For example, batteryId "7"
        // targets the row whose _id is 7, and the count from the base delete is returned.
        String selection = "_id = ?";
        String[] selectionArgs = new String[] { batteryId };
        return delete(context, CONTENT_URI, selection, selectionArgs);
    }

    /*
     * method to restore the battery info
     * 
     * @param context return ArrayList<MobileBatteryItem>
     */
    public static ArrayList<MobileBatteryItem> restoreAll(Context context) {
    	LogUtil.e(TAG, "Inside restoreAll battery");
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }

        // Passes no selection and no arguments, so this method applies no row filter.
        return LHContent.getContentList(context, MobileBatteryItem.class, CONTENT_PROJECTION, CONTENT_URI, null, null);
    }

    /*
     * Delete the event information from db
     * 
     * @param context
     */
    public int delete(Context context) {
    	LogUtil.d(TAG, "Inside deleteEvent " + this.toString());

        String selection = "_id = ?";
        // Binds the mId that restore filled in, so this is meant for an object loaded from the
        // table.
        String[] selectionArgs = new String[] { String.valueOf(mId) };
        int count = delete(context, CONTENT_URI, selection, selectionArgs);

        return count;
    }

}
