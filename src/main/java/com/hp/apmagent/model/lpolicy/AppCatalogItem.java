/*
 * Represents one catalog app entry, filled by Gson from JSON through the @SerializedName keys and
 * stored as one row of the gold_list_apps table through the LHContent base class. toContentValues
 * writes the fields into the columns named in Columns, and restore reads them back by the fixed
 * positions in ColumnIndex, which follow CONTENT_PROJECTION. Before each write, the object is
 * serialized into mJsonData. insertOrUpdateSetting relies on isExistInDatabase setting mId before
 * it picks update or insert. The mFlags bits track sync state, and the optional column is read or
 * written only while LighthouseUtils.isOptionalAppsEnabled returns true.
 */
package com.hp.apmagent.model.lpolicy;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.hp.apmagent.LighthouseApplication;
import com.hp.apmagent.db.provider.LHContent;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.dmapplib.utils.LogUtil;
import com.hp.dmapplib.utils.MDMUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Contains app catalog object parsed from json
 */
@Deprecated
public class AppCatalogItem extends LHContent implements Comparable<AppCatalogItem> {

    public static String TAG = AppCatalogItem.class.getSimpleName();

    /**
     * Application states during the lifecycle of app catalog.
     */
    public enum AppStatus {
        /**
         * App is installed
         */
        INSTALLED,


        /**
         * App is already installed on device, and agent shouldn't take any action
         */
        ALREADY_INSTALLED,

        /**
         * App is rejected by user
         */
        REJECTED,

        /**
         * App is new and not installed
         */
        NOT_INSTALLED,

        /**
         * App is in progress
         */
        IN_PROGRESS,

        /**
         * App in error state
         */
        ERROR,

        /**
         * App is not compatible
         */
        NOT_COMPATIBLE,

        /**
         * App is removed
         */
        REMOVED,

        /**
         * App update is available
         */
        UPDATE_AVAILABLE
    }

    public enum AppStoreType {
        STORE
    }

    /**
     * Job id of app catalog
     */
    public transient int mJobId;

    /**
     * Package name of application.
     */
    @SerializedName("id")
    @Expose
    public String mPackageName;

    /**
     * Contains json data representing application
     */
    public transient String mJsonData;

    /**
     * Application title.
     */
    @SerializedName("title")
    @Expose
    public String mAppTitle;

    /**
     * Application description.
     */
    @SerializedName("description")
    @Expose
    public String mAppDescription;

    /**
     * Application icon URL
     */
    @SerializedName("icon")
    @Expose
    public String mAppIconUrl;

    /**
     * Application version
     */
    @SerializedName("version")
    @Expose
    public String mAppVersion;

    /**
     * Application publisher
     */
    @SerializedName("publisher")
    @Expose
    public String mAppPublisher;

    /**
     * Application status {@link com.hp.apmagent.model.lpolicy.AppCatalogItem.AppStatus}. During the
     * life cycle of app catalog object, status can be tracked using this
     * field.
     */
    @SerializedName("status")
    @Expose
    public String mStatus;

    /**
     * Application type.
     */
    @SerializedName("type")
    @Expose
    public String mAppType;


    /**
     * whether app is optional or not
     */
    @SerializedName("isOptional")
    @Expose
    public String mIsAppOptional = "";

    /**
     * App installation time in ISO_8601 format
     */
    @SerializedName("install-time")
    @Expose
    public String mAppInstallTime;

    /**
     * Contains app icon data
     */
    public transient byte[] mAppIconData;

    /**
     * Bit set built from Flags values and stored in the FLAGS column. Because it is transient,
     * Gson leaves it out of the JSON. setSyncStatusFlag keeps exactly one of the three sync bits
     * set and leaves any other bits alone.
     */
    public transient int mFlags;

