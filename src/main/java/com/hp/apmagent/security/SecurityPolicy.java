package com.hp.apmagent.security;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.hp.apmagent.LighthouseApplication;
import com.hp.apmagent.R;
import com.hp.apmagent.activity.AgentDeviceUnlockInstructionsActivity;
import com.hp.apmagent.activity.AgentSecurity;
import com.hp.apmagent.controller.TPMController;
import com.hp.apmagent.impl.SecurityImpl;
import com.hp.apmagent.json.JsonParser;
import com.hp.apmagent.model.Job;
import com.hp.apmagent.model.Result;
import com.hp.apmagent.model.SecurityPolicyParams;
import com.hp.dmapplib.utils.LogUtil;
import com.hp.dmapplib.utils.MDMException;

import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

/**
 * This class define all methods to work with device security policies
 */
@Deprecated
public class SecurityPolicy {

	/* Constants used to identify the type of peripheral. */
	public final static int PERIPHERAL_CAMERA = 1;

    /**
     * Device password quality modes

     */
    private static final int PASSWORD_MODE_SIMPLE = 0;
    private static final int PASSWORD_MODE_STRONG = 1;
    private static final int PASSWORD_MODE_COMPLEX = 2;
    /**
     * Bit flags combined by getInactiveReasons; 6 means both a password and encryption are needed.
     */
    public static final int INACTIVE_NEED_ACTIVATION = 1;
    public static final int INACTIVE_NEED_PASSWORD = 2;
    public static final int INACTIVE_NEED_ENCRYPTION = 4;
    DevicePolicyManager mDevicePolicyManager;
	
	private static final String TAG = SecurityPolicy.class.getSimpleName();
	private static SecurityPolicy instance = null;
	private Context mContext = null;
	private SecurityPolicyParams mSecurityPolicies = null;
	
	protected SecurityPolicy() {}
	
