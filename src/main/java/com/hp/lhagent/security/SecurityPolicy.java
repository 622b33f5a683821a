/*
 * Applies server-sent security policy to the device through DevicePolicyManager: password rules,
 * lock timeout, wipe threshold, storage encryption and camera. It also runs device commands such
 * as lock, wipe and password reset. One shared instance holds the DevicePolicyManager and the
 * parameters given to setSecurityPolicyParams, which must be called before applySecurityPolicies
 * or that call returns false. After applying, it sends the parameters back as a finished job
 * response. getInactiveReasons folds activation, password sufficiency and encryption state into a
 * bit mask, which isPolicyActive and the proceed methods use to choose between opening a screen
 * and continuing with SecurityImpl's completion step.
 */
package com.hp.lhagent.security;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.hp.dmapplib.utils.LogUtil;
import com.hp.dmapplib.utils.MDMException;
import com.hp.lhagent.LighthouseApplication;
import com.hp.lhagent.R;
import com.hp.lhagent.activity.AgentDeviceUnlockInstructionsActivity;
import com.hp.lhagent.activity.AgentSecurity;
import com.hp.lhagent.controller.TPMController;
import com.hp.lhagent.impl.SecurityImpl;
import com.hp.lhagent.json.JsonParser;
import com.hp.lhagent.model.Job;
import com.hp.lhagent.model.Result;
import com.hp.lhagent.model.SecurityPolicyParams;

import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

public class SecurityPolicy {

	private static final String TAG = SecurityPolicy.class.getSimpleName();

	// passwordInformation
	private static final int PASSWORD_MODE_SIMPLE = 0;
	/**
	 * Mode codes accepted by getPasswordQuality(int), which maps them to DevicePolicyManager
	 * quality levels; they are not quality levels themselves.
	 */
	private static final int PASSWORD_MODE_STRONG = 1;
	private static final int PASSWORD_MODE_COMPLEX = 2;

	public static final int PERIPHERAL_CAMERA = 1;

	/**
	 * Bit flags combined by getInactiveReasons. When the activation bit is set the other two never
	 * are, because their checks run only for an active admin.
	 */
	public static final int INACTIVE_NEED_ACTIVATION = 1;
	public static final int INACTIVE_NEED_PASSWORD = 1 << 1;
	public static final int INACTIVE_NEED_ENCRYPTION = 1 << 2;

	/**
	 * The context passed on first creation stays in mContext for the whole process; contexts
	 * passed to later getInstance calls are ignored.
	 */
	private static SecurityPolicy instance = null;
	private Context mContext = null;
	DevicePolicyManager mDevicePolicyManager;

	/**
	 * Null until setSecurityPolicyParams is called, and while null applySecurityPolicies returns
	 * false and applies nothing.
	 */
	private SecurityPolicyParams mSecurityPolicies = null;

	protected SecurityPolicy() {
		// Exists only to defeat instantiation
	}

	protected SecurityPolicy(Context context) {
		LogUtil.d(TAG, "Into SecurityImpl constructor");
		mContext = context;
		mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
	}

	public static SecurityPolicy getInstance(Context context) {
		if (instance == null) {
			instance = new SecurityPolicy(context);
		}
		return instance;
	}

	public void setSecurityPolicyParams(SecurityPolicyParams securityPolicies) {
		mSecurityPolicies = securityPolicies;
	}

