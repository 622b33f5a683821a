/*
 * Turns server jobs for security commands (policy, camera, password change, lock and sanitize)
 * into device-admin actions and reports each outcome back as a job response. Each job handler
 * reads the job payload's data, parses it into an options object with a Gson type token and checks
 * that the app's device admin is active. It then calls into the shared SecurityPolicy singleton
 * and sends a Result as JSON, tagged with a command name and a "finished" or "failed" status. Lock
 * state is persisted in SecurePreferences so other parts of the app can see why the device was
 * locked. A separate path checks inactive-policy reasons, shows at most one violation
 * notification, and keeps a repeating alarm that sends a "periodicPolicyCheck" broadcast to
 * LighthouseReceiver.
 */
package com.hp.apmagent.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.hp.apmagent.LighthouseApplication;
import com.hp.apmagent.controller.LHRestHelper;
import com.hp.apmagent.controller.TPMController;
import com.hp.apmagent.json.JsonParser;
import com.hp.apmagent.model.ChangePasswordCommandOptions;
import com.hp.apmagent.model.ErrorDescription;
import com.hp.apmagent.model.Event;
import com.hp.apmagent.model.Job;
import com.hp.apmagent.model.LockCommandOptions;
import com.hp.apmagent.model.LockDeviceProperties;
import com.hp.apmagent.model.Notification;
import com.hp.apmagent.model.PeripheralPolicyOptions;
import com.hp.apmagent.model.Result;
import com.hp.apmagent.model.SanitizeCommandOptions;
import com.hp.apmagent.model.SecurityPolicyParams;
import com.hp.apmagent.receiver.LighthouseReceiver;
import com.hp.apmagent.security.SecurityPolicy;
import com.hp.apmagent.utils.Config;
import com.hp.apmagent.utils.Constants;
import com.hp.apmagent.utils.LightHouseErrorHandler;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.apmagent.utils.NotificationController;
import com.hp.dmapplib.utils.LogUtil;
import com.hp.lhagent.data.security.SecurePreferences;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * SecurityImpl processes security commands (policy, camera, password, lock, sanitize)
 * received as jobs and reports their results.
 */

@Deprecated
public class SecurityImpl {

    static {
        // TAG is a blank static final, so it gets its single value here in the static initializer;
        // the assignment may come before the declaration because Java allows a forward reference
        // that is only the target of an assignment.
        TAG = SecurityImpl.class.getSimpleName();
    }
    private static final String TAG;
    /**
     * Lazily created by getInstance and then reused for the life of the process.
     */
    private static SecurityImpl instance = null;

    /**
     * Context of the first getInstance call; every system service, preference store and singleton
     * here is obtained through it.
     */
    private Context mContext = null;
    /**
     * Used only to schedule and cancel the repeating policy-check alarm.
     */
    private AlarmManager mAlarmManager;
    /**
     * Holds the lock flags and the admin lock message written by lockDevice.
     */
    private SecurePreferences mSharedPref = null;

    /**
     * Leaves mContext, mAlarmManager and mSharedPref all null.
     */
    protected SecurityImpl() {

    };