    /**
     * The values 1, 2 and 4 each take their own bit, so they can be OR-ed into mFlags and tested
     * one at a time with a bitwise AND.
     */
    public enum Flags {
        /**
         * Represents app data in the form of icon and title are synced to the cloud
         */
        SYNCED(1),
        /**
         * Represents app data in the form of icon and title is pending for sync
         */
        SYNC_REQUIRED(2),
        /**
         * Represents sync operation for the current app is in progress
         */
        SYNC_INPROGRESS(4);

        public int mValue;

        Flags(int value) {
            mValue = value;
        }
    }

    // Ui elements
    public transient TextView mAppTitleTextView;
    public transient TextView mAppDescriptionTextView;
    public transient TextView mAppPublisherTextView;
    public transient ImageView mAppIconImageView;
    public transient ImageButton mGooglePlayButton;
    public transient TextView mAppStatus;
    public transient ImageView mAppStatusImage;
    public transient TextView mAppTypeTextView;
    public transient Button mInstallButton;

    /**
     * Gson uses this no-arg constructor when it builds an item from JSON. So a JSON entry with no
     * "status" key starts as NOT_INSTALLED, and one with no "isOptional" key keeps the empty
     * string.
     */
    public AppCatalogItem() {
        super();
        mBaseUri = CONTENT_URI;
        mStatus = AppStatus.NOT_INSTALLED.name();
    }

    /**
     * Builds a copy through setBaseSettings. That copy carries no type, no install time and no
     * bound views, because setBaseSettings does not copy them.
     */
    public AppCatalogItem(final AppCatalogItem app) {
        super();
        setBaseSettings(app);
    }

    /**
     * Copies field references, so the icon byte array is shared with the source item, not
     * duplicated. mAppType, mAppInstallTime and the UI views are not copied.
     */
    public void setBaseSettings(final AppCatalogItem app) {
        mBaseUri = CONTENT_URI;
        mId = app.mId;
        mJobId = app.mJobId;
        mPackageName = app.mPackageName;
        mJsonData = app.mJsonData;
        mAppTitle = app.mAppTitle;
        mAppDescription = app.mAppDescription;
        mAppIconUrl = app.mAppIconUrl;
        mAppVersion = app.mAppVersion;
        mStatus = app.mStatus;
        mAppIconData = app.mAppIconData;
        mFlags = app.mFlags;
        mAppPublisher = app.mAppPublisher;
        // When optional apps are disabled, the copy keeps its own mIsAppOptional value, which is
        // "" for a newly constructed item.
        if (true == LighthouseUtils.isOptionalAppsEnabled(LighthouseApplication.getContext()))
            mIsAppOptional = app.mIsAppOptional;
    }

    /**
     * mJsonData is filled before save so that the JSON_DATA value from toContentValues matches the
     * current fields. Because mJsonData is transient, Gson leaves it out, so the new JSON never
     * nests the previous JSON string. Returns the Uri that save gives back.
     */
    public Uri insertSetting(final Context context) {
        LogUtil.d(TAG, "Inside insertSetting.");
        // Marshall the fields to JSON data string
        Gson gson = new Gson();
        String rawData = gson.toJson(this);
        mJsonData = rawData;
        return save(context);

    }

    /**
     * Works like insertSetting but calls update, which targets the row named by mId. Run
     * isExistInDatabase first, or restore from a cursor, so that mId is correct.
     */
    public int updateSetting(Context context) {
        Gson gson = new Gson();
        String rawData = gson.toJson(this);
        mJsonData = rawData;
        return update(context);
    }

    /**
     * Deletes only the row whose _id equals mId, so mId must have come from restore or
     * isExistInDatabase.
     */
    public int deleteSetting(Context context) {
        return delete(context, CONTENT_URI, mId);
    }

    /**
     * Passes no selection, so every row in the table is deleted.
     */
    public static int deleteSettings(Context context) {
        return delete(context, CONTENT_URI, null, null);
    }

