/*
 * Routes system broadcasts to LighthouseManagerService through WakefulIntentService. When the
 * device is enrolled or anti-theft mode is on, package added/removed broadcasts not caused by a
 * replace, and package replaced broadcasts, are renamed to "sendSoftwareInventory". They are also
 * recorded per app through pushDeviceAppEvent, and every other action is forwarded unchanged
 * together with its intent. Otherwise, if the anti-theft check is requested, only connectivity
 * changes are forwarded, without the intent. pushDeviceAppEvent keeps a DeviceAppItem row per
 * package and pushes a device-app event, unless byod_selection is set.
 */
package com.hp.apmagent.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.hp.apmagent.model.DeviceAppItem;
import com.hp.apmagent.model.Event;
import com.hp.apmagent.service.LighthouseManagerService;
import com.hp.apmagent.service.WakefulIntentService;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.dmapplib.utils.LogUtil;
import com.hp.dmapplib.utils.MDMUtils;
import com.hp.lhagent.data.security.SecurePreferences;

public class LighthouseReceiver extends BroadcastReceiver {

    private static final String TAG = LighthouseReceiver.class.getSimpleName();
    
	@Override
	public void onReceive(Context context, Intent intent) {
        LogUtil.d(TAG, "Into onReceive with action : " + intent.getAction());
		String action = intent.getAction();
		
		if (LighthouseUtils.isEnrolledOrAntiTheftModeOn(context)) {
			// During an app update Android sends REMOVED and ADDED with EXTRA_REPLACING true, then
			// REPLACED. Skipping the replacing pair keeps an update from being recorded as an
			// uninstall followed by an install.
			if ((action.equalsIgnoreCase(Intent.ACTION_PACKAGE_ADDED) 
					|| action.equalsIgnoreCase(Intent.ACTION_PACKAGE_REMOVED))
					&& !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
				action = "sendSoftwareInventory";
                pushDeviceAppEvent(context, intent);
			} else if(action.equalsIgnoreCase(Intent.ACTION_PACKAGE_REPLACED)){
				action = "sendSoftwareInventory";
                pushDeviceAppEvent(context, intent);
			}
			
			// The action passed may be the renamed "sendSoftwareInventory", while the original
			// intent still carries the package data.
			WakefulIntentService.processRequest(
				context,
				LighthouseManagerService.class,
				action,
				intent
			);
		} else if(LighthouseUtils.getShouldCheckAntiTheft(context)) {
            if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // Only the action is forwarded here, so the service gets no extras for this case.
                WakefulIntentService.processRequest(
                    context,
                    LighthouseManagerService.class,
                    action
                );
            }
        }
	}

    /**
     * Writes the app change to DeviceAppItem and pushes an event. It is a no-op when
     * byod_selection is true.
     */
    public void pushDeviceAppEvent(Context context, Intent intent){

        if(!SecurePreferences.getInstance(context).getBoolean("byod_selection",false)) {
            Uri uri = intent.getData();
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo;
            DeviceAppItem deviceAppItem;
            String intentAction = intent.getAction();
            // Maps the action to 0 (added), 1 (removed) or 2 (replaced). Any other action stays
            // -1, which matches no case, so nothing is written.
            int eventCase = -1;
            switch (intentAction) {
                case Intent.ACTION_PACKAGE_ADDED:
                    eventCase = 0;
                    break;
                case Intent.ACTION_PACKAGE_REMOVED:
                    eventCase = 1;
                    break;
                case Intent.ACTION_PACKAGE_REPLACED:
                    eventCase = 2;
                    break;
                default:
                    break;
            }
            switch (eventCase) {
                //application added
                case 0:
                    //add to dbcontext
                    String packageName = uri.getSchemeSpecificPart();
                    // If the package can no longer be found, the error is logged and no row is
                    // inserted, but the event at the end of this case is still pushed.
                    try {
                        packageInfo = packageManager
                                .getPackageInfo(packageName, 0);
                        deviceAppItem = new DeviceAppItem();
                        deviceAppItem.packagename = uri.getSchemeSpecificPart();
                        deviceAppItem.appname = (String) packageManager.getApplicationLabel(packageInfo.applicationInfo);
                        deviceAppItem.packageversion = packageInfo.versionName;
                        deviceAppItem.updatedate = MDMUtils.convertTimeIntoISO8601Format(packageInfo.lastUpdateTime);
                        // Marks the row as installed locally but not yet synced.
                        deviceAppItem.status = "application_installed_but_not_sync";
                        deviceAppItem.insert(context);
                    } catch (PackageManager.NameNotFoundException nE) {
                        LogUtil.e(TAG, "Error while getting package information." + nE.getMessage());
                        nE.printStackTrace();
                    }
                    Event.pushEvent(context, "send_device_app_event", "device_app_event");
                    break;
                //application removed
                case 1:
                    //mark as uninstalled in dbcontext
                    packageName = uri.getSchemeSpecificPart();
                    // Removal only updates an existing row. An unknown package gets no update and
                    // no event.
                    deviceAppItem = DeviceAppItem.restoreContentWithPackageName(context, packageName);
                    if(deviceAppItem!=null){
                        deviceAppItem.status = "application_uninstalled";
                        deviceAppItem.update(context);
                        Event.pushEvent(context, "send_device_app_event", "device_app_removed_event");
                    }
                    break;
                //application updated
                case 2:
                    //update in dbcontext
                    packageName = uri.getSchemeSpecificPart();
                    deviceAppItem = DeviceAppItem.restoreContentWithPackageName(context, packageName);
                    // Update also needs an existing row. A missing row or a missing package leaves
                    // the stored data unchanged and pushes no event.
                    if(deviceAppItem!=null){
                        try {
                            packageInfo = packageManager.getPackageInfo(packageName, 0);
                            deviceAppItem.packageversion = packageInfo.versionName;
                            deviceAppItem.updatedate = MDMUtils.convertTimeIntoISO8601Format(packageInfo.lastUpdateTime);
                            deviceAppItem.status = "application_updated";
                            deviceAppItem.update(context);
                            Event.pushEvent(context, "send_device_app_event", "device_app_updated_event");
                        } catch (PackageManager.NameNotFoundException nE) {
                            LogUtil.e(TAG, "Error while getting package information." + nE.getMessage());
                            nE.printStackTrace();
                        }
                    }
                    break;
            }
        }
    }
}
