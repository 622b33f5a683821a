/*
 * Maps one Wi-Fi network entry, made of WLAN settings plus optional proxy settings, to a row of
 * the wifi_gold_list content-provider table and back. Gson serializes the two property objects
 * under the "network" and "proxy" keys, while mJobId and mNetworkId are transient and are stored
 * only in the database. insertOrUpdateSetting encrypts any plain passwords, looks the row up by
 * SSID and then either updates or saves it. restore(Cursor) reads a row back by fixed column
 * positions, and decryptPasswords turns the stored ciphertext back into plain passwords. The
 * static helpers load or delete rows by SSID, or all of them at once.
 */
package com.hp.lhagent.model.lpolicy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.hp.dmapplib.utils.LogUtil;
import com.hp.lhagent.data.security.KeyStoreUtils;
import com.hp.lhagent.db.provider.LHContent;
import com.hp.lhagent.model.ProxyProperties;
import com.hp.lhagent.model.WLANProperties;

import java.util.ArrayList;

public class WiFiCatalogItem extends LHContent {

    public static final int NETWORK_NOT_CONFIGURED = -1;

    public static final String TABLE_NAME = "wifi_gold_list";

    public static final Uri CONTENT_URI = Uri.parse(LHContent.CONTENT_URI + "/"
            + TABLE_NAME);

    /**
     * The column order here must match ColumnIndex, because restore(Cursor) and isExistInDatabase
     * read values by position, so inserting a column shifts every later index.
     */
    public static final String[] CONTENT_PROJECTION = { "_id",
            Columns.JOB_ID, Columns.SSID, Columns.SECURITY,
            Columns.SECURITY_DETAIL, Columns.WIFI_PASSWORD,
            Columns.IS_AUTO_JOIN, Columns.IS_PROXY_ENABLED,
            Columns.HTTP_PROXY_URI, Columns.PROXY_REQUIRE_AUTHENTICATION,
            Columns.PROXY_USERNAME, Columns.PROXY_PASSWORD,
            Columns.PROXY_EXCEPTIONS, Columns.NETWORK_ID };

    private static final String TAG = WiFiCatalogItem.class.getSimpleName();

    @SerializedName("network")
    @Expose
    public WLANProperties mWLANProperties;

    @SerializedName("proxy")
    @Expose
    public ProxyProperties mProxyProperties;

    /**
     * Transient, so Gson skips this field and the next one; they are persisted only through
     * toContentValues and restore.
     */
    public transient int mJobId;

    /**
     * Starts at NETWORK_NOT_CONFIGURED (-1), so a new item reports isConfigured() as false until a
     * real id is stored.
     */
    public transient int mNetworkId = NETWORK_NOT_CONFIGURED;

    // Constructors

    public WiFiCatalogItem() {
        // Both property objects are created up front so that restore(Cursor) can write into their
        // fields without null checks.
        mBaseUri = CONTENT_URI;
        mWLANProperties = new WLANProperties();
        mProxyProperties = new ProxyProperties();
    }

    @Override
    public ContentValues toContentValues() {

        // Booleans are stored as 1 or 0, and only the encrypted passwords are written, so
        // encryptPasswords must run first for a newly entered password to reach the database.
        ContentValues values = new ContentValues();
        values.put(Columns.JOB_ID, mJobId);
        values.put(Columns.SSID, mWLANProperties.mSSID);
        values.put(Columns.SECURITY, mWLANProperties.mSecurity);
        values.put(Columns.SECURITY_DETAIL, mWLANProperties.mSecurityDetail);
        values.put(Columns.WIFI_PASSWORD, mWLANProperties.mEncryptedPassword);
        values.put(Columns.IS_AUTO_JOIN,
                (true == mWLANProperties.mAutoJoin ? 1 : 0));
        // When mProxyProperties is null, all proxy columns are left out of the values rather than
        // written as defaults.
        if (null != mProxyProperties) {
            values.put(Columns.IS_PROXY_ENABLED,
                    (true == mProxyProperties.mIsEnabled ? 1 : 0));
            values.put(Columns.HTTP_PROXY_URI, mProxyProperties.mHttpProxyUri);
            values.put(Columns.PROXY_REQUIRE_AUTHENTICATION,
                    (true == mProxyProperties.mIsAuthenticated ? 1 : 0));
            values.put(Columns.PROXY_USERNAME, mProxyProperties.mProxyUser);
            values.put(Columns.PROXY_PASSWORD,
                    mProxyProperties.mEncryptedPassword);
            values.put(Columns.PROXY_EXCEPTIONS, mProxyProperties.mExceptions);
        }
        values.put(Columns.NETWORK_ID, mNetworkId);
        return values;
    }

