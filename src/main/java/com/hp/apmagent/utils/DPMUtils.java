package com.hp.apmagent.utils;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.RemoteException;

import com.hp.apmagent.LighthouseApplication;
import com.hp.dmapplib.utils.LogUtil;

/**
 * Provides utility methods related DevicePolicyManager
 *
 */
public class DPMUtils {
    private static final String TAG = DPMUtils.class.getSimpleName();
    private static final String TARGET_CLASS = "android.app.admin.DevicePolicyManager";

    /**
     * Sets the active administration for this app using {@link android.app.admin.DevicePolicyManager}
     *
     * @param context
     *            the application context
     * @param admin
     *            The name of the component to use as an admin
     * @param refreshing
     *            {@code true} if policies should be refreshed
     *
     * @throws RemoteException
     *            if the reflective call fails
     */
    public static void setActiveAdmin(Context context, ComponentName admin, boolean refreshing) throws RemoteException {
        // setActiveAdmin(ComponentName, boolean) is looked up by name at run time, so a platform
        // without that public method fails here rather than at compile time.
        try {
            Class<?> clazz = Class.forName(TARGET_CLASS);
            Object serviceObject = context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ReflectionUtils.invokeMethod(clazz,
                                         serviceObject,
                                         "setActiveAdmin",
                                         new Class[]{ComponentName.class, boolean.class},
                                         new Object[]{admin, refreshing});
        } catch (Exception e) {
            e.printStackTrace();
            // Every failure, whether a missing class, a missing method or an exception inside the
            // call, reaches callers as one checked type. Only the message is carried over; the
            // stack trace is just printed.
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Returns true only when the agent's admin is active and its required password quality is
     * non-zero. Zero is the unspecified quality, meaning no password rule is set.
     */
    public static boolean hasComplexPassword(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpmValidated(dpm)) {
            LogUtil.d(TAG, "DevicePolicyMAnager password quality: "
                    + dpm.getPasswordQuality(LighthouseApplication.sDeviceAdmin));
            if (dpm.getPasswordQuality(LighthouseApplication.sDeviceAdmin) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The quality is only read when this returns true, that is when the service exists and
     * LighthouseApplication.sDeviceAdmin is active.
     */
    private static boolean dpmValidated(DevicePolicyManager dpm) {
        return dpm != null && dpm.isAdminActive(LighthouseApplication.sDeviceAdmin);
    }

}
