/*
 * Handles device-management jobs for security: applying a security policy, setting the camera
 * policy, changing the password, locking and sanitizing the device, and scheduling the periodic
 * policy check. Each job handler reads the JSON data from the job payload and parses it into an
 * options type with JsonParser and a TypeToken. It checks that the device admin is active where
 * the operation needs it, then hands the work to the SecurityPolicy singleton. The outcome goes
 * into a Result whose ErrorDescription carries a numeric code and text from
 * LightHouseErrorHandler, and is sent as a job response through TPMController, or LHRestHelper for
 * a finished sanitize. One lazily created instance holds the context, the secure preferences and
 * the AlarmManager shared by all methods. Lock state is kept as flags in secure preferences and in
 * a static field of LighthouseApplication.
 */
package com.hp.lhagent.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.hp.dmapplib.utils.LogUtil;
import com.hp.lhagent.LighthouseApplication;
import com.hp.lhagent.controller.LHRestHelper;
import com.hp.lhagent.controller.TPMController;
import com.hp.lhagent.data.security.SecurePreferences;
import com.hp.lhagent.json.JsonParser;
import com.hp.lhagent.model.ChangePasswordCommandOptions;
import com.hp.lhagent.model.ErrorDescription;
import com.hp.lhagent.model.Event;
import com.hp.lhagent.model.Job;
import com.hp.lhagent.model.LockCommandOptions;
import com.hp.lhagent.model.LockDeviceProperties;
import com.hp.lhagent.model.Notification;
import com.hp.lhagent.model.PeripheralPolicyOptions;
import com.hp.lhagent.model.Result;
import com.hp.lhagent.model.SanitizeCommandOptions;
import com.hp.lhagent.model.SecurityPolicyParams;
import com.hp.lhagent.receiver.LighthouseReceiver;
import com.hp.lhagent.security.SecurityPolicy;
import com.hp.lhagent.utils.Config;
import com.hp.lhagent.utils.LightHouseErrorHandler;
import com.hp.lhagent.utils.LighthouseUtils;
import com.hp.lhagent.utils.NotificationController;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * Implementation of the security operations (policies, password change, lock, sanitize).
 */
public class SecurityImpl {
    /**
     * Log tag used by every log line in this class.
     */
    private static final String TAG = SecurityImpl.class.getSimpleName();
    /**
     * Shared instance created by the first getInstance call; the context passed on that first call
     * is the one kept for the life of the instance.
     */
    private static SecurityImpl instance = null;

    /**
     * Context used for system services, error-message lookup and every singleton this class
     * obtains.
     */
    private Context mContext = null;
    /**
     * Secure preferences holding the lock flags and the admin lock message written by lockDevice.
     */
    private SecurePreferences mSharedPref = null;

    /**
     * Alarm service used by startPolicyTimer and stopPolicyTimer; it is set only by the context
     * constructor.
     */
    private AlarmManager mAlarmManager;

    /**
     * Leaves every field null, so the job and timer methods need an instance built with a context.
     */
    protected SecurityImpl() {

    }

