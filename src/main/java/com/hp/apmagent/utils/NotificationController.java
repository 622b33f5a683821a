/*
 * Posts and cancels the agent's status-bar notifications through one shared
 * NotificationManagerCompat. Callers get the single instance from getInstance, then call a show
 * method for each situation: password expiry, unauthorized device, apps ready to install, device
 * locked by an administrator, and security policies needing a password or encryption. Each show
 * method uses one fixed ID both as the notification ID and as the PendingIntent request code, so
 * posting again replaces the earlier notification and its tap action instead of stacking a second
 * one. The cancel methods remove notifications by those same IDs.
 */
package com.hp.apmagent.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.hp.apmagent.R;
import com.hp.apmagent.activity.AgentDeviceUnlockInstructionsActivity;
import com.hp.apmagent.activity.AgentSecurity;
import com.hp.apmagent.activity.AppGoldListActivity;
import com.hp.apmagent.activity.MandatoryAppGoldListActivity;
import com.hp.apmagent.model.lpolicy.AppCatalogItem;

public class NotificationController {
    /**
     * IDs 3 to 9 are public so other classes can pass them to cancelNotification,
     * cancelNotifications or showLighthouseNotification; every ID in this class is distinct, and
     * reusing one would make two notifications replace each other.
     */
    public static final int NOTIFICATION_ID_LIGHTHOUSE_ALARM = 3;
    public static final int NOTIFICATION_ID_LIGHTHOUSE_LOCK = 4;
    public static final int NOTIFICATION_ID_DEVICE_UNAUTHORIZED = 5;
    public static final int NOTIFICATION_ID_APP_GOLD_LIST = 6;
    public static final int NOTIFICATION_ID_DEVICE_LOCKED_ADMIN = 7;
    public static final int NOTIFICATION_ID_SECURITY_POLICY_PASSWORD=8;
    public static final int NOTIFICATION_ID_SECURITY_POLICY_ENCRYPTION=9;

    /**
     * IDs 1 and 2 are used only inside this class, by the password-expiry show methods and
     * cancelPasswordExpireNotifications.
     */
    private static final int NOTIFICATION_ID_PASSWORD_EXPIRING = 1;
    private static final int NOTIFICATION_ID_PASSWORD_EXPIRED = 2;

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static NotificationController sInstance;
    private final Context mContext;

    private final NotificationManagerCompat mNotificationManagerCompat;

    /**
     * Package-private, so code outside the package goes through getInstance; the manager is bound
     * once to the given context.
     */
    NotificationController(Context context) {
        mContext = context;
        mNotificationManagerCompat = NotificationManagerCompat.from(context);
    }

    /**
     * Synchronized so two threads calling first at the same moment cannot create two instances.
     * The argument is converted to its application context before the null check, so the singleton
     * holds an application context rather than an activity; after the first call the argument is
     * used only for that conversion, and a null argument throws NullPointerException.
     */
    public static synchronized NotificationController getInstance(Context context) {
        context = context.getApplicationContext();

        if (sInstance == null) {
            sInstance = new NotificationController(context);
        }

        return sInstance;
    }

    public void showPasswordExpiringNotification() {
        // The same ID serves as request code here and in notify below; with FLAG_UPDATE_CURRENT a
        // second call updates the existing PendingIntent's extras instead of creating another.
        int requestCode = NOTIFICATION_ID_PASSWORD_EXPIRING;
        Intent resultIntent = AgentSecurity.getPasswordExpirationIntent(mContext, false);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, requestCode,
                resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String message = mContext.getString(R.string.notification_password_expiring_content);
        String title = mContext.getString(R.string.notification_password_expiring_title);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(resultPendingIntent)
                .setColor(mContext.getResources().getColor(R.color.hp_blue))
                .setPriority(Notification.PRIORITY_HIGH)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.notification);

