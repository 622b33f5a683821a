/*
 * Persists memory samples in the mobile_memory table through helpers inherited from LHContent:
 * save, getContentList and delete. toContentValues supplies the row to write, and restore fills an
 * instance from a cursor row using fixed positions. Those positions must match the order of
 * CONTENT_PROJECTION. memoryId is not written; it is only read back in restore and then used by
 * delete as the row key.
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

/**
 * Model class for a memory sample stored in the mobile_memory table.
 */

public class MemoryItem extends LHContent {
    public static final String TABLE_NAME = "mobile_memory";
    public static final Uri CONTENT_URI = Uri.parse(LHContent.CONTENT_URI + "/" + TABLE_NAME);
    /**
     * The order here must match ColumnIndex (memory_id at 0 through avail_memory at 4). Reordering
     * only one of the two makes restore read the wrong columns.
     */
    public static final String[] CONTENT_PROJECTION = {Columns.MEMORY_ID, Columns.MEMORY_LEVEL_TYPE, Columns.MEMORY_LEVEL, Columns.CAPTURED_TIME, Columns.AVAIL_MEMORY};
    private static final String TAG = MemoryItem.class.getSimpleName();
    @Expose
    @SerializedName("memoryId")
    public int memoryId;
    @Expose
    @SerializedName("memoryLevelType")
    public String memoryLevelType;
    @Expose
    @SerializedName("memoryLevel")
    public int memoryLevel;
    @Expose
    @SerializedName("capturedTime")
    public String capturedTime;
    @Expose
    @SerializedName("availMemory")
    public long availMemory;


    public MemoryItem() {
        // Points the mBaseUri field, inherited from LHContent, at this table.
        mBaseUri = CONTENT_URI;
    }


    /**
     * Fills in the fields that represent this MemoryItem in a ContentValues object.
     */
    @Override
    public ContentValues toContentValues() {
        // memoryId is left out, so an insert does not set the id column from this object.
        ContentValues values = new ContentValues();
        values.put(Columns.MEMORY_LEVEL_TYPE, memoryLevelType);
        values.put(Columns.MEMORY_LEVEL, memoryLevel);
        values.put(Columns.CAPTURED_TIME, capturedTime);
        values.put(Columns.AVAIL_MEMORY, availMemory);
        return values;
    }


    @Override
    public void restore(Cursor cursor) {
        // Also resets mBaseUri, so an item restored from a cursor targets this table.
        mBaseUri = CONTENT_URI;
        // Reads by position, not by column name, so the cursor must come from a query using
        // CONTENT_PROJECTION.
        memoryId = cursor.getInt(ColumnIndex.MEMORY_ID);
        memoryLevelType = cursor.getString(ColumnIndex.MEMORY_LEVEL_TYPE);
        memoryLevel = cursor.getInt(ColumnIndex.MEMORY_LEVEL);
        capturedTime = cursor.getString(ColumnIndex.CAPTURED_TIME);
        availMemory = cursor.getLong(ColumnIndex.AVAIL_MEMORY);
    }

    /**
     * Inserts this MemoryItem into the
     * database.
     */
    public void insert(Context context) {
        LogUtil.d(TAG, "Inside insert MemoryItem");
        save(context);
    }

    /**
     * Reads all MemoryItems from the
     * database.
     */
    public static ArrayList<MemoryItem> restoreAll(Context context) {
        LogUtil.e(TAG, "Inside restoreAll MemoryItem");
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        // Null selection and null arguments ask for every row in the table.
        return getContentList(context, MemoryItem.class, CONTENT_PROJECTION, CONTENT_URI, null, null);
    }

    public int delete(Context context) {
        LogUtil.d(TAG, "Inside deleteEvent " + toString());
        // Matches by memoryId. An item that was never restored still has memoryId 0, so the query
        // looks for memory_id = "0".
        String selection = Columns.MEMORY_ID + " = ?";
        String[] selectionArgs = new String[]{
                String.valueOf(memoryId)
        };
        int id = delete(context, CONTENT_URI, selection, selectionArgs);
        return id;
    }

    /**
     * Both bounds are inclusive. The comparison is on stored text, so it follows time order only
     * if captured times use one fixed-width format that sorts lexically.
     */
    public static ArrayList<MemoryItem> restoreContentWithCapturedTime(Context context, String starttime, String endtime) {
        if (context == null) {
            throw new IllegalArgumentException("Required parameter can not be null");
        }

        return getContentList(context, MemoryItem.class,
                CONTENT_PROJECTION,
                CONTENT_URI,
                Columns.CAPTURED_TIME + " >= ? AND " + Columns.CAPTURED_TIME + "<= ?",
                new String[]{starttime, endtime});
    }

    @Override
    public String toString() {
        // Used by delete's debug log line.
        return "MemoryItem{" +
                "memoryId=" + memoryId +
                ", memoryLevelType='" + memoryLevelType + '\'' +
                ", memoryLevel=" + memoryLevel +
                ", capturedTime='" + capturedTime + '\'' +
                ", availMemory='" + availMemory + '\'' +
                '}';
    }

    /**
     * Memory table column names
     */
    public static class Columns {
        public static final String MEMORY_ID = "memory_id";
        public static final String MEMORY_LEVEL_TYPE = "memory_level_type";
        public static final String MEMORY_LEVEL = "memory_level";
        public static final String CAPTURED_TIME = "captured_datetime";
        public static final String AVAIL_MEMORY = "avail_memory";
    }

    /**
     * Memory table column indexes
     */
    public static class ColumnIndex {
        /**
         * Positions into CONTENT_PROJECTION; they must change together with it.
         */
        public static final int MEMORY_ID = 0;
        public static final int MEMORY_LEVEL_TYPE = 1;
        public static final int MEMORY_LEVEL = 2;
        public static final int CAPTURED_TIME = 3;
        public static final int AVAIL_MEMORY = 4;
    }

}