    /**
     * Looks up the preference store and the AlarmManager once, so later calls reuse them rather
     * than looking them up again.
     */
    protected SecurityImpl(Context context) {
        LogUtil.d(TAG, "Into SecurityImpl constructor");
        mContext = context;
        mSharedPref = SecurePreferences.getInstance(mContext);
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * The first caller's context is the one kept; contexts passed on later calls are ignored once
     * the instance exists.
     */
    public static SecurityImpl getInstance(Context context) {
        if (instance == null) {
            instance = new SecurityImpl(context);
        }
        return instance;
    }

    /**
     * setSecurityPolicy - This method used to set security policy on device
     *
     * @param job - Job
     */
    public void setSecurityPolicy(Job job) {
        // Sends a failed response on every path except a successful apply; on success this method
        // sends nothing itself and only hands the job to applySecurityPolicies.
        LogUtil.d(TAG, "Into setSecurityPolicy() method #");
        if (job == null) {
            throw new IllegalArgumentException("Required parameters can not be NULL #");
        }
        // Throws a NullPointerException if the job has no payload, since getJobPayload is
        // dereferenced without a check.
        JSONObject data = job.getJobPayload().getData();

        Result result = new Result();
        // The result starts as failed with a generic job-failed error; every branch that sends a
        // response replaces that code with a more specific one first.
        result.setIsSuccess(false);
        ErrorDescription errorException = new ErrorDescription();
        errorException.setErrorCode(LightHouseErrorHandler.ERROR_JOB_FAILED);
        errorException.setErrorText(LightHouseErrorHandler.getErrorMessage(mContext,
                LightHouseErrorHandler.ERROR_JOB_FAILED));

        DevicePolicyManager dpm = (DevicePolicyManager) mContext
                .getSystemService(Context.DEVICE_POLICY_SERVICE);

        // A null payload and an inactive device admin share one outcome: an invalid-parameters
        // failure from the outer else.
        if (data != null && dpm.isAdminActive(LighthouseApplication.sDeviceAdmin)) {
            Type type = new TypeToken<SecurityPolicyParams>() {
            }.getType();
            // A null parse result is treated as bad policy values, the same as a policy that fails
            // to apply.
            final SecurityPolicyParams securityPolicies = (SecurityPolicyParams) JsonParser.parseJsonToType(
                    mContext,
                    data,
                    type);
            if (securityPolicies != null) {
                final SecurityPolicy policy = SecurityPolicy.getInstance(mContext);
                // Params must be stored on the shared SecurityPolicy before applySecurityPolicies
                // runs, because the apply call takes only the job and reads the stored params.
                policy.setSecurityPolicyParams(securityPolicies);
                boolean success = policy.applySecurityPolicies(job);
                LogUtil.d(TAG, "Successfully set policy: " + success);
                if (!success) {
                    errorException.setErrorCode(LightHouseErrorHandler.ERROR_ENFORCE_POLICY_INVALID_POLICY_VALUES);
                    errorException.setErrorText(LightHouseErrorHandler.getErrorMessage(mContext,
                            LightHouseErrorHandler.ERROR_ENFORCE_POLICY_INVALID_POLICY_VALUES));
                    result.setError(errorException);

                    TPMController.getInstance(mContext).putJobResponse(
                            "cmd-set-security-policy",
                            "failed",
                            JsonParser.convertResultToJson(result),
                            job);

                }
            } else {
                errorException.setErrorCode(LightHouseErrorHandler.ERROR_ENFORCE_POLICY_INVALID_POLICY_VALUES);
                errorException.setErrorText(LightHouseErrorHandler.getErrorMessage(mContext,
                        LightHouseErrorHandler.ERROR_ENFORCE_POLICY_INVALID_POLICY_VALUES));
                result.setError(errorException);

                TPMController.getInstance(mContext).putJobResponse(
                        "cmd-set-security-policy", "failed",
                        JsonParser.convertResultToJson(result), job);
            }
        } else {
            errorException.setErrorCode(LightHouseErrorHandler.ERROR_INVALID_PARAMETERS);
            errorException.setErrorText(LightHouseErrorHandler.getErrorMessage(mContext,
                    LightHouseErrorHandler.ERROR_INVALID_PARAMETERS));
            result.setError(errorException);

            TPMController.getInstance(mContext).putJobResponse("cmd-set-security-policy",
                    "failed", JsonParser.convertResultToJson(result), job);
        }
    }

    /**
     * @param job - Job
     */
    public void processCameraPolicy(final Job job) {
        // Unlike the other handlers, this builds one outcome and sends exactly one response at the
        // end, whatever branch was taken.
        LogUtil.d(TAG, "Into processCameraPolicy method #");

        if (job == null) {
            throw new IllegalArgumentException("Required parameters can not be NULL#");
        }

        JSONObject data = job.getJobPayload().getData();
        Result result = new Result();
        result.setIsSuccess(false);
        ErrorDescription errorException = new ErrorDescription();
        // Stays "failed" unless the peripheral call reports success.
        String jobStatus = "failed";

        final DevicePolicyManager dpm = (DevicePolicyManager) mContext
                .getSystemService(Context.DEVICE_POLICY_SERVICE);

        if(dpm != null && dpm.isAdminActive(LighthouseApplication.sDeviceAdmin)) {
            Type type = new TypeToken<PeripheralPolicyOptions>(){}.getType();
            // If parsing yields null, nothing is applied and no error is set, so the response
            // reads failed with no error attached.
            PeripheralPolicyOptions perifPolicy = (PeripheralPolicyOptions) JsonParser.parseJsonToType(mContext, data, type);
            LogUtil.d(TAG, "perifPolicy: " + perifPolicy);
            if(perifPolicy != null) {
                SecurityPolicy sp = SecurityPolicy.getInstance(mContext);
                // 1 selects the camera peripheral
                boolean status = sp.applyPeripheralPolicy(1,
                        perifPolicy.getState());
                LogUtil.d(TAG, "status: " + status);

                // A true status is the only way to reach "finished"; a false one records an
                // invalid-parameters error.
                if(status) {
                    result.setIsSuccess(true);
                    jobStatus = "finished";
                }else{
                    errorException.setErrorCode(LightHouseErrorHandler.ERROR_INVALID_PARAMETERS);
                    errorException.setErrorText(LightHouseErrorHandler.getErrorMessage(mContext,
                            LightHouseErrorHandler.ERROR_INVALID_PARAMETERS));
                    result.setError(errorException);
                }
            }
        } else {
            // The admin-inactive error is used both when the DevicePolicyManager is missing and
            // when the admin is inactive.
            errorException.setErrorCode(LightHouseErrorHandler.ERROR_ENFORCE_POLICY_ADMIN_INACTIVE);
            errorException.setErrorText(LightHouseErrorHandler.getErrorMessage(mContext,
                    LightHouseErrorHandler.ERROR_ENFORCE_POLICY_ADMIN_INACTIVE));
            result.setError(errorException);
        }
        TPMController.getInstance(mContext).putJobResponse(
                "cmd-set-camera-policy",
                jobStatus,
                JsonParser.convertResultToJson(result),
                job);
    }

    /**
     * proceedSecurityCompletionSynchronous - Post security policy process operations
     */
    public void proceedSecurityCompletionSynchronous() {
        // Runs the violation check once right away, then arms the repeating alarm so later checks
        // happen in the background.
        LogUtil.d(TAG, "Into proceedSecurityCompletionSynchronous() method");

        // No event is passed; reportPolicyViolations ignores its argument and reads the current
        // inactive reasons itself.
        reportPolicyViolations(null);

        // Start background checking
        startPolicyTimer();
    }

    /**
     * startPolicyTimer
     */
    public void startPolicyTimer() {
        // Safe to call more than once: it cancels any existing alarm for the same PendingIntent
        // before scheduling a new one, so at most one repeating check is active.
        LogUtil.d(TAG, "Into startPolicyTimer() method");

        Intent intent = new Intent(mContext.getApplicationContext(), LighthouseReceiver.class);
        // The action, target receiver and request code together identify the PendingIntent;
        // stopPolicyTimer must build the same three for its cancel to match this alarm.
        intent.setAction("periodicPolicyCheck");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext,
                Constants.POLICY_CHECK_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Removes any alarm already scheduled with this PendingIntent, so a restart does not leave
        // a second schedule behind.
        mAlarmManager.cancel(pendingIntent);

        Calendar currentCal = Calendar.getInstance();
        long currentTime = currentCal.getTimeInMillis();
        // The config value is treated as minutes and turned into milliseconds; for example, a
        // value of 15 gives 15 * 60 * 1000 = 900000 ms. The log line below prints this millisecond
        // figure.
        int timeSpan = Config.POLICY_CHECK_TIMER_ALARM * 60 * 1000;
        LogUtil.d(TAG, "Into startPolicyTimer() heartbeat set for : "
                + timeSpan + " seconds.");

        // Schedule
        mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, currentTime + timeSpan,
                timeSpan, pendingIntent);
    }

