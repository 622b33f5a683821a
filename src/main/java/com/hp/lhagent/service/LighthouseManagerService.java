package com.hp.lhagent.service;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.hp.dmapplib.utils.LogUtil;
import com.hp.lhagent.LighthouseApplication;
import com.hp.lhagent.R;
import com.hp.lhagent.activity.AgentDeviceUnlockInstructionsActivity;
import com.hp.lhagent.controller.TPMController;
import com.hp.lhagent.data.security.PersistentKeystore;
import com.hp.lhagent.data.security.SecurePreferences;
import com.hp.lhagent.impl.EventImpl;
import com.hp.lhagent.impl.LighthouseImpl;
import com.hp.lhagent.impl.SecurityImpl;
import com.hp.lhagent.manager.WifiConfigManager;
import com.hp.lhagent.model.Event;
import com.hp.lhagent.model.lpolicy.AppCatalogItem;
import com.hp.lhagent.network.NetworkUtility;
import com.hp.lhagent.utils.LighthouseUtils;
import com.hp.lhagent.utils.NotificationController;

import java.security.PublicKey;

/**
 * This class processes the Event Intent of wake lock.
 * BOOT, locaiton update, Policy update, etc..
 *
 */
public class LighthouseManagerService extends WakefulIntentService {

    private static final String TAG = LighthouseManagerService.class.getSimpleName();

    public LighthouseManagerService() {
        super(TAG);
    }

