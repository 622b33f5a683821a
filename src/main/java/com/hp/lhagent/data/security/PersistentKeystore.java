/*
 * A DefaultKeyStore stored under /persist/a4b/ instead of app data, so the key pair can outlive a
 * wipe of app data. Loading and saving only happen when LighthouseUtils reports anti-theft mode
 * support; otherwise both calls just log and leave the persist location untouched.
 */
package com.hp.lhagent.data.security;

import android.content.Context;

import com.hp.dmapplib.utils.LogUtil;
import com.hp.apmagent.utils.LighthouseUtils;

public class PersistentKeystore extends DefaultKeyStore {
    public static final String KEYSTORE_LOCATION = "/persist/a4b/";
    private String TAG = PersistentKeystore.class.getSimpleName();

    public PersistentKeystore(Context context) {
        super(context);
        // Set after super(), so it replaces the base class's location for the later load, save and
        // clear calls.
        mKeyStoreLocation = KEYSTORE_LOCATION;
    }

    public PersistentKeystore(Context context, HPKeystore ks) {
        super(context, ks);
        mKeyStoreLocation = KEYSTORE_LOCATION;
    }

    @Override
    public void save() {
        if( LighthouseUtils.isAntiTheftModeSupported(mContext) ) {
            super.save();
        }
        else {
            LogUtil.d(TAG, "Save() Anti theft is not supported on this device");
        }
    }

   @Override
    public void initKeystore() {
        if( LighthouseUtils.isAntiTheftModeSupported(mContext) ) {
            super.initKeystore();
        }
        else {
            LogUtil.d(TAG, "initKeystore # Anti theft is not supported on this device");
        }
   }

}