    /**
     * stopPolicyTimer - Cancels the periodic policy check alarm
     */
    public void stopPolicyTimer(){
        // Rebuilds the same intent as startPolicyTimer; FLAG_UPDATE_CURRENT returns the matching
        // PendingIntent, which the AlarmManager cancel then removes.
        LogUtil.d(TAG, "into StopPolicyTimer method");
        Intent intent = new Intent(mContext.getApplicationContext(), LighthouseReceiver.class);
        intent.setAction("periodicPolicyCheck");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext,
                Constants.POLICY_CHECK_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        mAlarmManager.cancel(pendingIntent);

    }

    /**
     * proceedSecurityCompletion - Delegates to proceedSecurityCompletionSynchronous
     */
    public void proceedSecurityCompletion() {
        // Runs the completion steps on the calling thread; there is no separate asynchronous path.
        LogUtil.d(TAG, "Into proceedSecurityCompletion() method");
        proceedSecurityCompletionSynchronous();
    }

    /**
     * changeNewPassword - Method is used to change the device password.
     *
     * @param job - Job
     */

    public void changeNewPassword(Job job) {
        // Three outcomes reach the server from here: a password response through
        // updateChangePasswordStatusSynchronous, a no-admin-rights failure, or a change-password
        // failure when anything in the try throws.
        LogUtil.d(TAG, "Into changeNewPassword() method");

        if (job == null) {
            throw new IllegalArgumentException("Required parametes can not be NULL #");
        }

        boolean status;

        // Parsing happens before the admin check, so a payload is parsed even when the device
        // admin turns out to be inactive.
        JSONObject data = job.getJobPayload().getData();
        Result result = new Result();
        ChangePasswordCommandOptions changePwdCommands = null;
        Type t = new TypeToken<ChangePasswordCommandOptions>() {
        }.getType();

        if (data != null) {
            // Stays null when there is no payload or parsing fails; in that case changePassword
            // receives null below.
            changePwdCommands = (ChangePasswordCommandOptions) JsonParser.parseJsonToType(mContext, data, t);
        }

        try {
            DevicePolicyManager dpm = (DevicePolicyManager) mContext
                    .getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (dpm != null && dpm.isAdminActive(LighthouseApplication.sDeviceAdmin)) {
                status = SecurityPolicy.getInstance(mContext).changePassword(
                        changePwdCommands != null ? changePwdCommands.getPassword() : null);
                // A response is sent here only for a non-empty password. A null or empty password
                // sends no job response from this method; an exception sends a failed one below.
                if (changePwdCommands != null
                        && changePwdCommands.getPassword() != null
                        && !changePwdCommands.getPassword().isEmpty()) {

                    // Maps the boolean from changePassword to a finished or failed response for
                    // this job.
                    updateChangePasswordStatusSynchronous(mContext, status, job);

                }

            } else {
                result.setIsSuccess(false);
                ErrorDescription errorException = new ErrorDescription();
                errorException.setErrorCode(LightHouseErrorHandler.ERROR_NO_ADMIN_RIGHTS);
                errorException.setErrorText(LightHouseErrorHandler.getErrorMessage(mContext,
                        LightHouseErrorHandler.ERROR_NO_ADMIN_RIGHTS));
                result.setError(errorException);

                TPMController.getInstance(mContext).putJobResponse(
                        "cmd-exec-change-password",
                        "failed",
                        JsonParser.convertResultToJson(result),
                        job);
                // Returns so no further code runs after the no-admin-rights response.
                return;
            }
        } catch (Exception e) {
            // Any exception from the policy call or the response helper ends up here and is
            // reported with the change-password error code.
            e.printStackTrace();
            result.setIsSuccess(false);
            ErrorDescription changePwdError = new ErrorDescription();
            changePwdError.setErrorCode(LightHouseErrorHandler.ERROR_CHANGE_PASSWORD);
            changePwdError.setErrorText(LightHouseErrorHandler.getErrorMessage(mContext,
                    LightHouseErrorHandler.ERROR_CHANGE_PASSWORD));
            result.setError(changePwdError);

            TPMController.getInstance(mContext).putJobResponse(
                    "cmd-exec-change-password",
                    "failed",
                    JsonParser.convertResultToJson(result),
                    job);
        }
    }

