/*
 * Turns an incoming intent action into exactly one system security screen or one dialog, then
 * finishes. onCreate forwards its starting intent to onNewIntent only on a fresh start.
 * onNewIntent launches the encryption, device-admin activation or set-new-password screens for a
 * result, or shows the password-expiration or unauthorized-device dialog. onActivityResult passes
 * the outcome to SecurityPolicy or SecurityImpl and closes the activity. Password changes are
 * tracked through the shared LighthouseApplication.mIsPasswordChanged flag, which is cleared
 * before a password screen opens and read when it returns.
 */
package com.hp.apmagent.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.hp.apmagent.LighthouseApplication;
import com.hp.apmagent.R;
import com.hp.apmagent.controller.TPMController;
import com.hp.apmagent.impl.SecurityImpl;
import com.hp.apmagent.security.SecurityPolicy;
import com.hp.apmagent.utils.Constants;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.apmagent.utils.NotificationController;
import com.hp.apmagent.utils.SpannableStyleHelper;
import com.hp.dmapplib.utils.LogUtil;
import com.hp.lhagent.data.security.SecurePreferences;

@Deprecated
public class AgentSecurity extends AbstractActivity {

    private static final String TAG = AgentSecurity.class.getSimpleName();

    /**
     * Actions set by the static factories below; onNewIntent also compares against several literal
     * action strings.
     */
    private static final String ACTION_PASSWORD_EXPIRING_EXPIRED = "passwordExpiringOrExpired";
    private static final String ACTION_DEVICE_UNAUTHORIZED = "deviceUnauthorized";

    /**
     * Each expiration intent carries only one of these extras; the missing one reads as false.
     */
    private static final String EXTRA_PASSWORD_EXPIRING = "EXPIRING";
    private static final String EXTRA_PASSWORD_EXPIRED = "EXPIRED";

    /**
     * Request codes that onActivityResult switches on to decide what to report back.
     */
    private static final int ENCRYPTION_REQUEST_CODE = 3;
    private static final int CHANGE_PASSWORD_REQUEST_CODE = 4;
    private static final int CHANGE_ADMIN_PASSWORD_REQUEST_CODE = 5;
    /**
     * 86,400,000 ms per day; the long suffix on the last factor makes the final product a long.
     */
    private static final long MSEC_TO_DAYS = 1000 * 60 * 60 * 24l;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.d(TAG, "Into onCreate()");
        super.onCreate(savedInstanceState);