    @Override
    public void restore(Cursor cursor) {
        mBaseUri = CONTENT_URI;
        // The cursor must have been queried with CONTENT_PROJECTION or the same column order,
        // since every field is read by its ColumnIndex position.
        mId = cursor.getLong(ColumnIndex._ID);
        mJobId = cursor.getInt(ColumnIndex.JOB_ID);
        mWLANProperties.mSSID = cursor.getString(ColumnIndex.SSID);
        mWLANProperties.mSecurity = cursor.getString(ColumnIndex.SECURITY);
        mWLANProperties.mSecurityDetail = cursor
                .getString(ColumnIndex.SECURITY_DETAIL);
        mWLANProperties.mEncryptedPassword = cursor
                .getString(ColumnIndex.WIFI_PASSWORD);
        // Only exactly 1 maps back to true, matching the 1/0 written by toContentValues; a stored
        // 2, for example, would read as false.
        boolean isAutoJoin = (1 == cursor.getInt(ColumnIndex.IS_AUTO_JOIN));
        mWLANProperties.mAutoJoin = isAutoJoin;
        boolean isProxyEnabled = (1 == cursor
                .getInt(ColumnIndex.IS_PROXY_ENABLED));
        mProxyProperties.mIsEnabled = isProxyEnabled;
        mProxyProperties.mHttpProxyUri = cursor
                .getString(ColumnIndex.HTTP_PROXY_URI);
        boolean isAuthenticated = (1 == cursor
                .getInt(ColumnIndex.PROXY_REQUIRE_AUTHENTICATION));
        mProxyProperties.mIsAuthenticated = isAuthenticated;
        mProxyProperties.mProxyUser = cursor
                .getString(ColumnIndex.PROXY_USERNAME);
        mProxyProperties.mEncryptedPassword = cursor
                .getString(ColumnIndex.PROXY_PASSWORD);
        mProxyProperties.mExceptions = cursor
                .getString(ColumnIndex.PROXY_EXCEPTIONS);
        mNetworkId = cursor.getInt(ColumnIndex.NETWORK_ID);
    }

    /**
     * Null WLAN properties make the item invalid. A null proxy is allowed, and then only the WLAN
     * check decides; otherwise both checks must pass.
     */
    public boolean isValid() {
        boolean result = (null != mWLANProperties);
        if (true == result) {
            result = mWLANProperties.isValid();
            if ((true == result) && (null != mProxyProperties)) {
                result = mProxyProperties.isValid();
            }
        }
        return result;
    }

    public boolean isConfigured() {
        return (NETWORK_NOT_CONFIGURED != mNetworkId);
    }

    /**
     * Each ciphertext is replaced only when the matching plain password is non-empty, so an empty
     * input keeps any earlier mEncryptedPassword. Passwords become bytes in the platform default
     * charset, which decryptPasswords mirrors with new String(byte[]).
     */
    private void encryptPasswords(Context context) {
        // encrypt the wifi password, if any
        KeyStoreUtils keyStoreUtils = KeyStoreUtils.getInstance(context
                .getApplicationContext());

        if (!TextUtils.isEmpty(mWLANProperties.mPassword)) {
            mWLANProperties.mEncryptedPassword = keyStoreUtils
                    .encryptWithPublicKey(mWLANProperties.mPassword.getBytes());
        }

        // encrypt the proxy password, if any
        if ((null != mProxyProperties)
                && (!TextUtils.isEmpty(mProxyProperties.mProxyPassword))) {
            mProxyProperties.mEncryptedPassword = keyStoreUtils
                    .encryptWithPublicKey(mProxyProperties.mProxyPassword
                            .getBytes());
        }
    }

