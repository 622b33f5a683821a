/*
 * Models one device's hardware, software and state as a Gson-mapped object, and keeps a subset of
 * it as a single row in the deviceState content-provider table. Nested lists and objects are
 * stored in text columns as JSON and rebuilt with Gson when rows are read back, either through
 * restore(Cursor) by column position or through getDevicePropertiesV1 by column name. insert
 * clears the table before saving, so restore(Context) can treat the first row as the only stored
 * state. getPropertyUpdates compares a freshly filled instance with that stored row and turns each
 * difference into an add, delete or change Updates entry under a "@device/..." path.
 */
package com.hp.apmagent.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.hp.apmagent.db.provider.LHContent;
import com.hp.dmapplib.utils.LogUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class DeviceProperties extends LHContent{

    public static final String TAG = DeviceProperties.class.getSimpleName();
    public static final String TABLE_NAME = "deviceState";
    /**
     * Resolves to the provider's base URI followed by "/deviceState"; the constructor and
     * restore(Cursor) point the inherited mBaseUri here so inherited operations target this table.
     */
    public static final Uri CONTENT_URI = Uri.parse(LHContent.CONTENT_URI + "/" + TABLE_NAME);

    /**
     * Column names of the deviceState table, shared by the ContentValues keys, the projection and
     * the getColumnIndexOrThrow lookups.
     */
    public static final class Columns {
        public static final String ASSET_ID = "assetId";
        public static final String DEVICE_NAME = "deviceName";
        public static final String STORAGE = "storage";
        public static final String ACTIVE_NETWORKS = "activeNetworks";
        public static final String USER_INFO = "userInfo";
        public static final String LOCATION = "location";
        public static final String PERIPHERALS = "peripherals";
        public static final String ROOTED = "rooted";
        public static final String SOFTWARE = "software";
    }

    /**
     * Cursor positions used by restore(Cursor); each must match the element's place in
     * CONTENT_PROJECTION, e.g. STORAGE is 3 because "storage" is the fourth entry, or values are
     * read from the wrong column.
     */
    private static final class ColumnIndex {
        public static final int _ID_COLUMN = 0;
        public static final int ASSET_ID = 1;
        public static final int DEVICE_NAME = 2;
        public static final int STORAGE = 3;
        public static final int ACTIVE_NETWORKS = 4;
        public static final int USER_INFO = 5;
        public static final int LOCATION = 6;
        public static final int PERIPHERALS = 7;
        public static final int ROOTED = 8;
        public static final int SOFTWARE = 9;
    }

    /**
     * The order here defines the positions in ColumnIndex, so a new column has to be added in both
     * places at the same index.
     */
    public static final String CONTENT_PROJECTION[] = {
            "_id",
            Columns.ASSET_ID,
            Columns.DEVICE_NAME,
            Columns.STORAGE,
            Columns.ACTIVE_NETWORKS,
            Columns.USER_INFO,
            Columns.LOCATION,
            Columns.PERIPHERALS,
            Columns.ROOTED,
            Columns.SOFTWARE
    };

    /**
     * The SerializedName values are the JSON keys. Only asset, name, storage, networks, user info,
     * location, peripherals and rooted are written to the table; the other fields exist only in
     * memory and in JSON.
     */
    @SerializedName("make")
    @Expose
    private String mMake;

    @SerializedName("model")
    @Expose
    private String mModel;

    @SerializedName("arch")
    @Expose
    private String mArch;

    @SerializedName("serial")
    @Expose
    private String mSerial;

    @SerializedName("asset")
    @Expose
    private String mAsset;

    @SerializedName("name")
    @Expose
    private String mName;

    @SerializedName("push_key")
    @Expose
    private String mPushKey = null;

    @SerializedName("product_number")
    @Expose
    private String mProductNum;

    @SerializedName("country_code")
    @Expose
    private String mCountryCode;

    @SerializedName("cpu")
    @Expose
    private ArrayList<CpuProperties> mCpu;

    @SerializedName("memory")
    @Expose
    private Integer mMemory;

    @SerializedName("graphics")
    @Expose
    private ArrayList<GpuProperties> mGraphics;

    @SerializedName("device_type")
    @Expose
    private String mDeviceType;

    @SerializedName("storage")
    @Expose
    private ArrayList<StorageProperties> mStorageList;

    @SerializedName("active_networks")
    @Expose
    private ArrayList<NetworkProperties> mActiveNetworkList;

    @SerializedName("user_info")
    @Expose
    private UserProperties mUserInfo;

    @SerializedName("location")
    @Expose
    private LocationProperties mLocation;

    @SerializedName("peripherals")
    @Expose
    private ArrayList<PeripheralProperties> mPeripherals;

    @SerializedName("os")
    @Expose
    private OSProperties mOSProperties;

    /**
     * Boxed, so an unknown state is null; toContentValues then stores the text "null", which
     * restore(Cursor) reads back as false.
     */
    @SerializedName("rooted")
    @Expose
    private Boolean isRooted;

    @SerializedName("atmode")
    @Expose
    private Boolean mATMode;

    @SerializedName("byod")
    @Expose
    private Boolean mByodSelection;

    public void setmByodSelection(Boolean mByodSelection) {
        this.mByodSelection = mByodSelection;
    }

    public Boolean getmByodSelection() {
        return mByodSelection;
    }

    @SerializedName("atactive")
    @Expose
    private Boolean mIsEnteringATMode;

    @SerializedName("atsupport")
    @Expose
    private String mATModeSupport;

    @SerializedName("client_version")
    @Expose
    private String clientVersion;

    @SerializedName("installed_service")
    @Expose
    private ArrayList<String> installedServices;

    public String getPushKey() {
        return mPushKey;
    }

    public void setPushKey(String pushKey) {
        mPushKey = pushKey;
    }

    public String getProductNumber() {
        return mProductNum;
    }

    public void setProductNumber(String productNumber) {
        mProductNum = productNumber;
    }

    /**
     * Sets the inherited base URI so a new instance is bound to the deviceState table before any
     * save.
     */
    public DeviceProperties() {
        mBaseUri = CONTENT_URI;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public void setCountryCode(String countryCode) {
        mCountryCode = countryCode;
    }

    public void setMake(String make) {
        mMake = make;
    }

    public String getMake() {
        return mMake;
    }

    public void setModel(String model) {
        mModel = model;
    }

    public String getModel() {
        return mModel;
    }

    public void setArch(String arch) {
        mArch = arch;
    }

    public String getArch() {
        return mArch;
    }

    public void setSerial(String serial) {
        mSerial = serial;
    }

    public String getSerial() {
        return mSerial;
    }

    public void setAsset(String asset) {
        mAsset = asset;
    }

    public String getAsset() {
        return mAsset;
    }

    public String getDeviceType() {
        return mDeviceType;
    }

    public void setDeviceType(String deviceType) {
        mDeviceType = deviceType;
    }

    public ArrayList<StorageProperties> getStorageProperties() {
        return mStorageList;
    }

    public void setStorageProperties(ArrayList<StorageProperties> storageList) {
        this.mStorageList = storageList;
    }

    public ArrayList<NetworkProperties> getNetworkProperties() {
        return mActiveNetworkList;
    }

    public void setNetworkProperties(ArrayList<NetworkProperties> networkList) {
        this.mActiveNetworkList = networkList;
    }

    public void setUserProperties(UserProperties userProperties) {
        mUserInfo = userProperties;
    }

    public UserProperties getUserProperties() {
        return mUserInfo;
    }

    public void setLocationProperties(LocationProperties locationProperties) {
        mLocation = locationProperties;
    }

    public LocationProperties getLocationProperties() {
        return mLocation;
    }

    public void setLocationProperties(OSProperties locationProperties) {
        mOSProperties = locationProperties;
    }

    public ArrayList<PeripheralProperties> getPeripherals() {
        return mPeripherals;
    }

    public void setPeripherals(ArrayList<PeripheralProperties> peripherals) {
        this.mPeripherals = peripherals;
    }

    public void setOSProperties(OSProperties osProperties) {
        mOSProperties = osProperties;
    }

    public OSProperties getOSProperties() {
        return mOSProperties;
    }

    public void setIsRooted(Boolean isRooted) {
        this.isRooted = isRooted;
    }

    public Boolean getIsRooted() {
        return isRooted;
    }

    public int getMemory() {
        return mMemory;
    }

    public void setMemory(int memory) {
        mMemory = memory;
    }

    public String getDeviceName() {
        return mName;
    }

    public void setDeviceName(String deviceName) {
        mName = deviceName;
    }

    public ArrayList<CpuProperties> getCpu() {
        return mCpu;
    }

    public void setCpu(ArrayList<CpuProperties> cpu) {
        this.mCpu = cpu;
    }

    public ArrayList<GpuProperties> getGraphics() {
        return mGraphics;
    }

    public void setGraphics(ArrayList<GpuProperties> graphics) {
        this.mGraphics = graphics;
    }

    public void setATMode(boolean mode) {
        mATMode = mode;
    }

    public boolean getATMode() {
        return mATMode;
    }

    public void setATModeSupport(String mode) {
        mATModeSupport = mode;
    }

    public String getATModeSupport() {
        return mATModeSupport;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public void setInstalledServices(ArrayList<String> installedServices) {
        this.installedServices = installedServices;
    }

    public ArrayList<String> getInstalledServices() {
        return installedServices;
    }

    public void setEnteringATMode(boolean value) {
        mIsEnteringATMode = value;
    }

    public boolean getEnteringATMode() {
        return mIsEnteringATMode;
    }

    /**
     * To insert the DeviceProperties object to table.
     *
     * @param context - Application Context.
     * @return Uri - the uri of the saved record.
     */
    public Uri insert(Context context) {

        // Deleting every row first keeps at most one stored device state, which restore(Context)
        // depends on when it takes the first row.
        LogUtil.d(TAG, "Inside insert " + this.toString());

        /**
         * Make sure we only have one device state in the table
         */
        deleteAll(context);

        // Clears the id before save so this object does not keep the id of a row that deleteAll
        // just removed.
        mId = -1;

        return save(context);
    }

    /**
     * To delete this record from the table.
     *
     * @param context - Application Context.
     * @return int - return number of rows deleted.
     */
    public int delete(Context context) {

        LogUtil.d(TAG, "Inside delete " + this.toString());

        String where = "_id = ?";
        // Matches only the row whose _id equals mId; for example, mId 5 gives the selection "_id =
        // ?" with the argument "5".
        String[] whereArgs = {String.valueOf(mId)};
        int rowCount = delete(context, CONTENT_URI, where, whereArgs);

        return rowCount;
    }

    /**
     * To delete all records inside the table.
     *
     * @param context - Application Context.
     * @return int - return number of rows deleted.
     */
    public int deleteAll(Context context) {
        LogUtil.d(TAG, "Inside deleteAll.");
        // A null selection with null arguments removes every row in the table.
        int rowCount = delete(context, CONTENT_URI, null, null);
        return rowCount;
    }

    /**
     * Get DeviceProperties from deviceState table
     *
     * @param context The application context
     *
     * @return The DeviceProperties object
     */
    public static DeviceProperties restore(Context context) {

        LogUtil.d(TAG, "Inside restoreDeviceProperties");

        // Reads every row with the full projection, so the positions in ColumnIndex line up with
        // the cursor columns.
        ArrayList<DeviceProperties> deviceProperties = getContentList
                (context,
        DeviceProperties.class, DeviceProperties.CONTENT_PROJECTION,
                DeviceProperties.CONTENT_URI, null, null);

        // An empty table gives null, so callers must check for it; index 0 is the sole record
        // because insert clears the table before it writes.
        if (deviceProperties.size() > 0) {
            return deviceProperties.get(0);
        } else {
            return null;
        }
    }

    @Override
    public ContentValues toContentValues() {

        // Each nested list or object is stored as JSON text in one column; Gson writes a null
        // field as the text "null".
        Gson mGson = new Gson();
        ContentValues cv=new ContentValues();

        cv.put(Columns.ASSET_ID, mAsset);
        cv.put(Columns.DEVICE_NAME, mName);
        cv.put(Columns.STORAGE, mGson.toJson(mStorageList));
        cv.put(Columns.ACTIVE_NETWORKS, mGson.toJson(mActiveNetworkList));
        cv.put(Columns.USER_INFO, mGson.toJson(mUserInfo));
        cv.put(Columns.LOCATION, mGson.toJson(mLocation));
        cv.put(Columns.PERIPHERALS, mGson.toJson(mPeripherals));
        // String.valueOf gives "true", "false" or, for a null Boolean, "null".
        cv.put(Columns.ROOTED, String.valueOf(isRooted));

        return cv;
    }


    @Override
    public void restore(Cursor cursor) {

        Gson mGson = new Gson();
        Type collectionType;

        // Resets the URI so an object filled from a cursor targets this table just like a newly
        // constructed one.
        mBaseUri = CONTENT_URI;
        // Reads by fixed position, so the cursor must have been queried with CONTENT_PROJECTION.
        mId = cursor.getLong(ColumnIndex._ID_COLUMN);

        mAsset = cursor.getString(ColumnIndex.ASSET_ID);
        mName = cursor.getString(ColumnIndex.DEVICE_NAME);

        String tmpStorageList = cursor.getString(ColumnIndex.STORAGE);
        // The TypeToken keeps the element type so Gson builds StorageProperties objects, not
        // generic maps. Gson's default List implementation is ArrayList, which the cast relies on.
        // A null column gives a null list.
        collectionType = new TypeToken<List<StorageProperties>>() {
        }.getType();
        mStorageList = (ArrayList<StorageProperties>) mGson.fromJson(tmpStorageList, collectionType);

        String tmpNetworkList = cursor.getString(ColumnIndex.ACTIVE_NETWORKS);
        collectionType = new TypeToken<List<NetworkProperties>>() {
        }.getType();
        mActiveNetworkList = (ArrayList<NetworkProperties>) mGson.fromJson(tmpNetworkList, collectionType);

        String tmpUserInfo = cursor.getString(ColumnIndex.USER_INFO);
        collectionType = new TypeToken<UserProperties>() {
        }.getType();
        mUserInfo = (UserProperties) mGson.fromJson(tmpUserInfo, collectionType);

        String tmpLocation = cursor.getString(ColumnIndex.LOCATION);
        collectionType = new TypeToken<LocationProperties>() {
        }.getType();
        mLocation = (LocationProperties) mGson.fromJson(tmpLocation, collectionType);

        String tmpPeripheralsList = cursor.getString(ColumnIndex.PERIPHERALS);
        collectionType = new TypeToken<List<PeripheralProperties>>() {
        }.getType();
        mPeripherals = (ArrayList<PeripheralProperties>) mGson.fromJson(tmpPeripheralsList, collectionType);

        String tmpRooted = cursor.getString(ColumnIndex.ROOTED);
        // parseBoolean returns true only for "true" in any letter case, so the stored text "null"
        // restores as false, not null.
        isRooted = Boolean.parseBoolean(tmpRooted);
    }

    /**
     * Compares this freshly gathered state with the stored row and returns the differences as
     * Updates entries, each holding an operation, a path and a value. If no row is stored, the
     * list comes back empty.
     */
    public ArrayList<Updates> getPropertyUpdates(Context context) {

        ArrayList<Updates> updates = new ArrayList<Updates>();
        List<StorageProperties> storagesTobeSent = new ArrayList<StorageProperties>();
        List<NetworkProperties> networksTobeSent = new ArrayList<NetworkProperties>();
        List<PeripheralProperties> peripheralsTobeSent = new ArrayList<PeripheralProperties>();

        // The stored row is the baseline; the fields of this object hold the current values.
        DeviceProperties deviceProperties = DeviceProperties.restore(context);

        if(deviceProperties != null) {
            // Reported only when a stored asset exists and differs ignoring case: stored "A1"
            // against current "a1" adds nothing, and stored "A1" against current null adds a
            // change carrying null.
            if (deviceProperties.getAsset() != null && !deviceProperties.getAsset().equalsIgnoreCase(mAsset)) {
                updates.add(new Updates("change", "@device/asset/", mAsset));
            }

            if (deviceProperties.getDeviceName() != null && !deviceProperties.getDeviceName()
                    .equalsIgnoreCase(mName)) {
                updates.add(new Updates("change", "@device/name/", mName));
            }

            // Additions are current entries with no equal stored entry. Both storage lists must be
            // non-null here, because addAll and removeAll throw on null.
            storagesTobeSent.addAll(mStorageList);
            storagesTobeSent.removeAll(deviceProperties.getStorageProperties());
            for (StorageProperties storageProp : storagesTobeSent) {
                updates.add(new Updates("add", "@device/storage/", storageProp));
            }

            // Deletions are stored entries with no equal current entry, so an entry that
            // disappears is reported once with its stored value.
            storagesTobeSent.clear();
            storagesTobeSent.addAll(deviceProperties.getStorageProperties());
            storagesTobeSent.removeAll(mStorageList);
            for (StorageProperties storageProp : storagesTobeSent) {
                updates.add(new Updates("delete", "@device/storage/", storageProp));
            }

            // Entries present in both lists are paired with their current counterpart through
            // getStorageProperty. A change is reported only when isChanged finds a difference, and
            // it carries the current version.
            storagesTobeSent.clear();
            storagesTobeSent.addAll(deviceProperties.getStorageProperties());
            storagesTobeSent.retainAll(mStorageList);
            for (StorageProperties storageProp : storagesTobeSent) {
                StorageProperties modifiedStorageProp = getStorageProperty(storageProp);
                if(modifiedStorageProp != null) {
                    if (storageProp.isChanged(modifiedStorageProp)){
                        updates.add(new Updates("change", "@device/storage/", modifiedStorageProp));
                    }
                }
            }

            // Unlike storage, the network lists are guarded: a null current list makes every
            // stored network a delete, and a null stored list makes every current network an add.
            if (mActiveNetworkList != null) {
                LogUtil.d(TAG, "Active Networks : " + mActiveNetworkList.toString());
                networksTobeSent.addAll(mActiveNetworkList);
            }

            if (deviceProperties.getNetworkProperties() != null) {
                LogUtil.d(TAG, "Stored Networks : " + deviceProperties.getNetworkProperties().toString());
                networksTobeSent.removeAll(deviceProperties.getNetworkProperties());
            }


            for (NetworkProperties networkProperties : networksTobeSent) {
                LogUtil.d(TAG, "Adding Network : " + networkProperties.getName());
                updates.add(new Updates("add", "@device/active_networks/", networkProperties));
            }

            networksTobeSent.clear();
            if (deviceProperties.getNetworkProperties() != null) {
                networksTobeSent.addAll(deviceProperties.getNetworkProperties());
            }

            if (mActiveNetworkList != null) {
                networksTobeSent.removeAll(mActiveNetworkList);
            }
            for (NetworkProperties networkProperties : networksTobeSent) {
                LogUtil.d(TAG, "Delete Network : " + networkProperties.getName());
                updates.add(new Updates("delete", "@device/active_networks/", networkProperties));
            }

            // Equal networks found in both lists are paired with their current version and
            // reported as changes only when isChanged detects a difference.
            networksTobeSent.clear();
            if (deviceProperties.getNetworkProperties() != null) {
                networksTobeSent.addAll(deviceProperties.getNetworkProperties());
            }

            if (mActiveNetworkList != null) {
                networksTobeSent.retainAll(mActiveNetworkList);
            }
            for (NetworkProperties networkProperties : networksTobeSent) {
                NetworkProperties modifiedNetworkProp = getNetworkProperty(networkProperties);
                if(modifiedNetworkProp != null) {
                    if(networkProperties.isChanged(modifiedNetworkProp)) {
                        updates.add(new Updates("change", "@device/active_networks/", modifiedNetworkProp));
                    }
                }
            }

            // Null-safe comparison: stored null against current non-null is a change, stored
            // non-null against current null is also a change, and null against null adds nothing.
            if (deviceProperties.getUserProperties() == null ? mUserInfo != null
                    : !deviceProperties.getUserProperties().equals(mUserInfo)) {
                updates.add(new Updates("change", "@device/user_info/", mUserInfo));
            }

            if(deviceProperties.getLocationProperties() == null ? mLocation != null
                    : !deviceProperties.getLocationProperties().equals(mLocation)) {
                updates.add(new Updates("change", "@device/location/", mLocation));
            }

            // Uses the same add, delete and change passes as storage, again with no null guard, so
            // both peripheral lists must be present.
            peripheralsTobeSent.addAll(mPeripherals);
            peripheralsTobeSent.removeAll(deviceProperties.getPeripherals());
            for (PeripheralProperties peripheralProperties : peripheralsTobeSent) {
                updates.add(new Updates("add", "@device/peripherals/", peripheralProperties));
            }

            peripheralsTobeSent.clear();
            peripheralsTobeSent.addAll(deviceProperties.getPeripherals());
            peripheralsTobeSent.removeAll(mPeripherals);
            for (PeripheralProperties peripheralProperties : peripheralsTobeSent) {
                updates.add(new Updates("delete", "@device/peripherals/", peripheralProperties));
            }

            peripheralsTobeSent.clear();
            peripheralsTobeSent.addAll(deviceProperties.getPeripherals());
            peripheralsTobeSent.retainAll(mPeripherals);
            for (PeripheralProperties peripheralProperties : peripheralsTobeSent) {
                PeripheralProperties modifiedPeripheralProp = getPeripheralProperty(peripheralProperties);
                if(modifiedPeripheralProp != null) {
                    if(peripheralProperties.isChanged(modifiedPeripheralProp)) {
                        updates.add(new Updates("change", "@device/peripherals/", modifiedPeripheralProp));
                    }
                }
            }
            // The change carries the current rooted value, which may be null.
            if(deviceProperties.isRooted != isRooted) {
                updates.add(new Updates("change", "@device/rooted/", isRooted));
            }
        }
        return updates;
    }

    /**
     * Returns the element of the current peripheral list that equals the given stored one, i.e.
     * its new version, or null when the list is null or has no match.
     */
    PeripheralProperties getPeripheralProperty(PeripheralProperties peripheralProperty) {
        if(mPeripherals != null) {
            for (PeripheralProperties property : mPeripherals) {
                if (property.equals(peripheralProperty)) {
                    return property;
                }
            }
        }
        return null;
    }

    /**
     * Returns the current entry equal to the given stored storage entry, or null when the list is
     * null or no entry matches.
     */
    StorageProperties getStorageProperty(StorageProperties storageProperty) {
        if(mStorageList != null) {
            for (StorageProperties property : mStorageList) {
                if (property.equals(storageProperty)) {
                    return property;
                }
            }
        }
        return null;
    }

    /**
     * Returns the current network equal to the given stored one, or null when the current list is
     * null or has no match.
     */
    NetworkProperties getNetworkProperty(NetworkProperties networkProperty) {
        if(mActiveNetworkList != null) {
            for (NetworkProperties property : mActiveNetworkList) {
                if (property.equals(networkProperty)) {
                    return property;
                }
            }
        }
        return null;
    }

    /**
     * Location counts as available when any of altitude, latitude or longitude is non-zero. For
     * example, 0.0, 0.0, 0.0 gives false, while latitude 48.1 alone gives true; a null location
     * gives false.
     */
    public boolean isLocationDetailsAvailable() {
        boolean isAvailable = false;

        if(mLocation != null) {
            if(mLocation.getAltitude() != 0.0 ||
                    mLocation.getLatitude() != 0.0 ||
                    mLocation.getLongitude() != 0.0)
                isAvailable = true;
        }
        return isAvailable;
    }

    /**
     * Reads the stored device state directly from the given database.
     * Returns null when no row is stored.
     */
    public static final DeviceProperties getDevicePropertiesV1(Context context, SQLiteDatabase readableDatabase) {

        DeviceProperties deviceProperties = null;
        Cursor cursor = null;

        try {
            // Queries the database directly with all columns, without going through the content
            // URI; column order does not matter because each value is looked up by name.
            cursor = readableDatabase.query(TABLE_NAME, null, null, null, null, null, null);
            // Only the first row is used; an empty table leaves the result null.
            if (cursor != null && cursor.moveToFirst()) {
                deviceProperties = new DeviceProperties();

                Gson mGson = new Gson();
                Type collectionType;

                deviceProperties.setAsset(cursor.getString(cursor.getColumnIndexOrThrow(Columns.ASSET_ID)));
                deviceProperties.setDeviceName(cursor.getString(cursor.getColumnIndexOrThrow(Columns.DEVICE_NAME)));

                collectionType = new TypeToken<List<StorageProperties>>() {
                }.getType();
                ArrayList<StorageProperties> storageList = (ArrayList<StorageProperties>) mGson.fromJson(
                        cursor.getString(cursor.getColumnIndexOrThrow(Columns.STORAGE)), collectionType);
                deviceProperties.setStorageProperties(storageList);

                collectionType = new TypeToken<List<NetworkProperties>>() {
                }.getType();
                ArrayList<NetworkProperties> networkList = (ArrayList<NetworkProperties>) mGson.fromJson(
                        cursor.getString(cursor.getColumnIndexOrThrow(Columns.ACTIVE_NETWORKS)), collectionType);
                deviceProperties.setNetworkProperties(networkList);

                collectionType = new TypeToken<UserProperties>() {
                }.getType();
                UserProperties userInfo = (UserProperties) mGson.fromJson(
                        cursor.getString(cursor.getColumnIndexOrThrow(Columns.USER_INFO)), collectionType);
                deviceProperties.setUserProperties(userInfo);

                collectionType = new TypeToken<LocationProperties>() {
                }.getType();
                LocationProperties location = (LocationProperties) mGson.fromJson(
                        cursor.getString(cursor.getColumnIndexOrThrow(Columns.LOCATION)), collectionType);
                deviceProperties.setLocationProperties(location);

                collectionType = new TypeToken<List<PeripheralProperties>>() {
                }.getType();
                ArrayList<PeripheralProperties> peripherals = (ArrayList<PeripheralProperties>) mGson.fromJson(
                        cursor.getString(cursor.getColumnIndexOrThrow(Columns.PERIPHERALS)), collectionType);
                deviceProperties.setPeripherals(peripherals);

                // An exact, case-sensitive match: only "true" gives true, and "TRUE" or "null"
                // give false.
                deviceProperties.setIsRooted(cursor.getString(cursor.getColumnIndexOrThrow(Columns.ROOTED))
                        .equals("true"));
            }
        } catch (IllegalArgumentException e) {
            // A missing column (IllegalArgumentException) or malformed JSON is only logged. The
            // object built so far is still returned, so any field after the failing column stays
            // unset.
            LogUtil.d(TAG, "Got exception while reading properties : " + e.getMessage());
        } catch (JsonSyntaxException e) {
            LogUtil.d(TAG, "Got exception while reading properties : " + e.getMessage());
        } finally {
            // Closes the cursor on every path, including after a caught exception.
            if (cursor != null) {
                cursor.close();
            }
        }
        return deviceProperties;
    }

    @Override
    public String toString() {
        // Used in the insert and delete log lines; nested values print through their own toString.
        return "DeviceProperties [mMake=" + mMake + ", mModel=" + mModel + ", mArch=" + mArch + ", mSerial=" + mSerial
                + ", mAsset=" + mAsset + ", mName=" + mName + ", mProductNum=" + mProductNum + ", mCountryCode="
                + mCountryCode + ", mCpu=" + mCpu + ", mMemory=" + mMemory + ", mGraphics=" + mGraphics
                + ", mDeviceType=" + mDeviceType + ", mStorageList=" + mStorageList + ", mActiveNetworkList="
                + mActiveNetworkList + ", mUserInfo=" + mUserInfo + ", mLocation=" + mLocation + ", mPeripherals="
                + mPeripherals + ", mOSProperties=" + mOSProperties + ", isRooted=" + isRooted + ", mPushKey="
                + mPushKey + "]";
    }

    /**
     * The interface that Ats supports specifying
     */
    public static class ATModeSupport {
        /**
         * String values for mATModeSupport, set through setATModeSupport.
         */
        public static final String NONE = "none";
        public static final String ATE = "ate:1.0";
        public static final String ATS = "ats:1.0";
    }
}
