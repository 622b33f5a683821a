/*
 * Keeps one storage volume as a row of the mobile_storage table through the LHContent base. Its
 * column names are storage_* in Columns, and values are read back by position through ColumnIndex.
 * toContentValues writes every field, including id into storage_id, and restore reads them all
 * back in CONTENT_PROJECTION order. The shown lookups, updates and deletes key on storage_id or
 * storage_uuid, binding the caller-set id field rather than mId. A status column can be set on
 * every row at once and queried for an empty value.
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

public class StorageItem extends LHContent {

    private static final String TAG = StorageItem.class.getSimpleName();

    @Expose
    @SerializedName("id")
    public int id;
    @Expose
    @SerializedName("path")
    public String path;
    @Expose
    @SerializedName("uuid")
    public String uuid;
    @Expose
    @SerializedName("type")
    public String type;
    @Expose
    @SerializedName("removable")
    public String removable;
    @Expose
    @SerializedName("storageInstance")
    public String storageInstance;
    @Expose
    @SerializedName("state")
    public String state;
    @Expose
    @SerializedName("size")
    public int size;
    @Expose
    @SerializedName("freespace")
    public int freespace;
    @Expose
    @SerializedName("description")
    public String description;
    @Expose
    @SerializedName("status")
    public String status;

    public static final String TABLE_NAME = "mobile_storage";
    public static final Uri CONTENT_URI = Uri.parse(LHContent.CONTENT_URI + "/" + TABLE_NAME);
    /**
     * This order defines ColumnIndex, running from storage_id at 0 to storage_status at 10, so the
     * two lists must change together.
     */
    public static final String[] CONTENT_PROJECTION = new String[] { Columns.ID, Columns.PATH, Columns.UUID, Columns.TYPE, Columns.REMOVABLE,
            Columns.STORAGE_INSTANCE, Columns.STATE, Columns.SIZE, Columns.FREESPACE, Columns.DESCRIPTION, Columns.STATUS, };

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(Columns.ID, id);
        values.put(Columns.PATH, path);
        values.put(Columns.UUID, uuid);
        values.put(Columns.TYPE, type);
        values.put(Columns.REMOVABLE, removable);
        values.put(Columns.STORAGE_INSTANCE, storageInstance);
        values.put(Columns.STATE, state);
        values.put(Columns.SIZE, size);
        values.put(Columns.FREESPACE, freespace);
        values.put(Columns.DESCRIPTION, description);
        values.put(Columns.STATUS, status);
        return values;
    }

    @Override
    public void restore(final Cursor cursor) {
        mBaseUri = CONTENT_URI;
        id = cursor.getInt(ColumnIndex.ID);
        path = cursor.getString(ColumnIndex.PATH);
        uuid = cursor.getString(ColumnIndex.UUID);
        type = cursor.getString(ColumnIndex.TYPE);
        removable = cursor.getString(ColumnIndex.REMOVABLE);
        storageInstance = cursor.getString(ColumnIndex.STORAGE_INSTANCE);
        state = cursor.getString(ColumnIndex.STATE);
        size = cursor.getInt(ColumnIndex.SIZE);
        freespace = cursor.getInt(ColumnIndex.FREESPACE);
        description = cursor.getString(ColumnIndex.DESCRIPTION);
        status = cursor.getString(ColumnIndex.STATUS);
    }

    public StorageItem() {
        this.mBaseUri = CONTENT_URI;
    }

    /**
     * method to restore the Storage info
     * 
     * @param context
     * 
     * @return list of StorageItem
     */
    public static ArrayList<StorageItem> restoreAll(Context context) {
    	LogUtil.e(TAG, "Inside restoreAll storageInfo");
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }

        return LHContent.getContentList(context, StorageItem.class, CONTENT_PROJECTION, CONTENT_URI, null, null);
    }

    /**
     * Insert the storage information into db
     * 
     * @param context
     */
    public void insert(Context context) {
    	LogUtil.d(TAG, "Inside insert storage");
        save(context);
    }

    /**
     * update the storage info information into db
     * 
     * @param context
     */
    @Override
    public int update(Context context) {
    	LogUtil.d(TAG, "Inside updateStorage ");
        String selection = Columns.ID + " = ?";
        String[] selectionArgs = new String[] { String.valueOf(id) };
        return update(context, CONTENT_URI, selection, selectionArgs, toContentValues());
    }

    /**
     * Puts only the status column in the values and passes no selection, so this method applies no
     * row filter. The other columns keep their stored values.
     */
    public static int updateAllWithStatus(Context context, String status) {
        LogUtil.d(TAG, "Inside updateStorage ");
        ContentValues values = new ContentValues();
        values.put(Columns.STATUS, status);
        return update(context, CONTENT_URI, null, null, values);
    }

    /**
     * SQL "=" is never true for NULL, so rows with a NULL status are not returned, only rows whose
     * status equals the bound argument.
     */
    public static ArrayList<StorageItem> restoreAllWithEmptyStatus(Context context) {
    	LogUtil.e(TAG, "Inside restoreAll storageInfo");
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        String selection = StorageItem.Columns.STATUS + " = ?";
        String[] selectionArgs = new String[] { String.valueOf("") };
        return LHContent.getContentList(context, StorageItem.class, CONTENT_PROJECTION, CONTENT_URI, selection, selectionArgs);
    }

    /**
     * delete the storage info information from db
     * 
     * @param context
     */
    public static int delete(Context context, String id) {
    	LogUtil.d(TAG, "Inside delete storage," + id);

        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        // Binds the given id string against storage_id. For example, "3" targets rows whose
        // storage_id is 3, and the count from the base delete is returned.
        String selection = Columns.ID + " = ?";
        String[] selectionArgs = new String[] { id };
        return delete(context, CONTENT_URI, selection, selectionArgs);
    }

    /**
     * delete the storage info information from db
     * 
     * @param context
     */
    public int delete(Context context) {
    	LogUtil.d(TAG, "Inside deleteEvent " + this.toString());

        String selection = Columns.ID + " = ?";
        // Binds the id field against storage_id.
        String[] selectionArgs = new String[] { String.valueOf(id) };
        int count = delete(context, CONTENT_URI, selection, selectionArgs);

        return count;
    }

    /**
     * Looks up by storage_uuid. String.valueOf turns a null uuid into the text "null", so a null
     * argument searches for that literal rather than for a NULL column.
     */
    public static StorageItem getStorageItemWithUUID(final Context context, final String uuid) {
        if (context == null) {
            throw new IllegalArgumentException("Required parameter can not be null");
        }
        String selection = Columns.UUID + " = ?";
        String[] selectionArgs = new String[] { String.valueOf(uuid) };
        return restoreContent(context, StorageItem.class, CONTENT_URI, CONTENT_PROJECTION, selection, selectionArgs);

    }

    /**
     * delete(Context) logs this output, which lists every field, with strings quoted.
     */
    @Override
    public String toString() {
        return "StorageItem{" + "id=" + id + ", path='" + path + '\'' + ", uuid='" + uuid + '\'' + ", type='" + type + '\'' + ", removable='" + removable + '\'' + ", storageInstance='" + storageInstance + '\'' + ", state='" + state + '\'' + ", size=" + size + ", freespace=" + freespace + ", description='" + description + '\'' + ", status='" + status + '\'' + '}';
    }

    /**
     * Unlike the battery table, the projection starts with storage_id rather than _id, so position
     * 0 is the caller-set id.
     */
    public static class ColumnIndex {
        public static final int ID = 0;
        public static final int PATH = 1;
        public static final int UUID = 2;
        public static final int TYPE = 3;
        public static final int REMOVABLE = 4;
        public static final int STORAGE_INSTANCE = 5;
        public static final int STATE = 6;
        public static final int SIZE = 7;
        public static final int FREESPACE = 8;
        public static final int DESCRIPTION = 9;
        public static final int STATUS = 10;

    }

    /**
     * These names serve both as ContentValues keys and inside the selections above, so each must
     * match a column name of mobile_storage exactly as spelled.
     */
    public static class Columns {
        public static final String ID = "storage_id";
        public static final String PATH = "storage_path";
        public static final String UUID = "storage_uuid";
        public static final String TYPE = "storage_type";
        public static final String REMOVABLE = "storage_removable";
        public static final String STORAGE_INSTANCE = "storage_instance";
        public static final String STATE = "storage_state";
        public static final String SIZE = "storage_size";
        public static final String FREESPACE = "storage_freespace";
        public static final String DESCRIPTION = "storage_descrition";
        public static final String STATUS = "storage_status";
    }

}
