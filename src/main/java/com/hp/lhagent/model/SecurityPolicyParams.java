package com.hp.lhagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Each policy block stays null when its hyphenated key is absent from the JSON, so callers must
 * check it before reading.
 */
public class SecurityPolicyParams 
{
	@SerializedName("password-policy")
	@Expose
	private PasswordPolicy mPasswordPolicy = null;
	
	@SerializedName("lock-policy")
	@Expose
	private LockPolicy mLockPolicy = null;
	
	@SerializedName("encrypt")
	@Expose
	private Encrypt mEncrypt = null;
	
	@SerializedName("device-policy")
	@Expose
	private DevicePolicy mDevicePolicy = null;
	
	/**
	 * @return the passwordPolicy
	 */
	public PasswordPolicy getPasswordPolicy() {
		return mPasswordPolicy;
	}
	/**
	 * @param passwordPolicy the passwordPolicy to set
	 */
	public void setPasswordPolicy(PasswordPolicy passwordPolicy) {
		this.mPasswordPolicy = passwordPolicy;
	}
	
	/**
	 * @return the lockPolicy
	 */
	public LockPolicy getLockPolicy() {
		return mLockPolicy;
	}
	/**
	 * @param lockPolicy the lockPolicy to set
	 */
	public void setLockPolicy(LockPolicy lockPolicy) {
		this.mLockPolicy = lockPolicy;
	}
	
	/**
	 * @return the encrypt
	 */
	public Encrypt getEncrypt() {
		return mEncrypt;
	}
	
	/**
	 * @param encrypt the encrypt to set
	 */
	public void setEncrypt(Encrypt encrypt) {
		this.mEncrypt = encrypt;
	}
	
	/**
	 * @return the devicePolicy
	 */
	public DevicePolicy getDevicePolicy() {
		return mDevicePolicy;
	}
	
	/**
	 * @param devicePolicy the devicePolicy to set
	 */
	public void setDevicePolicy(DevicePolicy devicePolicy) {
		this.mDevicePolicy = devicePolicy;
	}

	/**
	 * Inner non-static class, so an instance belongs to an outer SecurityPolicyParams. Counts
	 * missing from the JSON stay 0 and "required" stays false.
	 */
	public class PasswordPolicy
	{
		@SerializedName("required")
		@Expose
		private boolean mPasswordRequired;
		
		@SerializedName("min-length")
		@Expose
		private int mMinLength;
		
		@SerializedName("min-symbols")
		@Expose
		private int mMinSymbols;
		
		@SerializedName("min-numbers")
		@Expose
		private int mMinNumbers;
		
		@SerializedName("min-letters")
		@Expose
		private int mMinLetters;
		
		@SerializedName("max-age")
		@Expose
		private int mMaxAge;
		
		@SerializedName("reuse-limit")
		@Expose
		private int mReuseLimit;
		
		/**
		 * @return the isRequired
		 */
		public boolean isRequired() {
			return mPasswordRequired;
		}
		
		/**
		 * @param required the required to set
		 */
		public void setRequired(boolean required) {
			this.mPasswordRequired = required;
		}
		
		/**
		 * @return the minLength
		 */
		public int getMinLength() {
			return mMinLength;
		}
		
		/**
		 * @param minLength the minLength to set
		 */
		public void setMinLength(int minLength) {
			this.mMinLength = minLength;
		}
		
		/**
		 * @return the minSymbols
		 */
		public int getMinSymbols() {
			return mMinSymbols;
		}

		/**
		 * @param minSymbols the minSymbols to set
		 */
		public void setMinSymbols(int minSymbols) {
			this.mMinSymbols = minSymbols;
		}

		/**
		 * @return the minNumbers
		 */
		public int getMinNumbers() {
			return mMinNumbers;
		}

		/**
		 * @param minNumbers the minNumbers to set
		 */
		public void setMinNumbers(int minNumbers) {
			this.mMinNumbers = minNumbers;
		}

		/**
		 * @return the minLetters
		 */
		public int getMinLetters() {
			return mMinLetters;
		}

		/**
		 * @param minLetters the minLetters to set
		 */
		public void setMinLetters(int minLetters) {
			this.mMinLetters = minLetters;
		}

		/**
		 * @return the maxAge
		 */
		public int getMaxAge() {
			return mMaxAge;
		}

		/**
		 * @param maxAge the maxAge to set
		 */
		public void setMaxAge(int maxAge) {
			this.mMaxAge = maxAge;
		}

		/**
		 * @return the reuseLimit
		 */
		public int getReuseLimit() {
			return mReuseLimit;
		}

		/**
		 * @param reuseLimit the reuseLimit to set
		 */
		public void setReuseLimit(int reuseLimit) {
			this.mReuseLimit = reuseLimit;
		}		
	}
	
	/**
	 * Both values stay 0 when their keys are absent from the "lock-policy" block.
	 */
	public class LockPolicy
	{
		@SerializedName("lock-timeout")
		@Expose
		private int mLockTimeout;

		@SerializedName("erase-after-bad-unlocks")
		@Expose
		private int mEraseAfterBadUnlocks;
		
		/**
		 * @return the eraseAfterBadUnlocks
		 */
		public int getEraseAfterBadUnlocks() {
			return mEraseAfterBadUnlocks;
		}

		/**
		 * @param eraseAfterBadUnlocks the eraseAfterBadUnlocks to set
		 */
		public void setEraseAfterBadUnlocks(int eraseAfterBadUnlocks) {
			this.mEraseAfterBadUnlocks = eraseAfterBadUnlocks;
		}

		/**
		 * @return the lockTimeout
		 */
		public int getLockTimeout() {
			return mLockTimeout;
		}
		
		/**
		 * @param lockTimeout the lockTimeout to set
		 */
		public void setLockTimeout(int lockTimeout) {
			this.mLockTimeout = lockTimeout;
		}
	} 
	
	/**
	 * Carries only the "required" flag of the "encrypt" block, which is false when absent.
	 */
	public class Encrypt
	{
		@SerializedName("required")
		@Expose
		private boolean mEncryptionRequired;

		/**
		 * @return the isRequired
		 */
		public boolean isRequired() {
			return mEncryptionRequired;
		}
		
		/**
		 * @param required the required to set
		 */
		public void setRequired(boolean required) {
			this.mEncryptionRequired = required;
		}
	}
	
	/**
	 * When "disable-camera-access" is true, camera access is turned off. An absent key leaves it
	 * false.
	 */
	public class DevicePolicy
	{
		@SerializedName("disable-camera-access")
		@Expose
		private boolean mDisableCameraAccess;
		
		/**
		 * @return the disableCameraAccess
		 */
		public boolean getDisableCameraAccess() {
			return mDisableCameraAccess;
		}
		
		/**
		 * @param disabeAccess the disableCameraAccess to set
		 */
		public void setDisableCameraAcess(boolean disabeAccess) {
			this.mDisableCameraAccess = disabeAccess;
		}
	}
}
