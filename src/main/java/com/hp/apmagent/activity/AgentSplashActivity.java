/*
 * Shows a splash screen with a radial gradient background and an animated logo, then decides when
 * to move on to AgentLoginActivity. onCreate either wipes data and finishes, based on a stored
 * flag, or checks Google Play services. When services are available, or the user leaves the update
 * dialog with Back, executeTask runs SplashTask in the background. That task either sleeps for the
 * splash time or registers with GCM, and its onPostExecute leads to launchNextActivity. The
 * dialog's key listener sets mDoRegister and mIsUpdateIgnored, and SplashTask and the dismiss
 * listener read them. mPref is nulled in onDestroy, so a task that completes after teardown does
 * not launch the next screen.
 */
package com.hp.apmagent.activity;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.hp.dmapplib.utils.LogUtil;
import com.hp.apmagent.R;
import com.hp.lhagent.data.security.SecurePreferences;
import com.hp.apmagent.impl.LighthouseImpl;
import com.hp.apmagent.network.NetworkUtility;
import com.hp.apmagent.utils.LighthouseUtils;

/**
 * This Activity displays the splash screen for the TPM
 */

public class AgentSplashActivity extends AbstractActivity {
    private static final int REQUEST_CODE_EULA = 100;
    /**
     * Splash delay in milliseconds, slept on the background thread by SplashTask.waitForSplash.
     */
    private static final int SPLASH_TIME = 3500;
    private static final String TAG = AgentSplashActivity.class.getSimpleName();
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    FrameLayout layout;
    ImageView hptpm_logo;
    private Context mContext;
    private SecurePreferences mPref = null;
    private SplashTask mTask = null;
    /**
     * Cleared when the user backs out of the Play services update dialog, so SplashTask skips GCM
     * registration and just waits.
     */
    private boolean mDoRegister = true;
    /**
     * Set by the Back-key path so the dialog's dismiss listener does not finish the activity.
     */
    private boolean mIsUpdateIgnored = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtil.d(TAG, "Into onCreate()");
        super.onCreate(savedInstanceState);

        LighthouseUtils.lockOrientation(this);
        setContentView(R.layout.splash_dialog);