    /**
     * Each key must match a column name in CONTENT_PROJECTION. _id is never put here, because the
     * row identity comes from mId.
     */
    @Override
    public ContentValues toContentValues() {
        final ContentValues newSetting = new ContentValues();

        // Set app catalog (server settings) id
        newSetting.put(Columns.JOB_ID, mJobId);

        // Package name of app
        newSetting.put(Columns.PACKAGE_NAME, mPackageName);

        // Actual data in json format
        newSetting.put(Columns.JSON_DATA, mJsonData);

        // App title
        newSetting.put(Columns.APP_TITLE, mAppTitle);

        // App description
        newSetting.put(Columns.APP_DESCRIPTION, mAppDescription);

        // App icon URL
        newSetting.put(Columns.APP_ICON_URL, mAppIconUrl);

        // App version
        newSetting.put(Columns.APP_VERSION, mAppVersion);

        // Holds the latest status of the app.
        newSetting.put(Columns.STATUS, mStatus);

        // App icon
        newSetting.put(Columns.APP_ICON, mAppIconData);

        newSetting.put(Columns.FLAGS, mFlags);
        newSetting.put(Columns.PUBLISHER, mAppPublisher);
        // When optional apps are disabled, the OPTIONAL key is left out entirely, so an update
        // does not change the stored optional value.
        if (true == LighthouseUtils.isOptionalAppsEnabled(LighthouseApplication.getContext()))
            newSetting.put(Columns.OPTIONAL, mIsAppOptional);

        return newSetting;
    }

    /**
     * Reads by fixed column position, so the cursor must come from a query whose projection lists
     * columns in CONTENT_PROJECTION order. mAppType and mAppInstallTime have no column, so they
     * keep whatever value the instance already had.
     */
    @Override
    public void restore(Cursor cursor) {
        mBaseUri = CONTENT_URI;

        // _id column
        mId = cursor.getLong(ColumnIndex._ID);

        // Job id column
        mJobId = cursor.getInt(ColumnIndex.JOB_ID);

        // Package name of app
        mPackageName = cursor.getString(ColumnIndex.PACKAGE_NAME);

        // Raw data in json format
        mJsonData = cursor.getString(ColumnIndex.JSON_DATA);

        // App title of app catalog item
        mAppTitle = cursor.getString(ColumnIndex.APP_TITLE);

        // App description of app catalog item
        mAppDescription = cursor.getString(ColumnIndex.APP_DESCRIPTION);

        // App icon URL of app catalog item
        mAppIconUrl = cursor.getString(ColumnIndex.APP_ICON_URL);

        // App version of app catalog item
        mAppVersion = cursor.getString(ColumnIndex.APP_VERSION);

        // Restore app status
        mStatus = cursor.getString(ColumnIndex.STATUS);

        // Restore app icon
        mAppIconData = cursor.getBlob(ColumnIndex.APP_ICON);

        mFlags = cursor.getInt(ColumnIndex.FLAGS);
        mAppPublisher = cursor.getString(ColumnIndex.PUBLISHER);
        // Matches toContentValues: the optional column is read only while the feature is enabled.
        if (true == LighthouseUtils.isOptionalAppsEnabled(LighthouseApplication.getContext()))
            mIsAppOptional = cursor.getString(ColumnIndex.OPTIONAL);
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so all three of package name, type and title
     * must hold text. AppCatalog.isValid rejects the whole list if any item fails here.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(mPackageName) && !TextUtils.isEmpty(mAppType) && !TextUtils.isEmpty(mAppTitle);
    }

    /**
     * Looks up an item by package name. A null context is rejected, but a null packageName is
     * passed on to restoreContent unchanged.
     */
    public static AppCatalogItem restore(Context context, String packageName) {

        if (context == null) {
            throw new IllegalArgumentException("Required parameter can not be null");
        }

        return restoreContent(context, AppCatalogItem.class,
                CONTENT_URI, null, Columns.PACKAGE_NAME + " = ? ", new String[]{packageName});
    }


