package com.hp.lhagent.model.lpolicy;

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
import com.hp.dmapplib.utils.LogUtil;
import com.hp.dmapplib.utils.MDMUtils;
import com.hp.lhagent.LighthouseApplication;
import com.hp.lhagent.db.provider.LHContent;
import com.hp.lhagent.utils.LighthouseUtils;

import java.util.ArrayList;
import java.util.Collections;

/*
 * Represents AppProfile installation setting. Extends LHContent class to take the advantage of internal support to store data in database using
 * ContentProvider
 */
public class AppCatalogItem extends LHContent implements Comparable<AppCatalogItem> {

  public static String TAG = AppCatalogItem.class.getSimpleName();

  public static final String TABLE_NAME = "gold_list_apps";

  public static final Uri CONTENT_URI = Uri.parse(LHContent.CONTENT_URI + "/" + TABLE_NAME);

  /**
   * Order must match ColumnIndex, because restore reads columns by position, not by name.
   */
  public static final String[] CONTENT_PROJECTION = new String[] { "_id", Columns.JOB_ID, Columns.PACKAGE_NAME, Columns.JSON_DATA,
    Columns.APP_TITLE, Columns.APP_DESCRIPTION, Columns.APP_ICON_URL, Columns.APP_VERSION, Columns.STATUS, Columns.APP_ICON, Columns.FLAGS, Columns.OPTIONAL, Columns.PUBLISHER };

  /**
   * Positions into CONTENT_PROJECTION. Add, remove or reorder entries here and there together.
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

  public static enum AppStoreType {
    STORE,
  }

  /*
   * Enum to store different app installation status live: NOT_INSTALLED: if App is not yet installed INSTALLED: After app is successfully installed
   * on tablet. ERROR: During app installation, if error occurred. REJECTED: If app doesn't meet compliance requirement. IN_PROGRESS: App
   * installation is in progress.
   */
  public static enum AppStatus {
    INSTALLED,
    ALREADY_INSTALLED,
    REJECTED,
    NOT_INSTALLED,
    IN_PROGRESS,
    ERROR,
    NOT_COMPATIBLE,
    REMOVED,
    UPDATE_AVAILABLE,
  }

  /**
   * Bit values, so they can be OR'd into mFlags. setSyncStatusFlag keeps exactly one of them set.
   */
  public static enum Flags {
    
    SYNCED(0x1),
    SYNC_REQUIRED(0x2),
    SYNC_INPROGRESS(0x4);

    public int mValue;
    private Flags(final int value) {
      mValue = value;
    }
  }

  // Constructor
  public AppCatalogItem() {
    super();
    mBaseUri = CONTENT_URI;
    mStatus = AppStatus.NOT_INSTALLED.name();
  }

  /**
   * Copies only the fields setBaseSettings lists. mAppType, mAppInstallTime and the view
   * references stay at their defaults.
   */
  public AppCatalogItem(final AppCatalogItem app) {
    setBaseSettings(app);
  }

  // Instance variables set as transient will not be part of json parsing but can be used for database storage.
  public transient int mJobId;

  @SerializedName("id")
  @Expose
  public String mPackageName;

  public transient String mJsonData;

  @SerializedName("title")
  @Expose
  public String mAppTitle;

  @SerializedName("description")
  @Expose
  public String mAppDescription;

  @SerializedName("icon")
  @Expose
  public String mAppIconUrl;

  @SerializedName("version")
  @Expose
  public String mAppVersion;

  @SerializedName("type")
  @Expose
  public String mAppType;

  @SerializedName("status")
  @Expose
  public String mStatus;

  @SerializedName("install-time")
  @Expose
  public String mAppInstallTime;

  @SerializedName("publisher")
  @Expose
  public String mAppPublisher;

  public transient byte[] mAppIconData;