        // The software inventory cache is rebuilt on every splash launch, before any branching, so
        // it happens even when the activity finishes right away.
        LighthouseImpl.getInstance(getApplicationContext()).rebuildSoftwareInventoryCache();
        LogUtil.d(TAG, "Is location services enabled: " + LighthouseUtils.getLocationSettings(this));

        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);

        layout = (FrameLayout) findViewById(R.id.splash_layout);
        // Radial gradient from the gradient_center colour to the primary colour; the TL_BR
        // orientation is given, but the radial type set next determines the shape.
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{getResources().getColor(R.color.gradient_center), getResources().getColor(R.color.primaryColor)});
        g.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        Point p = new Point();
        getWindowManager().getDefaultDisplay().getSize(p);
        // Radius equals the display width in pixels, so a 1080 px wide screen gives a 1080 px
        // radius, centred at half the width and 30% of the height.
        g.setGradientRadius(p.x);
        g.setGradientCenter(0.5f, 0.3f);
        layout.setBackgroundDrawable(g);
        mPref = SecurePreferences.getInstance(this);

        mContext = getApplicationContext();
        // A missing key defaults to true, so the Play services check runs. Only a stored false for
        // "deviceUnauthorized" takes the wipe-and-finish path.
        boolean isDeviceAuthorized = mPref.getBoolean("deviceUnauthorized", true);
        if (!isDeviceAuthorized) {
            // not doing anything else from here. just wipe out data

            LighthouseUtils.deviceUnauthorized(mContext);
            finish();
        } else {
            // Everything after this, including the task and navigation, is driven from
            // checkPlayServices.
            checkPlayServices();
        }
    }

    /**
     * Runs on every focus change, whether focus is gained or lost, because hasFocus is not read.
     * The center values are only logged, and they use integer division before the cast, so 1801/2
     * gives 900.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // animation from center to top
        LogUtil.d(TAG, "layout height: " + layout.getHeight() + " width: " + layout.getWidth());
        hptpm_logo = (ImageView) findViewById(R.id.hptpm_logo);
        Rect r = new Rect();
        hptpm_logo.getGlobalVisibleRect(r);

        LogUtil.d(TAG, "logo height: " + hptpm_logo.getHeight());
        float center = (float) (layout.getHeight() / 2);
        float center_logo = (float) (hptpm_logo.getHeight() / 2);
        float top_center = center - center_logo;
        LogUtil.d(TAG, "center of layout: " + center + " center of logo: " + center_logo + " top_center: " + top_center);
        LogUtil.d(TAG, "top third of screen: " + (layout.getHeight() / 3));

        // Fades the logo in and moves its top edge to a third of the layout height, minus half the
        // logo height, minus 100 px. For example, with a 1800 px layout and a 200 px logo, y = 600
        // - 100 - 100 = 400. The animator starts on its own without an explicit start().
        hptpm_logo.animate()
                .alpha(1)
                .y((layout.getHeight() / 3) - (hptpm_logo.getHeight() / 2) - 100)
                .setDuration(700);


    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If it
     * does not, display a dialog that allows users to download the APK from the
     * Google Play Store or enable it in the device's system settings.
     */
    private void checkPlayServices() {
        // On SUCCESS the task starts immediately. On a non-recoverable error, no dialog is shown
        // and no task is started, so the splash simply stays up.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {

                // The request code 9000 is not handled in onActivityResult, which only reacts to
                // REQUEST_CODE_EULA.
                Dialog dialogShowUpdateGooglePlayServices = GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                LogUtil.d(TAG, "Dialog has been canceld");
                            }
                        });

                dialogShowUpdateGooglePlayServices.setCanceledOnTouchOutside(true);// on
                // Touch
                // outside;
                dialogShowUpdateGooglePlayServices.setCancelable(true);// Back
                // Button
                dialogShowUpdateGooglePlayServices.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    // Consumes every key event, so keys other than Back do nothing while the
                    // dialog is up.
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                        // Back dismisses the dialog, disables GCM registration, marks the update
                        // as ignored and still runs the splash task.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialogShowUpdateGooglePlayServices.dismiss();
                            mDoRegister = false;
                            mIsUpdateIgnored = true;
                            executeTask();
                        }
                        return true;
                    }
                });

                // Any other dismissal, such as an outside touch or the dialog's own button, closes
                // the splash activity unless the Back path set mIsUpdateIgnored.
                DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (!mIsUpdateIgnored) {
                            finish();
                        }
                    }
                };
                dialogShowUpdateGooglePlayServices.setOnDismissListener(dismissListener);

                dialogShowUpdateGooglePlayServices.show();
            }
        } else {
            executeTask();
        }
    }

    private void showContinueDialog() {
        LogUtil.d(TAG, "Showing continue or exit dialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Without updating Google Play services, we cannot send notifications to your device. "
                + "Are you sure you wish to continue. Your device will still query the server on a regular basis for any notifications. \nChoosing NO will cause the application to close");

        builder.setTitle("Continue without Google Play Services");
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                launchNextActivity();
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulling mPref makes closeAndMoveToNextActivity a no-op. cancel(true) interrupts a
        // sleeping waitForSplash, and AsyncTask then skips onPostExecute for a cancelled task.
        mPref = null;
        if (mTask != null)
            mTask.cancel(true);
    }

    /**
     * Animates the logo down and starts the login activity.
     */
    private void launchNextActivity() {
        Intent intent = new Intent(getBaseContext(), AgentLoginActivity.class);
        // The logo is normally looked up in onWindowFocusChanged; this covers the case where that
        // callback has not run yet.
        if (hptpm_logo == null) {
            hptpm_logo = (ImageView) findViewById(R.id.hptpm_logo);
        }
        try {
            // Slides the logo to the bottom of the layout (y = layout height - logo height). The
            // listener only logs the start, so navigation does not wait for the animation to end.
            hptpm_logo.animate()
                    .alpha(1)
                    .y(layout.getHeight() - hptpm_logo.getHeight())
                    .setDuration(700)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            LogUtil.d(TAG, "Animation to move logo down started");
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }
                    }).start();

        } catch (Exception e) {
            // Animation failures are only printed, so the login activity is still started below.
            e.printStackTrace();
        }
        // Started and finished right after the animation begins, so the splash closes while the
        // logo is still moving.
        startActivity(intent);
        finish();
    }

    /**
     * Method called usually when a started activity returns; in this case, the
     * EULA activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On RESULT_CANCELED the app leaves through finish(). On RESULT_OK the acceptance is
        // stored under "isEulaAccepted" before moving on, and any other result code is ignored.
        if (requestCode == REQUEST_CODE_EULA) {
            // If the activation was canceled stop the application
            if (resultCode == RESULT_CANCELED) {
                finish();
            } else if (resultCode == RESULT_OK) {
                // The user accepted the eula. Record it.
                if (mPref != null)
                    mPref.edit().putBoolean("isEulaAccepted", true).commit();
                launchNextActivity();
            }
        }
    }

    /**
     * The enrolment and EULA flags are read only for logging. Navigation always follows unless
     * mPref was cleared in onDestroy.
     */
    private void closeAndMoveToNextActivity() {
        if (mPref != null) {
            boolean isEnrolled = mPref.getBoolean("is_enrolled", false);
            boolean isEulaAccepted = mPref.getBoolean("isEulaAccepted", false);
            LogUtil.i(TAG, "isEnrolled: " + isEnrolled + " isEula: " + isEulaAccepted);

            launchNextActivity();
        }
    }

    /**
     * A fresh task is created each time, because an AsyncTask can execute only once, and mTask
     * keeps the latest one for cancellation in onDestroy.
     */
    void executeTask() {
        mTask = new SplashTask();
        mTask.execute();
    }

    public class SplashTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Reads enrolment and any stored GCM registration ID on the worker thread; a non-empty
            // ID counts as already registered.
            boolean isEnrolled = LighthouseUtils.isEnrolledOrAntiTheftModeOn(mContext);
            String regId = LighthouseUtils.getGCMRegistrationID(mContext);
            boolean regResult = false;
            if (!TextUtils.isEmpty(regId)) {
                regResult = true;
            } else {
                try {
                } catch (Exception e) {
                    e.getMessage();
                    return null;
                }
            }
            // Only waits out the splash when the device is enrolled and registered, or when there
            // is no network.
            if ((isEnrolled && regResult) || (!NetworkUtility.isNetworkAvailable(mContext))) {
                // here simply close the splash screen and move to next activity

                //did the necessary if all stuff is fine. wait for some time and move to next activity
                waitForSplash();
                return null;
            } else {
                // With no ID and registration allowed, it registers and stops job polling with no
                // splash delay. For example, with the device not enrolled, the network up and
                // mDoRegister still true, it registers. After the Back-key path it sleeps instead.
                // Exceptions return null normally, so onPostExecute still navigates.
                try {
                    // Will not register with GCM when the Google Play services update was ignored
                    if (!regResult && mDoRegister) {
                        regId = LighthouseUtils.registerWithGCM(mContext);
                        LogUtil.i(TAG, "RegistrationId = " + regId);
                        //Stop the polling from the JobExecutor, as the server will now handle the commands using GCM 
                        LighthouseImpl.getInstance(mContext).stopJobPolling();
                    } else {
                        waitForSplash();
                    }
                    return null;
                } catch (Exception e) {
                    e.getMessage();
                    return null;
                }

            }
        }

        /**
         * An interrupt, such as from cancel(true) in onDestroy, ends the wait early and is only
         * printed.
         */
        void waitForSplash() {
            try {
                Thread.sleep(SPLASH_TIME);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the UI thread once doInBackground returns, whichever branch it took.
            closeAndMoveToNextActivity();
        }
    }
}
