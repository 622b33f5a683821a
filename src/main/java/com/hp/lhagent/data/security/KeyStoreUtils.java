/*
 * Manages one shared device key pair for the app and what is derived from it. initKeyStore must
 * run first: it loads the pair from app data, else copies it from the /persist store, else
 * generates a new one. It then caches the Base64 public key, its signature and a device id, which
 * the getters return. Signing, encryption and decryption are passed to the app-data store, and
 * upgradeFromV1toV2 moves keys kept in the older "agent_preferences" file into the store.
 */
package com.hp.lhagent.data.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.hp.dmapplib.manager.DeviceManager;
import com.hp.dmapplib.model.DeviceInfo;
import com.hp.dmapplib.utils.LogUtil;
import com.hp.dmapplib.utils.MDMUtils;
import com.hp.apmagent.utils.LighthouseUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

public class KeyStoreUtils {

    private static final String TAG = KeyStoreUtils.class.getSimpleName();
    private Context mContext;
    /**
     * App-data store that every crypto call goes through; a PersistentKeystore is only built when
     * needed, to read, save or clear the /persist copy.
     */
    private HPKeystore mKeyStore;

    /**
     * Makes repeated initKeyStore calls do nothing; clearKeystore resets it so the next
     * initKeyStore loads or creates keys again.
     */
    private boolean mIsKeyStoreInitialised = false;
    private String mDeviceId;
    private String mPublicKeyString;
    private String mPublicKeySignature;

    private PublicKey mServerPublicKey;

    private static KeyStoreUtils sInstance = null;

    private KeyStoreUtils() {

    }

    private KeyStoreUtils(Context context) {
        mContext = context.getApplicationContext();
        mKeyStore = new DefaultKeyStore(mContext);
    }

    /**
     * Lazily creates the single instance; the context only matters on the first call, and later
     * contexts are ignored.
     */
    public static KeyStoreUtils getInstance(Context context) {
        if(sInstance == null) {
            sInstance = new KeyStoreUtils(context);
        }

        return sInstance;
    }

    /*
     * This is the first method that needs to be called from any caller.
     **/
    synchronized public void initKeyStore() {
        if( false == mIsKeyStoreInitialised) {
            mKeyStore.initKeystore();

            // A null mKeyPair after initKeystore means no key pair could be loaded from the
            // app-data location.
            if( null == mKeyStore.mKeyPair) { //Keystore not in Application data
                LogUtil.d(TAG, "Keystore not found application data # Search in persist storage #");

                //Search in persist partition
                PersistentKeystore per = new PersistentKeystore(mContext);
                per.initKeystore();
                if( null != per.mKeyPair) { //Keystore found in persist storage
                    LogUtil.d(TAG, "Keystore found in /persist partition. # Copying it to /data/ #");
                    // Adopts the persisted private, public and server keys into the app-data
                    // store, so the device keeps the same identity and device id after app data is
                    // wiped.
                    mKeyStore.setKeys(per.getPrivateKey(), per.getPublicKey(),
                                per.getServerPublicKey());
                }
                else { //Keystore not found in persist storage
                    LogUtil.d(TAG, "Keystore found neighter in application data nor in persist storage # Creating new #");
                    mKeyStore.generateNewKeyPair();
                }
            }

            // Must run after a key pair exists, because init reads getPublicKey from the store.
            init();
            mIsKeyStoreInitialised = true;
        }
    }

    public void saveToPersistentStorage() {
        PersistentKeystore per = new PersistentKeystore(mContext, mKeyStore);
        per.save();
    }

    /**
     * Wipes both the /persist and the app-data copies; the cached strings keep their old values
     * until initKeyStore runs again and calls init.
     */
    public void clearKeystore() {
        PersistentKeystore per = new PersistentKeystore(mContext);
        per.clear();

        mKeyStore.clear();
        mIsKeyStoreInitialised = false;
    }




    /**
     * Fills the cached fields; the public-key signature is signData over the encoded public key
     * bytes, and getDeviceIdSignature returns it.
     */
    private void init() {
        mServerPublicKey = mKeyStore.getServerPublicKey();
        PublicKey publicKey = mKeyStore.getPublicKey();
        mPublicKeyString = Base64.encodeToString(publicKey.getEncoded(), Base64.NO_WRAP);
        mPublicKeySignature = signData(publicKey.getEncoded());

        generateDeviceId();
    }

    public void save() {
        mKeyStore.save();
    }

    /**
     * Parses the server key text with MDMUtils, then updates both the store and the cached copy,
     * so getServerPublicKey and getServerPublicKeyString match the store.
     */
    public void setServerPublicKey(String serverPubKey) {
        PublicKey publicKey = MDMUtils.generatePublicKey(serverPubKey);
        mKeyStore.setServerPublicKey(publicKey);

        mServerPublicKey = publicKey;
    }

    public PublicKey getServerPublicKey() {
        return mServerPublicKey;
    }

    /*
     * Sign the given data and return a Base64 encoded signature of signed data
     * */
    public String signData(byte[] data) {
        return mKeyStore.signData(data);
    }