    /**
     * @param job - Job
     */
    public void lockDevice(Job job) {
        // On an active admin with a payload, exactly one "cmd-exec-lock" response is sent after
        // the lock attempt, with status "finished" only when the lock call returned true.
        LogUtil.d(TAG, "Into lockDevice() method");
        // Stays null unless the payload carries a pin and the device is not already locked; a null
        // pin means the lock is recorded as a user-pin lock.
        String newPin = null;
        boolean status = false;
        String jobStatus = "failed";
        LockCommandOptions lockCommands = null;

        if (job == null) {
            throw new IllegalArgumentException("Required parameter can not be NULL#");
        }

        JSONObject data = job.getJobPayload().getData();
        Result result = new Result();

        if (data != null) {
            Type t = new TypeToken<LockCommandOptions>() {
            }.getType();
            DevicePolicyManager dpm = (DevicePolicyManager) mContext
                    .getSystemService(Context.DEVICE_POLICY_SERVICE);

            // This log line calls isAdminActive before the null check on dpm in the next
            // condition.
            LogUtil.d(TAG, "Device Admin? " + LighthouseApplication.sDeviceAdmin
                    + "\n is active: "
                    + dpm.isAdminActive(LighthouseApplication.sDeviceAdmin));

            if (dpm != null && dpm.isAdminActive(LighthouseApplication.sDeviceAdmin)) {
                lockCommands = (LockCommandOptions) JsonParser.parseJsonToType(mContext, data, t);
                if (lockCommands != null) {
                    Notification notificationData = lockCommands.getNotification();
                    if (notificationData != null) {
                        final String notificationText = notificationData.getText();
                        if (!TextUtils.isEmpty(notificationText)) {
                            // The admin message is saved before the lock attempt, so it is stored
                            // even when locking then fails; empty or null text leaves any earlier
                            // message in place.
                            mSharedPref.edit().putString(
                                    "locked_by_admin_message", notificationText)
                                    .commit();
                        }
                    }

                    // If the device is already locked, the new pin is ignored; for example, a job
                    // with a pin sent to a locked device locks with null and records "user-pin".
                    if (!LighthouseUtils.isDeviceLocked(mContext)) {
                        newPin = lockCommands.getNewPin();
                    }
                }
                try {
                    // Raised before the lock call and lowered again on failure or exception; after
                    // a successful lock it stays true.
                    LighthouseApplication.mIsBeingLockedByAdmin = true;

                    status = SecurityPolicy.getInstance(mContext).lockDevice(newPin);
                    LockDeviceProperties lockParameter = new LockDeviceProperties();

                    if (status) {
                        jobStatus = "finished";

                        result.setIsSuccess(true);

                        // A non-empty pin marks the lock as admin-made: it sets locked_by_admin,
                        // clears locked_by_userpin, registers the user-present receiver and shows
                        // the admin-lock notification.
                        if (!TextUtils.isEmpty(newPin)) {
                            LogUtil.d(TAG, "adding locking bit");
                            // Each flag is committed separately; the two flags are always written
                            // as opposite values, so only one of them is true after a successful
                            // lock.
                            mSharedPref.edit()
                                    .putBoolean("locked_by_admin", true)
                                    .commit();
                            mSharedPref.edit()
                                    .putBoolean("locked_by_userpin", false)
                                    .commit();
                            LighthouseApplication.registerUserPresentReceiver(mContext);
                            NotificationController.getInstance(mContext)
                                    .showDeviceLockedByAdminNotification();
                            lockParameter.setPinType("admin-pin");
                        } else {
                            // Without a pin, the flags are flipped the other way:
                            // locked_by_userpin is set and locked_by_admin is cleared.
                            mSharedPref.edit()
                                    .putBoolean("locked_by_userpin", true)
                                    .commit();
                            mSharedPref.edit()
                                    .putBoolean("locked_by_admin", false)
                                    .commit();
                            lockParameter.setPinType("user-pin");
                        }


                        // The pin type is serialized to JSON and attached to the result, so the
                        // server learns whether an admin pin or the user's pin guards the device.
                        Type listType = new TypeToken<LockDeviceProperties>() {
                        }.getType();
                        final String jobParameters = JsonParser.convertTypeToJson(mContext,
                                lockParameter, listType);

                        result.setJobParameters(jobParameters);
                    } else {
                        result.setIsSuccess(false);
                        ErrorDescription lockDeviceError = new ErrorDescription();
                        lockDeviceError.setErrorCode(LightHouseErrorHandler.ERROR_LOCK_DEVICE);
                        lockDeviceError.setErrorText(LightHouseErrorHandler.getErrorMessage(mContext
                                , LightHouseErrorHandler.ERROR_LOCK_DEVICE));
                        result.setError(lockDeviceError);
                        LighthouseApplication.mIsBeingLockedByAdmin = false;
                    }
                } catch (Exception e) {
                    // An exception reports a generic job failure with status "failed", and the
                    // admin-lock flag is cleared as in the false-status branch.
                    e.printStackTrace();
                    result.setIsSuccess(false);
                    ErrorDescription lockDeviceError = new ErrorDescription();
                    lockDeviceError.setErrorCode(LightHouseErrorHandler.ERROR_JOB_FAILED);
                    lockDeviceError.setErrorText(LightHouseErrorHandler.getErrorMessage(mContext,
                            LightHouseErrorHandler.ERROR_JOB_FAILED));
                    result.setError(lockDeviceError);
                    LighthouseApplication.mIsBeingLockedByAdmin = false;
                }
                TPMController.getInstance(mContext).putJobResponse(
                        "cmd-exec-lock", jobStatus,
                        JsonParser.convertResultToJson(result), job);
            } else {
                result.setIsSuccess(false);
                ErrorDescription errorException = new ErrorDescription();
                errorException.setErrorCode(LightHouseErrorHandler.ERROR_NO_ADMIN_RIGHTS);
                errorException.setErrorText(LightHouseErrorHandler.getErrorMessage(mContext,
                        LightHouseErrorHandler.ERROR_NO_ADMIN_RIGHTS));
                result.setError(errorException);

                TPMController.getInstance(mContext).putJobResponse(
                        "cmd-exec-lock",
                        "failed",
                        JsonParser.convertResultToJson(result),
                        job);
            }
        } else {
            // A missing payload fails before any lock or preference change, and the admin-lock
            // flag is cleared.
            result.setIsSuccess(false);
            ErrorDescription lockDeviceError = new ErrorDescription();
            lockDeviceError.setErrorCode(LightHouseErrorHandler.ERROR_INVALID_PARAMETERS);
            lockDeviceError.setErrorText(LightHouseErrorHandler.getErrorMessage(mContext,
                    LightHouseErrorHandler.ERROR_INVALID_PARAMETERS));
            result.setError(lockDeviceError);

            TPMController.getInstance(mContext).putJobResponse("cmd-exec-lock",
                    "failed", JsonParser.convertResultToJson(result), job);
            LighthouseApplication.mIsBeingLockedByAdmin = false;
        }
    }