    /**
     * isExistInDatabase must run first: it stores the existing row's _id in mId, or -1 when there
     * is none, and updateSetting uses that id to find its target row.
     */
    public void insertOrUpdateSetting(final Context context) {
        LogUtil.d(TAG, "Inside insertOrUpdateSetting # " + mPackageName);
        if (true == isExistInDatabase(context)) {
            LogUtil.d(TAG, "Inside insertOrUpdateSetting # app settings already exists " + mPackageName);
            updateSetting(context);
        } else {
            LogUtil.d(TAG, "Inside insertOrUpdateSetting # Adding new app settings " + mPackageName);
            insertSetting(context);
        }
    }

    public static class Columns {
        public static final String JOB_ID = "job_id";
        public static final String PACKAGE_NAME = "package_name";
        public static final String JSON_DATA = "json_data";
        public static final String APP_TITLE = "app_title";
        public static final String APP_DESCRIPTION = "app_description";
        public static final String APP_ICON_URL = "app_icon_url";
        public static final String APP_VERSION = "app_version";
        public static final String STATUS = "status";
        public static final String APP_ICON = "app_icon";
        public static final String FLAGS = "flags";
        public static final String OPTIONAL = "optional";
        public static final String PUBLISHER = "publisher";
    }

    /**
     * Each number is the position of the matching name in CONTENT_PROJECTION. For example,
     * OPTIONAL = 11 is the twelfth entry and PUBLISHER = 12 is the last. A change to either list
     * must be made in the other as well.
     */
    public static final class ColumnIndex {
        public static final int _ID = 0;
        public static final int JOB_ID = 1;
        public static final int PACKAGE_NAME = 2;
        public static final int JSON_DATA = 3;
        public static final int APP_TITLE = 4;
        public static final int APP_DESCRIPTION = 5;
        public static final int APP_ICON_URL = 6;
        public static final int APP_VERSION = 7;
        public static final int STATUS = 8;
        public static final int APP_ICON = 9;
        public static final int FLAGS = 10;
        public static final int OPTIONAL = 11;
        public static final int PUBLISHER = 12;
    }

    public static final String TABLE_NAME = "gold_list_apps";
    /**
     * Appends the table name to the base provider Uri, giving the base path followed by
     * "/gold_list_apps".
     */
    public static final Uri CONTENT_URI = Uri
            .parse(LHContent.CONTENT_URI + "/" + TABLE_NAME);

    public static final String[] CONTENT_PROJECTION = new String[]{
            "_id",
            Columns.JOB_ID, Columns.PACKAGE_NAME,
            Columns.JSON_DATA, Columns.APP_TITLE,
            Columns.APP_DESCRIPTION, Columns.APP_ICON_URL, Columns.APP_VERSION, Columns.STATUS, Columns.APP_ICON,
            Columns.FLAGS,
            Columns.OPTIONAL,
            Columns.PUBLISHER}; // Check ColumnIndex

    /**
     * Uses CONTENT_PROJECTION so the fixed indices in restore line up. Callers in this class check
     * the result for null before using it.
     */
    public static ArrayList<AppCatalogItem> restoreAll(Context context) {

        if (context == null) {
            throw new IllegalArgumentException("Required arguments can not be null or empty");
        }

        return getContentList(context, AppCatalogItem.class, CONTENT_PROJECTION,
                CONTENT_URI, null, null);
    }