        mNotificationManagerCompat.notify(requestCode, builder.build());
    }

    public void showPasswordExpiredNotification() {
        // Differs from the expiring variant only in ID, strings and the true flag passed to
        // getPasswordExpirationIntent; both use high priority and public lock-screen visibility.
        int requestCode = NOTIFICATION_ID_PASSWORD_EXPIRED;
        Intent resultIntent = AgentSecurity.getPasswordExpirationIntent(mContext, true);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, requestCode,
                resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String message = mContext.getString(R.string.notification_password_expired_content);
        String title = mContext.getString(R.string.notification_password_expired_title);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(resultPendingIntent)
                .setColor(mContext.getResources().getColor(R.color.hp_blue))
                .setPriority(Notification.PRIORITY_HIGH)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.notification);
        mNotificationManagerCompat.notify(requestCode, builder.build());
    }

    /**
     * Cancelling an ID that is not showing has no effect, so this is harmless when neither
     * notification is posted.
     */
    public void cancelPasswordExpireNotifications() {
        cancelNotification(NOTIFICATION_ID_PASSWORD_EXPIRED);
        cancelNotification(NOTIFICATION_ID_PASSWORD_EXPIRING);
    }

    public void cancelNotification(int notificationId) {
        mNotificationManagerCompat.cancel(notificationId);
    }

    /**
     * A null array throws NullPointerException; an empty array cancels nothing.
     */
    public void cancelNotifications(int[] notificationIds) {
        int length = notificationIds.length;
        for (int i = 0; i < length; i++) {
            cancelNotification(notificationIds[i]);
        }
    }

    /**
     * Removes every notification this app has posted, not only the IDs declared here.
     */
    public void cancelAll() {
        mNotificationManagerCompat.cancelAll();
    }

    /**
     * Generic low-priority message with no tap action. Any notification already under
     * notificationId is cancelled first, so the new one is posted fresh rather than updated in
     * place; it is marked auto-cancel.
     */
    public void showLighthouseNotification(int notificationId, String title, String message) {
        mNotificationManagerCompat.cancel(notificationId);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.notification)
                .setColor(mContext.getResources().getColor(R.color.hp_blue))
                .setPriority(Notification.PRIORITY_LOW)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setColor(mContext.getResources().getColor(R.color.hp_blue));
        mNotificationManagerCompat.notify(notificationId, builder.build());
    }

    /**
     * Shows only a title, with no content text.
     */
    public void showDeviceUnauthorizedNotification() {
        int requestCode = NOTIFICATION_ID_DEVICE_UNAUTHORIZED;
        Intent resultIntent = AgentSecurity.getDeviceUnauthorizationIntent(mContext);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, requestCode,
                resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String title = mContext.getString(R.string.unauthorized_device_title);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setContentTitle(title)
                .setContentIntent(resultPendingIntent)
                .setColor(mContext.getResources().getColor(R.color.hp_blue))
                .setPriority(Notification.PRIORITY_HIGH)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.notification);

        Notification notification = builder.build();
        // Setting FLAG_AUTO_CANCEL on the built notification has the same effect as
        // setAutoCancel(true) on the builder: a tap both opens the intent and dismisses the
        // notification.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        mNotificationManagerCompat.notify(requestCode, notification);
    }

    public void showAppGoldListNotification() {

        final int NOTIFICATION_ID = NOTIFICATION_ID_APP_GOLD_LIST;
        Intent resultIntent;
        int appsReadyToInstallList;
        // When optional apps are enabled the tap opens the full gold-list screen, otherwise the
        // mandatory-only screen, and the count is read from the AppCatalogItem counter chosen in
        // the same branch.
        if (LighthouseUtils.isOptionalAppsEnabled(mContext) == true) {
            resultIntent = AppGoldListActivity.getAppGoldListIntent(mContext);
            appsReadyToInstallList = AppCatalogItem.getNoOfMandatoryAppsReadyToInstall(mContext);
        } else {
            resultIntent = MandatoryAppGoldListActivity.getMandatoryAppGoldListIntent(mContext);
            appsReadyToInstallList = AppCatalogItem.getNoOfAppsReadyToInstall(mContext);
        }

        // The PendingIntent is built even when the count turns out to be zero and nothing is
        // posted.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, NOTIFICATION_ID,
                resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // A count of zero or less removes any existing gold-list notification, so it disappears
        // once nothing is left to install.
        if (appsReadyToInstallList <= 0) {
            cancelNotification(NOTIFICATION_ID_APP_GOLD_LIST);
        } else {

            String title;
            // Exactly one app uses the singular title; any other positive count uses the plural
            // one, so a count of 3 formats the plural string with 3 as its argument.
            if (appsReadyToInstallList == 1) {
                title = mContext.getString(R.string.new_apps_ready_to_install_notification_title_singular,
                        appsReadyToInstallList);
            } else {
                title = mContext.getString(R.string.new_apps_ready_to_install_notification_title,
                        appsReadyToInstallList);
            }
            String message = mContext.getString(R.string.new_apps_ready_to_install_notification_subtext);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setColor(mContext.getResources().getColor(R.color.hp_blue))
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setOngoing(true)
                    .setTicker(message)
                    .setContentIntent(resultPendingIntent)
                    .setSmallIcon(R.drawable.notification);

            // Marked ongoing, so the user cannot swipe it away; it stays until this method finds
            // no apps or a cancel call removes it.
            mNotificationManagerCompat.notify(NOTIFICATION_ID, builder.build());
        }
    }

    public void showDeviceLockedByAdminNotification(){
        final int NOTIFICATION_ID = NOTIFICATION_ID_DEVICE_LOCKED_ADMIN;
        String title = mContext.getResources().getString(R.string.device_locked_title);
        String message = mContext.getResources().getString(R.string.device_locked_message);
        // NEW_TASK is required to start an activity from a non-activity context such as the
        // application context held here; CLEAR_TASK makes the instructions screen start in a fresh
        // task.
        Intent intent = new Intent(mContext, AgentDeviceUnlockInstructionsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The text travels in the password_reset_message extra; the policy notification below puts
        // a different text under the same key.
        intent.putExtra("password_reset_message", mContext.getString(R.string.password_instructions));
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, NOTIFICATION_ID,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
        // VISIBILITY_SECRET keeps this notification off the lock screen; the LED blinks white, 250
        // ms on and 500 ms off, and setOngoing keeps it from being swiped away.
        builder.setSmallIcon(R.drawable.notification)
                .setColor(mContext.getResources().getColor(R.color.hp_blue))
                .setContentTitle(title)
                .setContentText(message)
                .setLights(Color.WHITE, 250, 500)
                .setPriority(Notification.PRIORITY_HIGH)
                .setOngoing(true)
                .setVisibility(Notification.VISIBILITY_SECRET)
                .setContentIntent(pendingIntent);

        mNotificationManagerCompat.notify(NOTIFICATION_ID, builder.build());
    }

    public void showSecurityPolicyPasswordNotification(){
        final int NOTIFICATION_ID = NOTIFICATION_ID_SECURITY_POLICY_PASSWORD;
        Intent intent = new Intent(mContext, AgentDeviceUnlockInstructionsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Opens the same instructions screen as the device-locked notification with a
        // policy-specific message, while the title and text reuse the password-expiring strings.
        intent.putExtra("password_reset_message", mContext.getString(R.string.password_instructions_policy));
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, NOTIFICATION_ID,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String message = mContext.getString(R.string.notification_password_expiring_content);
        String title = mContext.getString(R.string.notification_password_expiring_title);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setColor(mContext.getResources().getColor(R.color.hp_blue))
                .setPriority(Notification.PRIORITY_HIGH)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setSmallIcon(R.drawable.notification);

        mNotificationManagerCompat.notify(NOTIFICATION_ID, builder.build());
    }

    public void showSecurityPolicyRequireEncryptionNotification(){
        final int NOTIFICATION_ID = NOTIFICATION_ID_SECURITY_POLICY_ENCRYPTION;
        Intent intent = new Intent(mContext, AgentSecurity.class);
        // The custom action is part of the intent's identity, keeping this PendingIntent apart
        // from other AgentSecurity intents; setFlags replaces any earlier flags with
        // FLAG_ACTIVITY_NEW_TASK alone.
        intent.setAction("launchEncryptionActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, NOTIFICATION_ID,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String message = mContext.getString(R.string.encryption_notification_message);
        String title = mContext.getString(R.string.encryption_notification_title);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setContentText(message)
                .setContentTitle(title)
                .setColor(mContext.getResources().getColor(R.color.hp_blue))
                .setPriority(Notification.PRIORITY_HIGH)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setSmallIcon(R.drawable.notification);

        // Ongoing, so it remains until cancelled by its ID or by cancelAll.
        mNotificationManagerCompat.notify(NOTIFICATION_ID, builder.build());
    }
}