    /**
     * @param job - Job
     */
    public void sanitizeDevice(Job job) {
        // The job is reported as finished before the sanitize runs; the sanitize itself only
        // proceeds if the stored copy of the job is in the "acknowledged" state afterwards.
        LogUtil.d(TAG, "Into sanitizeDevice() method #");
        final String DEFAULT_SANITIZE_STR = "default";

        if (job == null) {
            throw new IllegalArgumentException("Required parameter can not be NULL#");
        }

        JSONObject data = job.getJobPayload().getData();
        Result result = new Result();

        if (data != null) {
            Type t = new TypeToken<SanitizeCommandOptions>() {
            }.getType();
            SanitizeCommandOptions sanitizeCommands = (SanitizeCommandOptions) JsonParser.parseJsonToType(mContext, data, t);
            // The default applies only when parsing returns null; a parsed object's method is used
            // as returned, even if it is null.
            String sanitizeMethod = DEFAULT_SANITIZE_STR;
            if (sanitizeCommands != null) {
                sanitizeMethod = sanitizeCommands.getMethod();
            }
            LogUtil.d(TAG, "Into sanitizeDevice() method:" + sanitizeMethod);
            try {
                DevicePolicyManager dpm = (DevicePolicyManager) mContext
                        .getSystemService(Context.DEVICE_POLICY_SERVICE);
                if (dpm != null && dpm.isAdminActive(LighthouseApplication.sDeviceAdmin)) {
                    // Success is reported through LHRestHelper, while the failure paths below
                    // report through TPMController.
                    result.setIsSuccess(true);

                    // Report the sanitize job as finished
                    LHRestHelper.getInstance(mContext).putJobResponse(
                            "cmd-exec-sanitize",
                            "finished",
                            JsonParser.convertResultToJson(result),
                            job);

                    // Restore the sanitize job and check its state. If it was not reset to
                    // acknowledged, do not run the sanitize.
                    String sanitizeJobState = null;
                    // Only the first restored job of this type is checked; a null or empty list
                    // leaves the state null, and the sanitize is skipped.
                    ArrayList<Job> restoredSanitizeJob = Job.restoreJobsWithJobType(mContext,
                            "cmd-exec-sanitize");
                    if (restoredSanitizeJob != null && restoredSanitizeJob.size() > 0) {
                        sanitizeJobState = restoredSanitizeJob.get(0).getProcessingState();
                    }

                    // If the state of sanitize job was properly reset to acknowledged, only then
                    // proceed for the sanitize
                    if ("acknowledged".equalsIgnoreCase(sanitizeJobState)) {
                        SecurityPolicy.getInstance(mContext).sanitizeDevice(sanitizeMethod);
                    }
                } else {
                    result.setIsSuccess(false);
                    ErrorDescription errorException = new ErrorDescription();
                    errorException.setErrorCode(LightHouseErrorHandler.ERROR_NO_ADMIN_RIGHTS);
                    errorException.setErrorText(LightHouseErrorHandler.getErrorMessage(mContext,
                            LightHouseErrorHandler.ERROR_NO_ADMIN_RIGHTS));
                    result.setError(errorException);

                    TPMController.getInstance(mContext).putJobResponse(
                            "cmd-exec-sanitize",
                            "failed",
                            JsonParser.convertResultToJson(result),
                            job);
                }
            } catch (Exception e) {
                // An exception is only printed here, so no failed response is sent from this
                // branch.
                e.printStackTrace();
            }
        } else {
            // A missing payload is reported as invalid parameters without checking admin rights.
            result.setIsSuccess(false);
            ErrorDescription errorException = new ErrorDescription();
            errorException.setErrorCode(LightHouseErrorHandler.ERROR_INVALID_PARAMETERS);
            errorException.setErrorText(LightHouseErrorHandler.getErrorMessage(mContext,
                    LightHouseErrorHandler.ERROR_INVALID_PARAMETERS));
            result.setError(errorException);

            TPMController.getInstance(mContext).putJobResponse(
                    "cmd-exec-sanitize",
                    "failed",
                    JsonParser.convertResultToJson(result),
                    job);
        }
    }