	/**
	 * Applies each policy section that is present and skips null ones, then runs SecurityImpl's
	 * completion step and sends a finished job result with the parameters serialized back to JSON.
	 * Returns false only when no parameters were set; in that case nothing is applied and no
	 * response is sent.
	 */
	public boolean applySecurityPolicies(Job job) {
		boolean isSuccess = true;

		if (mSecurityPolicies == null) {
			isSuccess = false;
		} else {
			SecurityPolicyParams.PasswordPolicy passwordPolicies = mSecurityPolicies.getPasswordPolicy();
			if (passwordPolicies != null) {
				applyPasswordPolicies(passwordPolicies);
			}

			SecurityPolicyParams.LockPolicy lockPolicies = mSecurityPolicies.getLockPolicy();
			if (lockPolicies != null) {
				applyLockTimeoutPolicies(lockPolicies);
			}
			SecurityPolicyParams.Encrypt encryptPolicy = mSecurityPolicies.getEncrypt();
			if (encryptPolicy != null) {
				// When encryption is required but the device reports it unsupported, the
				// encryption setting is skipped, yet the job is still reported as successful.
				if (isSupported(mSecurityPolicies)) {
					applyEncryptionPolicy(encryptPolicy);
				}
			}

			SecurityPolicyParams.DevicePolicy devicePolicy = mSecurityPolicies.getDevicePolicy();
			if (devicePolicy != null) {
				applyDevicePolicies(devicePolicy);
			}
			SecurityImpl.getInstance(mContext).proceedSecurityCompletion();

			// everything's fine here, send result to TPM
			Result result = new Result();
			result.setIsSuccess(true);
			String status = "finished";

			// The anonymous TypeToken subclass captures the full SecurityPolicyParams type so the
			// Gson-based parser can serialize it.
			Type SecurityParametersType = new TypeToken<SecurityPolicyParams>() {
			}.getType();
			String jsonSecurityDetails = JsonParser.convertTypeToJson(mContext, mSecurityPolicies,
					SecurityParametersType);
			result.setJobParameters(jsonSecurityDetails);

			TPMController.getInstance(mContext).putJobResponse("cmd-set-security-policy", status,
					JsonParser.convertResultToJson(result), job);
		}
		return isSuccess;
	}

	/**
	 * NEW_TASK is required because the activity is started from the application context rather
	 * than from an activity.
	 */
	public void launchEncryptionActivity(Context context) {
		LogUtil.d(TAG, "Into launchEncryptionActivity() method");
		Intent mainIntent = new Intent(context, AgentSecurity.class);
		mainIntent.setAction("launchEncryptionActivity");
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.getApplicationContext().startActivity(mainIntent);
	}

	/**
	 * This records the admin's encryption requirement; getInactiveReasons reads it back through
	 * getStorageEncryption to tell whether encryption is still pending.
	 */
	private void applyEncryptionPolicy(SecurityPolicyParams.Encrypt encryptPolicy) {
		ComponentName admin = LighthouseApplication.sDeviceAdmin;
		mDevicePolicyManager.setStorageEncryption(admin, encryptPolicy.isRequired());
	}

	/**
	 * Any negative value leaves that setting unchanged, and zero is passed on, which for both
	 * platform calls removes the limit. The lock timeout arrives in minutes, so 5 becomes 300000
	 * ms.
	 */
	private void applyLockTimeoutPolicies(SecurityPolicyParams.LockPolicy lockTimeoutPolicies) {
		ComponentName admin = LighthouseApplication.sDeviceAdmin;
		int maxFailedCount = lockTimeoutPolicies.getEraseAfterBadUnlocks();
		if (maxFailedCount > -1) {
			mDevicePolicyManager.setMaximumFailedPasswordsForWipe(admin, maxFailedCount);
		}

		int lockTimeout = lockTimeoutPolicies.getLockTimeout();
		LogUtil.d(TAG, "locktimeout: " + lockTimeout + " | conversion: " + TimeUnit.MINUTES.toMillis(lockTimeout));
		if (lockTimeout > -1) {
			mDevicePolicyManager.setMaximumTimeToLock(admin, TimeUnit.MINUTES.toMillis(lockTimeout));
		}
	}