    /**
     * Leaves out icon bytes, flags, publisher and type. The optional value is appended only when
     * the feature is enabled, and the closing bracket comes last, for example "... mId=5,
     * optional=true]".
     */
    @Override
    public String toString() {
        String appCatalogItemStr = "AppCatalogItem [mJobId=" + mJobId
                + ", mPackageName=" + mPackageName + ", mJsonData="
                + mJsonData + ", mAppTitle=" + mAppTitle
                + ", mAppDescription=" + mAppDescription + ", mAppIconUrl="
                + mAppIconUrl + ", mAppVersion=" + mAppVersion + ", mStatus="
                + mStatus + ", mBaseUri=" + mBaseUri + ", mId=" + mId;
        if (true == LighthouseUtils.isOptionalAppsEnabled(LighthouseApplication.getContext()))
            appCatalogItemStr = appCatalogItemStr.concat(", optional=" + mIsAppOptional);
        return appCatalogItemStr.concat("]");
    }

    /**
     * Tests bit 2. For example, mFlags = 6 (SYNC_REQUIRED plus SYNC_INPROGRESS) gives 6 & 2 = 2,
     * so true; mFlags = 1 gives 0, so false.
     */
    public boolean isSyncRequired() {
        return ((mFlags & Flags.SYNC_REQUIRED.mValue) != 0);
    }

    public boolean isPackageInstalled(Context context) {
        return LighthouseUtils.isPackageInstalled(context, mPackageName);
    }

