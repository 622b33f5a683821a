/*
 * Turns action strings in incoming intents into system security screens or dialogs and then closes
 * itself. onNewIntent, also called from onCreate on a fresh launch, picks by action. It can start
 * device encryption, request device admin with an explanation built from SecurePreferences, show a
 * password expiry dialog, ask for a new password, or show an unauthorized-device dialog. Screens
 * started for a result come back to onActivityResult, which reports or clears the shared
 * LighthouseApplication password-changed flag and finishes the activity. The static intent
 * builders let other components start the expiry and unauthorized flows.
 */
package com.hp.lhagent.activity;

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

import com.hp.dmapplib.utils.LogUtil;
import com.hp.lhagent.LighthouseApplication;
import com.hp.lhagent.R;
import com.hp.lhagent.controller.TPMController;
import com.hp.lhagent.data.security.SecurePreferences;
import com.hp.lhagent.impl.SecurityImpl;
import com.hp.lhagent.security.SecurityPolicy;
import com.hp.lhagent.utils.LighthouseUtils;
import com.hp.lhagent.utils.NotificationController;
import com.hp.lhagent.utils.SpannableStyleHelper;

public class AgentSecurity extends AbstractActivity {

    private static final String TAG = AgentSecurity.class.getSimpleName();

    private static final String ACTION_PASSWORD_EXPIRING_EXPIRED = "passwordExpiringOrExpired";
    private static final String EXTRA_PASSWORD_EXPIRING = "EXPIRING";
    private static final String EXTRA_PASSWORD_EXPIRED = "EXPIRED";
    /**
     * Request codes tell onActivityResult which screen is returning. The device admin request uses
     * 9045, which none of its cases match, so that result only finishes the activity.
     */
    private static final int ENCRYPTION_REQUEST_CODE = 3;
    private static final int CHANGE_PASSWORD_REQUEST_CODE = 4;
    private static final int CHANGE_ADMIN_PASSWORD_REQUEST_CODE = 5;
    private static final String ACTION_DEVICE_UNAUTHORIZED = "deviceUnauthorized";
    /**
     * Milliseconds in one day, 24 × 60 × 60 × 1000, used to turn the time left before password
     * expiry into whole days.
     */
    private static final long MSEC_TO_DAYS = 86400000L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.d(TAG, "Into onCreate()");
        super.onCreate(savedInstanceState);