	/**
	 * Derives a quality level from which character classes have a positive minimum, then writes
	 * length, quality, per-class minimums, expiry and history. Each numeric field is written only
	 * when it is zero or more. When no password is required, every written value is forced to 0.
	 */
	private void applyPasswordPolicies(SecurityPolicyParams.PasswordPolicy passwordPolicies) {
		ComponentName admin = LighthouseApplication.sDeviceAdmin;

		boolean isPasswordEnabled = passwordPolicies.isRequired();
		boolean hasMinLetters = passwordPolicies.getMinLetters() > 0;
		boolean hasMinNums = passwordPolicies.getMinNumbers() > 0;
		boolean hasMinSymbols = passwordPolicies.getMinSymbols() > 0;

		int passwordQuality = getPasswordQuality(isPasswordEnabled, hasMinLetters, hasMinNums, hasMinSymbols);
		// Example: required, minLength 6 and no class minimums gives 0 (unspecified) from
		// getPasswordQuality. It is raised to NUMERIC because the platform enforces a minimum
		// length only at NUMERIC quality or above.
		if (passwordQuality == 0 && passwordPolicies.getMinLength() > 0 && isPasswordEnabled) {
			// if none are selected but min length is larger than 0 the
			// password quality is considered simple
			passwordQuality = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
		}
		if (passwordPolicies.getMinLength() > -1) {
			LogUtil.d(TAG, "isPasswordEnabled: " + isPasswordEnabled + "\n minlength: "
					+ (isPasswordEnabled ? passwordPolicies.getMinLength() : 0));
			mDevicePolicyManager.setPasswordMinimumLength(admin,
					(isPasswordEnabled ? passwordPolicies.getMinLength() : 0));
		}
		mDevicePolicyManager.setPasswordQuality(admin, passwordQuality);

		if (passwordPolicies.getMinNumbers() > -1) {
			mDevicePolicyManager.setPasswordMinimumNumeric(admin,
					(isPasswordEnabled ? passwordPolicies.getMinNumbers() : 0));
		}
		if (passwordPolicies.getMinLetters() > -1) {
			mDevicePolicyManager.setPasswordMinimumLetters(admin,
					(isPasswordEnabled ? passwordPolicies.getMinLetters() : 0));
		}
		if (passwordPolicies.getMinSymbols() > -1) {
			mDevicePolicyManager.setPasswordMinimumSymbols(admin,
					(isPasswordEnabled ? passwordPolicies.getMinSymbols() : 0));
		}
		// Max age is given in days; 90 days gives 90*24*3600*1000 = 7,776,000,000 ms. The 24L
		// makes the product a long so it cannot overflow int.
		if (passwordPolicies.getMaxAge() > -1) {
			mDevicePolicyManager.setPasswordExpirationTimeout(admin,
					(isPasswordEnabled ? (passwordPolicies.getMaxAge() * 24L * 3600 * 1000) : 0L));
		}
		if (passwordPolicies.getReuseLimit() > -1) {
			mDevicePolicyManager.setPasswordHistoryLength(admin,
					(isPasswordEnabled ? passwordPolicies.getReuseLimit() : 0));
		}
		// Read back only so it can be logged.
		int minSymbols = mDevicePolicyManager.getPasswordMinimumSymbols(admin);
		LogUtil.d(TAG, "minSymbols : " + minSymbols);
	}

	/**
	 * Picks the strongest applicable level: a symbol minimum gives COMPLEX, letters plus numbers
	 * give ALPHANUMERIC, letters alone give ALPHABETIC and numbers alone give NUMERIC. It stays
	 * UNSPECIFIED (0) when no password is required or no class has a minimum.
	 */
	private int getPasswordQuality(boolean isPasswordRequired, boolean lettersRequired, boolean numbersRequired,
			boolean symbolsRequired) {
		int complexityIndex = DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
		if (isPasswordRequired) {
			if (symbolsRequired) {
				LogUtil.d(TAG, "Settings Password Quality as Complex");
				// + numbers and letters
				complexityIndex = DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
			} else if (lettersRequired && numbersRequired) {
				// + only numbers and letters
				complexityIndex = DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
			} else if (lettersRequired) {
				// + only letters
				complexityIndex = DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC;
			} else if (numbersRequired) {
				// + only numbers
				complexityIndex = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
			}
		}
		return complexityIndex;
	}