    /**
     * Side effect: sets mId to the _id of the first row whose package name matches, or to -1 when
     * no row matches. If a SQLException is thrown, the stack trace is printed, false is returned
     * and mId keeps its old value. The cursor is closed in finally on every path.
     */
    public boolean isExistInDatabase(Context context) {
        LogUtil.d(TAG, "Inside isExistInDatabase");

        boolean result = false;

        Cursor cursor = null;

        // The literal "package_name" is the same text as Columns.PACKAGE_NAME.
        String condition = "package_name = ? ";
        String[] args = {mPackageName};

        try {
            cursor = context.getContentResolver().query(CONTENT_URI,
                    CONTENT_PROJECTION, condition, args, null);

            if (cursor != null && cursor.moveToFirst()) {
                // To fetch id of record
                mId = cursor.getLong(ColumnIndex._ID);
                result = true;
            } else {
                mId = -1;
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        LogUtil.d(TAG, "Inside isExistInDatabase. result :: " + result);

        return result;
    }

    /**
     * Returns a positive number when newVersion is higher, negative when lower, and 0 when equal.
     * A non-empty version ranks above an empty one, and strings equal after trimming return 0 at
     * once. Otherwise, dot-separated segments are compared up to the shorter length.
     */
    @Deprecated
    public int compareVersion(String newVersion, String curVersion) {
        int val = 0;

        if (!TextUtils.isEmpty(newVersion) && true == TextUtils.isEmpty(curVersion))
            return 1;
        else if (true == TextUtils.isEmpty(newVersion) && !TextUtils.isEmpty(curVersion))
            return -1;
        else if (newVersion.trim().equals(curVersion.trim()))
            return 0;

        // To store version in array
        String versionArr1[] = newVersion.split("\\.");
        String versionArr2[] = curVersion.split("\\.");

        // To iterate the array. Use minimum length as a reference
        int iteration = (versionArr1.length > versionArr2.length) ? versionArr2.length
                : versionArr1.length;

        // Extra trailing segments are never examined. For example, "1.2" against "1.2.1" compares
        // two equal segments and returns 0.
        for (int index = 0; index < iteration; index++) {
            try {
                // Compare upto length
                String dotStr1 = versionArr1[index];
                String dotStr2 = versionArr2[index];

                // Equal text segments are skipped without parsing, so non-numeric parts that
                // match, such as "beta" against "beta", do not stop the loop.
                if (dotStr1.equals(dotStr2))
                    continue;

                int num1 = Integer.parseInt(dotStr1.trim());
                int num2 = Integer.parseInt(dotStr2.trim());

                if (num1 != num2) {
                    // The first differing numeric segment decides the result. For example,
                    // "1.10.2" against "1.9" skips "1" and then returns 10 - 9 = 1.
                    val = num1 - num2;
                    break;
                }

            } catch (NumberFormatException nfe) {
                // Don't do anything
                break;
            }
        }

        return val;
    }

    /**
     * Each setProfileImage overload does nothing until mAppIconImageView has been bound, or when
     * the image argument is null.
     */
    public void setProfileImage(Bitmap note) {
        if (note != null && mAppIconImageView != null) {
            mAppIconImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            mAppIconImageView.setImageBitmap(note);
        }
    }

    public void setProfileImage(Resources resources, int id) {
        // Android resource ids are positive, so an id of 0 or less is treated as no image.
        if (id > 0 && mAppIconImageView != null) {
            mAppIconImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            mAppIconImageView.setImageResource(id);
        }
    }

    public void setProfileImage(Drawable drawable) {
        if (drawable != null && mAppIconImageView != null) {
            mAppIconImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            mAppIconImageView.setImageDrawable(drawable);
        }
    }

    /**
     * Orders items by package name using String.compareTo, which is case-sensitive. This gives the
     * natural order used when sorting lists of items.
     */
    @Override
    public int compareTo(final AppCatalogItem another) {
        return mPackageName.compareTo(another.mPackageName);
    }

    /**
     * Only the package name feeds the hash, which matches compareTo. A null package name hashes to
     * 31 * 1 + 0 = 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int hashCode = 1;
        hashCode = prime * hashCode + ((mPackageName == null) ? 0 : mPackageName.hashCode());

        return hashCode;
    }

    public static int getNoOfAppsReadyToInstall(Context context) {
        int noOfAppsReadyToInstall = 0;

        // Counts rows whose status is NOT_INSTALLED or UPDATE_AVAILABLE. The two arguments give
        // the placeholders "?,?", so the selection becomes "status IN ( ?,?)".
        final String[] selectionArgs = {AppStatus.NOT_INSTALLED.name(), AppStatus.UPDATE_AVAILABLE.name()};

        final String placeHolders = TextUtils.join(",", Collections.nCopies(selectionArgs.length, "?"));
        final String Columns_STATUS = Columns.STATUS;
        final String selection = new StringBuilder().append(Columns_STATUS).append(" IN ( ").append(placeHolders).append(")").toString();

        // The count is taken by loading every matching item and reading the list size. A null list
        // counts as 0.
        ArrayList<AppCatalogItem> appsList = getContentList(context, AppCatalogItem.class, null,
                AppCatalogItem.CONTENT_URI, selection, selectionArgs);
        if (appsList != null) {
            noOfAppsReadyToInstall = appsList.size();
        }

        return noOfAppsReadyToInstall;
    }

    public static int getNoOfMandatoryAppsReadyToInstall(Context context) {
        int noOfAppsReadyToInstall = 0;

        // The third argument binds the trailing "optional = ?", so only two placeholders go into
        // the IN list, which is why the code uses length - 1. Only rows whose stored optional text
        // equals "false" match; empty or null values do not.
        final String[] selectionArgs = {AppStatus.NOT_INSTALLED.name(), AppStatus.UPDATE_AVAILABLE.name(), String.valueOf(false)};

        final String placeHolders = TextUtils.join(",", Collections.nCopies(selectionArgs.length - 1, "?"));
        final String Columns_STATUS = Columns.STATUS;
        final String selection = new StringBuilder().append(Columns_STATUS).append(" IN ( ").append(placeHolders).append(") AND ").append(Columns.OPTIONAL).append(" = ? ").toString();

        ArrayList<AppCatalogItem> appsList = getContentList(context, AppCatalogItem.class, null,
                AppCatalogItem.CONTENT_URI, selection, selectionArgs);
        if (appsList != null) {
            noOfAppsReadyToInstall = appsList.size();
        }

        return noOfAppsReadyToInstall;
    }

    public static int getNoOfOptionalAppsReadyToInstall(Context context) {
        int noOfAppsReadyToInstall = 0;

        // Same query as the mandatory count, except the optional text must equal "true".
        final String[] selectionArgs = {AppStatus.NOT_INSTALLED.name(), AppStatus.UPDATE_AVAILABLE.name(), String.valueOf(true)};

        final String placeHolders = TextUtils.join(",", Collections.nCopies(selectionArgs.length - 1, "?"));
        final String Columns_STATUS = Columns.STATUS;
        final String selection = new StringBuilder().append(Columns_STATUS).append(" IN ( ").append(placeHolders).append(") AND ").append(Columns.OPTIONAL).append(" = ? ").toString();

        ArrayList<AppCatalogItem> appsList = getContentList(context, AppCatalogItem.class, null,
                AppCatalogItem.CONTENT_URI, selection, selectionArgs);
        if (appsList != null) {
            noOfAppsReadyToInstall = appsList.size();
        }

        return noOfAppsReadyToInstall;
    }

    /**
     * Returns null, not an empty list, when the table holds no rows at all. Otherwise it returns
     * the rows whose mFlags share any bit with flag. The filtering is done in memory after loading
     * every row.
     */
    public static ArrayList<AppCatalogItem> restoreAllByFlag(Context context, Flags flag) {
        if (context == null) {
            throw new IllegalArgumentException(
                    "Context can not be null");
        }

        ArrayList<AppCatalogItem> resultlist = null;

        // Get complete list from database
        ArrayList<AppCatalogItem> appslist = restoreAll(context);
        if (appslist != null && appslist.size() > 0) {
            resultlist = new ArrayList<>();
            Iterator<AppCatalogItem> iterator = appslist.iterator();
            while (iterator.hasNext()) {
                AppCatalogItem app = iterator.next();
                if ((flag.mValue & app.mFlags) != 0) {
                    resultlist.add(app);
                }
            }
        }

        return resultlist;
    }

    /**
     * Clears title, description, icon URL and type. With default settings, Gson leaves null fields
     * out of toJson output, so later JSON for this item omits those keys. Afterwards isValid
     * returns false. The install time becomes the package's last-update time in ISO 8601 form.
     * AppCatalog.prepareForUpdateEvent runs this for every item in its list.
     */
    public void prepareForUpdateEvent(Context context) {
        if (context == null) {
            throw new IllegalArgumentException(
                    "Context or app can not be null");
        }
        // Clear descriptive fields and set install time.
        mAppDescription = null;
        mAppIconUrl = null;
        mAppTitle = null;
        mAppType = null;

        mAppInstallTime = MDMUtils.convertTimeIntoISO8601Format(LighthouseUtils.getPackageLastUpdatedTime(context, mPackageName));
    }

    /**
     * Clears all three sync bits and then sets the given one. For example, mFlags = 5 (SYNCED plus
     * SYNC_INPROGRESS) with SYNC_REQUIRED goes 5 → 5 → 1 → 0 → 2.
     */
    public void setSyncStatusFlag(Flags flag) {
        mFlags &= ~Flags.SYNC_REQUIRED.mValue;
        mFlags &= ~Flags.SYNC_INPROGRESS.mValue;
        mFlags &= ~Flags.SYNCED.mValue;
        mFlags |= flag.mValue;
    }

    /**
     * Moves every row still marked SYNC_INPROGRESS back to SYNC_REQUIRED and saves it.
     * insertOrUpdateSetting resolves each row again by package name. A null context raises
     * IllegalArgumentException inside restoreAllByFlag.
     */
    public static void resetSyncStatus(Context context) {
        // If any app sync is in progress, mark it as sync required
        ArrayList<AppCatalogItem> appsList = restoreAllByFlag(context,
                Flags.SYNC_INPROGRESS);
        if (appsList != null && appsList.size() > 0) {
            for (AppCatalogItem app : appsList) {
                app.setSyncStatusFlag(Flags.SYNC_REQUIRED);
                app.insertOrUpdateSetting(context);
            }
        }
    }
}
