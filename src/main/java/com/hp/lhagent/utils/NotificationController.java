/*
 * Posts and cancels the agent's status notifications through NotificationManagerCompat, held by
 * one shared instance built from the application context. Each show method picks a fixed id,
 * builds an Intent for the screen to open, wraps it in a PendingIntent whose request code is that
 * same id, and posts the notification under the id. Because ids are fixed per kind, showing a kind
 * again replaces the earlier one, and the cancel methods remove notifications by the same ids.
 * Most kinds use high priority and public visibility; the lock notification is hidden on a secure
 * lock screen.
 */
package com.hp.lhagent.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.hp.lhagent.R;
import com.hp.lhagent.activity.AgentDeviceUnlockInstructionsActivity;
import com.hp.lhagent.activity.AgentSecurity;
import com.hp.lhagent.activity.AppGoldListActivity;
import com.hp.lhagent.activity.MandatoryAppGoldListActivity;
import com.hp.lhagent.model.lpolicy.AppCatalogItem;

public class NotificationController {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static NotificationController sInstance;

    /**
     * Ids 1 to 9 are distinct, and each also serves as the PendingIntent request code, so the
     * pending intents of different kinds stay separate.
     */
    private static final int NOTIFICATION_ID_PASSWORD_EXPIRING = 1;

    private static final int NOTIFICATION_ID_PASSWORD_EXPIRED = 2;

    /**
     * The public ids are passed in by callers, for example to showLighthouseNotification or
     * cancelNotification.
     */
    public static final int NOTIFICATION_ID_LIGHTHOUSE_ALARM = 3;
    
    public static final int NOTIFICATION_ID_LIGHTHOUSE_LOCK = 4;

    public static final int NOTIFICATION_ID_DEVICE_UNAUTHORIZED = 5 ;

    public static final int NOTIFICATION_ID_APP_GOLD_LIST = 6;

    public static final int NOTIFICATION_ID_DEVICE_LOCKED_ADMIN = 7;

    public static final int NOTIFICATION_ID_SECURITY_POLICY_PASSWORD = 8;

    public static final int NOTIFICATION_ID_SECURITY_POLICY_ENCRYPTION = 9;

    private final Context mContext;

    private final NotificationManagerCompat mNotificationManagerCompat;

    /**
     * Package-private, so code outside the package must go through getInstance.
     */
    NotificationController(Context context) {
        mContext = context;
        mNotificationManagerCompat = NotificationManagerCompat.from(context);
    }

