/*
 * Applies the same orientation rule as the app-compat base activity, for FragmentActivity
 * subclasses. The device type comes from the static cache on LighthouseApplication and is looked
 * up through DeviceManager and stored back only while that cache is empty. Every later activity
 * reuses it.
 */
package com.hp.lhagent.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.hp.dmapplib.manager.DeviceManager;
import com.hp.dmapplib.utils.LogUtil;
import com.hp.lhagent.LighthouseApplication;

public abstract class AbstractFragmentActivity extends FragmentActivity {

    private static final String TAG = AbstractFragmentActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String device_type=LighthouseApplication.mDeviceType;

        if (TextUtils.isEmpty(device_type))
        {
            LighthouseApplication.mDeviceType = DeviceManager.getInstance(getApplicationContext()).getDeviceType();
            device_type=LighthouseApplication.mDeviceType;
        }
        // The comparison ignores case, so smartphone or SMARTPHONE also forces portrait.
        if (device_type.equalsIgnoreCase("Smartphone"))
        {
            LogUtil.i(TAG,"Device is a SMARTPHONE ,Setting Orientation to Portrait Only");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

    }

}