    /**
     * Dispatches on the request action. Most actions run only while the device admin is set and
     * active. Boot and connectivity actions are checked outside that gate and always run. An
     * unmatched action does nothing.
     */
    @Override
    protected void completeRequest(Intent intent) {
        LogUtil.d(TAG, "Into completeRequest() method");

        if (intent != null) {
            String action = intent.getAction();
            // The broadcast that caused the request. It is present only when the request came
            // through the processRequest overload that takes an event intent. Only the
            // software-inventory and Bluetooth branches read it.
            Intent eventIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            LogUtil.d(TAG, "Intent action : " + action);

            DevicePolicyManager mDPM = (DevicePolicyManager) this.getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);

            LogUtil.d(TAG, "Is admin set: " + LighthouseApplication.sDeviceAdmin + " is it active: " + mDPM.isAdminActive(LighthouseApplication.sDeviceAdmin));

            if (LighthouseApplication.sDeviceAdmin != null &&
                    mDPM.isAdminActive(LighthouseApplication.sDeviceAdmin)) {
                if ("updateEvent".equals(action)) {
                    sendUpdateEvent();
                } else if("locationEventAction".equals(action)) {
                    sendLocationUpdateEvent();
                }else if("locationUpdateCheckEvent".equals(action)) {
                    returnFromPendingLocationIntent(intent);
                }else if("locationRequestTimedOutInEvent".equals(action)){
                    // We will override whatever event is currently running and force an upload.
                    // this is to ensure that if we are waiting for location update and need
                    // a heartbeat, we won't keep waiting
                    forceLocationUpdateEventDueToTimeout();
                }else if("sendSoftwareInventory".equals(action)) {
                    onSoftwareInventoryChanged(eventIntent);
                } else if ("periodicPolicyCheck".equals(action)){
                    doPeriodicCheck();
                }else if ("jobPolling".equals(action)){
                    doGetJobs();
                }else if("locationUpdateCheck".equals(action)){
                    doLocationCheck();
                } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    onScreenTurnedOn();
                } else if (Intent.ACTION_USER_PRESENT.equals(action)){
                    onUserPresent();
                }else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action) ||
                         Intent.ACTION_MEDIA_MOUNTED.equals(action)){
                    sendUpdateEvent(); // We just need to push an event
                } else if ("android.bluetooth.adapter.action.LOCAL_NAME_CHANGED".equals(action)){
                    String deviceName = eventIntent.getStringExtra("android.bluetooth.adapter.extra.LOCAL_NAME");

                    LogUtil.d(TAG, "Into completeRequest() method : deviceName=" +deviceName);

                    if (deviceName != null) {
                        onDeviceNameChanged(deviceName);
                    }
                } else if("upload_app_stats".equals(action)) {
                    LogUtil.d(TAG, "Into completeRequest() method to upload app stats");
                    Event.pushEvent(getApplicationContext(), "trigger_app_utilization", "AppUtil");
                }
            }

            // Outside the admin check, so boot setup and network handling also run without an
            // active admin. onBootCompleted checks enrollment itself.
            if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                onBootCompleted();
            }
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                onNetworkToggled();
            }
        }
    }

    /**
     * Pushes a heartbeat only when enrolled or in anti-theft mode. Otherwise it does nothing, so
     * callers may call it unconditionally.
     */
    private void sendUpdateEvent(){
        Context context = getApplicationContext();
        if (LighthouseUtils.isEnrolledOrAntiTheftModeOn(context)) {
            Event.pushEvent(this, "trigger_heartbeat",
                    "DeviceChangedEvent");
        }
    }
    /**
     * All three conditions must hold. A disabled provider or a location setting of false means no
     * event is pushed.
     */
    private void sendLocationUpdateEvent(){
        if (LighthouseUtils.isEnrolledOrAntiTheftModeOn(getApplicationContext()) &&
                LighthouseUtils.isLocationProviderEnabled(getApplicationContext()) &&
                LighthouseUtils.getLocationSettings(getApplicationContext())) {
            Event.pushEvent(this, "trigger_update_location",
                    "UpdateDeviceLocation");
        }
    }
    /**
     * 1. Make sure the name has really changed
     * 2. Store the changed name
     * 3. Push out an event
     * @param deviceName the new Bluetooth adapter name
     */
    private void onDeviceNameChanged(String deviceName){
        SecurePreferences sharedPref = SecurePreferences.getInstance(getApplicationContext());
        String restoreDeviceName = sharedPref.getString("deviceName", "");

        // TextUtils.equals accepts null. Because the stored default is "", the first non-empty
        // name reported is always stored and triggers an event.
        if (!TextUtils.equals(restoreDeviceName, deviceName)) {
            sharedPref.edit().putString("deviceName", deviceName).commit();
            this.sendUpdateEvent();
        }
    }

    /**
     * Checks the status of the Location Update Request
     */
    private void doLocationCheck(){
        LogUtil.d(TAG, "Checking status of location");
        LighthouseImpl lighthouse = LighthouseImpl.getInstance(getApplicationContext());
        lighthouse.checkLocationRequest();
    }

    /**
     * Called when we return from the pending intent
     */
    private void returnFromPendingLocationIntent(Intent intent){
        LogUtil.d(TAG, "return from pending intent. Send the result to eventimpl");
        EventImpl eventimpl = EventImpl.getInstance(getApplicationContext());
        eventimpl.returnFromPendingLocationIntent(intent);
    }

    /**
     * Called when the timer times out to determine whether we should
     * go ahead and force an heartbeat (without getting the Location)
     */
    private void forceLocationUpdateEventDueToTimeout(){
        LogUtil.d(TAG, "location timer timed out. So force the event to complete");
        EventImpl eventimpl = EventImpl.getInstance(getApplicationContext());
        eventimpl.forceLocationUpdateEvent();
    }

    /**
     * Called as an alarm to poll for Jobs from TPM
     */
    private void doGetJobs() {
        TPMController.getInstance(this).getJobs();
    }

    /**
     * Called as an alarm to push a policy violation (periodic) event
     */
    private void doPeriodicCheck() {
        Event.pushEvent(this, "trigger_policy_violation", "DeviceSecurityEvent");
    }

    /**
     * Stores the packages that were Put or removed from the device
     */
    private void onSoftwareInventoryChanged(Intent eventIntent) {
        String broadcastAction = eventIntent.getAction();
        Uri data = eventIntent.getData();
        // For a package URI such as "package:com.example.app", this yields "com.example.app".
        String packageName = data.getEncodedSchemeSpecificPart();
        String appState = null;
        Context context = this.getApplicationContext();
        // A replaced package counts as installed. Any other action leaves appState null, and
        // nothing further happens.
        if (true == Intent.ACTION_PACKAGE_ADDED.equals(broadcastAction)
                || true == Intent.ACTION_PACKAGE_REPLACED.equals(broadcastAction)) {
            appState = AppCatalogItem.AppStatus.INSTALLED.name();
        } else if (true == Intent.ACTION_PACKAGE_REMOVED.equals(broadcastAction)) {
            appState = AppCatalogItem.AppStatus.NOT_INSTALLED.name();
        }

        if (!TextUtils.isEmpty(appState)) {
            // first check if we have it in our gold list
            AppCatalogItem goldListItem = AppCatalogItem.restore(context, packageName);
            // Only packages in the gold list get their status, version and sync flag updated, an
            // event pushed and a notification shown. updateSoftwareInventory runs for every
            // handled package either way.
            if (null != goldListItem) {
                // update app status to either present or notpresent
                goldListItem.mStatus = appState;

                // let's fetch the latest app version
                String appVersion = LighthouseUtils.getAppVersionName(context, packageName);

                // update the app version
                goldListItem.mAppVersion = appVersion;

                // mark this item as sync required and update database
                goldListItem.setSyncStatusFlag(AppCatalogItem.Flags.SYNC_REQUIRED);
                goldListItem.insertOrUpdateSetting(context);


                // push out event
                Event.pushEvent(context, "trigger_inventory_change", "apps-status");

                NotificationController.getInstance(context).showAppGoldListNotification();
            }

            LighthouseImpl runningImpl = LighthouseImpl.getInstance(context);
            runningImpl.updateSoftwareInventory(packageName, broadcastAction);
        }
    }

    /**
     * Called when the network connectivity changes
     *
     */
    private void onNetworkToggled() {
        LogUtil.d(TAG, "Into onNetworkToggled() method");

        // Sent on every connectivity change, whether or not the network is now available.
        sendBroadcast(new Intent("networkStateChange"));

        if (NetworkUtility.isNetworkAvailable(this.getApplicationContext())) {
            LogUtil.d(TAG, "onNetworkToggled : Network is available");

            // Any exception from job polling, the Wi-Fi check or the anti-theft path is caught
            // here, so a network change never fails the request.
            try {
                if (LighthouseUtils.isEnrolledOrAntiTheftModeOn(this)) {
                    LogUtil.d(TAG, "isEnrolledOrAntiTheftModeOn: true");
                    // get the jobs that we may have missed if the device is enrolled
                    TPMController tpmController = TPMController.getInstance(this);
                    tpmController.getJobs();

                    WifiConfigManager wcm = WifiConfigManager.getInstance(this);
                    wcm.performComplianceCheck();

                }else {
                    LogUtil.d(TAG, "isEnrolledOrAntiTheftModeOn: false");

                    Context context = this.getApplicationContext();

                    // DPC not in enrolled mode and Anti-Theft is not enabled yet. So if anti-theft
                    // is supported and if device was registered with the server in past
                    if (true == LighthouseUtils.isAntiTheftModeSupported(context) &&
                            true == LighthouseUtils.getShouldCheckAntiTheft(context) ) {
                        LogUtil.d(TAG, "Device was registered with Server");
                        // Check if a server public key is available
                        PersistentKeystore per = new PersistentKeystore(context);
                        per.initKeystore();
                        PublicKey serverPublicKey = per.getServerPublicKey();

                        LogUtil.d(TAG,"serverPublicKey: "+serverPublicKey);

                        // Clearing the flag means later reconnects skip the key lookup until the
                        // flag is set again.
                        if (serverPublicKey == null) {
                            // In this scenario the device key hasn't been authenticated with the server
                            // so we only need to turn off the flag
                            LighthouseUtils.setShouldCheckAntiTheft(context, false);
                        } else {
                            LogUtil.d(TAG, "Authenticate device for AntiTheft");
                            // Server is configured so authenticate the device
                            TPMController tpmController = TPMController.getInstance(context);
                            tpmController.initiateAntiTheftMode();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called when the device boots up
     */
    private void onBootCompleted() {
        // On boot, an admin lock is shown again, then the heartbeat, policy timer and job polling
        // are started, and the software inventory is refreshed. These run only when enrolled or in
        // anti-theft mode. The update event is attempted in every case.
        LogUtil.d(TAG, "onBootCompleted()");

        final Context context = this.getApplicationContext();

        NotificationController.getInstance(context).showAppGoldListNotification();

        SecurePreferences sharedPref = SecurePreferences.getInstance(context);

        LighthouseImpl lighthouseImpl = LighthouseImpl.getInstance(context);

        SecurityImpl securityImpl = SecurityImpl.getInstance(context);

        // Make sure the device is enrolled first
        if (LighthouseUtils.isEnrolledOrAntiTheftModeOn(context)) {
            LogUtil.d(TAG, "Checking if device has been locked by server");
            boolean isLockedByServer = sharedPref.getBoolean("locked_by_admin", false);
            if (isLockedByServer) {
                // if there's an existing instance of this running, make sure it is stopped.
                Intent lockServiceIntent = new Intent(context,
                        LockOverlayService.class);
                // Stopping first matters. LockOverlayService inflates and adds a new view on every
                // start and keeps only the newest one. Restarting a running instance would leave
                // an earlier overlay it can no longer remove.
                context.stopService(lockServiceIntent);
                // Show the instructions for unlocking the device
                context.startService(lockServiceIntent);

                // show the notification to the user
                NotificationController notificationController = NotificationController
                        .getInstance(context);
                notificationController.showDeviceLockedByAdminNotification();


                LogUtil.d(TAG, "Device has been locked by admin. Re-registering receiver");
                // Unregister then register, so the user-present receiver is active while the
                // device stays locked by the admin.
                LighthouseApplication.unRegisterUserPresentReceiver(this.getApplicationContext());
                LighthouseApplication.registerUserPresentReceiver(this.getApplicationContext());
            }

            lighthouseImpl.startHeartbeat();
            securityImpl.startPolicyTimer();

            LogUtil.d(TAG, "Starting job polling");
            lighthouseImpl.startJobPolling();

            // The incremental build string changes with each OS build. A matching saved value
            // allows an incremental update. A missing or different value wipes the inventory
            // database and rebuilds it in full.
            String currentOSVersion = Build.VERSION.INCREMENTAL;
            String savedOSVersion = sharedPref.getString("os_version", null);

            // if we have already saved OS version and the version numbers match, then update only the new apps
            if (null != savedOSVersion && savedOSVersion.equalsIgnoreCase(currentOSVersion)) {
                lighthouseImpl.updateSoftwareInventoryFromBoot();
            } else {
                // let's reset the DB and fetch full app list from scratch
                lighthouseImpl.deleteSoftwareInventoryDatabase();
                lighthouseImpl.getSoftwareInventory();
            }

        }
        // this runs even if not enrolled
        this.sendUpdateEvent();
    }

    /**
     * Shows the lock overlay and the notification again on each screen-on while the device is
     * locked by the admin.
     */
    private void onScreenTurnedOn() {
        Context context = getApplicationContext();

        SecurePreferences sp = SecurePreferences.getInstance(context);
        LogUtil.d(TAG, "does have locked_by_admin: " + sp.contains("locked_by_admin"));

        boolean recentlyLockedByAdmin = sp.getBoolean("locked_by_admin", false);

        LogUtil.d(TAG, "recentlyLockedByAdmin: " + recentlyLockedByAdmin);
        if (recentlyLockedByAdmin) {
            LogUtil.d(TAG, "Screen turned on and has been locked by an admin");
            // send the user to the instructions screen
            LogUtil.d(TAG, "Show lock message");

            // if there's an existing instance of this running, make sure it is stopped.
            Intent lockServiceIntent = new Intent(context, LockOverlayService.class);
            context.stopService(lockServiceIntent);
            // Show the instructions for unlocking the device
            context.startService(lockServiceIntent);

            // show the notification to the user
            NotificationController notificationController = NotificationController.getInstance(context);
            notificationController.showDeviceLockedByAdminNotification();
        }
    }
    /**
     * When the user unlocks, the overlay is always stopped. If the admin lock is still set, the
     * unlock instructions are forced open. Otherwise the user-present receiver is unregistered, so
     * this handler stops being reached.
     */
    private void onUserPresent() {

        Context context = getApplicationContext();
        SecurePreferences sp = SecurePreferences.getInstance(context);
        boolean recentlyLockedByAdmin = sp.getBoolean("locked_by_admin", false);
        LogUtil.d(TAG, "recentlyLockedByAdmin: " + recentlyLockedByAdmin);

        Intent lockServiceIntent = new Intent(context, LockOverlayService.class);
        context.stopService(lockServiceIntent);


        if (recentlyLockedByAdmin) {
            LogUtil.d(TAG, "User present. Force them to set a new pin");
            Intent intent = new Intent(context,
                    AgentDeviceUnlockInstructionsActivity.class);
            // NEW_TASK is required to start an activity from a service context. CLEAR_TASK leaves
            // the instructions screen as the only activity in its task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("password_reset_message", context.getString(R.string.password_instructions));

            // force the interaction with the user
            context.startActivity(intent);


        } else {
            LighthouseApplication.unRegisterUserPresentReceiver(getApplicationContext());
        }
    }

}