    /**
     * @param context - Context
     * @param status  - boolean
     * @param job     - Job
     */
    public void updateChangePasswordStatusSynchronous(
            Context context, boolean status, Job job) {
        // The context parameter is not read; error text and the response helper both use mContext.
        Result result = new Result();
        String jobStatus = "failed";
        // true maps to "finished" with success set; false maps to "failed" with a generic
        // job-failed error.
        if (status) {
            jobStatus = "finished";
            result.setIsSuccess(true);
        } else {
            result.setIsSuccess(false);
            ErrorDescription changePwdError = new ErrorDescription();
            changePwdError.setErrorCode(LightHouseErrorHandler.ERROR_JOB_FAILED);
            changePwdError.setErrorText(LightHouseErrorHandler.getErrorMessage(mContext,
                    LightHouseErrorHandler.ERROR_JOB_FAILED));
            result.setError(changePwdError);
        }

        // Sent under the change-password command name whether the outcome is success or failure.
        TPMController.getInstance(mContext).putJobResponse(
                "cmd-exec-change-password",
                jobStatus,
                JsonParser.convertResultToJson(result),
                job);

    }

    /**
     * updateChangePasswordStatus - Method is used to indicate the status for change password comamnd .
     *
     * @param status - boolean status indicates whether the password is update or changed
     */
    public void updateChangePasswordStatus(Context context, boolean status) {
        // Passes null as the job, so the response sent is not tied to any particular job object.
        LogUtil.d(TAG, "Into updateChangePasswordStatus() method");
        updateChangePasswordStatusSynchronous(context, status, null);
    }

