/*
 * Models the properties a device reports, as a Gson-mapped object and as one row of the
 * deviceState table behind the LHContent content provider. toContentValues writes the row, storing
 * asset and name as text, the storage, network, user, location and peripheral data as JSON text,
 * and the rooted flag. restore(Cursor) reads that row back by fixed column positions. insert
 * clears the table before saving, and the static restore(Context) returns the first stored row or
 * null. getPropertyUpdates compares the current object with that stored row and lists add, delete
 * and change Updates, each under a path. getDevicePropertiesV1 reads the same table from a raw
 * SQLiteDatabase, looking columns up by name.
 */
package com.hp.lhagent.model;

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
import com.hp.dmapplib.utils.LogUtil;
import com.hp.lhagent.db.provider.LHContent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Describes device properties. Can store, retrieve and update
 * each single or all properties.
 * 
 *
 */
public class DeviceProperties extends LHContent {

    /**
     * Log tag passed to every LogUtil call in this class.
     */
    public static final String TAG = DeviceProperties.class.getSimpleName();

    /**
     * Cursor positions for a query made with CONTENT_PROJECTION. Each index must equal the
     * position of the matching name in that array, so reordering one without the other makes
     * restore(Cursor) read the wrong columns.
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
     * Column names of the deviceState table. They are the ContentValues keys in toContentValues
     * and the names getDevicePropertiesV1 looks up.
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
     * LHContent.CONTENT_URI with "/deviceState" appended; every provider delete and query in this
     * class targets it.
     */
    public static final Uri CONTENT_URI = Uri.parse(LHContent.CONTENT_URI + "/deviceState");

    /**
     * Used only by the direct SQLiteDatabase query in getDevicePropertiesV1; provider access goes
     * through CONTENT_URI instead.
     */
    public static final String TABLE_NAME = "deviceState";

