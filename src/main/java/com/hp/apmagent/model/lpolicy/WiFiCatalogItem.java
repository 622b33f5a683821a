/*
 * Models one catalogued Wi-Fi network with optional proxy settings, which Gson fills from the
 * "network" and "proxy" JSON keys and which is stored as one row of the wifi_gold_list
 * content-provider table. toContentValues and restore(Cursor) map the fields to and from columns,
 * and the cursor is read by fixed position, so CONTENT_PROJECTION and ColumnIndex must keep the
 * same order. insertOrUpdateSetting encrypts plain passwords, looks the row up by SSID and then
 * updates or saves it, while decryptPasswords turns stored cipher text back into plain text after
 * loading. The static helpers load or delete rows by SSID, or all rows at once.
 */
package com.hp.apmagent.model.lpolicy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.hp.apmagent.db.provider.LHContent;
import com.hp.apmagent.model.ProxyProperties;
import com.hp.apmagent.model.WLANProperties;
import com.hp.dmapplib.utils.LogUtil;
import com.hp.lhagent.data.security.KeyStoreUtils;

import java.util.ArrayList;

public class WiFiCatalogItem extends LHContent {

    private static final String TAG = WiFiCatalogItem.class.getSimpleName();
    public static final String TABLE_NAME = "wifi_gold_list";
    /**
     * Every query, restore and delete in this class targets this URI, built as the base provider
     * URI plus "/wifi_gold_list".
     */
    public static final Uri CONTENT_URI = Uri.parse(LHContent.CONTENT_URI + "/" + TABLE_NAME);
    /**
     * Sentinel kept in mNetworkId until a real network id is stored; isConfigured compares against
     * it, and toContentValues writes it as -1.
     */
    public static final int NETWORK_NOT_CONFIGURED = -1;

    /**
     * Order must match ColumnIndex, because rows are read by position: index 2 is ssid and index
     * 13 is network_id. Reordering one list without the other makes restore(Cursor) read the wrong
     * columns.
     */
    public static final String[] CONTENT_PROJECTION = { "_id", Columns.JOB_ID,
            Columns.SSID, Columns.SECURITY, Columns.SECURITY_DETAIL, Columns.WIFI_PASSWORD,
            Columns.IS_AUTO_JOIN, Columns.IS_PROXY_ENABLED, Columns.HTTP_PROXY_URI,
            Columns.PROXY_REQUIRE_AUTHENTICATION, Columns.PROXY_USERNAME, Columns.PROXY_PASSWORD,
            Columns.PROXY_EXCEPTIONS, Columns.NETWORK_ID };



    /**
     * Transient, so Gson skips both ids; they live only in the job_id and network_id columns.
     */
    public transient int mJobId;
    public transient int mNetworkId;

    @Expose
    @SerializedName("network")
    public WLANProperties mWLANProperties;

    @Expose
    @SerializedName("proxy")
    public ProxyProperties mProxyProperties;

    /**
     * Both property objects start non-null so restore(Cursor) can write straight into them, and
     * the network starts as not configured.
     */
    public WiFiCatalogItem() {
        this.mNetworkId = NETWORK_NOT_CONFIGURED;
        this.mBaseUri = CONTENT_URI;
        mWLANProperties =  new WLANProperties();
        mProxyProperties = new ProxyProperties();
    }

    /**
     * Only the encrypted passwords are written, so encryptPasswords must have run first;
     * insertOrUpdateSetting does this. Booleans become 1 or 0, and _id is not included.
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        values.put(Columns.JOB_ID, mJobId);
        values.put(Columns.SSID, mWLANProperties.mSSID);
        values.put(Columns.SECURITY, mWLANProperties.mSecurity);
        values.put(Columns.SECURITY_DETAIL, mWLANProperties.mSecurityDetail);
        values.put(Columns.WIFI_PASSWORD, mWLANProperties.mEncryptedPassword);
        values.put(Columns.IS_AUTO_JOIN, mWLANProperties.mAutoJoin == true ? 1 : 0);

        // With no proxy object the proxy columns are left out of the values entirely rather than
        // set to null.
        if(mProxyProperties != null) {
            values.put(Columns.IS_PROXY_ENABLED, mProxyProperties.mIsEnabled == true ? 1 : 0);
            values.put(Columns.HTTP_PROXY_URI, mProxyProperties.mHttpProxyUri);
            values.put(Columns.PROXY_REQUIRE_AUTHENTICATION, mProxyProperties.mIsAuthenticated ==
                                                             true ? 1 : 0);
            values.put(Columns.PROXY_USERNAME, mProxyProperties.mProxyUser);
            values.put(Columns.PROXY_PASSWORD, mProxyProperties.mEncryptedPassword);
            values.put(Columns.PROXY_EXCEPTIONS, mProxyProperties.mExceptions);
        }

        // Always written; -1 means the network has not been configured yet.
        values.put(Columns.NETWORK_ID, mNetworkId);

        return values;
    }

    /**
     * Expects a cursor in CONTENT_PROJECTION order. Only the encrypted passwords come back, so
     * call decryptPasswords to get plain text. A flag counts as true only when the stored integer
     * is exactly 1.
     */
    @Override
    public void restore(final Cursor c) {
        this.mBaseUri = CONTENT_URI;

        mId = c.getLong(ColumnIndex._ID);
        mJobId = c.getInt(ColumnIndex.JOB_ID);

        mWLANProperties.mSSID = c.getString(ColumnIndex.SSID);
        mWLANProperties.mSecurity = c.getString(ColumnIndex.SECURITY);
        mWLANProperties.mSecurityDetail = c.getString(ColumnIndex.SECURITY_DETAIL);
        mWLANProperties.mEncryptedPassword = c.getString(ColumnIndex.WIFI_PASSWORD);
        mWLANProperties.mAutoJoin = 1 == c.getInt(ColumnIndex.IS_AUTO_JOIN);

        mProxyProperties.mIsEnabled = 1 == c.getInt(ColumnIndex.IS_PROXY_ENABLED);
        mProxyProperties.mHttpProxyUri = c.getString(ColumnIndex.HTTP_PROXY_URI);
        mProxyProperties.mIsAuthenticated = 1 == c.getInt(ColumnIndex.PROXY_REQUIRE_AUTHENTICATION);
        mProxyProperties.mProxyUser = c.getString(ColumnIndex.PROXY_USERNAME);
        mProxyProperties.mEncryptedPassword = c.getString(ColumnIndex.PROXY_PASSWORD);
        mProxyProperties.mExceptions = c.getString(ColumnIndex.PROXY_EXCEPTIONS);

        mNetworkId = c.getInt(ColumnIndex.NETWORK_ID);
    }

