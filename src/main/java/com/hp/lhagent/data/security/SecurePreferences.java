/*
 * Gives SharedPreferences-style typed access to the "secure_agent_preferences" file. When
 * Config.ENCRYPT_APP_DATA is on, each key name is stored encrypted with the private key and each
 * value encrypted with the public key. Values are decrypted with KeyStoreUtils on read. Plain
 * values are cached in memory under the plain key, and the Editor updates that cache as soon as it
 * writes. The constructor runs decideEncryptionSupport, so the encryption flag and cipher are
 * fixed before any read or write.
 */
package com.hp.lhagent.data.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.hp.dmapplib.utils.LogUtil;
import com.hp.apmagent.utils.Config;
import com.hp.apmagent.utils.LighthouseUtils;

import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class SecurePreferences {

    private static final String TAG = SecurePreferences.class.getSimpleName();
    private static final String PREFERENCES = "secure_agent_preferences";
    private SharedPreferences mPreferences;
    private KeyStoreUtils mKeyStoreUtils;
    private Context mContext;
    /**
     * Plain key to plain value; filled on first read and on every Editor put, so later reads skip
     * the file and decryption.
     */
    private HashMap<String, String> mCache;


    private static SecurePreferences sInstance;

    private SecurePreferences(Context context) {
        mContext = context.getApplicationContext();
        mPreferences = mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

        mKeyStoreUtils = KeyStoreUtils.getInstance(mContext);

        mCache = new HashMap<String, String>();

        decideEncryptionSupport();
    }

    public static SecurePreferences getInstance(Context context){
        if(sInstance == null){
            sInstance = new SecurePreferences(context);
        }

        return sInstance;
    }

    public String getString(String key, String defaultValue){
        return get(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        // Any stored text other than "true" (case-insensitive) reads as false.
        return Boolean.parseBoolean(new String(get(key, String.valueOf(defaultValue))));
    }

    public int getInt(String key, int defaulValue) {
        int val = defaulValue;
        try {
            // Stored text that is not a number falls back to the caller's default.
            val = Integer.parseInt(new String(get(key, String.valueOf(defaulValue))));
        }catch(NumberFormatException nfe){
        }

        return val;
    }

    public long getLong(String key, long defaultValue) {
        long val = defaultValue;
        try {
            val = Long.parseLong(new String(get(key, String.valueOf(defaultValue))));
        }catch(NumberFormatException nfe){
        }
        return val;
    }

    public boolean contains(String key) {
        if(true == Config.ENCRYPT_APP_DATA && null != key) {
            // Looks the entry up by encrypting the plain key again, so this depends on
            // encryptWithPrivateKey giving the same string for the same input.
            key = mKeyStoreUtils.encryptWithPrivateKey(key.getBytes());
        }

        return mPreferences.contains(key);
    }

    /**
     * A missing entry and an empty stored string both turn into defaultValue, and that value is
     * cached, so later reads of the key return the first default even if a different default is
     * passed.
     */
    private String get(String key, String defaultValue) {
        String value;

        if(mCache.containsKey(key)) {
            value = mCache.get(key);
        }
        else {
            String encryptedKey = key;

            if(true == Config.ENCRYPT_APP_DATA && null != key) {
                encryptedKey = mKeyStoreUtils.encryptWithPrivateKey(key.getBytes());
            }

            value = mPreferences.getString(encryptedKey, "");

            if(TextUtils.isEmpty(value) == false && (true == Config.ENCRYPT_APP_DATA)) {
                // Empty values skip decryption, because there is nothing to decrypt.
                value = new String(mKeyStoreUtils.decrypt(value));
            }


            if(TextUtils.isEmpty(value)){
                value = defaultValue;
            }

            mCache.put(key, value);
        }

        return value;
    }

    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener){
        mPreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener){
        mPreferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    public Editor edit() {
        return new Editor();
    }

    public void clear() {
        edit().clear().commit();

        if(mCache != null) {
            mCache.clear();
        }
    }

    /**
     * Wraps a SharedPreferences.Editor; nothing reaches the file until commit, but the cache
     * changes at once.
     */
    public class Editor {
        private SharedPreferences.Editor mEditor;

        Editor() {
            mEditor = mPreferences.edit();
        }

        public Editor putLong(String key, long value) {
            return put(key, String.valueOf(value));
        }

        public Editor putInt(String key, int value){
            return put(key, String.valueOf(value));
        }

        public Editor putBoolean(String key, boolean value){
            return put(key, String.valueOf(value));
        }

        public Editor putString(String key, String value){
            return put(key, value);
        }

        private Editor put(String key,String value){
            if(null != key) {

                if(null != value) {
                    // A null value is removed from the cache rather than stored, matching the
                    // file, where putString with null removes the entry.
                    mCache.put(key, value);
                }
                else {
                    mCache.remove(key);
                }

                if(true == Config.ENCRYPT_APP_DATA) {
                    // Only the key name uses the private-key scheme; the value is encrypted with
                    // the public key, and get decrypts it with decrypt.
                    key = mKeyStoreUtils.encryptWithPrivateKey(key.getBytes());

                    if( null != value) {
                        value = mKeyStoreUtils.encryptWithPublicKey(value.getBytes());
                    }
                }

                mEditor.putString(key, value);
            }
            else {
                LogUtil.e(TAG, "Error: Unable to store value with null key in preferences");
            }

            return this;
        }

        public boolean commit(){
            return mEditor.commit();
        }

        public Editor remove(String key) {
            // The cache entry is dropped under the plain key, while the file entry is removed
            // under the encrypted name.
            mCache.remove(key);

            if(true == Config.ENCRYPT_APP_DATA && null != key) {
                key = mKeyStoreUtils.encryptWithPrivateKey(key.getBytes());
            }

            mEditor.remove(key);
            return this;
        }

        public Editor clear() {
            // Only the file is cleared here; SecurePreferences.clear also empties the cache.
            mEditor.clear();
            return this;
        }



    }


    /**
     * Copies every non-null old entry into the secure file as a string. For example, an Integer 5
     * becomes "5", which getInt reads back. The old file is cleared only when it had entries.
     */
    public final void upgradePreferencesFromV1ToV2() {
        SharedPreferences oldPreferences = mContext.getSharedPreferences("agent_preferences", Context.MODE_PRIVATE);

        HashMap<String, Object> tmpMap = new HashMap<String, Object>();

        for (Map.Entry<String, ?> entry : oldPreferences.getAll().entrySet()) {
            Object obj = entry.getValue();

            if (null != obj) {
                //Store everything in temporary hash map
                tmpMap.put(entry.getKey(), obj);
            }
        }

        if (tmpMap.isEmpty() == false) {

            //Remove all the keys that are holding the older encryption scheme stuff
            tmpMap.remove("public_key_encoded");
            tmpMap.remove("private_key_encoded");
            tmpMap.remove("device_id");
            tmpMap.remove("device_id_signature");
            tmpMap.remove("server_public_key");

            String url = "";
            // A manually chosen URL wins over the stored server index; if neither exists,
            // server_url is saved as an empty string.
            if (tmpMap.containsKey("manuallySelectedServer")) {
                url = String.valueOf(tmpMap.get("manuallySelectedServer"));
                tmpMap.remove("manuallySelectedServer");
            } else if (tmpMap.containsKey("selectedServer")) {
                // The old selectedServer entry is read as an Integer index and mapped to a URL by
                // LighthouseUtils.
                int selectedServerUrl = (Integer)tmpMap.get("selectedServer");

                url = LighthouseUtils.getSelectedServerUrl(selectedServerUrl);
                tmpMap.remove("selectedServer");
            }

            tmpMap.put("server_url", url);

            //For all other keys store it
            mPreferences = mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            Editor secureEditor = edit();

            for (String key : tmpMap.keySet()) {
                secureEditor.putString(key, String.valueOf(tmpMap.get(key)));
            }

            secureEditor.commit();

            //Clear old preferences before exiting.
            oldPreferences.edit().clear().commit();
        }
    }

    public void decideEncryptionSupport() {
        LogUtil.d(TAG, "Into decideEncryptionSupport()");

        // Probes only on the first run with encryption enabled; once "is_encryption_supported" is
        // stored, every later run uses the saved decision, which also overrides
        // Config.ENCRYPT_APP_DATA.
        if( (false == mPreferences.contains("is_encryption_supported")) && (true == Config.ENCRYPT_APP_DATA) ) {
            LogUtil.d(TAG, "Checking encryption support");

            // Cleared so that staying null means neither RSA transformation was listed.
            SecurityConstants.CIPHER_TRANSFORMATION = null;
            Set<String> algorithms = Security.getAlgorithms("Cipher");
            if(algorithms != null){
                // Prefers the explicit RSA/ECB/PKCS1Padding transformation and falls back to plain
                // "RSA".
                if(true == algorithms.contains(SecurityConstants.CIPHER_ALGORITHM_RSA_ECB_PKCS1PADDING)){
                    SecurityConstants.CIPHER_TRANSFORMATION = SecurityConstants.CIPHER_ALGORITHM_RSA_ECB_PKCS1PADDING;
                }
                else if(true == algorithms.contains(SecurityConstants.CIPHER_ALGORITHM_RSA)){
                    SecurityConstants.CIPHER_TRANSFORMATION = SecurityConstants.CIPHER_ALGORITHM_RSA;
                }
            }

            //There is no supported algorithm on this device
            if(null == SecurityConstants.CIPHER_TRANSFORMATION){
                Config.ENCRYPT_APP_DATA = false;
            }

            SharedPreferences.Editor editor = mPreferences.edit();

            // Saves the outcome so the probe is not repeated; the algorithm is stored only when
            // encryption stays on.
            editor.putBoolean("is_encryption_supported", Config.ENCRYPT_APP_DATA);

            if(true == Config.ENCRYPT_APP_DATA){
                editor.putString("encryption_supported_algorithm", SecurityConstants.CIPHER_TRANSFORMATION);
            }

            editor.commit();
        }
        else {
            LogUtil.d(TAG, "Reading Encryption state from Shared-pref");
            Config.ENCRYPT_APP_DATA = mPreferences.getBoolean("is_encryption_supported", false);

            if(true == Config.ENCRYPT_APP_DATA) {
                // Uses RSA/ECB/PKCS1Padding if no algorithm was saved.
                SecurityConstants.CIPHER_TRANSFORMATION = mPreferences.getString("encryption_supported_algorithm",
                                                            SecurityConstants.CIPHER_ALGORITHM_RSA_ECB_PKCS1PADDING);
            }
        }

        LogUtil.d(TAG, "Encrypt-app-data: " + Config.ENCRYPT_APP_DATA);
        LogUtil.d(TAG, "Encryption Algorithm: " + SecurityConstants.CIPHER_TRANSFORMATION);
    }
}