    public String getDeviceId(){
        return mDeviceId;
    }

    public String getDeviceIdSignature() {
        return mPublicKeySignature;
    }

    public String getPublicKeyString() {
        return mPublicKeyString;
    }

    public String getServerPublicKeyString() {
        String serverPublicKeyString = Base64.encodeToString(mServerPublicKey.getEncoded(), Base64.NO_WRAP);

        return serverPublicKeyString;
    }

    /*
    * ----------------------------------------------
    * DEVICE ID GENERATION SECTION
    * ----------------------------------------------
    */

    private byte[] getHash(byte[] input) {
        MessageDigest messageDigest = null;

        try {
            messageDigest = MessageDigest.getInstance(SecurityConstants.KEY_HASH_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // Hashes with SecurityConstants.KEY_HASH_ALGORITHM (SHA-256), so the result is 32 bytes.
        messageDigest.reset();
        return messageDigest.digest(input);
    }
    /*
    * Regenerates the deviceId when the unique device id feature toggle changes on the fly
    *
    * */
    public void onChangeUniqueDeviceIdFeatureToggle(){
        generateDeviceId();
    }

    /**
     * Starts from the hash of the public key. When the unique-id toggle is on and serial, model
     * and make are all present, it uses the hash of those instead. The 32-byte digest encoded
     * URL-safe without padding or wrapping gives 43 characters (256 bits / 6 rounded up).
     */
    private void generateDeviceId() {
        PublicKey publicKey = mKeyStore.getPublicKey();
        byte[] deviceIdBytes = getHash(publicKey.getEncoded());
        int flags = Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE;
        if ( LighthouseUtils.isGenerateUniqueDeviceIdEnabled(mContext)) {
            try {
                DeviceManager deviceManager = DeviceManager.getInstance(mContext);
                DeviceInfo deviceInfo = deviceManager.getDeviceInfo();
               if(deviceInfo.getDeviceSerialNo() == null || deviceInfo.getModel() == null
                       || deviceInfo.getMake() == null)
               {
                   LogUtil.e(TAG, "Unable to get device info properly, falling back to older device id from public key");
                   mDeviceId = Base64.encodeToString(deviceIdBytes, flags );
                   LogUtil.d(TAG, "Device ID: " + mDeviceId);
                   return;
               }
                StringBuilder uniqueDeviceId = new StringBuilder();
                // Joins serial, model and make with "/" in that order, so the id stays the same
                // across key regeneration as long as the hardware values do.
                uniqueDeviceId.append(deviceInfo.getDeviceSerialNo()).append("/").append(deviceInfo.getModel()).append("/").append(deviceInfo.getMake());
                deviceIdBytes = getHash(uniqueDeviceId.toString().getBytes());

            } catch (Exception e) {
                LogUtil.e(TAG, "Exception while generating unique device id ," + e.getMessage() + " , falling back to older device id from public key");
                e.printStackTrace();

            }
        }
        mDeviceId = Base64.encodeToString(deviceIdBytes, flags );
        LogUtil.d(TAG, "Device ID: " + mDeviceId);

    }

    public String encryptWithPrivateKey(byte[] data) {
        return mKeyStore.encryptWithPrivateKey(data);
    }

    public String encryptWithPublicKey(byte[] data){
        return mKeyStore.encryptWithPublicKey(data);
    }

    /**
     * Same as encryptWithPublicKey.
     */
    public String encrypt(byte[] data) {
        return mKeyStore.encryptWithPublicKey(data);
    }

    public byte[] decrypt(String encryptedDataString){
        return mKeyStore.decrypt(encryptedDataString);
    }

    /**
     * Migration only runs when both old private and public key strings exist; an empty or missing
     * server key leaves serverPublicKey null.
     */
    public void upgradeFromV1toV2(){
        SharedPreferences oldPreferences = mContext.getSharedPreferences("agent_preferences", Context.MODE_PRIVATE);

        String oldPrivateKey = oldPreferences.getString("private_key_encoded", null);
        String oldPublicKey = oldPreferences.getString("public_key_encoded", null);
        String oldServerPublicKey = oldPreferences.getString("server_public_key", null);
        PublicKey serverPublicKey = null;

        if(TextUtils.isEmpty(oldServerPublicKey) == false) {
            serverPublicKey = MDMUtils.generatePublicKey(oldServerPublicKey);
        }

        if ((oldPrivateKey != null) && (oldPublicKey != null)) {
            //Initing keystore with these values
            LogUtil.d(TAG, "Initing keystore with values got from prefs...");
            // Readies the store before the old keys replace its contents.
            mKeyStore.initKeystore();

            mKeyStore.setKeys(MDMUtils.generatePrivateKey(oldPrivateKey),
                    MDMUtils.generatePublicKey(oldPublicKey), serverPublicKey);

            // Recomputes the cached strings and device id from the migrated keys, then writes them
            // to both app data and /persist.
            init();
            save();
            saveToPersistentStorage();
        }
    }
}
