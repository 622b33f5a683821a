/*
 * Gives fragment-based activities the same start-up step as AbstractActivity: fill the cached
 * device type if it is empty, then force portrait when it reads as a smartphone.
 */
package com.hp.apmagent.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.hp.apmagent.LighthouseApplication;
import com.hp.dmapplib.manager.DeviceManager;
import com.hp.dmapplib.utils.LogUtil;

public abstract class AbstractFragmentActivity extends FragmentActivity {

	private static final String TAG = AbstractFragmentActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The cache is shared with AbstractActivity, so whichever base class runs first fills it
		// for both.
		String deviceType = LighthouseApplication.mDeviceType;
		if(TextUtils.isEmpty(deviceType)) {
			LighthouseApplication.mDeviceType = DeviceManager.getInstance(
				getApplicationContext()).getDeviceType();
			deviceType = LighthouseApplication.mDeviceType;
		}

		// Any type other than a smartphone leaves orientation to the system.
		if(deviceType.equalsIgnoreCase("Smartphone")) {
			// This is smartphone, lock the orientation as portrait
			LogUtil.i(TAG, "Device is a SMARTPHONE ,Setting Orientation to Portrait Only");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
}