	protected SecurityPolicy(Context context) {
		LogUtil.d(TAG, "Into SecurityImpl constructor");
		mContext = context;
		mDevicePolicyManager = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);

	}
	
	/**
	 * Provides a singleton instance for this class
	 * @param context Context
	 * @return instance of security policy
	 */
	public static SecurityPolicy getInstance(Context context) {
		// Only the first context is kept; the context passed on later calls is ignored.
		if (instance == null) {
			instance = new SecurityPolicy(context);
		}
		return instance;
	}

	/**
	 * Sets the security policy instance configuration
	 * @param policies SecurityPolicyParams
	 */
	public void setSecurityPolicyParams(SecurityPolicyParams policies) {
		mSecurityPolicies = policies;
	}

	
	/**
	 * Applies the configured security policies and reports the job result.
	 * @param job Job the result is reported for
	 * @return false if no security policies have been set
	 */
	public boolean applySecurityPolicies(Job job) {
		// Returns false only when no policies were set; any applied set returns true.
		boolean response = true;
		if(mSecurityPolicies==null) {
			response = false;
		} else {
			SecurityPolicyParams.PasswordPolicy passPolicy = mSecurityPolicies.getPasswordPolicy();
			if(passPolicy != null){
				applyPasswordPolicies(passPolicy);
			}
			SecurityPolicyParams.LockPolicy lockPolicy = mSecurityPolicies.getLockPolicy();
			if(lockPolicy != null){
				applyLockTimeoutPolicies(lockPolicy);
			}
			SecurityPolicyParams.Encrypt encrypt = mSecurityPolicies.getEncrypt();
			if(encrypt != null) {
				// isSupported dereferences getEncrypt(), so it is called only after the null check
				// above. An unsupported device skips encryption silently, and the job is still
				// reported as finished.
				boolean isSupported = isSupported(mSecurityPolicies);
				if(isSupported){
					applyEncryptionPolicy(encrypt);
				}
			}
			SecurityPolicyParams.DevicePolicy devicePolicy = mSecurityPolicies.getDevicePolicy();
			if(devicePolicy != null){
				applyDevicePolicies(devicePolicy);
			}

			// Completion and a successful result are reported whatever the individual setters did.
			SecurityImpl.getInstance(mContext).proceedSecurityCompletion();
			Result result = new Result();
			result.setIsSuccess(true);
			
			Type type = new TypeToken<SecurityPolicyParams>() {
			}.getType();
			// The applied policy set is echoed back as the job parameters.
			String json = JsonParser.convertTypeToJson(mContext, mSecurityPolicies, type);
			
			result.setJobParameters(json);
			String jsonResult = JsonParser.convertResultToJson(result);
			String status = "finished";
			String command = "cmd-set-security-policy";
			TPMController.getInstance(mContext).putJobResponse(command, status, jsonResult, job);
		}
		return response;
	}

	/**
	 * Controls the encryption process execution
	 */
	public void proceedEncryptionProcess() {
		LogUtil.d(TAG, "Into proceedEncryptionProcess() method");

		int inactiveReasons = getInactiveReasons();

		// When a password is needed, proceedSecurityCompletion runs here, and only here.
		if ((inactiveReasons & INACTIVE_NEED_PASSWORD) != 0) {
			SecurityImpl.getInstance(mContext).proceedSecurityCompletion();
		}

		if ((inactiveReasons & INACTIVE_NEED_ENCRYPTION) != 0) {
			launchEncryptionActivity(mContext);
		} else if ((inactiveReasons & INACTIVE_NEED_PASSWORD) == 0) {
			SecurityImpl.getInstance(mContext).proceedSecurityCompletion();
		}
	}
	
	/**
	 * Controls the password change process execution
	 */
	public void proceedChangePasswordProcess() {
		LogUtil.d(TAG, "Into proceedChangePasswordProcess() method");

		int inactiveReasons = getInactiveReasons();
		
		if ((inactiveReasons & INACTIVE_NEED_PASSWORD) != 0) {
			Intent intent = new Intent(mContext, AgentDeviceUnlockInstructionsActivity.class);
			// CLEAR_TASK together with NEW_TASK replaces any task already holding the instructions
			// screen.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.putExtra("password_reset_message",mContext.getString(R.string.password_instructions_policy));
			mContext.startActivity(intent);
		} else {
			SecurityImpl.getInstance(mContext).proceedSecurityCompletion();
		}
	}
	
	/**
	 * Called the encryption activity when user needs to encrypt the device.
	 */
	public void launchEncryptionActivity(Context context) {
		LogUtil.d(TAG, "Into launchEncryptionActivity() method");
		
		Intent intent = new Intent(context, AgentSecurity.class);
		intent.setAction("launchEncryptionActivity");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Starting from the application context needs FLAG_ACTIVITY_NEW_TASK, because it has no
		// task of its own.
		context.getApplicationContext().startActivity(intent);
	}

	/**
	 * Called when Encryption policy is received.
	 * @param encrypt Encrypt object contains the Encrypt policy.
	 */

	private void applyEncryptionPolicy(SecurityPolicyParams.Encrypt encrypt){
		ComponentName deviceAdminInstance = LighthouseApplication.sDeviceAdmin;
			mDevicePolicyManager.setStorageEncryption(deviceAdminInstance, encrypt.isRequired());
	}

	/**
	 * Controls the screen lock parameters
	 */
	private void applyLockTimeoutPolicies(SecurityPolicyParams.LockPolicy lockTimeoutPolicies) {
		
		ComponentName deviceAdminInstance = LighthouseApplication.sDeviceAdmin;
		
		int eraseAfterXFailedLogins = lockTimeoutPolicies.getEraseAfterBadUnlocks();
		// -1 skips the call. A value of 0 is passed through, which the platform treats as no wipe
		// on failed unlocks.
		if (eraseAfterXFailedLogins > -1) {
			mDevicePolicyManager.setMaximumFailedPasswordsForWipe(deviceAdminInstance, eraseAfterXFailedLogins);
		}
		int lockTimeout = lockTimeoutPolicies.getLockTimeout();
		LogUtil.d(TAG, "locktimeout: " + lockTimeout + " | conversion: " + TimeUnit.MINUTES.toMillis(lockTimeout));
		// Minutes become milliseconds, so 5 becomes 300000. Like the other fields, -1 leaves the
		// current timeout unchanged.
		if(lockTimeout > -1) {
			mDevicePolicyManager.setMaximumTimeToLock(deviceAdminInstance, TimeUnit.MINUTES.toMillis(lockTimeout));
		}
	}
	
	/**
	 * Controls the password settings
	 */
	private void applyPasswordPolicies(SecurityPolicyParams.PasswordPolicy passwordPolicies) {
		
		ComponentName deviceAdminInstance = LighthouseApplication.sDeviceAdmin;
		int hasPassword = passwordPolicies.isRequired() ? 1 : 0;

		// Each minimum above 0 counts as a requirement. Symbols outrank letters and numbers, so a
		// symbols minimum of 1 alone already selects COMPLEX quality.
		boolean bHasLetters = passwordPolicies.getMinLetters() > 0 ? true : false;
		boolean bHasNumbers = passwordPolicies.getMinNumbers() > 0 ? true : false;
		boolean bHasSymbols = passwordPolicies.getMinSymbols() > 0 ? true : false;
		int passwordQuality = getPasswordQuality(passwordPolicies.isRequired(), bHasLetters, bHasNumbers, bHasSymbols);
		
		// getPasswordQuality returns 0 (PASSWORD_QUALITY_UNSPECIFIED) when no letters, numbers or
		// symbols are required. The platform enforces a minimum length only at NUMERIC quality or
		// above, so a required password with a minimum length gets NUMERIC here.
		if (passwordQuality == 0 && passwordPolicies.getMinLength() > 0 && passwordPolicies.isRequired()) {
			passwordQuality = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
		}

		// A value of -1 means not set and leaves the device setting untouched. When no password is
		// required, 0 is written so an earlier minimum is cleared.
		if (passwordPolicies.getMinLength() > -1) {
			LogUtil.d(TAG, "isPasswordEnabled: " + passwordPolicies.isRequired() + '\n' + " minlength: " + ((hasPassword == 1) ? passwordPolicies.getMinLength() : 0));
			mDevicePolicyManager.setPasswordMinimumLength(deviceAdminInstance, (hasPassword == 1) ? passwordPolicies.getMinLength() : 0);
		}
		// Quality is always written, even when the policy requires no password; in that case it is
		// 0.
		mDevicePolicyManager.setPasswordQuality(deviceAdminInstance, passwordQuality);

		if (passwordPolicies.getMinNumbers() > -1) {
			mDevicePolicyManager.setPasswordMinimumNumeric(deviceAdminInstance, (hasPassword == 1) ? passwordPolicies.getMinNumbers() : 0);
		}
		if (passwordPolicies.getMinLetters() > -1) {
			mDevicePolicyManager.setPasswordMinimumLetters(deviceAdminInstance, (hasPassword == 1) ? passwordPolicies.getMinLetters() : 0);
		}
		if (passwordPolicies.getMinSymbols() > -1) {
			mDevicePolicyManager.setPasswordMinimumSymbols(deviceAdminInstance, (hasPassword == 1) ? passwordPolicies.getMinSymbols() : 0);
		}
		// The 24L keeps the product in long. In int it would overflow past about 24 days; 30 days
		// gives 30*24*3600*1000 = 2,592,000,000 ms.
		if (passwordPolicies.getMaxAge() > -1) {
			// Max age is given in days, the timeout is in milliseconds
			mDevicePolicyManager.setPasswordExpirationTimeout(deviceAdminInstance, (hasPassword == 1) ? passwordPolicies.getMaxAge()*24L*3600*1000 : 0L);
		}
		if (passwordPolicies.getReuseLimit() > -1) {
			mDevicePolicyManager.setPasswordHistoryLength(deviceAdminInstance, (hasPassword == 1) ? passwordPolicies.getReuseLimit() : 0);
		}
		// The value is read back only for the log.
		int val = mDevicePolicyManager.getPasswordMinimumSymbols(deviceAdminInstance);
		LogUtil.d(TAG, "minSymbols : "+val);
	}

	/**
	 * Returns the password quality based on the passed conditions
	 * @param hasPassword boolean value password required
	 * @param hasLetters password must contain letters
	 * @param hasNumbers password must contain numbers
	 * @param hasSymbols password must contain symbols
	 * @return Password quality
	 */
	private int getPasswordQuality(boolean hasPassword, boolean hasLetters, boolean hasNumbers, boolean hasSymbols) {

		int passwordQuality = 0;
		if (hasPassword) {
			if (hasSymbols) {
				passwordQuality = DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
				LogUtil.d(TAG, "Settings Password Quality as Complex");
			} else if ((hasLetters) && (hasNumbers)) {
				passwordQuality = DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
			} else if (hasLetters) {
				passwordQuality = DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC;
			} else if (hasNumbers) {
				passwordQuality = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
			}
		}
		return passwordQuality;
	}
	
	/**
	 * Checks if all policies are supported by current device.
	 * @param policies SecurityPolicyParams.
	 * @return boolean.
	 */
	public boolean isSupported(SecurityPolicyParams policies) {
		// 1. Validate encryption policy
		if (policies.getEncrypt().isRequired()) {
			int encryption = mDevicePolicyManager.getStorageEncryptionStatus();
			if (encryption == DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Maps a password mode to a DevicePolicyManager password quality.
	 * @param mode password mode
	 * @return password quality, unspecified for an unknown mode
	 */
	public int getPasswordQuality(int mode) {
		int passwordMode = DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
		switch (mode) {
		case PASSWORD_MODE_SIMPLE:
			passwordMode = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
			break;
		case PASSWORD_MODE_STRONG:
			passwordMode = DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
			break;
		case PASSWORD_MODE_COMPLEX:
			passwordMode = DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
			break;
		}
		return passwordMode;
	}
	
	public boolean isPolicyActive(){
		int inactiveReasons = getInactiveReasons();
		return (inactiveReasons == 0);
	}
	
	public int getInactiveReasons(){
		int inactiveReasons = 0;
		// With an inactive admin only the activation flag is set. The password and encryption
		// queries below need an active admin.
		if(!mDevicePolicyManager.isAdminActive(LighthouseApplication.sDeviceAdmin))
			inactiveReasons |= INACTIVE_NEED_ACTIVATION;
		else {
			if (!mDevicePolicyManager.isActivePasswordSufficient())
				inactiveReasons |= INACTIVE_NEED_PASSWORD;
			// Encryption counts as needed only when this admin requested it and storage is not yet
			// actively encrypted.
			if (mDevicePolicyManager.getStorageEncryption(LighthouseApplication.sDeviceAdmin) && mDevicePolicyManager.getStorageEncryptionStatus() != DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE) {
				inactiveReasons |= INACTIVE_NEED_ENCRYPTION;
			}
		}
		return inactiveReasons;
	}
	
	/**
	 * Control the change password command execution
	 * @param newPassword String new password
	 * @return boolean result of change password functionality
	 */
	public boolean changePassword(String newPassword) throws MDMException {
		LogUtil.d(TAG, "Into changePassword() method");
		boolean bRet =false;
		try{
		// An empty or null password opens the change-password screen instead, and the method
		// returns false.
		if(!TextUtils.isEmpty(newPassword)) {
			// REQUIRE_ENTRY keeps other admins from changing the password again until the user has
			// entered it.
			bRet = mDevicePolicyManager.resetPassword(newPassword, DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
		}
		else {
			SecurityPolicy.launchChangePasswordActivity(mContext);
		}
		} 
		catch(SecurityException se) {
			se.printStackTrace();
			throw new MDMException(MDMException.SECURITY_EXCEPTION);
		}
		return bRet;
	}
	
	/**
	 * Control the change admin password command execution
	 * @return boolean result of change password functionality
	 */
	public boolean changeAdminLockPassword() throws MDMException {
		LogUtil.d(TAG, "Into changeAdminLockPassword()");
		boolean bRet =false;
		try{
			launchChangeAdminPasswordActivity(mContext);
		} 
		catch(SecurityException se) {
			se.printStackTrace();
			throw new MDMException(MDMException.SECURITY_EXCEPTION); 
		}
		return bRet;
	}
	
	/**
	 * Controls the lock device execution
	 * @param password String password
	 * @return result of lock device execution
	 */
	public boolean lockDevice(String password) throws MDMException {
		LogUtil.d(TAG, "Into lockDevice() method");
		boolean bRet = false;
		try {
			// An empty password locks the device without changing the password. A non-empty one
			// locks it only when the reset succeeded.
			if(!TextUtils.isEmpty(password)) {
				LogUtil.i(TAG,"pass code is not null , reset the password");
				bRet = mDevicePolicyManager.resetPassword(password, DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
				
			}
			else {
				LogUtil.i(TAG,"passcode is empty , lock the device");
				bRet=true;
			}
			if(bRet) {
				mDevicePolicyManager.lockNow();
			}
		} 
		catch(SecurityException se) {
			se.printStackTrace();
			throw new MDMException(MDMException.SECURITY_EXCEPTION);
		}
		return bRet;
	}

	/**
	 * Control the device sanitization command execution
	 * @param method String method
	 * @return result of sanitize device execution
	 */
	public boolean sanitizeDevice(String method) throws MDMException {
		LogUtil.d(TAG, "Into sanitizeDevice() method with method : " + method);
		try {
			// The method argument is only logged. A SecurityException maps to code 4 and any other
			// failure to code 0.
			mDevicePolicyManager.wipeData(0);
		} 
		catch (SecurityException se) {
			se.printStackTrace();
			throw new MDMException(MDMException.SECURITY_EXCEPTION);
		} 
		catch (Exception e) {
			e.printStackTrace();
			throw new MDMException(MDMException.UNSPECIFIED_EXCEPTION);
		}
		return true;
	}
	
	/**
	 * Called the change password activity when user needs to change the password.
	 */
	private static void launchChangePasswordActivity(Context context) {
		LogUtil.d(TAG, "Into launchChangePasswordActivity() method");
		
		Intent intent = new Intent(context, AgentSecurity.class);
		intent.setAction("changePassword");
		// MULTIPLE_TASK with NEW_TASK opens a new task on every call instead of reusing one.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		context.getApplicationContext().startActivity(intent);
	}
	
	/**
	 * Called the change admin password activity when user needs to change the admin password.
	 */
	private static void launchChangeAdminPasswordActivity(Context context) {
		LogUtil.d(TAG, "Into launchChangePasswordActivity() method");
		
		Intent intent = new Intent(context, AgentSecurity.class);
		intent.setAction("changeAdminPassword");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		context.getApplicationContext().startActivity(intent);
	}
	

	
	/*******************************************************************************************
	 * 
	 * NEW METHODS FOR PERIPHERALS COMMANDS
	 *
	 *******************************************************************************************/	
	
	/**
	 * Sets the state (ON/OFF) for a peripheral
	 * 
	 * @param peripheral Indicates an integer constant for the peripheral to list
	 * @param dontAllow Indicates if the peripheral must be disabled
	 * @return Returns true if the operation completed successfully
	 */
	public boolean applyPeripheralPolicy(int peripheral, boolean dontAllow) {
		boolean result = false;

		ComponentName mDeviceAdmin = LighthouseApplication.sDeviceAdmin;

		switch (peripheral) {

		case PERIPHERAL_CAMERA:

			mDevicePolicyManager.setCameraDisabled(mDeviceAdmin, dontAllow);

			// The setting is read back, so the result reflects the device state. Unknown
			// peripherals return false.
			result = ( dontAllow == mDevicePolicyManager.getCameraDisabled(mDeviceAdmin) );
			break;

		default:
			break;
		}
		return result;
	}

	/**
	 * Applies the device policies
	 * @param devicePolicy DevicePolicy
	 */
	private void applyDevicePolicies(SecurityPolicyParams.DevicePolicy devicePolicy) {
		mDevicePolicyManager.setCameraDisabled(LighthouseApplication.sDeviceAdmin, devicePolicy.getDisableCameraAccess());
	}

}
