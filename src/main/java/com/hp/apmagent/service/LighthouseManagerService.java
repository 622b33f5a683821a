package com.hp.apmagent.service;

import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.hp.apmagent.LighthouseApplication;
import com.hp.apmagent.R;
import com.hp.apmagent.activity.AgentDeviceUnlockInstructionsActivity;
import com.hp.apmagent.controller.TPMController;
import com.hp.apmagent.impl.EventImpl;
import com.hp.apmagent.impl.LighthouseImpl;
import com.hp.apmagent.impl.SecurityImpl;
import com.hp.apmagent.manager.WifiConfigManager;
import com.hp.apmagent.model.Event;
import com.hp.apmagent.model.lpolicy.AppCatalogItem;
import com.hp.apmagent.network.NetworkUtility;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.apmagent.utils.NotificationController;
import com.hp.dmapplib.utils.LogUtil;
import com.hp.lhagent.data.security.PersistentKeystore;
import com.hp.lhagent.data.security.SecurePreferences;

import java.security.PublicKey;

/**
 * Dispatches on the intent action on the IntentService worker thread while the shared wake lock is
 * held. Callers start it through WakefulIntentService.processRequest, which carries the original
 * broadcast in EXTRA_INTENT.
 */
public class LighthouseManagerService extends WakefulIntentService {

    private static final String TAG = LighthouseManagerService.class.getSimpleName();

    public LighthouseManagerService() {
        super(TAG);
    }

    

    @Override
    protected void completeRequest(Intent intent) {
        LogUtil.d(TAG, "Into completeRequest() method");
        if (intent != null) {

            String action = intent.getAction();
            // Only set by the four-argument processRequest. The software inventory and Bluetooth
            // name branches read from it.
            Intent mIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);

            LogUtil.d(TAG, "Intent action : " + action);

            

            // The admin check below runs on every request, including boot and connectivity actions
            // that ignore its result.
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager)getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
            