	/**
	 * Returns false only when encryption is required and the device reports it unsupported (status
	 * 0). The encrypt section is read directly, so callers must pass parameters that have one, as
	 * applySecurityPolicies checks first.
	 */
	public boolean isSupported(SecurityPolicyParams securityPolicies) {
		if (securityPolicies.getEncrypt().isRequired()) {
			int supportStatus = mDevicePolicyManager.getStorageEncryptionStatus();
			// storageEncryptionStatus equal to 0 means
			// ENCRYPTION_STATUS_UNSUPPORTED, so here means false
			if (supportStatus == 0) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Maps modes 0, 1 and 2 to NUMERIC, ALPHANUMERIC and COMPLEX; any other mode returns 0, the
	 * unspecified level.
	 */
	public int getPasswordQuality(int mode) {
		int retValue = 0;
		switch (mode) {
		case PASSWORD_MODE_SIMPLE:
			retValue = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
			break;
		case PASSWORD_MODE_STRONG:
			retValue = DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
			break;
		case PASSWORD_MODE_COMPLEX:
			retValue = DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
			break;
		default:
			break;
		}

		return retValue;
	}

	/**
	 * True only when no reason bit is set: the admin is active, the password is sufficient and any
	 * requested encryption is active.
	 */
	public boolean isPolicyActive() {
		int reason = getInactiveReasons();
		return reason == 0;
	}

	/**
	 * Returns only INACTIVE_NEED_ACTIVATION when the admin is not active. Otherwise it adds
	 * NEED_PASSWORD for a password that fails the policy and NEED_ENCRYPTION when this admin
	 * requested encryption but storage is not yet active. Example: weak password with encryption
	 * pending gives 2 | 4 = 6.
	 */
	public int getInactiveReasons() {
		int reason = 0;
		if (mDevicePolicyManager.isAdminActive(LighthouseApplication.sDeviceAdmin)) {
			if (!mDevicePolicyManager.isActivePasswordSufficient()) {
				reason |= INACTIVE_NEED_PASSWORD;
			}

			if (mDevicePolicyManager.getStorageEncryption(LighthouseApplication.sDeviceAdmin)) {
				if (mDevicePolicyManager.getStorageEncryptionStatus() != DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE) {
					reason |= INACTIVE_NEED_ENCRYPTION;
				}
			}
		} else {
			reason = INACTIVE_NEED_ACTIVATION;
		}

		return reason;
	}

	/**
	 * Cases by bits: a missing password runs completion, and if encryption is also pending it then
	 * opens the encryption screen. Pending encryption alone opens only the screen. With neither
	 * bit set, including activation missing (reason 1), completion runs once.
	 */
	public void proceedEncryptionProcess() {
		LogUtil.d(TAG, "Into proceedEncryptionProcess() method");

		int reason = getInactiveReasons();

		if ((reason & INACTIVE_NEED_PASSWORD) != 0) {
			// failed to set Encryption Policy is OK, assuming password is also
			// set.
			// proceed to next, as this is part of assumption here
			SecurityImpl.getInstance(mContext).proceedSecurityCompletion();
		}

		if ((reason & INACTIVE_NEED_ENCRYPTION) != 0) {
			launchEncryptionActivity(mContext);
		} else if ((reason & INACTIVE_NEED_PASSWORD) == 0) {
			SecurityImpl.getInstance(mContext).proceedSecurityCompletion();
		}
	}

	/**
	 * A non-empty password is applied directly and the platform's boolean result is returned. An
	 * empty or null one opens the change-password screen and returns false. A SecurityException
	 * becomes MDMException code 4.
	 */
	public boolean changePassword(String password) throws MDMException {
		LogUtil.d(TAG, "Into changePassword() method");
		boolean isSuccess = false;
		try {
			if (!TextUtils.isEmpty(password)) {
				isSuccess = mDevicePolicyManager.resetPassword(password, DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
			} else {
				launchChangePasswordActivity(mContext);
			}
		} catch (SecurityException e) {
			e.printStackTrace();
			throw new MDMException(4);
		}

		return isSuccess;
	}

	/**
	 * Only opens the admin password screen and always returns false, so the result never says
	 * whether the password changed.
	 */
	public boolean changeAdminLockPassword() throws MDMException {
		LogUtil.d(TAG, "Into changeAdminLockPassword()");
		boolean isSuccess = false;
		try {
			launchChangeAdminPasswordActivity(mContext);
		} catch (SecurityException e) {
			e.printStackTrace();
			throw new MDMException(4);
		}

		return isSuccess;
	}

	/**
	 * Locks after an empty password, or after a non-empty one was reset successfully. If the reset
	 * returns false, the device is not locked and false is returned.
	 */
	public boolean lockDevice(String password) throws MDMException {
		LogUtil.d(TAG, "Into lockDevice() method");
		boolean isSuccess = true;
		try {
			if (!TextUtils.isEmpty(password)) {
				LogUtil.i(TAG, "pass code is not null , reset the password");
				isSuccess = mDevicePolicyManager.resetPassword(password, DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
			} else {
				LogUtil.i(TAG, "passcode is empty , lock the device");
				isSuccess = true;
			}

			if (isSuccess)
				mDevicePolicyManager.lockNow();
		} catch (SecurityException e) {
			e.printStackTrace();
			throw new MDMException(4);
		}

		return isSuccess;
	}

	/**
	 * The method argument is only logged, and wipeData(0) factory-resets with no extra flags. A
	 * SecurityException maps to code 4 and any other exception to code 0; otherwise the method
	 * returns true.
	 */
	public boolean sanitizeDevice(String method) throws MDMException {
		LogUtil.d(TAG, "Into sanitizeDevice() method with method : " + method);
		boolean isSuccess = true;

		try {
			mDevicePolicyManager.wipeData(0);
		} catch (SecurityException e) {
			e.printStackTrace();
			throw new MDMException(4);
		} catch (Exception e) {
			e.printStackTrace();
			throw new MDMException(0);
		}
		return isSuccess;
	}

	/**
	 * NEW_TASK together with MULTIPLE_TASK starts the screen in a new task even when one for it
	 * already exists.
	 */
	private static void launchChangePasswordActivity(Context context) {
		LogUtil.d(TAG, "Into launchChangePasswordActivity() method");
		Intent mainIntent = new Intent(context, AgentSecurity.class);
		mainIntent.setAction("changePassword");
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		context.getApplicationContext().startActivity(mainIntent);
	}

	/**
	 * Same launch as the change-password screen, but with the changeAdminPassword action.
	 */
	private static void launchChangeAdminPasswordActivity(Context context) {
		LogUtil.d(TAG, "Into launchChangePasswordActivity() method");
		Intent mainIntent = new Intent(context, AgentSecurity.class);
		mainIntent.setAction("changeAdminPassword");
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		context.getApplicationContext().startActivity(mainIntent);

	}

	/**
	 * Only PERIPHERAL_CAMERA is handled, and it succeeds when the camera state read back matches
	 * the requested one. Any other type does nothing and returns false.
	 */
	public boolean applyPeripheralPolicy(int type, boolean dontAllow) {
		boolean isSuccess = false;
		ComponentName admin = LighthouseApplication.sDeviceAdmin;
		switch (type) {
		case PERIPHERAL_CAMERA:
			mDevicePolicyManager.setCameraDisabled(admin, dontAllow);
			if (dontAllow == mDevicePolicyManager.getCameraDisabled(admin)) {
				isSuccess = true;
			}
			break;
		default:
			break;
		}
		return isSuccess;
	}

	/**
	 * Unlike applyPeripheralPolicy, the camera state is not read back to confirm it.
	 */
	private void applyDevicePolicies(SecurityPolicyParams.DevicePolicy devicePolicy) {
		mDevicePolicyManager.setCameraDisabled(LighthouseApplication.sDeviceAdmin,
				devicePolicy.getDisableCameraAccess());
	}

	/**
	 * If the password does not meet the policy, opens the unlock instructions screen in a fresh
	 * task (CLEAR_TASK with NEW_TASK) and passes the policy message as an extra. Otherwise,
	 * including when only activation is missing, it continues with SecurityImpl's completion.
	 */
	public void proceedChangePasswordProcess() {

		LogUtil.d(TAG, "Into proceedChangePasswordProcess() method");

		int reason = getInactiveReasons();

		if ((reason & INACTIVE_NEED_PASSWORD) != 0) {
			// Display change password instructions.
			Intent intent = new Intent(mContext, AgentDeviceUnlockInstructionsActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("password_reset_message", mContext.getString(R.string.password_instructions_policy));
			mContext.startActivity(intent);
		} else {
			SecurityImpl.getInstance(mContext).proceedSecurityCompletion();
		}
	}
}