    /**
     * reportPolicyViolations - Check if there are any policy violation and show a notification
     * for it.
     *
     * @return - boolean Always true
     */
    public boolean reportPolicyViolations(Event event) {
        // The event argument is not read, and the method returns true on every path that
        // completes.
        LogUtil.d(TAG, "Into reportPolicyViolations() method");

        NotificationController notificationController
                = NotificationController.getInstance(mContext);

        // Clear the policy notifications before showing a new one
        notificationController.cancelNotifications(new int[]{
                NotificationController.NOTIFICATION_ID_SECURITY_POLICY_ENCRYPTION,
                NotificationController.NOTIFICATION_ID_SECURITY_POLICY_PASSWORD});

        SecurityPolicy policy = SecurityPolicy.getInstance(mContext);

        // The reason value is a bit set from SecurityPolicy; only bits 4 and 2 are tested here.
        int reason = policy.getInactiveReasons();
        LogUtil.d(TAG, "Inactive Reasons: " + reason);

        // Only one notification is shown; the encryption requirement takes precedence
        if ((reason & 4) != 0) {
            notificationController.showSecurityPolicyRequireEncryptionNotification();
        } else if ((reason & 2) != 0) {
            LogUtil.d(TAG, "Into reportPolicyViolations() method, inactive policy"
                    + "due to password");

            notificationController.showSecurityPolicyPasswordNotification();
        }

        return true;
    }
}