        // Only the first creation handles the launch intent. When the activity is recreated with
        // saved state, the earlier request is not started a second time.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null) {
                onNewIntent(intent);
            }
        }
    }

    /**
     * Every result, whatever its request or result code, ends the activity, so each launched
     * screen is a one-shot round trip.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.d(TAG, "Into onActivityResult() method with requestCode : " + requestCode + " resultCode : " + resultCode);
        switch (requestCode) {
            case ENCRYPTION_REQUEST_CODE:
                // After the encryption screen returns, SecurityPolicy continues its password
                // change flow.
                SecurityPolicy.getInstance(AgentSecurity.this).proceedChangePasswordProcess();
                break;

            case CHANGE_PASSWORD_REQUEST_CODE:
                boolean status = false;
                // The flag is cleared before each password request in onNewIntent, so true here
                // means it was set after that request started. It is reset so the next request
                // starts from false.
                if (LighthouseApplication.mIsPasswordChanged) {
                    status = true;
                    LighthouseApplication.mIsPasswordChanged = false;
                }
                SecurityImpl.getInstance(AgentSecurity.this).updateChangePasswordStatus(AgentSecurity.this, status);
                break;

            case CHANGE_ADMIN_PASSWORD_REQUEST_CODE:
                // The admin password flow only resets the flag and reports nothing.
                if (LighthouseApplication.mIsPasswordChanged) {
                    LighthouseApplication.mIsPasswordChanged = false;
                }
                break;
        }

        finish();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        LogUtil.d(TAG, "New Intent. Action = " + (intent != null ? intent.getAction() : null));

        // Intents without an action carry nothing to dispatch and go straight to the superclass.
        if (intent == null || intent.getAction() == null) {
            super.onNewIntent(intent);
            return;
        }

        if (intent.getAction().equals("launchEncryptionActivity")) {
            LogUtil.d(TAG, "Launching Encryption Settings Activity");
            Intent encryptionStorageIntent = new Intent(DevicePolicyManager.ACTION_START_ENCRYPTION);
            startActivityForResult(encryptionStorageIntent, ENCRYPTION_REQUEST_CODE);
        } else if (intent.getAction().equals("launchDeviceAdminActivity")) {
            LogUtil.d(TAG, "Launching DeviceAdmin Activity");


            SecurePreferences securePrefs = SecurePreferences.getInstance(this);
            String companyName = securePrefs.getString("org_display_name", "");
            LogUtil.d(TAG, "companyName:" + companyName);

            // The owner email is preferred as the user name, with the display name as a fallback
            // when it is empty.
            String userName = securePrefs.getString("owner_email", "");
            if (TextUtils.isEmpty(userName)) {
                userName = securePrefs.getString("user_display_name", "");
            }
            LogUtil.d(TAG, "userName:" + userName);

            Intent dialogIntent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            CharSequence text = null;
            SpannableStyleHelper ssh = new SpannableStyleHelper();
            boolean is_parent_key_exist = securePrefs.getBoolean("parent",false);
            String parent_company_contact_us_name = securePrefs.getString("msp_name", "");
            String parent_company_contact_us_email = securePrefs.getString("msp_email", "");

            // The explanation text follows a fixed precedence. A stored parent flag wins and uses
            // the parent contact name and email with the company; otherwise company plus user is
            // used, or the user alone. With no user name the text stays null and no explanation
            // extra is attached.
            if(true == is_parent_key_exist){
                text = ssh.bold(ssh.large_text(this, String.format(getResources().getString(R.string.provision_dialog_title_with_managed_company),
                        parent_company_contact_us_name, parent_company_contact_us_email,companyName)));
            }
            else if (!TextUtils.isEmpty(companyName) && !TextUtils.isEmpty(userName)) {
                String title = getResources().getString(R.string.provision_dialog_title_with_company);
                text = ssh.bold(ssh.large_text(this, String.format(title, userName, companyName)));
            } else if (!TextUtils.isEmpty(userName)) {
                String title = getResources().getString(R.string.provision_dialog_title_without_company);
                text = ssh.bold(ssh.large_text(this, String.format(title, userName)));
            }
            LogUtil.d(TAG, "text:" + text);

            if (!TextUtils.isEmpty(text)) {
                dialogIntent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, text);
            }
            // The admin component to activate is always passed, whether or not an explanation was
            // built.
            dialogIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, LighthouseApplication.sDeviceAdmin);
            startActivityForResult(dialogIntent, 9045);
        } else if (intent.getAction().equals(ACTION_PASSWORD_EXPIRING_EXPIRED)) {
            boolean expiring = intent.getBooleanExtra(EXTRA_PASSWORD_EXPIRING, false);
            boolean expired = intent.getBooleanExtra(EXTRA_PASSWORD_EXPIRED, false);

            // When either extra is true, the dialog is shown at most once, checked by fragment
            // tag, and the method returns without calling the superclass. An intent with neither
            // extra falls through to the superclass call.
            if (expiring || expired) {
                FragmentManager fm = getFragmentManager();
                if (fm.findFragmentByTag("password_expiration") == null) {
                    PasswordExpirationDialog dialog = PasswordExpirationDialog.newInstance(expired);
                    dialog.show(fm, "password_expiration");
                }
                return;
            }

        } else if ("changePassword".equals(intent.getAction())) {
            // Cleared before the password screen opens, so onActivityResult sees only a value set
            // after this point.
            LighthouseApplication.mIsPasswordChanged = false;
            Intent dialogIntent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
            startActivityForResult(dialogIntent, CHANGE_PASSWORD_REQUEST_CODE);
        } else if (ACTION_DEVICE_UNAUTHORIZED.equals(intent.getAction())) {
            FragmentManager fm = getFragmentManager();
            // The tag lookup keeps a repeated unauthorized intent from stacking a second dialog.
            if (fm.findFragmentByTag(ACTION_DEVICE_UNAUTHORIZED) == null) {
                DeviceUnauthorizedDialog dialog = DeviceUnauthorizedDialog.newInstance();
                dialog.show(fm, ACTION_DEVICE_UNAUTHORIZED);
            }
            return;
        } else if ("changeAdminPassword".equals(intent.getAction())) {
            LighthouseApplication.mIsPasswordChanged = false;
            Intent dialogIntent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
            startActivityForResult(dialogIntent, CHANGE_ADMIN_PASSWORD_REQUEST_CODE);
        }

        super.onNewIntent(intent);
    }

    /**
     * Warns that the password is about to expire or has expired. OK opens the system new-password
     * screen, and either button or the back key closes the host activity.
     */
    public static class PasswordExpirationDialog extends DialogFragment implements DialogInterface.OnClickListener {
        private static final String BUNDLE_KEY_EXPIRED = "expired";

        public static PasswordExpirationDialog newInstance(boolean expired) {
            PasswordExpirationDialog dialog = new PasswordExpirationDialog();
            Bundle b = new Bundle();
            b.putBoolean(BUNDLE_KEY_EXPIRED, expired);
            dialog.setArguments(b);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The expired flag comes from the arguments set in newInstance, so it survives
            // fragment recreation.
            boolean expired = getArguments().getBoolean(BUNDLE_KEY_EXPIRED);
            Context context = getActivity();
            int titleId;
            if (expired) {
                titleId = R.string.password_expired_dialog_title;
            } else {
                titleId = R.string.password_expire_warning_dialog_title;
            }
            String expiringString = calculateExpiryTimeLeft();
            String expiryStringToShown;
            // When no time left can be computed, the generic warning text is used. An expired
            // password ignores both and uses the expired text instead.
            if (!TextUtils.isEmpty(expiringString)) {
                expiryStringToShown = context.getString(R.string.password_expire_warning_dialog_time_period_content_fmt, expiringString);
            } else {
                expiryStringToShown = context.getString(R.string.password_expire_warning_dialog_content_fmt);
            }
            String message = expired ? context.getString(R.string.password_expired_dialog_content_fmt) : expiryStringToShown;

            AlertDialog.Builder builder = new AlertDialog.Builder(context, 3);
            builder.setTitle(titleId);
            builder.setIconAttribute(android.R.attr.alertDialogIcon);
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, this);
            builder.setNegativeButton(android.R.string.cancel, this);
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Back finishes the activity together with the dialog; other keys are left to
                    // default handling.
                    boolean handled = false;
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        AgentSecurity activity = (AgentSecurity) getActivity();
                        activity.finish();
                        handled = true;
                    }
                    return handled;
                }
            });
            return dialog;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Any button dismisses the dialog first. The cast assumes the dialog is hosted by
            // AgentSecurity.
            dismiss();
            AgentSecurity activity = (AgentSecurity) getActivity();
            if (which == DialogInterface.BUTTON_POSITIVE) {
                Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
                activity.startActivity(intent);
            }
            activity.finish();
        }

        /**
         * Returns the whole days left as a message, a today message when less than a day remains,
         * or an empty string. Example: 2.5 days left is 216000000 ms, which divided by 86400000
         * truncates to 2. With 6 hours left the day count is 0 but the remaining time is positive,
         * so the today text is chosen.
         */
        public String calculateExpiryTimeLeft() {
            DevicePolicyManager dpm = (DevicePolicyManager) getActivity().getApplicationContext()
                    .getSystemService(Context.DEVICE_POLICY_SERVICE);

            long expirationMsec = 0;
            int passwordExpiration = 0;
            String messageToDisplay = "";
            if (dpm != null) {
                expirationMsec = dpm.getPasswordExpiration(LighthouseApplication.sDeviceAdmin);
                LogUtil.d(TAG, "calculateExpiryTimeLeft expirationMsec = " + expirationMsec);
                LogUtil.d(TAG, "calculateExpiryTimeLeft System.currentTimeMillis() = " + System.currentTimeMillis());
                // An expiration of 0 means no expiry is set, leaving both the day count and
                // expirationMsec at 0, which yields the empty string.
                if (expirationMsec > 0) {
                    // From here on expirationMsec holds the time left until expiry
                    expirationMsec -= System.currentTimeMillis();
                    passwordExpiration = (int) (expirationMsec / MSEC_TO_DAYS);
                }

            }
            LogUtil.d(TAG, "calculateExpiryTimeLeft passwordExpiration : " + passwordExpiration);
            if (passwordExpiration != 0) {
                messageToDisplay = getActivity().getApplicationContext()
                        .getString(R.string.policy_password_expire_in_days, passwordExpiration);
            } else if (expirationMsec > 0) {
                messageToDisplay = getActivity().getApplicationContext().getString(R.string.policy_password_expire_today);
            }
            return messageToDisplay;
        }
    }

    /**
     * Builds the intent other components use to open the expiry dialog. Only the chosen extra is
     * set to true; the other reads as false through its default in onNewIntent. NEW_TASK lets the
     * intent start from a non-activity context.
     */
    public static Intent getPasswordExpirationIntent(Context context, boolean expired) {
        Intent intent = new Intent(context, AgentSecurity.class);
        intent.setAction(ACTION_PASSWORD_EXPIRING_EXPIRED);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(expired ? EXTRA_PASSWORD_EXPIRED : EXTRA_PASSWORD_EXPIRING, true);

        return intent;
    }

    /**
     * Intent that opens the unauthorized-device dialog, also startable from a non-activity
     * context.
     */
    public static Intent getDeviceUnauthorizationIntent(Context context) {
        Intent intent = new Intent(context, AgentSecurity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(ACTION_DEVICE_UNAUTHORIZED);
        return intent;

    }

    /**
     * Blocking notice that the device is no longer authorized. It cannot be cancelled by touch,
     * cancel or back, and any dismissal finishes the host activity.
     */
    public static class DeviceUnauthorizedDialog extends DialogFragment implements DialogInterface.OnClickListener {

        public static DeviceUnauthorizedDialog newInstance() {
            DeviceUnauthorizedDialog dialog = new DeviceUnauthorizedDialog();
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Context context = getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(context, 3);
            String contentString = context.getString(R.string.unauthorized_device_dialog_contnet);
            builder.setIconAttribute(android.R.attr.alertDialogIcon);
            builder.setTitle(R.string.unauthorized_device_title);
            builder.setIconAttribute(android.R.attr.alertDialogIcon);
            builder.setMessage(contentString);
            builder.setPositiveButton(android.R.string.ok, this);

            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            // Swallow the back key so the dialog can't be dismissed
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                    return keyCode == KeyEvent.KEYCODE_BACK;
                }
            });

            return dialog;
        }

        /**
         * Finishing here covers dismissal from any path. The null check handles a fragment already
         * detached from its activity.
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
            // OK cancels notification 5, logs the user out through TPMController and calls
            // LighthouseUtils.restartTPM before the activity closes.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                NotificationController.getInstance(getActivity())
                        .cancelNotification(5);
                TPMController.getInstance(activity).logOut();
                LighthouseUtils.restartTPM(activity.getApplicationContext());
            }
            activity.finish();
        }
    }
}