  public transient int mFlags;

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
    // The optional marker is copied only when optional apps are enabled. Otherwise it keeps its
    // initial empty string.
    if(true == LighthouseUtils.isOptionalAppsEnabled(LighthouseApplication.getContext())) {
      mIsAppOptional = app.mIsAppOptional;
    }
  }

  /*
   * Serializes this app item into a JSON string using GSON and inserts it into the "gold_list_apps" database table.
   */
  public Uri insertSetting(final Context context) {
    LogUtil.d(TAG, "Inside insertSetting.");
    final Gson gson = new Gson();
    // Gson leaves out transient fields, so the previous mJsonData and the view references are not
    // nested into the new JSON.
    mJsonData = gson.toJson(this);
    return (save(context));
  }

  /*
   * Serializes this app item into a JSON string using GSON and updates it in the "gold_list_apps" database table.
   */
  public int updateSetting(final Context context) {
    final Gson gson = new Gson();
    mJsonData = gson.toJson(this);
    return (update(context));
  }

  public int deleteSetting(final Context context) {
    // Deletes by mId, so mId must first be filled by restore or isExistInDatabase.
    return (delete(context, CONTENT_URI, mId));
  }

  public static int deleteSettings(final Context context) {
    // A null selection removes every row in the table.
    return (delete(context, CONTENT_URI, null, null));
  }

  @Override
  public ContentValues toContentValues() {
    final ContentValues values = new ContentValues();
    values.put(Columns.JOB_ID, mJobId);
    values.put(Columns.PACKAGE_NAME, mPackageName);
    values.put(Columns.JSON_DATA, mJsonData);
    values.put(Columns.APP_TITLE, mAppTitle);
    values.put(Columns.APP_DESCRIPTION, mAppDescription);
    values.put(Columns.APP_ICON_URL, mAppIconUrl);
    values.put(Columns.APP_VERSION, mAppVersion);
    values.put(Columns.STATUS, mStatus);
    values.put(Columns.APP_ICON, mAppIconData);
    values.put(Columns.FLAGS, mFlags);
    values.put(Columns.PUBLISHER, mAppPublisher);
    // The OPTIONAL column is written only when optional apps are enabled. Otherwise this column is
    // left out of the values.
    if(true == LighthouseUtils.isOptionalAppsEnabled(LighthouseApplication.getContext())) {
      values.put(Columns.OPTIONAL, mIsAppOptional);
    }
    return values;
  }

  @Override
  public void restore(final Cursor cursor) {
    mBaseUri = CONTENT_URI;
    // Assumes the cursor was built with CONTENT_PROJECTION, since every read here is by fixed
    // position.
    mId = cursor.getLong(ColumnIndex._ID);
    mJobId = cursor.getInt(ColumnIndex.JOB_ID);
    mPackageName = cursor.getString(ColumnIndex.PACKAGE_NAME);
    mJsonData = cursor.getString(ColumnIndex.JSON_DATA);
    mAppTitle = cursor.getString(ColumnIndex.APP_TITLE);
    mAppDescription = cursor.getString(ColumnIndex.APP_DESCRIPTION);
    mAppIconUrl = cursor.getString(ColumnIndex.APP_ICON_URL);
    mAppVersion = cursor.getString(ColumnIndex.APP_VERSION);
    mStatus = cursor.getString(ColumnIndex.STATUS);
    mAppIconData = cursor.getBlob(ColumnIndex.APP_ICON);
    mFlags = cursor.getInt(ColumnIndex.FLAGS);
    mAppPublisher = cursor.getString(ColumnIndex.PUBLISHER);
    if(true == LighthouseUtils.isOptionalAppsEnabled(LighthouseApplication.getContext())) {
      mIsAppOptional = cursor.getString(ColumnIndex.OPTIONAL);
    }
  }

  public boolean isValid() {

    // mAppType has no column, so an item read back through restore has it null and fails this
    // check.
    return (!TextUtils.isEmpty(mPackageName)) && (!TextUtils.isEmpty(mAppType)) && (!TextUtils.isEmpty(mAppTitle));
  }

  /**
   * settingsId is matched against the package name column.
   */
  public static AppCatalogItem restore(final Context context, final String settingsId) {
    if (context == null) {
      throw new IllegalArgumentException("Required parameter can not be null");

    }
    final String selection = Columns.PACKAGE_NAME + " = ? ";
    final String[] selectionArgs = new String[] { settingsId };

    return ((AppCatalogItem) restoreContent(context, AppCatalogItem.class, CONTENT_URI, null, selection, selectionArgs));
  }

  /*
   * Try to insert / update app settings. First checks, if app settings with the same package name exist in the gold_list_apps
   * database table or not. If app settings already exist, then update the existing settings. Else insert the latest app settings.
   */
  public void insertOrUpdateSetting(final Context context) {
    LogUtil.d(TAG, "Inside insertOrUpdateSetting # " + mPackageName);

    // Check, if App Profile Setting is already exists or not?
    if (true == isExistInDatabase(context)) {
      // App Settings already exists in the gold_list_apps database table
      LogUtil.d(TAG, "Inside insertOrUpdateSetting # app settings already exists " + mPackageName);
      updateSetting(context);
    } else {
      // No App Settings exists in the gold_list_apps database table
      LogUtil.d(TAG, "Inside insertOrUpdateSetting # Adding new app settings " + mPackageName);
      insertSetting(context);
    }
  }

  /*
   * Restore all APP PROFILE settings items from "gold_list_apps" database table.
   */
  public static ArrayList<AppCatalogItem> restoreAll(final Context context) {
    if (context == null) {
      throw new IllegalArgumentException("Required arguments can not be null or empty");
    }

    return (getContentList(context, AppCatalogItem.class, AppCatalogItem.CONTENT_PROJECTION, CONTENT_URI, null, null));
  }

  @Override
  public String toString() {

    String appcatalogitem = "AppCatalogItem [mJobId=" + mJobId + ", mPackageName=" + mPackageName + ", mJsonData=" + mJsonData + ", mAppTitle="
      + mAppTitle + ", mAppDescription=" + mAppDescription + ", mAppIconUrl=" + mAppIconUrl + ", mAppVersion=" + mAppVersion + ", mStatus=" + mStatus
      + ", mBaseUri=" + mBaseUri + ", mId=" + mId;
    if(true == LighthouseUtils.isOptionalAppsEnabled(LighthouseApplication.getContext())) {
      appcatalogitem = appcatalogitem.concat(", optional=" + mIsAppOptional);
    }
    appcatalogitem = appcatalogitem.concat("]");

    return appcatalogitem;
  }

  public boolean isSyncRequired() {
    // Tests only the SYNC_REQUIRED bit. Other flag bits do not affect the result.
    return ((mFlags & Flags.SYNC_REQUIRED.mValue) != 0);
  }
  
  /*
   * Check the APP is installed or not.
   */
  public boolean isPackageInstalled(final Context context) {
    return (LighthouseUtils.isPackageInstalled(context, mPackageName));
  }

  /*
   * Check, if App Profile exists in "gold_list_apps" database table? Assign database id as primary key for app profile
   */
  public boolean isExistInDatabase(final Context context) {
    // On SQLException the result stays false and mId keeps its previous value.
    boolean result = false;
    LogUtil.d(TAG, "Inside isExistInDatabase");

    final String selection = Columns.PACKAGE_NAME + " = ? ";
    final String[] selectionArgs = new String[] { mPackageName };
    Cursor cursor = null;
    try {
      cursor = context.getContentResolver().query(CONTENT_URI, AppCatalogItem.CONTENT_PROJECTION, selection, selectionArgs, null);

      if (cursor != null && true == cursor.moveToFirst()) {
        // Record exists in the database
        mId = cursor.getLong(0);
        result = true;
      } else {
        // No Record exists in the database
        mId = -1;
        result = false;
      }

    } catch (final SQLException exception) {
      exception.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    LogUtil.d(TAG, "Inside isExistInDatabase. result :: " + result);

    return result;
  }

  /**
   * Compare the two version, if both are not null, it should have version format something like xx.xx.xx each xx should be integer. Compare each xx
   * with one to other version xx.xx.xx
   * 
   * Ex: v1: 4 . 0 . 4 v2: 5 . 0 . 5 |______________|_|__|_ Compare with order ^ from Left Right
   * 
   * return positive integer if newVersion is greater than oldVersion return negative integer if newVersion is less than oldVersion return 0 if both
   * are equal
   * 
   * @param newVersion
   * @param oldVersion
   * @return
   */
  @Deprecated
  public int compareVersion(final String newVersion, final String oldVersion) {
    int value = 0;
    int digitCount = 0;

    // When exactly one side is empty, the non-empty side is newer, giving 1 or -1. Example:
    // "4.0.4" vs "5.0.5" gives 5 - 4 = 1.
    if ((!TextUtils.isEmpty(newVersion)) && (TextUtils.isEmpty(oldVersion) == true)) {
      value = 1;
    } else if ((TextUtils.isEmpty(newVersion) == true) && (!TextUtils.isEmpty(oldVersion))) {
      value = -1;
    } else {
      if (!newVersion.trim().equals(oldVersion.trim())) {
        final String[] newVersionArray = newVersion.split("\\.");
        final String[] oldVersionArray = oldVersion.split("\\.");

        // Only the common leading segments are compared, so "4.0" vs "4.0.1" gives 0.
        if (newVersionArray.length > oldVersionArray.length) {
          digitCount = oldVersionArray.length;
        } else {
          digitCount = newVersionArray.length;
        }

        for (int index = 0; index < digitCount; index++) {
          try {
            final String newVersionSubString = newVersionArray[index];
            final String oldVersionSubString = oldVersionArray[index];

            // Equal strings skip parsing. "01" vs "1" differ as text but parse equal, so the loop
            // moves on to the next segment.
            if (!newVersionSubString.equals(oldVersionSubString)) {
              final int newVersionDigit = Integer.parseInt(newVersionSubString.trim());
              final int oldVersionDigit = Integer.parseInt(oldVersionSubString.trim());

              if (newVersionDigit != oldVersionDigit) {
                value = newVersionDigit - oldVersionDigit;
                break;
              }
            }
          } catch (final NumberFormatException nfe) {
            // A non-numeric segment makes the whole result 0, that is, treated as equal.
            value = 0;
            break;
          }
        }
      }
    }

    return value;
  }

  /*
   * Views showing the app and its installation status
   */
  public transient ImageView mAppIconImageView;

  public transient TextView mAppTitleTextView;

  public transient TextView mAppDescriptionTextView;

  public transient ImageView mAppStatusImage;

  public transient TextView mAppStatus;

  public transient Button mInstallButton;

  public transient ImageButton mGooglePlayButton;

  @SerializedName(value = "isOptional")
  @Expose
  public String mIsAppOptional = "";

  public transient TextView mAppTypeTextView;

  public transient TextView mAppPublisherTextView;

  /*
   * Set the profile image from the bitmap
   */
  public void setProfileImage(final Bitmap bitmap) {
    if ((bitmap != null) && (mAppIconImageView != null)) {
      mAppIconImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
      mAppIconImageView.setImageBitmap(bitmap);
    }
  }

  /*
   * Set the profile image from the resource R.drawable.
   */
  public void setProfileImage(final Resources res, final int resourceId) {
    // Non-positive resource ids are ignored.
    if ((resourceId > 0) && (mAppIconImageView != null)) {
      mAppIconImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
      mAppIconImageView.setImageResource(resourceId);
    }
  }

  /*
   * Set the profile image from the drawable
   */
  public void setProfileImage(final Drawable drawable) {
    if ((drawable != null) && (mAppIconImageView != null)) {
      mAppIconImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
      mAppIconImageView.setImageDrawable(drawable);
    }
  }

  @Override
  public int compareTo(AppCatalogItem another) {
    // Orders by package name, and both items must have a non-null package name.
    return (mPackageName.compareTo(another.mPackageName));
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // The hash depends only on the package name.
    result = prime * result + ((mPackageName == null) ? 0 : mPackageName.hashCode());
    return result;
  }

  /**
   * Counts by loading every matching row. Returns 0 when the list comes back null.
   */
  public static int getNoOfAppsReadyToInstall(Context context) {
    int noOfApps = 0;
    // Builds "status IN ( ?,?)". The placeholder count must match the two status values in
    // selectionArgs.
    String selection = Columns.STATUS + " IN ( " + TextUtils.join(",", Collections.nCopies(2, "?")) + ")";
    final String[] selectionArgs =
      new String[] { AppCatalogItem.AppStatus.NOT_INSTALLED.name(), AppCatalogItem.AppStatus.UPDATE_AVAILABLE.name() };
    ArrayList<AppCatalogItem> appsList =
      getContentList(context, AppCatalogItem.class, null, CONTENT_URI, selection, selectionArgs);
    if (null != appsList) {
      noOfApps = appsList.size();
    }
    return noOfApps;
  }
  
  public static int getNoOfMandatoryAppsReadyToInstall(Context context) {
    int noOfApps = 0;
    // The optional column holds the strings "true" or "false". Rows holding any other value, such
    // as the default empty string, are counted by neither this nor the optional count.
    String selection = Columns.STATUS + " IN ( " + TextUtils.join(",", Collections.nCopies(2, "?")) + ") AND " + Columns.OPTIONAL + " = ? ";
    final String[] selectionArgs =
      new String[] { AppCatalogItem.AppStatus.NOT_INSTALLED.name(), AppCatalogItem.AppStatus.UPDATE_AVAILABLE.name(), "false" };
    ArrayList<AppCatalogItem> appsList =
      getContentList(context, AppCatalogItem.class, null, CONTENT_URI, selection, selectionArgs);
    if (null != appsList) {
      noOfApps = appsList.size();
    }
    return noOfApps;
  }
  
  public static int getNoOfOptionalAppsReadyToInstall(Context context) {
    int noOfApps = 0;
    String selection = Columns.STATUS + " IN ( " + TextUtils.join(",", Collections.nCopies(2, "?")) + ") AND " + Columns.OPTIONAL + " = ? ";
    final String[] selectionArgs =
      new String[] { AppCatalogItem.AppStatus.NOT_INSTALLED.name(), AppCatalogItem.AppStatus.UPDATE_AVAILABLE.name(), "true" };
    ArrayList<AppCatalogItem> appsList =
      getContentList(context, AppCatalogItem.class, null, CONTENT_URI, selection, selectionArgs);
    if (null != appsList) {
      noOfApps = appsList.size();
    }
    return noOfApps;
  }

  public static ArrayList<AppCatalogItem> restoreAllByFlag(final Context context, final Flags flag) {
    if (context == null) {
      throw new IllegalArgumentException("Context can not be null");
    }

    ArrayList<AppCatalogItem> resultlist = null;
    ArrayList<AppCatalogItem> appslist = restoreAll(context);
    // Returns null rather than an empty list when the table is empty, so callers must check for
    // null.
    if (appslist != null && appslist.size() > 0) {
      resultlist = new ArrayList<AppCatalogItem>();
      for (AppCatalogItem app : appslist) {
        // Matches any item that has this bit set, whatever its other bits.
        if ((app.mFlags & flag.mValue) != 0) {
          resultlist.add(app);
        }
      }
    }

    return resultlist;
  }

  /**
   * Prepare app information before sending to server for update
   * 
   * @param context
   */
  public void prepareForUpdateEvent(final Context context) {
    if (context == null) {
      throw new IllegalArgumentException("Context or app can not be null");
    }

    // Gson omits null fields by default, so the cleared fields do not appear in serialized output.
    mAppDescription = null;
    mAppIconUrl = null;
    mAppTitle = null;
    mAppType = null;
    // The install time is the package's last update time, formatted as ISO 8601.
    mAppInstallTime =
      MDMUtils.convertTimeIntoISO8601Format(LighthouseUtils.getPackageLastUpdatedTime(context, mPackageName));
  }

  /**
   * Helper method to set one of the sync flags in app
   * 
   * @param flag should be one of the sync flags, should not be null
   */
  public void setSyncStatusFlag(final Flags flag) {
    // Clears all three sync bits before setting one, so exactly one sync state remains and
    // non-sync bits are kept. Example: 0x5 with SYNCED gives 0x1.
    this.mFlags &= ~Flags.SYNC_REQUIRED.mValue;
    this.mFlags &= ~Flags.SYNC_INPROGRESS.mValue;
    this.mFlags &= ~Flags.SYNCED.mValue;
    this.mFlags |= flag.mValue;
  }

  /**
   * Method to reset all the app which is in SYNC_INPROGRESS flag. App settings will be updated with SYNC_REQUIRED flag
   * 
   * @param context
   */
  public static void resetSyncStatus(final Context context) {
    // Items left in SYNC_INPROGRESS are marked SYNC_REQUIRED and saved again, so they are picked
    // up by the next sync.
    ArrayList<AppCatalogItem> appslist = restoreAllByFlag(context, Flags.SYNC_INPROGRESS);
    if (appslist != null && appslist.size() > 0) {
      for (AppCatalogItem app : appslist) {
        // resetting the app setting to sync task not in progress
        app.setSyncStatusFlag(Flags.SYNC_REQUIRED);
        app.insertOrUpdateSetting(context);
      }
    }
  }

}