    /**
     * Synchronized so two threads cannot each create an instance. The application context is
     * stored rather than the caller's, so an activity passed in is not kept alive by the
     * singleton; after the first call, the context serves only this lookup.
     */
    public static synchronized NotificationController getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (sInstance == null) {
            sInstance = new NotificationController(applicationContext);
        }
        return sInstance;
    }

    public void showPasswordExpiringNotification() {
        final int notificationId = NOTIFICATION_ID_PASSWORD_EXPIRING;
        // Passes false here and true in showPasswordExpiredNotification, which is the only
        // difference between the intents the two methods build.
        Intent intent = AgentSecurity.getPasswordExpirationIntent(mContext, false);
        // FLAG_UPDATE_CURRENT keeps an existing pending intent with this request code but replaces
        // its extras with those of the new intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        String content = mContext.getString(R.string.notification_password_expiring_content);
        String title = mContext.getString(R.string.notification_password_expiring_title);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext).setContentTitle(title).setContentText(content).setContentIntent(pendingIntent).setColor(
                        mContext.getResources().getColor(R.color.hp_blue)).setPriority(NotificationCompat.PRIORITY_HIGH).setVisibility(
                        NotificationCompat.VISIBILITY_PUBLIC).setSmallIcon(R.drawable.notification);
        mNotificationManagerCompat.notify(notificationId, builder.build());
    }

    public void showPasswordExpiredNotification() {
        final int notificationId = NOTIFICATION_ID_PASSWORD_EXPIRED;
        Intent intent = AgentSecurity.getPasswordExpirationIntent(mContext, true);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        String content = mContext.getString(R.string.notification_password_expired_content);
        String title = mContext.getString(R.string.notification_password_expired_title);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext).setContentTitle(title).setContentText(content).setContentIntent(pendingIntent).setColor(
                        mContext.getResources().getColor(R.color.hp_blue)).setPriority(NotificationCompat.PRIORITY_HIGH).setVisibility(
                        NotificationCompat.VISIBILITY_PUBLIC).setSmallIcon(R.drawable.notification);
        mNotificationManagerCompat.notify(notificationId, builder.build());
    }

    /**
     * Clears both password notifications, whichever of them is showing.
     */
    public void cancelPasswordExpireNotifications() {
        mNotificationManagerCompat.cancel(NOTIFICATION_ID_PASSWORD_EXPIRED);
        mNotificationManagerCompat.cancel(NOTIFICATION_ID_PASSWORD_EXPIRING);
    }

    public void cancelNotification(int notificationId) {
        mNotificationManagerCompat.cancel(notificationId);
    }

    /**
     * The array must be non-null; an empty one cancels nothing.
     */
    public void cancelNotifications(int[] notificaitonIds) {
        for (int i = 0; i < notificaitonIds.length; i++) {
            cancelNotification(notificaitonIds[i]);
        }

    }

    public void cancelAll() {
        mNotificationManagerCompat.cancelAll();
    }

    public void showLighthouseNotification(int notificationId, String title, String msg) {
        // Cancelling first removes any notification under this id before posting, instead of
        // updating it in place.
        mNotificationManagerCompat.cancel(notificationId);
        // No content intent is attached, and low priority makes this kind less prominent than the
        // others.
        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(mContext).setContentTitle(title).setContentText(msg).setAutoCancel(true).setSmallIcon(
                R.drawable.notification).setColor(mContext.getResources().getColor(
                R.color.hp_blue)).setPriority(NotificationCompat.PRIORITY_LOW).setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setColor(
                mContext.getResources().getColor(R.color.hp_blue));
        mNotificationManagerCompat.notify(notificationId, mNotifyBuilder.build());
    }

    public void showDeviceUnauthorizedNotification() {
        final int notificationId = NOTIFICATION_ID_DEVICE_UNAUTHORIZED;
        Intent intent = AgentSecurity.getDeviceUnauthorizationIntent(mContext);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        String title = mContext.getString(R.string.unauthorized_device_title);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext).setContentTitle(title).setContentIntent(pendingIntent).setColor(
                        mContext.getResources().getColor(R.color.hp_blue)).setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setSmallIcon(R.drawable.notification);
        Notification notification = builder.build();
        // Setting FLAG_AUTO_CANCEL on the built notification has the same effect as setAutoCancel
        // on the builder: tapping removes the notification.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManagerCompat.notify(notificationId, notification);
    }

    /**
     * When optional apps are enabled the notification opens the app gold list,
     * otherwise the mandatory app gold list.
     */
    public void showAppGoldListNotification() {
        final int notificationId = NOTIFICATION_ID_APP_GOLD_LIST;
        Intent intent;
        int noOfAppCatalogItemsToInstall;
        // The branch picks both the screen to open and the counting method that supplies the
        // number shown in the title.
        if(true == LighthouseUtils.isOptionalAppsEnabled(mContext)){
             intent = AppGoldListActivity.getAppGoldListIntent(mContext);
             noOfAppCatalogItemsToInstall = AppCatalogItem.getNoOfMandatoryAppsReadyToInstall(mContext);
        } else {
            intent = MandatoryAppGoldListActivity.getMandatoryAppGoldListIntent(mContext);
            noOfAppCatalogItemsToInstall = AppCatalogItem.getNoOfAppsReadyToInstall(mContext);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, notificationId,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // A count of zero or less removes any existing gold list notification instead of posting
        // one, and the pending intent built above then goes unused.
        if (noOfAppCatalogItemsToInstall <= 0) {
            mNotificationManagerCompat.cancel(notificationId);
        } else {
            String title;
            // Example: a count of 1 uses the singular title, while 3 uses the plural one; both
            // format the count into the string.
            if (noOfAppCatalogItemsToInstall == 1) {
                title = mContext.getString(R.string.new_apps_ready_to_install_notification_title_singular,
                        noOfAppCatalogItemsToInstall);
            } else {
                title = mContext.getString(R.string.new_apps_ready_to_install_notification_title,
                        noOfAppCatalogItemsToInstall);
            }
            String smallTitle = mContext.getString(R.string.new_apps_ready_to_install_notification_subtext);
            // Ongoing, so the user cannot swipe it away; it stays until a later call finds no apps
            // to install or the id is cancelled.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext).setContentTitle(title).setContentText(smallTitle)
                    .setColor(mContext.getResources().getColor(R.color.hp_blue)).setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setOngoing(true)
                    .setTicker(smallTitle)
                    .setContentIntent(pendingIntent).setSmallIcon(R.drawable.notification);
            mNotificationManagerCompat.notify(notificationId, builder.build());
        }
    }

    public void showDeviceLockedByAdminNotification() {
        final int notificationId = NOTIFICATION_ID_DEVICE_LOCKED_ADMIN;
        String title = mContext.getResources().getString(R.string.device_locked_title);
        String content = mContext.getResources().getString(R.string.device_locked_message);

        // Intent for unlock activity
        Intent intent = new Intent(mContext, AgentDeviceUnlockInstructionsActivity.class);
        // NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TASK
        // makes the unlock screen the only activity in its task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The unlock screen reads its instructions from this extra; the policy password
        // notification passes a different string under the same key.
        intent.putExtra("password_reset_message",
                mContext.getString(R.string.password_instructions));
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
        // Lights blink 250 ms on and 500 ms off. VISIBILITY_SECRET keeps the notification off a
        // secure lock screen, and ongoing keeps the user from dismissing it.
        builder.setSmallIcon(R.drawable.notification)
                .setColor(mContext.getResources().getColor(R.color.hp_blue))
                .setContentTitle(title)
                .setContentText(content)
                .setLights(android.R.color.white, 250, 500)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(true)
                .setVisibility(Notification.VISIBILITY_SECRET)
                .setContentIntent(pendingIntent);

        mNotificationManagerCompat.notify(notificationId, builder.build());
    }

    public void showSecurityPolicyPasswordNotification() {
        final int notificationId = NOTIFICATION_ID_SECURITY_POLICY_PASSWORD;
        Intent intent = new Intent(mContext, AgentDeviceUnlockInstructionsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("password_reset_message",
                mContext.getString(R.string.password_instructions_policy));
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, notificationId,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Reuses the password expiring title and text; it differs from the device locked
        // notification in its strings, its id and its public visibility.
        String content = mContext.getString(R.string.notification_password_expiring_content);
        String title = mContext.getString(R.string.notification_password_expiring_title);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext).setContentTitle(title).setContentText(content)
                .setContentIntent(pendingIntent).setColor(mContext.getResources().getColor(R.color.hp_blue)).setPriority(NotificationCompat.PRIORITY_HIGH).setVisibility(
                        NotificationCompat.VISIBILITY_PUBLIC).setOngoing(true).setSmallIcon(R.drawable.notification);
        mNotificationManagerCompat.notify(notificationId, builder.build());
    }

    public void showSecurityPolicyRequireEncryptionNotification() {
        final int notificationId = NOTIFICATION_ID_SECURITY_POLICY_ENCRYPTION;
        Intent intent = new Intent(mContext, AgentSecurity.class);
        // AgentSecurity receives this action string, and setFlags replaces any earlier flags with
        // NEW_TASK alone.
        intent.setAction("launchEncryptionActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        String content = mContext.getString(R.string.encryption_notification_message);
        String title = mContext.getString(R.string.encryption_notification_title);

        // Ongoing, so it stays until id 9 is cancelled through cancelNotification or cancelAll.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext).setContentText(content).setContentTitle(title).setColor(
                        mContext.getResources().getColor(R.color.hp_blue)).setPriority(NotificationCompat.PRIORITY_HIGH).setVisibility(
                        NotificationCompat.VISIBILITY_PUBLIC).setContentIntent(pendingIntent).setOngoing(true).setSmallIcon(R.drawable.notification);
        mNotificationManagerCompat.notify(notificationId, builder.build());
    }
}