        // A non-null bundle means the activity is being recreated, so skipping onNewIntent avoids
        // launching the same screen or dialog a second time.
        if (savedInstanceState == null) {
            Intent intent = getIntent();

            if (intent != null) {
                onNewIntent(intent);
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        LogUtil.d(TAG, new StringBuilder().append("Into onActivityResult() method with requestCode : ").append(requestCode).append(" resultCode : ").append(resultCode).toString());

        // Every request code, including DEVICE_ADMIN_ACTIVATION_REQUEST handled by default,
        // ends in finish() below. The activity lives only as long as the screen it launched.
        switch (requestCode) {
            case ENCRYPTION_REQUEST_CODE:
                // resultCode is not checked, so the password-change flow continues however the
                // encryption screen closed.
                SecurityPolicy.getInstance(this).proceedChangePasswordProcess();

                break;
            case CHANGE_PASSWORD_REQUEST_CODE:
                // status is true only when something set mIsPasswordChanged after the
                // changePassword branch cleared it. The flag is reset so the next request starts
                // from false, and the shared flag alone decides the status reported.
                boolean status = false;
                if (LighthouseApplication.mIsPasswordChanged) {
                    status = true;
                    LighthouseApplication.mIsPasswordChanged = false;
                }

                SecurityImpl.getInstance(this).updateChangePasswordStatus(this, status);

                break;

            case CHANGE_ADMIN_PASSWORD_REQUEST_CODE:
                // An admin password change reports nothing; the flag is only reset.
                if (LighthouseApplication.mIsPasswordChanged) {
                    LighthouseApplication.mIsPasswordChanged = false;
                }

                break;

            default:
                break;
        }

        finish();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        LogUtil.d(TAG, new StringBuilder().append("New Intent. Action = ").append(intent.getAction()).toString());
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("launchEncryptionActivity")) {
                LogUtil.d(TAG, "Launching Encryption Settings Activity");

                Intent launchIntent = new Intent(DevicePolicyManager.ACTION_START_ENCRYPTION);
                startActivityForResult(launchIntent, ENCRYPTION_REQUEST_CODE);
            } else if (intent.getAction().equals("launchDeviceAdminActivity")) {
                LogUtil.d(TAG, "Launching DeviceAdmin Activity");
                SecurePreferences securePrefs = SecurePreferences.getInstance(this);
                // Values read from SecurePreferences default to empty, which the branches below
                // treat as absent.
                String companyName = securePrefs.getString("org_display_name", "");
                LogUtil.d(TAG, new StringBuilder().append("companyName:").append(companyName).toString());

                // The owner email is used as the user name, with the display name as a fallback
                // when no email is stored.
                String userName = securePrefs.getString("owner_email", "");
                if(TextUtils.isEmpty(userName)) {
                    userName = securePrefs.getString("user_display_name", "");
                }
                LogUtil.d(TAG, new StringBuilder().append("userName:").append(userName).toString());

                Intent launchIntent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                CharSequence text = null;
                String title;
                SpannableStyleHelper ssh = new SpannableStyleHelper();
                // Order of the explanation text: the parent flag wins and formats the msp name,
                // msp email and company. Otherwise, a company plus a user name give the
                // with-company text, and a user name alone gives the shorter text. With no user
                // name, text stays null.
                boolean is_parent_key_exist = securePrefs.getBoolean("parent", false);
                String parent_company_contact_us_name = securePrefs.getString("msp_name", "");
                String parent_company_contact_us_email = securePrefs.getString("msp_email", "");

                if(true == is_parent_key_exist){
                    String format = getResources().getString(R.string.provision_dialog_title_with_managed_company);
                    text = ssh.bold(ssh.large_text(this, String.format(format,parent_company_contact_us_name, parent_company_contact_us_email, companyName)));
                } else if (!TextUtils.isEmpty(companyName) && !TextUtils.isEmpty(userName)) {
                    title = getResources().getString(R.string.provision_dialog_title_with_company);
                    text = ssh.bold(ssh.large_text(this, String.format(title, userName, companyName)));
                } else if( !TextUtils.isEmpty(userName)){
                    title = getResources().getString(R.string.provision_dialog_title_without_company);
                    text = ssh.bold(ssh.large_text(this, String.format(title, userName)));
                }
                LogUtil.d(TAG, new StringBuilder().append("text:").append(text).toString());
                // Without text, the system activation screen opens with no explanation extra.
                if (!TextUtils.isEmpty(text))
                    launchIntent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, text);

                // Names the admin component to activate, taken from the shared
                // LighthouseApplication.sDeviceAdmin.
                launchIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, LighthouseApplication.sDeviceAdmin);
                // This request code has no case of its own in onActivityResult, so its result only
                // finishes the activity.
                startActivityForResult(launchIntent, Constants.DEVICE_ADMIN_ACTIVATION_REQUEST);

            } else if (intent.getAction().equals(ACTION_PASSWORD_EXPIRING_EXPIRED)) {

                // If neither extra is true, nothing is shown and the intent falls through to
                // super.onNewIntent.
                boolean passwordExpiring = intent.getBooleanExtra(EXTRA_PASSWORD_EXPIRING,
                        false);
                boolean passwordExpired = intent.getBooleanExtra(EXTRA_PASSWORD_EXPIRED, false);

                if (passwordExpiring || passwordExpired) {

                    FragmentManager fm = getFragmentManager();
                    // The tag lookup stops a repeated intent from stacking a second dialog on the
                    // first.
                    if (fm.findFragmentByTag("password_expiration") == null) {
                        PasswordExpirationDialog dialog = PasswordExpirationDialog
                                .newInstance(passwordExpired);
                        dialog.show(fm, "password_expiration");
                    }
                    // We do not remove Activity after dialog is shown since we
                    // check if dialog is showing, before showing it again (when
                    // Activity is resumed)
                    return;
                }
            } else if ("changePassword".equals(intent.getAction())) {
                // Cleared just before launch, so the result handler sees true only for a change
                // made during this password screen.
                LighthouseApplication.mIsPasswordChanged = false;
                Intent newPasswordIntent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
                startActivityForResult(newPasswordIntent, CHANGE_PASSWORD_REQUEST_CODE);
            } else if (ACTION_DEVICE_UNAUTHORIZED.equals(intent.getAction())) {
                FragmentManager fm = getFragmentManager();
                if (fm.findFragmentByTag("deviceUnauthorized") == null) {
                    DeviceUnauthorizedDialog dialog = DeviceUnauthorizedDialog.newInstance();
                    dialog.show(fm, "deviceUnauthorized");
                }
                // We do not remove Activity after dialog is shown since we
                // check if dialog is showing, before showing it again (when
                // Activity is resumed)
                return;
            } else if ("changeAdminPassword".equals(intent.getAction())) {
                // Cleared for the same reason as in changePassword; onActivityResult resets it
                // again when the screen returns.
                LighthouseApplication.mIsPasswordChanged = false;
                Intent newPasswordIntent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
                startActivityForResult(newPasswordIntent, CHANGE_ADMIN_PASSWORD_REQUEST_CODE);
            }

        }

        super.onNewIntent(intent);
    }

    /**
     * Builds the intent for the expiration dialog: true sets the EXPIRED extra, false the EXPIRING
     * one. FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it.
     */
    public static Intent getPasswordExpirationIntent(Context context, boolean passwordExpired) {
        final Intent intent = new Intent(context, AgentSecurity.class);
        intent.setAction(ACTION_PASSWORD_EXPIRING_EXPIRED);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(passwordExpired ? EXTRA_PASSWORD_EXPIRED : EXTRA_PASSWORD_EXPIRING, true);
        return intent;
    }

    /**
     * The action alone selects the unauthorized-device dialog; no extras are needed.
     */
    public static Intent getDeviceUnauthorizationIntent(Context context) {
        final Intent intent = new Intent(context, AgentSecurity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(ACTION_DEVICE_UNAUTHORIZED);
        return intent;
    }

    /**
     * Warns that the password will expire or has expired. OK opens the system set-password screen,
     * and OK, Cancel and Back all end the host activity.
     */
    public static class PasswordExpirationDialog extends DialogFragment implements
            DialogInterface.OnClickListener {

        private static final String BUNDLE_KEY_EXPIRED = "expired";

        /**
         * The expired flag travels in the arguments Bundle, so it survives fragment recreation.
         */
        public static PasswordExpirationDialog newInstance(boolean passwordExpired) {
            final PasswordExpirationDialog dialog = new PasswordExpirationDialog();
            Bundle b = new Bundle();
            b.putBoolean(BUNDLE_KEY_EXPIRED, passwordExpired);
            dialog.setArguments(b);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            boolean expired = getArguments().getBoolean(BUNDLE_KEY_EXPIRED);

            Context context = getActivity();

            final int titleId;
            if (expired) {
                titleId = R.string.password_expired_dialog_title;
            } else {
                titleId = R.string.password_expire_warning_dialog_title;
            }

            // The remaining-time text is computed in every case but is only used for the warning;
            // an expired dialog always shows the expired content. An empty string falls back to
            // the generic warning text.
            String expiringString = calculateExpiryTimeLeft();
            final String expiryStringToShown;
            if (!TextUtils.isEmpty(expiringString)) {
                expiryStringToShown = context
                        .getString(R.string.password_expire_warning_dialog_time_period_content_fmt,
                                expiringString);
            } else {
                expiryStringToShown = context
                        .getString(R.string.password_expire_warning_dialog_content_fmt);
            }

            final String contentText = expired ? context
                    .getString(R.string.password_expired_dialog_content_fmt) : expiryStringToShown;

            AlertDialog.Builder builder = new AlertDialog.Builder(context,
                    AlertDialog.THEME_HOLO_LIGHT);

            builder.setTitle(titleId);
            builder.setIconAttribute(android.R.attr.alertDialogIcon);
            builder.setMessage(contentText);

            builder.setPositiveButton(android.R.string.ok, this);
            builder.setNegativeButton(android.R.string.cancel, this);

            AlertDialog dialog = builder.create();

            // Touches outside the dialog do not close it; Back is handled by the key listener
            // below.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                    boolean consumed = false;
                    // Back finishes the host activity and is consumed; all other keys pass through
                    // unhandled.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // Back was pressed, cancel the dialog
                        AgentSecurity activity = (AgentSecurity) getActivity();
                        activity.finish();
                        consumed = true;
                    }

                    return consumed;
                }
            });
            return dialog;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

            // Dismisses, then finishes the activity for either button. The password screen opened
            // on OK is started without a result, so onActivityResult does not run for it.
            dismiss();
            AgentSecurity activity = (AgentSecurity) getActivity();
            if (which == DialogInterface.BUTTON_POSITIVE) {
                Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
                activity.startActivity(intent);
            }

            activity.finish();
        }

        /**
         * getPasswordExpiration returns an absolute time in ms, or 0 when none is set. A time 2.5
         * days ahead leaves 216,000,000 ms, which integer division by 86,400,000 truncates to 2
         * days and the in-days text. A time 5 hours ahead truncates to 0 and picks the today text.
         * No expiration gives an empty string.
         */
        public String calculateExpiryTimeLeft() {
            final int passwordExpiration;
            long expirationMsec = 0;
            DevicePolicyManager dpm = (DevicePolicyManager) getActivity().getApplicationContext()
                    .getSystemService(Context.DEVICE_POLICY_SERVICE);
            String messageToDisplay = "";
            // Without a DevicePolicyManager both values stay at their defaults and the method
            // returns the empty string.
            if (dpm != null) {
                expirationMsec = dpm.getPasswordExpiration(LighthouseApplication.sDeviceAdmin);
                LogUtil.d(TAG, "calculateExpiryTimeLeft expirationMsec = " + expirationMsec);
                LogUtil.d(TAG, "calculateExpiryTimeLeft System.currentTimeMillis() = "
                        + System.currentTimeMillis());
                if (expirationMsec > 0) {
                    expirationMsec = expirationMsec - System.currentTimeMillis();
                    passwordExpiration = (int) (expirationMsec / (MSEC_TO_DAYS));
                } else {
                    passwordExpiration = 0;
                }
            } else {
                passwordExpiration = 0;
            }

            LogUtil.d(TAG, "calculateExpiryTimeLeft passwordExpiration : " + passwordExpiration);

            if (passwordExpiration != 0) {
                messageToDisplay = getActivity().getApplicationContext().getString(
                        R.string.policy_password_expire_in_days, passwordExpiration);
            } else if (expirationMsec > 0) {
                messageToDisplay = getActivity().getApplicationContext().getString(
                        R.string.policy_password_expire_today);
            }

            return messageToDisplay;
        }
    }

    /**
     * Blocking notice that the device is unauthorized. OK clears its notification, logs out and
     * restarts before the activity closes.
     */
    public static class DeviceUnauthorizedDialog extends DialogFragment implements
            DialogInterface.OnClickListener {

        public static DeviceUnauthorizedDialog newInstance() {
            final DeviceUnauthorizedDialog dialog = new DeviceUnauthorizedDialog();
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Context context = getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(context,
                    AlertDialog.THEME_HOLO_LIGHT);

            final String contentString = context
                    .getString(R.string.unauthorized_device_dialog_contnet);

            builder.setIconAttribute(android.R.attr.alertDialogIcon);
            builder.setTitle(R.string.unauthorized_device_title);

            builder.setIconAttribute(android.R.attr.alertDialogIcon);
            builder.setMessage(contentString);

            builder.setPositiveButton(android.R.string.ok, this);

            final AlertDialog dialog = builder.create();

            dialog.setCanceledOnTouchOutside(false);
            // The dialog is not cancelable and Back is swallowed, so OK is the only way to leave
            // it.
            dialog.setCancelable(false);

            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                    // Returning true consumes Back; other keys go on to default handling.
                    return keyCode == KeyEvent.KEYCODE_BACK;
                }
            });

            return dialog;
        }

        /**
         * Finishes the host activity on any dismissal; the null check covers a dismissal after the
         * fragment has detached from it.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);

            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

            AgentSecurity activity = (AgentSecurity) getActivity();

            if (which == DialogInterface.BUTTON_POSITIVE) {

                // Cancels the unauthorized-device notification, logs out through TPMController,
                // then calls LighthouseUtils.restartTPM with the application context.
                NotificationController.getInstance(getActivity()).cancelNotification(NotificationController.NOTIFICATION_ID_DEVICE_UNAUTHORIZED);

                TPMController.getInstance(activity).logOut();

                LighthouseUtils.restartTPM(activity.getApplicationContext());
            }

            // Finishes after any button, though OK is the only button set.
            activity.finish();
        }
    }
}