    /**
     * A plain password is filled in only when it is still empty and ciphertext exists, so a
     * password already held in memory is never overwritten by the stored one.
     */
    public void decryptPasswords(Context context) {
        KeyStoreUtils keyStoreUtils = KeyStoreUtils.getInstance(context
                .getApplicationContext());

        if (true == TextUtils.isEmpty(mWLANProperties.mPassword)
                && !TextUtils.isEmpty(mWLANProperties.mEncryptedPassword)) {
            mWLANProperties.mPassword = new String(
                    keyStoreUtils.decrypt(mWLANProperties.mEncryptedPassword));
        }

        if ((null != mProxyProperties)
                && !TextUtils.isEmpty(mProxyProperties.mEncryptedPassword)) {
            if (true == TextUtils.isEmpty(mProxyProperties.mProxyPassword)) {
                mProxyProperties.mProxyPassword = new String(keyStoreUtils
                        .decrypt(mProxyProperties.mEncryptedPassword));
            }
        }
    }

    /**
     * Encrypting first means the row written by update or save carries the current ciphertext. The
     * existence check also sets mId to the row found by SSID, or to -1, before update(context)
     * runs.
     */
    public void insertOrUpdateSetting(Context context) {
        LogUtil.d(TAG, "Inside insertOrUpdateSetting # " + mWLANProperties.mSSID);

        // encrypt wifi and proxy passwords, if any, before storing
        encryptPasswords(context);

        if (true == isExistInDatabase(context)) {
            LogUtil.d(TAG,
                    "Inside insertOrUpdateSetting # app settings already exists "
                            + mWLANProperties.mSSID);
            update(context);
        } else {
            LogUtil.d(TAG, "Inside insertOrUpdateSetting # Adding new app settings "
                    + mWLANProperties.mSSID);
            save(context);
        }
    }