    /**
     * Constructor which is used to create a object for {@link SecurityImpl}
     *
     * @param context the Context object of caller
     */
    protected SecurityImpl(Context context) {
        LogUtil.d(TAG, "Into SecurityImpl constructor");
        mContext = context;
        // Preferences and alarm service are resolved once here and reused by all later calls on
        // this instance.
        mSharedPref = SecurePreferences.getInstance(mContext);
        mAlarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Returns the instance of the {@link SecurityImpl}
     *
     * @param context the caller context
     * @return the instance {@link SecurityImpl}
     */
    public static SecurityImpl getInstance(Context context) {
        // Only the first call creates the instance; later calls return it and ignore their own
        // context argument.
        if (instance == null) {
            instance = new SecurityImpl(context);
        }

        return instance;
    }

    /**
     * Responsible to perform all the security policy related operations, this method will get the security policy information
     * from the job and get the security policy manager instance and applies security policy parameters.
     *
     * @param job the job containing security policy parameters
     */
    public void setSecurityPolicy(Job job) {
        LogUtil.d(TAG, "Into setSecurityPolicy() method #");

        // A null job fails fast with an exception, and no job response is sent for it.
        if (job == null) {
            throw new IllegalArgumentException("Required parameters can not be NULL #");
        }

        JSONObject data = job.getJobPayload().getData();
        // The result starts as failed with code 230, but every branch that sends a response first
        // replaces this with 206 or 237.
        Result result = new Result();
        result.setIsSuccess(false);
        ErrorDescription errorException = new ErrorDescription();
        errorException.setErrorCode(230);
        errorException.setErrorText(LightHouseErrorHandler.getErrorMessage(mContext, 230));

        // Missing payload data is reported as failed with code 206.
        if (data != null) {
            Type type = new TypeToken<SecurityPolicyParams>() {
            }.getType();
            // A null parse result means the data could not be mapped to SecurityPolicyParams and
            // leads to the code 237 branch.
            SecurityPolicyParams securityPolicies = (SecurityPolicyParams) JsonParser.parseJsonToType(mContext, data, type);
            if (securityPolicies != null) {
                SecurityPolicy policy = SecurityPolicy.getInstance(mContext);
                // The parameters are stored on the shared SecurityPolicy before
                // applySecurityPolicies is called with the job.
                policy.setSecurityPolicyParams(securityPolicies);
                boolean success = policy.applySecurityPolicies(job);
                LogUtil.d(TAG, "Successfully set policy: " + success);
                // Only a false return sends a response from here, with code 237; on success this
                // method sends no job response of its own.
                if (!success) {
                    errorException.setErrorCode(237);
                    errorException.setErrorText(LightHouseErrorHandler.getErrorMessage(mContext, 237));
                    result.setError(errorException);
                    TPMController.getInstance(mContext).putJobResponse(
                            "cmd-set-security-policy", "failed",
                            JsonParser.convertResultToJson(result), job);
                }

            } else {
                errorException.setErrorCode(237);
                errorException.setErrorText(LightHouseErrorHandler.getErrorMessage(mContext, 237));
                result.setError(errorException);
                TPMController.getInstance(mContext).putJobResponse(
                        "cmd-set-security-policy", "failed",
                        JsonParser.convertResultToJson(result), job);
            }
        } else {
            errorException.setErrorCode(206);
            errorException.setErrorText(LightHouseErrorHandler.getErrorMessage(mContext, 206));
            result.setError(errorException);
            TPMController.getInstance(mContext).putJobResponse(
                    "cmd-set-security-policy", "failed",
                    JsonParser.convertResultToJson(result), job);
        }
    }

    /**
     * This method will used to perform updating of camera policy on the devices
     *
     * @param job the job which contains camera policy parameters
     */
    public void processCameraPolicy(Job job) {
        LogUtil.d(TAG, "Into processCameraPolicy method #");

        if (job == null) {
            throw new IllegalArgumentException("Required parameters can not be NULL#");
        }
        // Data is passed to the parser without a null check, unlike the other handlers.
        JSONObject data = job.getJobPayload().getData();

        Result result = new Result();
        result.setIsSuccess(false);
        ErrorDescription errorException = new ErrorDescription();
        // The status stays failed unless applyPeripheralPolicy returns true; the single response
        // at the end carries whichever status was reached.
        String jobStatus = "failed";
        DevicePolicyManager dpm = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // An inactive device admin, or no policy service, is reported as failed with code 236.
        if (dpm != null && dpm.isAdminActive(LighthouseApplication.sDeviceAdmin)) {
            Type type = new TypeToken<PeripheralPolicyOptions>() {
            }.getType();
            PeripheralPolicyOptions perifPolicy = (PeripheralPolicyOptions) JsonParser.parseJsonToType(mContext, data, type);
            LogUtil.d(TAG, "perifPolicy: " + perifPolicy);
            // When parsing yields null, no error description is set, but the job is still reported
            // as failed.
            if (perifPolicy != null) {
                SecurityPolicy sp = SecurityPolicy.getInstance(mContext);
                // 1 selects the camera peripheral
                boolean status = sp.applyPeripheralPolicy(1,
                        perifPolicy.getState());

                LogUtil.d(TAG, "status: " + status);

                // True gives finished with success; false gives failed with code 206.
                if (status) {
                    result.setIsSuccess(true);
                    jobStatus = "finished";
                } else {
                    errorException.setErrorCode(206);
                    errorException.setErrorText(LightHouseErrorHandler.getErrorMessage(mContext, 206));
                    result.setError(errorException);
                }
            }
        } else {
            errorException.setErrorCode(236);
            errorException.setErrorText(LightHouseErrorHandler.getErrorMessage(mContext, 236));
            result.setError(errorException);
        }

        // Every path that does not throw reaches this one response.
        TPMController.getInstance(mContext).putJobResponse(
                "cmd-set-camera-policy", jobStatus,
                JsonParser.convertResultToJson(result), job);
    }

    /**
     * Reports the current policy violations as notifications and starts the periodic policy check timer.
     */
    public void proceedSecurityCompletionSynchronous() {
        LogUtil.d(TAG, "Into proceedSecurityCompletionSynchronous() method");

        // Null is passed because reportPolicyViolations does not read its event.
        reportPolicyViolations(null);

        // Notifications are refreshed before the repeating check is (re)scheduled.
        startPolicyTimer();
    }

    /**
     * Responsible to start periodic policy timer
     */
    public void startPolicyTimer() {
        LogUtil.d(TAG, "Into startPolicyTimer() method");
        // Explicit intent to LighthouseReceiver with a fixed action; stopPolicyTimer builds the
        // same intent so both refer to one PendingIntent.
        Intent intent = new Intent(mContext.getApplicationContext(), LighthouseReceiver.class);
        intent.setAction("periodicPolicyCheck");
        // The fixed request code together with the action and component identifies this alarm;
        // FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent.
        PendingIntent operation = PendingIntent.getBroadcast(mContext, 79797979, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Clearing any existing alarm for this PendingIntent means a repeated call restarts the
        // period from now instead of keeping the old schedule.
        mAlarmManager.cancel(operation);

        Calendar currentCal = Calendar.getInstance();
        long currentTime = currentCal.getTimeInMillis();

        // Converts the configured minutes to milliseconds; for example 15 gives 15 * 60 * 1000 =
        // 900000.
        int timeSpan = Config.POLICY_CHECK_TIMER_ALARM * 60 * 1000;
        LogUtil.d(TAG, "Into startPolicyTimer() heartbeat set for : " + timeSpan + " seconds.");
        // RTC_WAKEUP wakes the device; the first check fires one period from now and then repeats
        // every period.
        mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, currentTime + timeSpan,
                timeSpan, operation);
    }

    /**
     * Stop periodic policy timer
     */
    public void stopPolicyTimer () {
        LogUtil.d(TAG, "into StopPolicyTimer method");
        // Same component, action and request code as in startPolicyTimer, so cancel removes the
        // alarm scheduled there.
        Intent intent = new Intent(mContext.getApplicationContext(), LighthouseReceiver.class);
        intent.setAction("periodicPolicyCheck");
        PendingIntent operation = PendingIntent.getBroadcast(mContext, 79797979, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        mAlarmManager.cancel(operation);
    }

    /**
     * Delegates to proceedSecurityCompletionSynchronous on the calling thread.
     */
    public void proceedSecurityCompletion() {
        LogUtil.d(TAG, "Into proceedSecurityCompletion() method");
        proceedSecurityCompletionSynchronous();
    }

    /**
     * This method will be used to change an administration password on the device with password which is provided
     *
     * @param job the job which carries the password information
     */
    public void changeNewPassword(Job job) {
        LogUtil.d(TAG, "Into changeNewPassword() method");

        if (job == null) {
            throw new IllegalArgumentException("Required parametes can not be NULL #");
        }

        // A null payload leaves the options null; changePassword below is still called, with a
        // null password.
        JSONObject data = job.getJobPayload().getData();
        ChangePasswordCommandOptions changePwdCommands;
        Result result = new Result();
        Type t = new TypeToken<ChangePasswordCommandOptions>() {
        }.getType();

        if (data != null) {
            changePwdCommands = (ChangePasswordCommandOptions) JsonParser.parseJsonToType(mContext, data, t);
        } else {
            changePwdCommands = null;
        }

        try {
            DevicePolicyManager dpm = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // Without an active device admin or policy service, the job fails with code 232 and
            // changePassword is not called.
            if (dpm != null && dpm.isAdminActive(LighthouseApplication.sDeviceAdmin)) {
                // The password is taken from the options, or is null when data was missing or
                // could not be parsed.
                boolean status = SecurityPolicy.getInstance(mContext).changePassword(changePwdCommands != null ? changePwdCommands.getPassword() : null);
                // A response is sent only when a non-empty password was supplied; for a null or
                // empty password this method reports nothing after changePassword returns.
                if (changePwdCommands != null && changePwdCommands.getPassword() != null && !changePwdCommands.getPassword().isEmpty()) {
                    // True gives finished; false gives failed with code 230 in
                    // updateChangePasswordStatusSynchronous.
                    updateChangePasswordStatusSynchronous(mContext, status, job);
                }
            } else {
                result.setIsSuccess(false);
                ErrorDescription errorException = new ErrorDescription();
                errorException.setErrorCode(232);
                errorException.setErrorText(LightHouseErrorHandler.getErrorMessage(mContext, 232));
                result.setError(errorException);
                TPMController.getInstance(mContext).putJobResponse(
                        "cmd-exec-change-password", "failed",
                        JsonParser.convertResultToJson(result), job);
            }
        } catch (Exception e) {
            // This error result is sent as a failed job response.
            e.printStackTrace();
            // Any exception in the admin check or password change is reported as failed with code
            // 235.
            result.setIsSuccess(false);
            ErrorDescription changePwdError = new ErrorDescription();
            changePwdError.setErrorCode(235);
            changePwdError.setErrorText(LightHouseErrorHandler.getErrorMessage(mContext, 235));
            result.setError(changePwdError);
            TPMController.getInstance(mContext).putJobResponse(
                    "cmd-exec-change-password", "failed",
                    JsonParser.convertResultToJson(result), job);
        }
    }

    /**
     * Locks the device, with the new PIN from the job if one is given and the device is not already locked,
     * and reports the result of the lock job.
     *
     * @param job the job which contains device locking parameters
     */
    public void lockDevice(Job job) {
        LogUtil.d(TAG, "Into lockDevice() method");

        if (job == null) {
            throw new IllegalArgumentException("Required parameter can not be NULL#");
        }

        JSONObject data = job.getJobPayload().getData();

        // One Result per call, filled by whichever branch runs and sent once per branch.
        Result result = new Result();
        if (data != null) {
            Type t = new TypeToken<LockCommandOptions>() {
            }.getType();
            DevicePolicyManager dpm = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
            LogUtil.d(TAG, "Device Admin? "+LighthouseApplication.sDeviceAdmin+"\n is active: "+dpm.isAdminActive(LighthouseApplication.sDeviceAdmin));
            // Without an active device admin or policy service, the job fails with code 232 and no
            // lock is attempted.
            if (dpm != null && dpm.isAdminActive(LighthouseApplication.sDeviceAdmin)) {
                // Stays null unless the options parse and the device is not already locked; a null
                // passcode locks without a new PIN and is recorded as a user-pin lock.
                String passcode = null;
                LockCommandOptions lockCommands = (LockCommandOptions) JsonParser.parseJsonToType(mContext, data, t);
                // Becomes finished only when SecurityPolicy.lockDevice returns true.
                String jobStatus = "failed";

                if (lockCommands != null) {
                    // Store the notification text in the secure preferences.
                    Notification notificationData = lockCommands.getNotification();
                    if (notificationData != null) {
                        String notificationText = notificationData.getText();
                        if (!TextUtils.isEmpty(notificationText)) {
                            // The message is saved even when the device is already locked; commit
                            // writes synchronously.
                            mSharedPref.edit().putString("locked_by_admin_message", notificationText).commit();
                        }
                    }
                    // If already locked, just make sure we have the message saved.
                    if (!LighthouseUtils.isDeviceLocked(mContext)) {
                        passcode = lockCommands.getNewPin();
                    }
                }

                try {
                    //locking device
                    LighthouseApplication.mIsBeingLockedByAdmin = true;
                    boolean status = SecurityPolicy.getInstance(mContext).lockDevice(passcode);

                    LockDeviceProperties lockParameter = new LockDeviceProperties();
                    if (status) {
                        jobStatus = "finished";
                        result.setIsSuccess(true);

                        // A non-empty passcode records an admin-pin lock; otherwise a user-pin
                        // lock. The two flags are always written as opposites.
                        if (!TextUtils.isEmpty(passcode)) {
                            // Locked with an admin PIN: remember it and show the locked-by-admin notification.
                            LogUtil.d(TAG, "adding locking bit");
                            mSharedPref.edit().putBoolean("locked_by_admin", true).commit();
                            mSharedPref.edit().putBoolean("locked_by_userpin", false).commit();
                            // Registers the user-present receiver only for an admin-pin lock.
                            LighthouseApplication.registerUserPresentReceiver(mContext);

                            NotificationController.getInstance(mContext).showDeviceLockedByAdminNotification();

                            lockParameter.setPinType("admin-pin");
                        } else {
                            mSharedPref.edit().putBoolean("locked_by_userpin", true).commit();
                            mSharedPref.edit().putBoolean("locked_by_admin", false).commit();
                            lockParameter.setPinType("user-pin");
                        }
                        Type listType = new TypeToken<LockDeviceProperties>() {
                        }.getType();
                        // The pin type, either admin-pin or user-pin, is returned to the server as
                        // the job parameters of the result.
                        String jobParameters = JsonParser.convertTypeToJson(mContext, lockParameter, listType);
                        result.setJobParameters(jobParameters);
                    } else {
                        result.setIsSuccess(false);
                        ErrorDescription lockDeviceError = new ErrorDescription();
                        // A false return from lockDevice is reported with code 234.
                        lockDeviceError.setErrorCode(234);
                        lockDeviceError.setErrorText(LightHouseErrorHandler.getErrorMessage(mContext, 234));
                        result.setError(lockDeviceError);
                        LighthouseApplication.mIsBeingLockedByAdmin = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    result.setIsSuccess(false);
                    ErrorDescription lockDeviceError = new ErrorDescription();
                    // An exception while locking or building the result is reported with code 230
                    // and leaves the status failed.
                    lockDeviceError.setErrorCode(230);
                    lockDeviceError.setErrorText(LightHouseErrorHandler.getErrorMessage(mContext, 230));
                    result.setError(lockDeviceError);
                    LighthouseApplication.mIsBeingLockedByAdmin = false;
                }

                // Single response for the admin-active path, carrying the status reached above.
                TPMController.getInstance(mContext).putJobResponse(
                        "cmd-exec-lock", jobStatus,
                        JsonParser.convertResultToJson(result), job);
            } else {
                result.setIsSuccess(false);
                ErrorDescription errorException = new ErrorDescription();
                errorException.setErrorCode(232);
                errorException.setErrorText(LightHouseErrorHandler.getErrorMessage(mContext, 232));
                result.setError(errorException);
                TPMController.getInstance(mContext).putJobResponse(
                        "cmd-exec-lock", "failed",
                        JsonParser.convertResultToJson(result), job);
            }
        } else {
            result.setIsSuccess(false);
            ErrorDescription lockDeviceError = new ErrorDescription();
            // Missing payload data is reported with code 206.
            lockDeviceError.setErrorCode(206);
            lockDeviceError.setErrorText(LightHouseErrorHandler.getErrorMessage(mContext, 206));
            result.setError(lockDeviceError);
            TPMController.getInstance(mContext).putJobResponse(
                    "cmd-exec-lock", "failed",
                    JsonParser.convertResultToJson(result), job);
            // Clears the admin-lock flag on this path as well, although locking was never
            // attempted here.
            LighthouseApplication.mIsBeingLockedByAdmin = false;
        }
    }

    /**
     * Responsible to perform sanitization of the device based on the provided parameters; the job is reported as finished
     * and, once it is acknowledged, sanitizeDevice() of SecurityPolicy is called.
     *
     * @param job the job that carries the information of what sanitization should be performed
     */
    public void sanitizeDevice(Job job) {
        LogUtil.d(TAG, "Into sanitizeDevice() method #");
        if (job == null) {
            throw new IllegalArgumentException("Required parameter can not be NULL#");
        }

        JSONObject data = job.getJobPayload().getData();
        Result result = new Result();

        if (data != null) {
            Type t = new TypeToken<SanitizeCommandOptions>() {
            }.getType();
            String method = null;
            SanitizeCommandOptions sanitizeCommands = (SanitizeCommandOptions) JsonParser.parseJsonToType(mContext, data, t);
            if (sanitizeCommands != null) {
                // The method name comes from the options and may be null; a failed parse uses the
                // method "default" instead.
                method = sanitizeCommands.getMethod();
            } else {
                method = "default";
            }

            LogUtil.d(TAG, "Into sanitizeDevice() method:" + method);

            try {
                DevicePolicyManager dpm = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
                // Without an active device admin or policy service, the job fails with code 232
                // and nothing is sanitized.
                if (dpm != null && dpm.isAdminActive(LighthouseApplication.sDeviceAdmin)) {
                    result.setIsSuccess(true);
                    LHRestHelper lhRest = LHRestHelper.getInstance(mContext);
                    // The job is reported as finished through LHRestHelper before any sanitizing
                    // starts.
                    lhRest.putJobResponse("cmd-exec-sanitize", "finished", JsonParser.convertResultToJson(result), job);

                    //Retrieve the job of the type "cmd-exec-sanitize".
                    //get the current job status of the type "cmd-exec-sanitize"
                    //If the job state for "cmd-exec-sanitize" is ACKNOWLEDGED only then do the execute the method SanitizeDevice method
                    //of the security policy
                    String jobState = null;
                    // Only the first stored job of this type is checked; with no stored job,
                    // jobState stays null and nothing is sanitized.
                    ArrayList<Job> jobs = Job.restoreJobsWithJobType(mContext, "cmd-exec-sanitize");
                    if (jobs != null && jobs.size() > 0) {
                        jobState = jobs.get(0).getProcessingState();
                    }
                    // Sanitizing runs only when that stored job's processing state equals
                    // acknowledged, ignoring case; any other state ends the call after the
                    // finished response.
                    if ("acknowledged".equalsIgnoreCase(jobState)) {
                        SecurityPolicy.getInstance(mContext).sanitizeDevice(method);
                    }
                } else {
                    result.setIsSuccess(false);
                    ErrorDescription errorException = new ErrorDescription();
                    errorException.setErrorCode(232);
                    errorException.setErrorText(LightHouseErrorHandler.getErrorMessage(mContext, 232));
                    result.setError(errorException);
                    TPMController.getInstance(mContext).putJobResponse(
                            "cmd-exec-sanitize", "failed",
                            JsonParser.convertResultToJson(result), job);
                }
            } catch (Exception e) {
                // Exceptions are only printed; no failed response is sent from this path.
                e.printStackTrace();
            }
        } else {
            result.setIsSuccess(false);
            ErrorDescription errorException = new ErrorDescription();
            errorException.setErrorCode(206);
            errorException.setErrorText(LightHouseErrorHandler.getErrorMessage(mContext, 206));
            result.setError(errorException);
            TPMController.getInstance(mContext).putJobResponse(
                    "cmd-exec-sanitize", "failed",
                    JsonParser.convertResultToJson(result), job);
        }
    }

    /**
     * This will updates the job response weather the change password has been successfully executed or not
     *
     * @param context the caller context
     * @param status  the changepassword status, which will either succeeds or fails
     * @param job     the source job for changepassword operation
     */
    public void updateChangePasswordStatusSynchronous(Context context, boolean status, Job job) {
        Result result = new Result();
        // Failed unless status is true; a false status adds error code 230.
        String jobStatus = "failed";
        if (status) {
            jobStatus = "finished";
            result.setIsSuccess(true);
        } else {
            result.setIsSuccess(false);
            ErrorDescription changePwdError = new ErrorDescription();
            changePwdError.setErrorCode(230);
            // The message is looked up with mContext, not with the context parameter.
            changePwdError.setErrorText(LightHouseErrorHandler.getErrorMessage(mContext, 230));
            result.setError(changePwdError);
        }
        // The job passed in is the one reported on; updateChangePasswordStatus passes null here.
        TPMController.getInstance(mContext).putJobResponse(
                "cmd-exec-change-password", jobStatus,
                JsonParser.convertResultToJson(result), job);
    }

    /**
     * This will updates the job response weather the change password has been successfully executed or not
     *
     * @param context the caller context
     * @param status  the changepassword status, which will either succeeds or fails
     */
    public void updateChangePasswordStatus(Context context, boolean status) {
        LogUtil.d(TAG, "Into updateChangePasswordStatus() method");

        // Reports with a null job, so the response is not tied to a specific job.
        updateChangePasswordStatusSynchronous(context, status, null);
    }

    /**
     * Cancels the policy notifications and shows a new one if the security policy is inactive
     * because of encryption or password.
     *
     * @param event not used
     * @return always true
     */
    public boolean reportPolicyViolations(Event event) {
        LogUtil.d(TAG, "Into reportPolicyViolations() method");

        NotificationController notificationController = NotificationController.getInstance(mContext);

        // The two notification IDs are cleared before the check, so when no relevant reason bit is
        // set, no policy notification remains.
        notificationController.cancelNotifications(new int[]{ 9, 8 });

        // Bit mask of reasons the security policy is inactive; only bits 4 and 2 are examined
        // here.
        int inactiveReasons = SecurityPolicy.getInstance(mContext).getInactiveReasons();
        LogUtil.d(TAG, "Inactive Reasons: " + inactiveReasons );

        // bit 4: encryption required, bit 2: password
        if((inactiveReasons & 4) != 0) {
            notificationController.showSecurityPolicyRequireEncryptionNotification();
        } else if ((inactiveReasons & 2) != 0) {
            LogUtil.d(TAG, "Into reportPolicyViolations() method, inactive policy" +
                    "due to password");
            notificationController.showSecurityPolicyPasswordNotification();
        }

        // The result does not depend on the checks above.
        return true;
    }
}
