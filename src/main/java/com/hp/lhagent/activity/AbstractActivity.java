/*
 * Base activity that locks phones to portrait. On creation it reads the device type cached in the
 * shared LighthouseApplication field. When that cache is empty it fills it from DeviceManager
 * first, then requests portrait only when the type matches Smartphone, ignoring case.
 */
package com.hp.lhagent.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.hp.dmapplib.manager.DeviceManager;
import com.hp.dmapplib.utils.LogUtil;
import com.hp.lhagent.LighthouseApplication;

public abstract class AbstractActivity extends AppCompatActivity {

    private static final String TAG = AbstractActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String device_type = LighthouseApplication.mDeviceType;
        if (TextUtils.isEmpty(device_type)) {
            LighthouseApplication.mDeviceType = DeviceManager.getInstance(getApplicationContext()).getDeviceType();
            device_type = LighthouseApplication.mDeviceType;
        }
        // Any other device type keeps the default orientation handling.
        if (device_type.equalsIgnoreCase("Smartphone")) {
            LogUtil.i(TAG, "Device is a SMARTPHONE ,Setting Orientation to Portrait Only");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