    /**
     * A missing or invalid WLAN part makes the item invalid. The proxy part is optional: a null
     * proxy passes, but a present one must itself be valid.
     */
    public boolean isValid() {
        boolean isValid = mWLANProperties != null;
        if(isValid) {
            isValid = mWLANProperties.isValid();
            if(isValid && mProxyProperties != null){
                isValid = mProxyProperties.isValid();
            }
        }

        return isValid;
    }

    /**
     * True once any network id other than -1 has been stored.
     */
    public boolean isConfigured(){
        return mNetworkId != NETWORK_NOT_CONFIGURED;
    }

    /**
     * Only a non-empty plain password is encrypted; an empty one leaves any existing encrypted
     * value as it is. getBytes here and new String in decryptPasswords both use the platform
     * default charset, so the two directions match.
     */
    private void encryptPasswords(Context context) {
        KeyStoreUtils keyUtils = KeyStoreUtils.getInstance(context.getApplicationContext());

        //Have to encrypt the password explicitly.
        if(!TextUtils.isEmpty(mWLANProperties.mPassword)) {
            mWLANProperties.mEncryptedPassword  = keyUtils.encryptWithPublicKey(mWLANProperties.mPassword.getBytes());
        }
        
        if(mProxyProperties != null && !TextUtils.isEmpty(mProxyProperties.mProxyPassword)){
            mProxyProperties.mEncryptedPassword = keyUtils.encryptWithPublicKey(mProxyProperties.mProxyPassword.getBytes());
        }
    }

    /**
     * Plain text is filled only when it is still empty and cipher text exists, so a plain password
     * already set wins over the stored one.
     */
    public void decryptPasswords(Context context) {
        KeyStoreUtils keyUtils = KeyStoreUtils.getInstance(context.getApplicationContext());

        //Have to decrypt the password explicitly.
        if(true == TextUtils.isEmpty(mWLANProperties.mPassword) &&
           !TextUtils.isEmpty(mWLANProperties.mEncryptedPassword)) {
            mWLANProperties.mPassword = new String(keyUtils.decrypt(mWLANProperties
                    .mEncryptedPassword));
        }

        if(mProxyProperties != null && !TextUtils
                .isEmpty(mProxyProperties.mEncryptedPassword) &&
           true == TextUtils.isEmpty(mProxyProperties.mProxyPassword)) {
            mProxyProperties.mProxyPassword = new String(keyUtils.decrypt(mProxyProperties
                    .mEncryptedPassword));
        }
    }

    /**
     * Encryption must come before the write because only encrypted passwords are stored.
     * isExistInDatabase also sets mId to the matching row's _id, or -1, before update or save
     * runs.
     */
    public void insertOrUpdateSetting(Context context) {
        LogUtil.d(TAG, "Inside insertOrUpdateSetting # " + mWLANProperties.mSSID);
        encryptPasswords(context);

        if (true == isExistInDatabase(context)) {
            LogUtil.d(TAG, "Inside insertOrUpdateSetting # app settings already exists " +
            		mWLANProperties.mSSID);

            update(context);
        } else {
            LogUtil.d(TAG, "Inside insertOrUpdateSetting # Adding new app settings " +
                           mWLANProperties.mSSID);
            save(context);
        }

    }