    /**
     * Matches on SSID alone, and when several rows match, the first row's _id is taken. A
     * SQLException is caught and printed, which leaves the result false and mId at its earlier
     * value.
     */
    public boolean isExistInDatabase(Context context) {
        LogUtil.d(TAG, "Inside isExistInDatabase");
        String selection = Columns.SSID + " = ? ";
        String[] selectionArgs = { mWLANProperties.mSSID };

        Cursor cursor = null;
        boolean result = false;

        try {
            cursor = context.getContentResolver().query(CONTENT_URI,
                    CONTENT_PROJECTION, selection, selectionArgs, null);

            if (null != cursor && cursor.moveToFirst()) {
                mId = cursor.getLong(ColumnIndex._ID);
                result = true;
            } else {
                mId = -1;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        LogUtil.d(TAG, "Inside isExistInDatabase. result :: " + result);

        return result;
    }

    public static class Columns {
        public static final String JOB_ID = "job_id";

        public static final String SSID = "ssid";

        public static final String SECURITY = "security";

        public static final String SECURITY_DETAIL = "security_detail";

        public static final String WIFI_PASSWORD = "password";

        public static final String IS_AUTO_JOIN = "is_auto_join";

        public static final String IS_PROXY_ENABLED = "is_proxy_enabled";

        public static final String HTTP_PROXY_URI = "http_proxy_uri";

        public static final String PROXY_REQUIRE_AUTHENTICATION = "proxy_require_authentication";

        public static final String PROXY_USERNAME = "proxy_username";

        public static final String PROXY_PASSWORD = "proxy_password";

        public static final String PROXY_EXCEPTIONS = "proxy_exceptions";

        public static final String NETWORK_ID = "network_id";

    }

    /**
     * Each index is the previous one plus one, mirroring CONTENT_PROJECTION: _id is 0, job_id is
     * 1, and network_id ends the list at 13.
     */
    public static final class ColumnIndex {

        public static final int _ID = 0;

        public static final int JOB_ID = _ID + 1;

        public static final int SSID = JOB_ID + 1;

        public static final int SECURITY = SSID + 1;

        public static final int SECURITY_DETAIL = SECURITY + 1;

        public static final int WIFI_PASSWORD = SECURITY_DETAIL + 1;

        public static final int IS_AUTO_JOIN = WIFI_PASSWORD + 1;

        public static final int IS_PROXY_ENABLED = IS_AUTO_JOIN + 1;

        public static final int HTTP_PROXY_URI = IS_PROXY_ENABLED + 1;

        public static final int PROXY_REQUIRE_AUTHENTICATION = HTTP_PROXY_URI + 1;

        public static final int PROXY_USERNAME = PROXY_REQUIRE_AUTHENTICATION + 1;

        public static final int PROXY_PASSWORD = PROXY_USERNAME + 1;

        public static final int PROXY_EXCEPTIONS = PROXY_PASSWORD + 1;

        public static final int NETWORK_ID = PROXY_EXCEPTIONS + 1;

    }

    public WifiConfiguration getConfigDifference(final WiFiCatalogItem oldSettings,
            final WifiConfiguration oldNetwork) {
        return oldNetwork;
    }

    /**
     * Compares only the WLAN and proxy property objects and ignores mId, mJobId and mNetworkId, so
     * two rows with the same settings but different job or network ids are equal. The classes must
     * match exactly, so a subclass instance never equals a plain WiFiCatalogItem.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final WiFiCatalogItem other = (WiFiCatalogItem) obj;
        if (mProxyProperties == null) {
            if (other.mProxyProperties != null) {
                return false;
            }
        } else if (!mProxyProperties.equals(other.mProxyProperties)) {
            return false;
        }
        if (mWLANProperties == null) {
            if (other.mWLANProperties != null) {
                return false;
            }
        } else if (!mWLANProperties.equals(other.mWLANProperties)) {
            return false;
        }
        return true;
    }

    /**
     * Stays consistent with equals: equal non-null WLAN properties give equal hashes, and items
     * lacking WLAN properties fall back to their equal proxy properties. For example, with both
     * null the result is 31 + 0 = 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result;
        // the proxy properties only contribute when there are no WLAN properties
        if (mWLANProperties != null) {
            result = mWLANProperties.hashCode();
        } else {
            result = (mProxyProperties != null) ? mProxyProperties.hashCode() : 0;
        }
        return prime + result;
    }

    // Static methods

    public static ArrayList<WiFiCatalogItem> restoreAll(final Context context) {
        // Loads every row, because no selection or arguments are passed.
        if (context == null) {
            throw new IllegalArgumentException(
                    "Required arguments can not be null or empty");
        }
        return getContentList(context, WiFiCatalogItem.class,
                CONTENT_PROJECTION, CONTENT_URI, null, null);
    }

    public static WiFiCatalogItem restore(final Context context,
            final String uniqueKey) {
        if (context == null) {
            throw new IllegalArgumentException("context can not be null");
        }
        // Uses SSID as the lookup key, the same key used by isExistInDatabase and delete.
        String selection = Columns.SSID + " = ?";
        String selectionArgs[] = { uniqueKey };
        return (WiFiCatalogItem) restoreContent(context,
                WiFiCatalogItem.class, CONTENT_URI, null, selection,
                selectionArgs);
    }

    public static int delete(final Context context, final String value) {
        if (context == null) {
            throw new IllegalArgumentException("context can not be null");
        }
        String selection = Columns.SSID + " = ?";
        String selectionArgs[] = { value };
        return delete(context, CONTENT_URI, selection, selectionArgs);
    }

    public static int deleteAll(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context can not be null");
        }
        String selection = null;
        String selectionArgs[] = null;
        return delete(context, CONTENT_URI, selection, selectionArgs);
    }
}