            LogUtil.d(TAG, "Is admin set: " + LighthouseApplication.sDeviceAdmin
                    + " is it active: " + devicePolicyManager.isAdminActive(LighthouseApplication.sDeviceAdmin));
            // The intents below require an active device admin,
            // unless the service runs in the agent package itself
            if (this.getPackageName().equalsIgnoreCase("com.hp.apmagent") 
                || (LighthouseApplication.sDeviceAdmin != null && devicePolicyManager.isAdminActive(LighthouseApplication.sDeviceAdmin))) {
                // Only one branch runs per request. An action not listed here does nothing in this
                // block.
                if ("updateEvent".equals(action)) {
                    sendUpdateEvent();
                } else if ("locationEventAction".equals(action)) {
                    sendLocationUpdateEvent();
                } else if ("locationUpdateCheckEvent".equals(action)) {
                    // The location service returned from the pending intent. The event impl should process this intent.
                    returnFromPendingLocationIntent(intent);
                } else if ("locationRequestTimedOutInEvent".equals(action)) {
                    // The location timed out. Force the event to complete.
                    forceLocationUpdateEventDueToTimeout();
                } else if ("sendSoftwareInventory".equals(action)) {
                    onSoftwareInventoryChanged(mIntent);
                } else if ("periodicPolicyCheck".equals(action)) {
                    doPeriodicCheck();
                } else if ("jobPolling".equals(action)) {
                    doGetJobs();
                } else if ("locationUpdateCheck".equals(action)) {
                    // This case trigger Lighthouse implementation to check the status of any active location requests.
                    // This could be a retry or stopping the retry based on the conditions
                    doLocationCheck();
                } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    onScreenTurnedOn();
                } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                    onUserPresent();
                } else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)
                        || Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                    // SD card status changed
                    sendUpdateEvent();
                } else if (BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED.equals(action)) {
                    // The new name is read from the wrapped broadcast, not from the service
                    // intent.
                    String deviceName = mIntent.getStringExtra(BluetoothAdapter.EXTRA_LOCAL_NAME);
                    LogUtil.d(TAG, "Into completeRequest() method : deviceName="+deviceName);
                    if (deviceName != null) {
                        onDeviceNameChanged(deviceName);
                    }
                } else if ("upload_app_stats".equals(action)) {
                	LogUtil.d(TAG, "Into completeRequest() method to upload app stats");
                	Event.pushEvent(getApplicationContext(), "trigger_app_utilization", "AppUtil");
                }	
            }
            
            // The intents below don't require a device admin
            if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                // Boot and connectivity run after the admin-gated chain and without its check, so
                // they work before a device admin is activated.
                onBootCompleted();
            }

            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                onNetworkToggled();
            }
        }
    }

    /*
     * Pushes a device changed event when the device is enrolled or in anti theft mode
     */
    private void sendUpdateEvent() {
        // Does nothing unless the device is enrolled or in anti-theft mode, so callers need not
        // check.
        Context context = getApplicationContext();
        if (LighthouseUtils.isEnrolledOrAntiTheftModeOn(context)) {
            Event.pushEvent(this, "trigger_heartbeat", "DeviceChangedEvent");
        }
    }

    private void sendLocationUpdateEvent() {
        // Check whether we need to update the location.
        // We need to only update if device is enrolled or in anti-theft mode. AND the byod setting is not selected. AND
        // Location Manager is enabled. AND the User has enabled location settings in Android. 
        if (LighthouseUtils.isEnrolledOrAntiTheftModeOn(getApplicationContext())
                && !SecurePreferences.getInstance(this).getBoolean("byod_selection", false)
                && LighthouseUtils.isLocationProviderEnabled(getApplicationContext())
                && LighthouseUtils.getLocationSettings(getApplicationContext())) {
            Event.pushEvent(this, "trigger_update_location", "UpdateDeviceLocation");
        }
    }

    /**
     * Pushes an event only when the name differs from the stored one. The stored default is "", so
     * the first non-empty name counts as a change. Callers pass a non-null name.
     */
    private void onDeviceNameChanged(String deviceName) {
        SecurePreferences mSharedPrefs = SecurePreferences.getInstance(getApplicationContext());
        String restoreDeviceName = mSharedPrefs.getString("deviceName", "");
        if (!TextUtils.equals(restoreDeviceName, deviceName)) {
            mSharedPrefs.edit().putString("deviceName", deviceName).commit();
            sendUpdateEvent();
        }
    }
    
    private void doLocationCheck() {
        LogUtil.d(TAG, "Checking status of location");
    	// This will tell the impl to check for an outstanding location request
    	// It could be a retry or check to see if it should be stopped.
    	LighthouseImpl.getInstance(getApplicationContext()).checkLocationRequest();
    }
    
    private void returnFromPendingLocationIntent(Intent mIntent) {
        LogUtil.d(TAG, "return from pending intent. Send the result to eventimpl");
        EventImpl.getInstance(getApplicationContext())
                .returnFromPendingLocationIntent(mIntent);
    }
    
    private void forceLocationUpdateEventDueToTimeout() {
        LogUtil.d(TAG, "location timer timed out. So force the event to complete");
        EventImpl.getInstance(getApplicationContext()).forceLocationUpdateEvent();
    }

    private void doGetJobs() {
        TPMController.getInstance(this).getJobs();
    }

    private void doPeriodicCheck() {
        Event.pushEvent(this, "trigger_policy_violation", "DeviceSecurityEvent");
    }

    /**
     * The package name is the scheme-specific part of the package: URI, e.g.
     * "package:com.example.app" gives "com.example.app". A replaced package counts as installed.
     * Any other action leaves appStatus null and nothing is done.
     */
    private void onSoftwareInventoryChanged(Intent mIntent) {

        String action = mIntent.getAction();
        String packageName;
        String appStatus = null;
        Uri data = mIntent.getData();
        packageName = data.getEncodedSchemeSpecificPart();
        Context context = getApplicationContext();

        if ((true == Intent.ACTION_PACKAGE_ADDED.equals(action)) || (true == Intent.ACTION_PACKAGE_REPLACED.equals(action))) {
            appStatus = AppCatalogItem.AppStatus.INSTALLED.name();
        } else if (true == Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            appStatus = AppCatalogItem.AppStatus.NOT_INSTALLED.name();
        }

        if (!TextUtils.isEmpty(appStatus)) {
            // Returns null for packages not in the catalog. Those skip the event and notification
            // but still reach updateSoftwareInventory below.
            AppCatalogItem goldListItem = AppCatalogItem.restore(context, packageName);
            if (null != goldListItem) {
                goldListItem.mStatus = appStatus;
                String versionName = LighthouseUtils.getAppVersionName(context, packageName);
                goldListItem.mAppVersion = versionName;
                // The flag is set before insertOrUpdateSetting, so the stored row carries it.
                goldListItem.setSyncStatusFlag(AppCatalogItem.Flags.SYNC_REQUIRED);
                goldListItem.insertOrUpdateSetting(context);
                Event.pushEvent(context, "trigger_inventory_change", "apps-status");
                // Updating App Gold List
                NotificationController.getInstance(context).showAppGoldListNotification();
            }
            LighthouseImpl.getInstance(context).updateSoftwareInventory(packageName, action);
        }
    }

    private void onNetworkToggled() {

        LogUtil.d(TAG, "Into onNetworkToggled() method");
        // Sent whether the network came up or went down.
        sendBroadcast(new Intent("networkStateChange"));
        if (NetworkUtility.isNetworkAvailable(getApplicationContext())) {
        	LogUtil.d(TAG, "onNetworkToggled : Network is available");
        	// Any exception from job polling, the compliance check or the keystore is caught here,
        	// so it never escapes the worker thread.
        	try {
        		if (LighthouseUtils.isEnrolledOrAntiTheftModeOn(this)) {
        			LogUtil.d(TAG, "isEnrolledOrAntiTheftModeOn: true");
        			TPMController.getInstance(this).getJobs();
        			// Check the compliance status every time the network is available.
        			// Only perform the compliance check if the device is already
        			// enrolled or in anti theft mode.
        			WifiConfigManager.getInstance(this).performComplianceCheck();
        			
        		} else {
        			// If the device should be checked for anti theft mode, authenticate it.
        			// Else, do nothing.
        			LogUtil.d(TAG, "isEnrolledOrAntiTheftModeOn: false");
        			Context appContext = getApplicationContext();
        			if (true == LighthouseUtils
        					.isAntiTheftModeSupported(appContext)) {
        				if (true == LighthouseUtils
        						.getShouldCheckAntiTheft(appContext)) {
        					LogUtil.d(TAG, "Device was registered with Server");
        					PersistentKeystore per = new PersistentKeystore(
        							appContext);
        					per.initKeystore();
        					PublicKey serverPublicKey = per.getServerPublicKey();
        					LogUtil.d(TAG, "serverPublicKey: " + serverPublicKey);
        					// Without a server key, the flag is cleared so later connectivity
        					// changes skip the anti-theft attempt.
        					if (serverPublicKey == null) {
        						LighthouseUtils.setShouldCheckAntiTheft(
        								appContext, false);
        					} else {
        						LogUtil.d(TAG,
        								"Authenticate device for AntiTheft");
        						TPMController.getInstance(appContext)
        						.initiateAntiTheftMode();
        					}
        				}
        			}
        		}
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
    }

    /**
     * The gold list notification and the final update event are sent on every boot. Lock state,
     * timers and inventory are restored only for enrolled or anti-theft devices.
     */
    private void onBootCompleted() {
        LogUtil.d(TAG, "onBootCompleted()");
        Context mContext = getApplicationContext();
        
        // Application Gold List
        NotificationController.getInstance(mContext).showAppGoldListNotification();
        
        SecurePreferences mSharedPrefs = SecurePreferences.getInstance(mContext);
        LighthouseImpl mImpl = LighthouseImpl.getInstance(mContext);
        SecurityImpl securityImpl = SecurityImpl.getInstance(mContext);

        // The lock overlay and timers are only restored for devices that are
        // either enrolled or in anti theft mode.
        if (LighthouseUtils.isEnrolledOrAntiTheftModeOn(mContext)) {
	        LogUtil.d(TAG, "Checking if device has been locked by server");
	        boolean isLockedByServer = mSharedPrefs.getBoolean("locked_by_admin", false);
	        if (isLockedByServer) {
	            Intent screenLockIntent = new Intent(mContext, LockOverlayService.class);
	            // Stopping first destroys any running overlay, whose onDestroy removes its view.
	            // Each start adds a fresh view and overwrites the service's only reference to the
	            // old one.
	            mContext.stopService(screenLockIntent);
	            mContext.startService(screenLockIntent);
	
	            NotificationController controller = NotificationController.getInstance(mContext);
	            controller.showDeviceLockedByAdminNotification();
	
	            // Need to reregister 
	            LogUtil.d(TAG, "Device has been locked by admin. Re-registering receiver");
	            LighthouseApplication.unRegisterUserPresentReceiver(mContext);
	            LighthouseApplication.registerUserPresentReceiver(mContext);
	        }
	
	        // The heartbeat, policy timer and job polling are started again on every boot.
	        mImpl.startHeartbeat();
	        securityImpl.startPolicyTimer();
	
	        LogUtil.d(TAG, "Starting job polling");
	        mImpl.startJobPolling();
	
	        // Inventory: compare the current OS version with the saved one
	        String currentOSVersion = Build.VERSION.INCREMENTAL;
	        // Null when never stored, which takes the full inventory rebuild path below.
	        String prevOSVersion = mSharedPrefs.getString("os_version", null);
	
	        // Inventory data is retained across boots
	
	        if (null != prevOSVersion && prevOSVersion.equalsIgnoreCase(currentOSVersion)) {
	            // Same OS build, so the retained inventory is updated rather than rebuilt.
	            mImpl.updateSoftwareInventoryFromBoot();
	        } else {
	
	            // OS version changed, delete cached inventory records and report full database.
	            mImpl.deleteSoftwareInventoryDatabase();
	            mImpl.getSoftwareInventory();
	        }
        }
        sendUpdateEvent();
        
    }

    private void onScreenTurnedOn() {
        Context mContext = getApplicationContext();
        SecurePreferences mSharedPrefs = SecurePreferences.getInstance(mContext);
        
        LogUtil.d(TAG, "does have locked_by_admin: " + mSharedPrefs.contains("locked_by_admin"));
        // The default is false here, so a key that was never written shows no overlay.
        // onBootCompleted and onUserPresent default to false.
        boolean recentlyLockedByAdmin = mSharedPrefs.getBoolean("locked_by_admin", false);
        LogUtil.d(TAG, "recentlyLockedByAdmin: " + recentlyLockedByAdmin);
        if (recentlyLockedByAdmin) {
            LogUtil.d(TAG, "Screen turned on and has been locked by an admin");

            LogUtil.d(TAG, "Show lock message");
            Intent screenLockIntent = new Intent(mContext, LockOverlayService.class);
            // Same stop-then-start as in onBootCompleted, so only one overlay view is attached.
            mContext.stopService(screenLockIntent);
            mContext.startService(screenLockIntent);

            // Show the locked by admin notification
            NotificationController controller = NotificationController.getInstance(mContext);
            controller.showDeviceLockedByAdminNotification();
        }
    }

    /**
     * The overlay is always removed on unlock. While the admin lock flag is set, the user is sent
     * to the unlock instructions. Otherwise the user-present receiver is unregistered.
     */
    private void onUserPresent() {
        Context mContext = getApplicationContext();
        SecurePreferences mSharedPrefs = SecurePreferences.getInstance(mContext);
        boolean recentlyLockedByAdmin = mSharedPrefs.getBoolean("locked_by_admin", false);
        LogUtil.d(TAG, "recentlyLockedByAdmin: " + recentlyLockedByAdmin);

        // Removing floating lock message
        Intent screenLockIntent = new Intent(mContext, LockOverlayService.class);
        mContext.stopService(screenLockIntent);

        if (recentlyLockedByAdmin) {
            LogUtil.d(TAG, "User present. Force them to set a new pin");
            // Launch change pin instructions
            Intent resetInstructions = new Intent(mContext, AgentDeviceUnlockInstructionsActivity.class);
            // NEW_TASK is required to start an activity from a service context. CLEAR_TASK leaves
            // the instructions as the only activity in that task.
            resetInstructions.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            resetInstructions.putExtra("password_reset_message",
                mContext.getString(R.string.password_instructions));
            mContext.startActivity(resetInstructions);
        }else{
        	LighthouseApplication.unRegisterUserPresentReceiver(getApplicationContext());
        }
    }

    
}