    /**
     * Matches on SSID alone; if several rows share an SSID, the first row the cursor returns wins.
     * On SQLException the error is printed, the result stays false and mId is left unchanged.
     */
    public boolean isExistInDatabase(Context context) {
        LogUtil.d(TAG, "Inside isExistInDatabase");
        boolean result = false;
        String selection = Columns.SSID + " = ? ";
        String[] selectionArgs = new String[] { this.mWLANProperties.mSSID };
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION, selection,
                    selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                this.mId = cursor.getLong(ColumnIndex._ID);
                result =  true;
            } else {
                this.mId = -1;
            }
        } catch (SQLException exception) {
            exception.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        LogUtil.d(TAG, "Inside isExistInDatabase. result :: " + result);

        return  result;
    }

    public static class Columns {
        public static final String JOB_ID = "job_id";
        public static final String SSID = "ssid";
        public static final String SECURITY = "security";
        public static final String SECURITY_DETAIL = "security_detail";
        public static final String WIFI_PASSWORD = "password";
        public static final String IS_AUTO_JOIN="is_auto_join";

        public static final String HTTP_PROXY_URI = "http_proxy_uri";
        public static final String PROXY_REQUIRE_AUTHENTICATION = "proxy_require_authentication";
        public static final String PROXY_USERNAME = "proxy_username";
        public static final String PROXY_PASSWORD = "proxy_password";
        public static final String IS_PROXY_ENABLED = "is_proxy_enabled";
        public static final String PROXY_EXCEPTIONS = "proxy_exceptions";

        public static final String NETWORK_ID = "network_id";


    }

    /**
     * Positions of each column in CONTENT_PROJECTION, used with a cursor built from that
     * projection.
     */
    public static final class ColumnIndex {
        public static final int _ID = 0;
        public static final int JOB_ID = 1;
        public static final int SSID = 2;
        public static final int SECURITY = 3;
        public static final int SECURITY_DETAIL = 4;
        public static final int WIFI_PASSWORD = 5;
        public static final int IS_AUTO_JOIN = 6;
        public static final int IS_PROXY_ENABLED = 7;
        public static final int HTTP_PROXY_URI = 8;
        public static final int PROXY_REQUIRE_AUTHENTICATION = 9;
        public static final int PROXY_USERNAME = 10;
        public static final int PROXY_PASSWORD = 11;
        public static final int PROXY_EXCEPTIONS = 12;
        public static final int NETWORK_ID = 13;
    }

    /**
     * Returns the given config unchanged; item is not read.
     */
    public WifiConfiguration getConfigDifference(WiFiCatalogItem item, WifiConfiguration config) {
        //TODO: Need to implement.
        return config;
    }

    /**
     * Compares only the WLAN and proxy properties, each null-safe, and ignores mId, mJobId and
     * mNetworkId. A row loaded from the database therefore equals a freshly parsed item with the
     * same settings. Requiring the exact class keeps subclasses unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }

        WiFiCatalogItem that = (WiFiCatalogItem) o;
        if (mProxyProperties == null) {
            if (that.mProxyProperties != null) {
                return false;
            }
        } else if (!mProxyProperties.equals(that.mProxyProperties)) {
            return false;
        }

        if (mWLANProperties == null) {
            if (that.mWLANProperties != null) {
                return false;
            }
        } else if (!mWLANProperties.equals(that.mWLANProperties)) {
            return false;
        }

        return true;
    }

    /**
     * Example: a WLAN hash h gives 31 + h whatever the proxy holds, a null WLAN with proxy hash p
     * gives 31 + p, and both null give 31.
     */
    @Override
    public int hashCode() {
        int result = 0;
        // The proxy hash only counts when there are no WLAN properties.
        result += (mWLANProperties != null ? mWLANProperties.hashCode()
                : (mProxyProperties != null ? mProxyProperties.hashCode() : 0));

        return 31 + result;
    }

    /**
     * Loads every row with no selection or sort order; a null context throws before any query
     * runs.
     */
    public static ArrayList<WiFiCatalogItem> restoreAll(Context context) {
        if (context == null){
            throw new IllegalArgumentException("Required arguments can not be null or empty");
        }

        return getContentList(context, WiFiCatalogItem.class, CONTENT_PROJECTION, CONTENT_URI,
                null, null);

    }

    /**
     * Looks the item up by exact SSID match through the inherited restoreContent.
     */
    public static WiFiCatalogItem restore(Context context, String ssid) {
        if (context == null) {
            throw new IllegalArgumentException("context can not be null");
        }

        final String where = "ssid = ?";
        final String[] selectionArgs = { ssid};
        return restoreContent(context, WiFiCatalogItem.class, CONTENT_URI, null,
                where, selectionArgs);
    }

    /**
     * Removes rows whose SSID matches exactly and returns the count the inherited delete reports.
     */
    public static int delete(Context context, String ssid) {
        if (context == null) {
            throw new IllegalArgumentException("context can not be null");
        }

        final String where = "ssid = ?";
        final String[] selectionArgs = { ssid};
        return delete(context, CONTENT_URI, where, selectionArgs);
    }

    /**
     * A null selection removes every row of the table.
     */
    public static int deleteAll(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context can not be null");
        }

        return delete(context, CONTENT_URI, null, null);
    }
}
