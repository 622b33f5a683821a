package com.hp.lhagent.utils;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.RemoteException;

import com.hp.dmapplib.utils.LogUtil;
import com.hp.lhagent.LighthouseApplication;

/**
 * Device-policy helpers; checks run against LighthouseApplication.sDeviceAdmin.
 */
public class DPMUtils {

	private static final String TAG = DPMUtils.class.getSimpleName();
	private static final String TARGET_CLASS = "android.app.admin.DevicePolicyManager";
	
	/**
	 * Set the active admin apk.
	 * 
	 * @param context The Android context for access to system services, etc.
	 * @param componentName The ComponentName of the apk to be set active.
	 * @param refreshing If this request is to check on an already active admin to notify of policy changes.
	 */
	public static void setActiveAdmin(Context context, ComponentName componentName, boolean refreshing) throws RemoteException {
		try {
			// setActiveAdmin(ComponentName, boolean) is a hidden platform method, so it is reached
			// by reflection. A changed signature fails only at run time.
			Class classDPM = Class.forName(TARGET_CLASS);
			Object object = context.getSystemService(Context.DEVICE_POLICY_SERVICE);
			ReflectionUtils.invokeMethod(classDPM, object, "setActiveAdmin", new Class[] {ComponentName.class, boolean.class }, new Object[] {componentName, refreshing});			
		} catch (Exception e) {
			e.printStackTrace();
			// Every failure, including lookup errors, becomes a RemoteException carrying just the
			// message, with no cause attached.
			throw new RemoteException(e.getMessage());
		}
	}

	/**
	 * Checks the password quality set for the device admin.
	 *
	 * @return true if the admin is active and its password quality is not unspecified.
	 */
	public static boolean hasComplexPassword(Context context) {
		boolean hasComplexPassword = false;

		DevicePolicyManager devicePolicyManager = 
				(DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// A null manager or an inactive admin yields false without querying quality.
		if (dpmValidated(devicePolicyManager)) {
			LogUtil.d(TAG, "DevicePolicyMAnager password quality: "+devicePolicyManager.getPasswordQuality(LighthouseApplication.sDeviceAdmin));
			// Any quality other than UNSPECIFIED counts, including the weakest level that can be
			// set.
			if (devicePolicyManager.getPasswordQuality(LighthouseApplication.sDeviceAdmin)!=
					DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED)
				hasComplexPassword = true;
		}
		return hasComplexPassword;
	}
	
	private static boolean dpmValidated(DevicePolicyManager devicePolicyManager) {
		if ((devicePolicyManager == null) ||
				!devicePolicyManager.isAdminActive(LighthouseApplication.sDeviceAdmin))
			return false;
		return true;
	}
}