    /**
     * Order matters because ColumnIndex reads by position: "_id" is 0, "assetId" 1 and "software"
     * 9.
     */
    public static final String[] CONTENT_PROJECTION = {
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
     * SerializedName gives each field's JSON key; for example mPushKey becomes "push_key". Expose
     * only affects a Gson built with excludeFieldsWithoutExposeAnnotation; the plain new Gson()
     * used in this class ignores it.
     */
    @Expose
    @SerializedName("push_key")
    private String mPushKey = null;

    /**
     * toContentValues writes only asset, name, storage, active networks, user info, location,
     * peripherals and rooted. This field and the other remaining ones exist only on the object and
     * in its JSON, so restoring from the table leaves them unset.
     */
    @Expose
    @SerializedName("make")
    private String mMake;

    @Expose
    @SerializedName("model")
    private String mModel;

    @Expose
    @SerializedName("arch")
    private String mArch;

    @Expose
    @SerializedName("serial")
    private String mSerial;

    @Expose
    @SerializedName("asset")
    private String mAsset;

    @Expose
    @SerializedName("name")
    private String mName;

    @Expose
    @SerializedName("product_number")
    private String mProductNum;

    @Expose
    @SerializedName("country_code")
    private String mCountryCode;

    @Expose
    @SerializedName("cpu")
    private ArrayList<CpuProperties> mCpu;

    @Expose
    @SerializedName("memory")
    private Integer mMemory;

    @Expose
    @SerializedName("graphics")
    private ArrayList<GpuProperties> mGraphics;

    @Expose
    @SerializedName("device_type")
    private String mDeviceType;

    @Expose
    @SerializedName("storage")
    private ArrayList<StorageProperties> mStorageList;

    @Expose
    @SerializedName("active_networks")
    private ArrayList<NetworkProperties> mActiveNetworkList;

    @Expose
    @SerializedName("user_info")
    private UserProperties mUserInfo;

    @Expose
    @SerializedName("location")
    private LocationProperties mLocation;

    @Expose
    @SerializedName("peripherals")
    private ArrayList<PeripheralProperties> mPeripherals;

    @Expose
    @SerializedName("os")
    private OSProperties mOSProperties;

    /**
     * The only field stored as a plain value rather than text. ContentValues puts a Boolean into
     * SQLite as 1 or 0, which is why both readers test for "1".
     */
    @Expose
    @SerializedName("rooted")
    private Boolean isRooted;

    @Expose
    @SerializedName("atmode")
    private Boolean mATMode;

    @Expose
    @SerializedName("atsupport")
    private String mATModeSupport;

    @Expose
    @SerializedName("client_version")
    private String clientVersion;

    @Expose
    @SerializedName("installed_service")
    private ArrayList<String> installedServices;

    @Expose
    @SerializedName("byod")
    private Boolean mByodSelection;

    public void setmByodSelection(Boolean mByodSelection) {
        this.mByodSelection = mByodSelection;
    }

    public Boolean getmByodSelection() {
        return mByodSelection;
    }

    @Expose
    @SerializedName("atactive")
    private Boolean mIsEnteringATMode;

    public String getPushKey() {
        return this.mPushKey;
    }

    public void setPushKey(final String pushKey) {
        this.mPushKey = pushKey;
    }

    public static class ATModeSupport {

        public static final String NONE = "none";
        public static final String ATE = "ate:1.0";
        public static final String ATS = "ats:1.0";
    }

    /**
     * Sets mBaseUri so LHContent operations on a new instance go to the deviceState URI.
     * restore(Cursor) assigns it again, so a row loaded from a cursor points at the same place.
     */
    public DeviceProperties() {

        super();
        mBaseUri = CONTENT_URI;
    }

    public String getProductNumber() {

        return mProductNum;
    }

    public void setProductNumber(final String nProductNum) {

        this.mProductNum = nProductNum;
    }

    public String getCountryCode() {

        return mCountryCode;
    }

    public void setCountryCode(final String nCountryCode) {

        this.mCountryCode = nCountryCode;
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

        this.mAsset = asset;
    }

    public String getAsset() {

        return mAsset;
    }

    public String getDeviceType() {

        return mDeviceType;
    }

    public void setDeviceType(String deviceType) {

        this.mDeviceType = deviceType;
    }

    public ArrayList<StorageProperties> getStorageProperties() {

        return mStorageList;
    }

    public void setStorageProperties(ArrayList<StorageProperties> storageProperties) {

        this.mStorageList = storageProperties;
    }

    public ArrayList<NetworkProperties> getNetworkProperties() {

        return mActiveNetworkList;
    }

    public void setNetworkProperties(ArrayList<NetworkProperties> networkProperties) {

        this.mActiveNetworkList = networkProperties;
    }

    public void setUserProperties(UserProperties userProperties) {

        this.mUserInfo = userProperties;
    }

    public UserProperties getUserProperties() {

        return mUserInfo;
    }

    public void setLocationProperties(LocationProperties locationProperties) {

        this.mLocation = locationProperties;
    }

    public LocationProperties getLocationProperties() {

        return mLocation;
    }

    public void setLocationProperties(OSProperties osProperties) {

        this.mOSProperties = osProperties;
    }

    public ArrayList<PeripheralProperties> getPeripherals() {

        return this.mPeripherals;
    }

    public void setPeripherals(ArrayList<PeripheralProperties> peripherals) {

        this.mPeripherals = peripherals;
    }

    public void setOSProperties(OSProperties osProperties) {

        this.mOSProperties = osProperties;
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

        this.mMemory = memory;
    }

    public String getDeviceName() {

        return mName;
    }

    public void setDeviceName(String deviceName) {

        this.mName = deviceName;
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

    public void setATMode(boolean atmode) {

        this.mATMode = atmode;
    }

    public boolean getATMode() {

        return this.mATMode;
    }

    public void setATModeSupport(String atmodeSupport) {

        this.mATModeSupport = atmodeSupport;
    }

    public String getATModeSupport() {

        return this.mATModeSupport;
    }

    public void setClientVersion(String clientversion) {

        this.clientVersion = clientversion;
    }

    public String getClientVersion() {

        return this.clientVersion;
    }

    public void setInstalledServices(ArrayList<String> installedServices) {

        this.installedServices = installedServices;
    }

    public ArrayList<String> getInstalledServices() {

        return this.installedServices;
    }

    public void setEnteringATMode(boolean isEnteringATMode) {

        this.mIsEnteringATMode = isEnteringATMode;
    }

    public boolean getEnteringATMode() {

        return this.mIsEnteringATMode;
    }

    /**
     * Inserts this object to the database .
     * 
     * @param context the context
     * @return the URI of inserted object
     */
    public Uri insert(Context context) {

        // The table is emptied first, so after a successful save it holds only this object's row.
        // mId is set to -1L because any old id no longer names a row once everything has been
        // deleted.
        LogUtil.d(TAG, "Inside insert " + this.toString());

        deleteAll(context);
        this.mId = -1L;
        return save(context);
    }

    /**
     * Deletes current object from the content provider.
     * 
     * @param context the context
     * @return number of rows deleted
     */
    public int delete(Context context) {

        LogUtil.d(TAG, "Inside delete " + this.toString());
        // The row is matched by its own _id, with mId bound as a string argument; for example, mId
        // 5 gives the selection "_id = ?" with {"5"}.
        final String selector = "_id = ?";
        final String[] select_args = {
            String.valueOf(mId)
        };
        final int deleted = delete(context, CONTENT_URI, selector, select_args);
        return deleted;
    }

    /**
     * Deletes all DeviceProperties rows from the content provider.
     * 
     * @param context the context
     * @return number of rows deleted
     */
    public int deleteAll(Context context) {

        LogUtil.d(TAG, "Inside deleteAll.");
        // A null selection and null arguments delete every row under CONTENT_URI, whatever its
        // _id.
        final int deleted = delete(context, CONTENT_URI, null, null);
        return deleted;
    }

    /**
     * Restores DeviceProperties data from the content provider.
     * 
     * @return DeviceProperties object
     */
    public static DeviceProperties restore(Context context) {

        // The query has no selection, so every stored row is read. Only the first is used, which
        // fits the single row that insert leaves. The list is assumed non-null here because size()
        // is called directly.
        LogUtil.d(TAG, "Inside restoreDeviceProperties");
        DeviceProperties devicePropertiesObject = null;
        final List<DeviceProperties> deviceProperties =
                getContentList(context, DeviceProperties.class, CONTENT_PROJECTION,
                        CONTENT_URI, null, null);

        // An empty table gives null, so callers must check; getPropertyUpdates does and then
        // reports no updates.
        if (deviceProperties.size() > 0) {
            devicePropertiesObject = deviceProperties.get(0);
        }
        return devicePropertiesObject;
    }

    /**
     * Converts object to ContentValues object.
     * 
     * @see com.hp.lhagent.db.provider.LHContent#toContentValues()
     */
    @Override
    public ContentValues toContentValues() {

        // Gson turns each list and object into JSON text. A null field is written as the text
        // "null", and Gson reads that back as null in restore(Cursor), so absent values survive
        // the round trip.
        final Gson gson = new Gson();
        final ContentValues values = new ContentValues();
        values.put(Columns.ASSET_ID, this.mAsset);
        values.put(Columns.DEVICE_NAME, this.mName);
        values.put(Columns.STORAGE, gson.toJson(mStorageList));
        values.put(Columns.ACTIVE_NETWORKS, gson.toJson(mActiveNetworkList));
        values.put(Columns.USER_INFO, gson.toJson(mUserInfo));
        values.put(Columns.LOCATION, gson.toJson(mLocation));
        values.put(Columns.PERIPHERALS, gson.toJson(mPeripherals));
        // A null isRooted stores SQL NULL; restore(Cursor) reads that back as false rather than
        // null.
        values.put(Columns.ROOTED, this.isRooted);
        return values;
    }

    /**
     * Restore state of current object from a given cursor.
     * 
     * @see com.hp.lhagent.db.provider.LHContent#restore(android.database.Cursor)
     */
    @Override
    public void restore(Cursor cursor) {

        // Expects the cursor to be on a row whose columns follow CONTENT_PROJECTION, since every
        // value is read by ColumnIndex position rather than by name.
        Gson gson = new Gson();
        mBaseUri = CONTENT_URI;
        mId = cursor.getLong(ColumnIndex._ID_COLUMN);

        mAsset = cursor.getString(ColumnIndex.ASSET_ID);
        mName = cursor.getString(ColumnIndex.DEVICE_NAME);

        // The TypeToken keeps the generic element type, so Gson builds StorageProperties items
        // instead of untyped maps. For a List type Gson creates an ArrayList, which is why the
        // ArrayList field can take the result. A SQL NULL column gives a null string, and Gson
        // returns null for it.
        String tmpStorageList = cursor.getString(ColumnIndex.STORAGE);
        Type storagelist = new TypeToken<List<StorageProperties>>() {
        }.getType();
        mStorageList = gson.fromJson(tmpStorageList, storagelist);

        String tmpNetworkList = cursor.getString(ColumnIndex.ACTIVE_NETWORKS);
        // The same Type variable is reused for the network list. The same fromJson rules apply: a
        // NULL column or the text "null" leaves mActiveNetworkList null.
        storagelist = new TypeToken<List<NetworkProperties>>() {
        }.getType();
        mActiveNetworkList = gson.fromJson(tmpNetworkList, storagelist);

        String tmpUserInfo = cursor.getString(ColumnIndex.USER_INFO);
        // For non-generic classes the TypeToken gives the same type as UserProperties.class; the
        // "null" text written by toContentValues comes back as a null mUserInfo.
        Type userProperties = new TypeToken<UserProperties>() {
        }.getType();
        mUserInfo = gson.fromJson(tmpUserInfo, userProperties);

        String tmpLocation = cursor.getString(ColumnIndex.LOCATION);
        Type locationProperties = new TypeToken<LocationProperties>() {
        }.getType();
        mLocation = gson.fromJson(tmpLocation, locationProperties);

        String tmpPeripheralsList = cursor.getString(ColumnIndex.PERIPHERALS);
        Type peripheralsList = new TypeToken<List<PeripheralProperties>>() {
        }.getType();
        mPeripherals = gson.fromJson(tmpPeripheralsList, peripheralsList);

        // The rooted value is read as a string because SQLite hands back the stored integer as "1"
        // or "0".
        String tmpRooted = cursor.getString(ColumnIndex.ROOTED);
        // The stored integer 1, or "true" in any letter case, counts as rooted. A null or any
        // other text gives false.
        this.isRooted = "1".equals(tmpRooted) || Boolean.parseBoolean(tmpRooted);
    }

    /**
     * Compares this object with the row stored in the provider and returns an empty list when
     * nothing is stored. For storage, networks and peripherals, items present only now are added,
     * items present only in storage are deleted, and items that equals matches in both are
     * reported as changed when isChanged says so. Example: stored [A, B] and current [B2, C],
     * where B2 equals B, gives add C, delete A, and change B2 if B.isChanged(B2). The current
     * state is not written back here.
     */
    public ArrayList<Updates> getPropertyUpdates(Context context) {

        List<Updates> updateList = new ArrayList<Updates>();
        // Reads the stored snapshot through the provider, not through getDevicePropertiesV1.
        final DeviceProperties storedDeviceProperties = DeviceProperties.restore(context);

        if (storedDeviceProperties != null) {

            // Check the asset id of the device
            if (storedDeviceProperties.getAsset() != null
                    && !storedDeviceProperties.getAsset().equalsIgnoreCase(mAsset)) {
                // A null stored asset never produces a change, and the comparison ignores case, so
                // "AB1" against "ab1" is not reported. The current value is sent even when it is
                // null.
                updateList.add(new Updates("change", "@device/asset/", mAsset));
            }

            // Check the device name
            if (storedDeviceProperties.getDeviceName() != null
                    && !storedDeviceProperties.getDeviceName().equalsIgnoreCase(mName)) {
                // The same rules as for the asset apply: a null stored name is skipped, and the
                // comparison ignores case.
                updateList.add(new Updates("change", "@device/name/", mName));
            }

            // Check the storage property
            List<StorageProperties> tempList = new ArrayList<StorageProperties>();
            // Add step: current storage items minus those that equals finds in the stored list.
            tempList.addAll(mStorageList);
            tempList.removeAll(storedDeviceProperties.getStorageProperties());
            for (StorageProperties storagePropertiesItem : tempList) {
                updateList.add(new Updates("add", "@device/storage/",
                        storagePropertiesItem));
            }

            tempList.clear();
            // Delete step: stored storage items minus those still present now.
            tempList.addAll(storedDeviceProperties.getStorageProperties());
            tempList.removeAll(mStorageList);
            for (StorageProperties storagePropertiesItem : tempList) {
                updateList.add(new Updates("delete", "@device/storage/",
                        storagePropertiesItem));
            }

            tempList.clear();
            tempList.addAll(storedDeviceProperties.getStorageProperties());
            // Keeps the stored items that also exist now. Each one is then paired with its current
            // counterpart, so a change update carries the new values.
            tempList.retainAll(mStorageList);
            for (StorageProperties storagePropertiesItem : tempList) {

                // find the new storage property matching with the old item
                StorageProperties newProperties = getStorageProperty(storagePropertiesItem);
                // No counterpart means nothing is reported for this item.
                if (newProperties != null) {
                    if (storagePropertiesItem.isChanged(newProperties)) {
                        updateList.add(new Updates("change", "@device/storage/",
                                newProperties));
                    }
                }
            }

            // Check the status of the network
            List<NetworkProperties> tempNetList = new ArrayList<NetworkProperties>();

            // Either network list may be null, and a null side counts as empty. For example, a
            // null stored list reports every current network as added and none as deleted.
            if (mActiveNetworkList != null) {
                LogUtil.d(TAG, "Active Networks : " + mActiveNetworkList.toString());
                tempNetList.addAll(mActiveNetworkList);
            }

            if (storedDeviceProperties.getNetworkProperties() != null) {
                LogUtil.d(TAG,
                        "Stored Networks : " + storedDeviceProperties.getNetworkProperties().toString());
                tempNetList.removeAll(storedDeviceProperties.getNetworkProperties());
            }

            for (NetworkProperties networkPropertiesItem : tempNetList) {
                LogUtil.d(TAG, "Adding Network : " + networkPropertiesItem.getName());
                updateList.add(new Updates("add", "@device/active_networks/",
                        networkPropertiesItem));
            }

            tempNetList.clear();
            // Delete step: stored networks that no longer appear in the current list.
            if (storedDeviceProperties.getNetworkProperties() != null) {
                tempNetList.addAll(storedDeviceProperties.getNetworkProperties());
            }
            if (mActiveNetworkList != null) {
                tempNetList.removeAll(mActiveNetworkList);
            }
            for (NetworkProperties networkPropertiesItem : tempNetList) {
                LogUtil.d(TAG, "Delete Network : " + networkPropertiesItem.getName());
                updateList.add(new Updates("delete", "@device/active_networks/",
                        networkPropertiesItem));
            }

            tempNetList.clear();
            if (storedDeviceProperties.getNetworkProperties() != null) {
                tempNetList.addAll(storedDeviceProperties.getNetworkProperties());
            }
            if (mActiveNetworkList != null) {
                // When the current list is null, retainAll is skipped and every stored network is
                // kept. getNetworkProperty then returns null for each one, so no change is
                // reported.
                tempNetList.retainAll(mActiveNetworkList);
            }
            for (NetworkProperties networkPropertiesItem : tempNetList) {

                // find the new network property matching with the old item
                NetworkProperties newProperties = getNetworkProperty(networkPropertiesItem);
                if (newProperties != null) {
                    if (networkPropertiesItem.isChanged(newProperties)) {
                        updateList.add(new Updates("change",
                                "@device/active_networks/", newProperties));
                    }
                }
            }

            // check user properties

            if (storedDeviceProperties.getUserProperties() == null ? mUserInfo != null
                    : !storedDeviceProperties.getUserProperties().equals(mUserInfo)) {
                // A null stored user info counts as a change only when the current one is set.
                updateList.add(new Updates("change", "@device/user_info/", mUserInfo));
            }

            // check location properties
            if (storedDeviceProperties.getLocationProperties() == null ? mLocation != null
                    : !storedDeviceProperties.getLocationProperties().equals(mLocation)) {
                // A null stored location counts as a change only when the current one is set.
                updateList.add(new Updates("change", "@device/location/", mLocation));
            }

            // check peripherals
            List<PeripheralProperties> peripherialList = new ArrayList<PeripheralProperties>();
            // Add step for peripherals, with the same set logic as storage: current items minus
            // stored items.
            peripherialList.addAll(mPeripherals);
            peripherialList.removeAll(storedDeviceProperties.getPeripherals());
            for (PeripheralProperties peripherialPropertiesItem : peripherialList) {
                updateList.add(new Updates("add", "@device/peripherals/",
                        peripherialPropertiesItem));
            }

            peripherialList.clear();
            // Delete step: stored peripherals minus those present now.
            peripherialList.addAll(storedDeviceProperties.getPeripherals());
            peripherialList.removeAll(mPeripherals);
            for (PeripheralProperties peripheralPropertiesItem : peripherialList) {
                updateList.add(new Updates("delete", "@device/peripherals/",
                        peripheralPropertiesItem));
            }

            peripherialList.clear();
            // Items present on both sides; each is matched to its current instance below and
            // reported only if isChanged says so.
            peripherialList.addAll(storedDeviceProperties.getPeripherals());
            peripherialList.retainAll(mPeripherals);
            for (PeripheralProperties peripheralPropertiesItem : peripherialList) {

                PeripheralProperties newProperties = getPeripheralProperty(
                        peripheralPropertiesItem);
                if (newProperties != null) {
                    if (peripheralPropertiesItem.isChanged(newProperties)) {
                        updateList.add(new Updates("change", "@device/peripherals/",
                                newProperties));
                    }
                }
            }

            // compare rooted status
            if (storedDeviceProperties.isRooted != this.isRooted) {
                // The payload is the current rooted flag, not the stored one.
                updateList.add(new Updates("change", "@device/rooted/", this.isRooted));
            }
        }

        // The cast succeeds because updateList was created as an ArrayList.
        return (ArrayList<Updates>) updateList;
    }

    /**
     * Linear search of the current peripherals for the first one equal to the given item. It
     * returns the current instance, or null if the list is null or nothing matches.
     */
    PeripheralProperties getPeripheralProperty(PeripheralProperties peripheralPropertiesItem) {

        if (this.mPeripherals != null) {
            for (PeripheralProperties peripheralProperties : this.mPeripherals) {
                if (peripheralProperties.equals(peripheralPropertiesItem))
                    return peripheralProperties;
            }
        }
        return null;
    }

    /**
     * Same lookup over the current storage list, used to pair a stored item with its present
     * state.
     */
    StorageProperties getStorageProperty(StorageProperties storagePropertiesItem) {

        if (this.mStorageList != null) {
            for (StorageProperties storageProperties : this.mStorageList) {
                if (storageProperties.equals(storagePropertiesItem))
                    return storageProperties;
            }
        }
        return null;
    }

    /**
     * Same lookup over the current active networks; a null list gives null for every item.
     */
    NetworkProperties getNetworkProperty(NetworkProperties networkPropertiesItem) {

        if (this.mActiveNetworkList != null) {
            for (NetworkProperties networkProperties : this.mActiveNetworkList) {
                if (networkProperties.equals(networkPropertiesItem))
                    return networkProperties;
            }
        }
        return null;
    }

    /**
     * Location counts as available when any of altitude, latitude or longitude is non-zero; all
     * three exactly 0.0 counts as no fix. For example, latitude 0.0 with longitude 12.5 gives
     * true.
     */
    public boolean isLocationDetailsAvailable() {

        boolean isLocationDetailsAvailable = false;
        if (mLocation != null) {
            if (mLocation.getAltitude() != 0.0 || mLocation.getLatitude() != 0.0
                    || mLocation.getLongitude() != 0.0) {
                isLocationDetailsAvailable = true;
            }
        }
        return isLocationDetailsAvailable;
    }

    /**
     * Reads the device properties directly from the given database.
     * A read error is logged and the properties read so far are returned.
     * 
     * @param devicePropertiesV1 database instance.
     * @return the device properties
     */
    public static final DeviceProperties getDevicePropertiesV1(Context context,
            SQLiteDatabase devicePropertiesV1) {

        // Stays null when the cursor is null or the table is empty; an object is created only once
        // a first row exists.
        Cursor c = null;
        DeviceProperties deviceProperties = null;

        try {
            // Reads all columns of the table directly, without the provider or CONTENT_PROJECTION;
            // only the first row is used.
            c = devicePropertiesV1.query(TABLE_NAME, null, null, null, null, null, null);

            if (c != null && c.moveToFirst()) {

                deviceProperties = new DeviceProperties();
                final Gson gson = new Gson();

                // getColumnIndexOrThrow finds each column by name, so column order does not matter
                // here. A missing column throws IllegalArgumentException, which is caught below
                // and stops filling the object.
                deviceProperties.setAsset(c.getString(c.getColumnIndexOrThrow(Columns.ASSET_ID)));
                deviceProperties.setDeviceName(
                        c.getString(c.getColumnIndexOrThrow(Columns.DEVICE_NAME)));

                Type propertyType = new TypeToken<List<StorageProperties>>() {
                }.getType();
                // The same JSON decoding as restore(Cursor); malformed text throws
                // JsonSyntaxException, which is also caught.
                ArrayList<StorageProperties> storgeProperties = gson.fromJson(
                        c.getString(c.getColumnIndexOrThrow(Columns.STORAGE)), propertyType);
                deviceProperties.setStorageProperties(storgeProperties);

                propertyType = new TypeToken<List<NetworkProperties>>() {
                }.getType();
                ArrayList<NetworkProperties> networkProperties = gson.fromJson(
                        c.getString(c.getColumnIndexOrThrow(Columns.ACTIVE_NETWORKS)), propertyType);
                deviceProperties.setNetworkProperties(networkProperties);

                propertyType = new TypeToken<UserProperties>() {
                }.getType();
                UserProperties userProperties = gson.fromJson(
                        c.getString(c.getColumnIndexOrThrow(Columns.USER_INFO)), propertyType);
                deviceProperties.setUserProperties(userProperties);

                propertyType = new TypeToken<LocationProperties>() {
                }.getType();
                LocationProperties locationProperties = gson.fromJson(
                        c.getString(c.getColumnIndexOrThrow(Columns.LOCATION)), propertyType);
                deviceProperties.setLocationProperties(locationProperties);

                propertyType = new TypeToken<List<PeripheralProperties>>() {
                }.getType();
                ArrayList<PeripheralProperties> peripherals = gson.fromJson(
                        c.getString(c.getColumnIndexOrThrow(Columns.PERIPHERALS)), propertyType);
                deviceProperties.setPeripherals(peripherals);

                // The stored integer 1 or the exact lowercase text "true" counts as rooted. A null
                // column gives false.
                String rootedValue = c.getString(c.getColumnIndexOrThrow(Columns.ROOTED));
                boolean rooted = "1".equals(rootedValue) || "true".equals(rootedValue);

                deviceProperties.setIsRooted(rooted);
            }
        } catch (IllegalArgumentException e) {
            LogUtil.d(TAG, "Got exception while reading properties : " + e.getMessage());
        } catch (JsonSyntaxException e) {
            LogUtil.d(TAG, "Got exception while reading properties : " + e.getMessage());
        } finally {

            if (c != null) {
                // Runs on every path, including a caught exception, so the cursor is always
                // released before returning.
                c.close();
            }
        }
        return deviceProperties;
    }

    @Override
    public String toString() {

        // Used in the insert and delete debug logs. The string includes the push key but leaves
        // out the AT mode fields, client version, installed services and BYOD choice.
        return "DeviceProperties [mMake=" + mMake + ", mModel=" + mModel
                + ", mArch=" + mArch + ", mSerial=" + mSerial + ", mAsset="
                + mAsset + ", mName=" + mName + ", mProductNum=" + mProductNum
                + ", mCountryCode=" + mCountryCode + ", mCpu=" + mCpu
                + ", mMemory=" + mMemory + ", mGraphics=" + mGraphics
                + ", mDeviceType=" + mDeviceType + ", mStorageList="
                + mStorageList + ", mActiveNetworkList=" + mActiveNetworkList
                + ", mUserInfo=" + mUserInfo + ", mLocation=" + mLocation
                + ", mPeripherals=" + mPeripherals + ", mOSProperties="
                + mOSProperties + ", isRooted=" + isRooted + ", mPushKey="
                + mPushKey + "]";
    }

}
