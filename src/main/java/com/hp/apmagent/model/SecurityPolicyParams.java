/*
 * Security policy payload for Gson, made of four optional sections, each an inner class under its
 * hyphenated JSON key. The sections hold password rules, lock settings, an encryption-required
 * flag and a camera-access flag. The top-level section fields start null, so a section missing
 * from the JSON leaves its getter returning null. Inside a section, number and boolean fields
 * carry no initializers, so keys absent from the JSON read as 0 or false.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SecurityPolicyParams
{
    /**
     * Non-static inner class, as are LockPolicy, Encrypt and DevicePolicy. Building one outside
     * deserialization needs an enclosing instance, as in params.new PasswordPolicy().
     */
    public class PasswordPolicy
    {
        @Expose
        @SerializedName("required")
        private boolean mPasswordRequired;

        /**
         * The minimum counts are stored exactly as read. No range or consistency check is made
         * here, so zero or negative values pass through, and so do minimums whose sum exceeds
         * min-length.
         */
        @Expose
        @SerializedName("min-length")
        private int mMinLength;

        @Expose
        @SerializedName("min-symbols")
        private int mMinSymbols;

        @Expose
        @SerializedName("min-numbers")
        private int mMinNumbers;

        @Expose
        @SerializedName("min-letters")
        private int mMinLetters;           

        /**
         * Stored as given; no unit conversion or bounds are applied in this class.
         */
        @Expose
        @SerializedName("max-age")
        private int mMaxAge; 

        @Expose
        @SerializedName("reuse-limit")
        private int mReuseLimit;


        public boolean isRequired()
        {
            return mPasswordRequired;
        }

        public void setRequired(boolean required)
        {
            this.mPasswordRequired = required;
        }

        public int getMinLength()
        {
            return mMinLength;
        }

        public void setMinLength(final int minLength)
        {
            mMinLength = minLength;
        }

        public int getMinSymbols()
        {
            return mMinSymbols;
        }

        public void setMinSymbols(final int minSymbols)
        {
            mMinSymbols = minSymbols;
        }

        public int getMinNumbers()
        {
            return mMinNumbers;
        }

        public void setMinNumbers(final int minNumbers)
        {
            mMinNumbers = minNumbers;
        }

        public int getMinLetters()
        {
            return mMinLetters;
        }

        public void setMinLetters(final int minLetters)
        {
            mMinLetters = minLetters;
        }

        public int getMaxAge()
        {
            return mMaxAge;
        }

        public void setMaxAge(final int maxAge)
        {
            mMaxAge = maxAge;
        }

        public int getReuseLimit()
        {
            return mReuseLimit;
        }

        public void setReuseLimit(final int reuseLimit)
        {
            mReuseLimit = reuseLimit;
        }  
    }

    public class LockPolicy
    {
        /**
         * Both lock values are plain ints taken straight from the JSON, with 0 when the key is
         * absent.
         */
        @Expose
        @SerializedName("lock-timeout")
        private int mLockTimeout;

        @Expose
        @SerializedName("erase-after-bad-unlocks")
        private int mEraseAfterBadUnlocks;


        public int getEraseAfterBadUnlocks()
        {
            return mEraseAfterBadUnlocks;
        }

        public void setEraseAfterBadUnlocks(int eraseAfterBadUnlocks)
        {
            this.mEraseAfterBadUnlocks = eraseAfterBadUnlocks;
        }

        public int getLockTimeout()
        {
            return mLockTimeout;
        }

        public void setLockTimeout(int timeout)
        {
            this.mLockTimeout = timeout;
        }
    }

    public class Encrypt
    {
        /**
         * Defaults to false when the "encrypt" section is present but has no "required" key.
         */
        @Expose
        @SerializedName("required")
        private boolean mEncryptionRequired;
        
        public boolean isRequired()
        {
            return mEncryptionRequired;
        }

        public void setRequired(boolean required)
        {
            this.mEncryptionRequired = required;
        }      
    }
    
    public class DevicePolicy
    {
        /**
         * Serialized as "disable-camera-access"; true in the JSON makes getDisableCameraAccess
         * return true.
         */
        @Expose
        @SerializedName("disable-camera-access")
        private boolean mDisableCameraAccess;
        
        public boolean getDisableCameraAccess()
        {
            return mDisableCameraAccess;
        }

        public void setDisableCameraAcess(boolean disabeAccess)
        {
            this.mDisableCameraAccess = disabeAccess;
        }      
    }
    
    /**
     * Null until set or present in the JSON; callers must check for null before reading the
     * section's fields.
     */
    @Expose
    @SerializedName("password-policy")
    private PasswordPolicy mPasswordPolicy = null;

    @Expose
    @SerializedName("lock-policy")
    private LockPolicy mLockPolicy = null;
    
    @Expose
    @SerializedName("encrypt")
    private Encrypt mEncrypt = null;
    
    @Expose
    @SerializedName("device-policy")
    private DevicePolicy mDevicePolicy = null;

    /**
     * The getters return the held section objects themselves, so changes made through them change
     * this policy.
     */
    public PasswordPolicy getPasswordPolicy()
    {
        return mPasswordPolicy;
    }

    public void setPasswordPolicy(final PasswordPolicy passwordPolicy)
    {
        mPasswordPolicy = passwordPolicy;
    }

    public LockPolicy getLockPolicy()
    {
        return mLockPolicy;
    }

    public void setLockPolicy(final LockPolicy lockPolicy)
    {
        mLockPolicy = lockPolicy;
    }  

    public Encrypt getEncrypt()
    {
        return mEncrypt;
    }

    public void setEncrypt(final Encrypt encrypt)
    {
        mEncrypt = encrypt;
    }
    
    public DevicePolicy getDevicePolicy()
    {
        return mDevicePolicy;
    }

    public void setDevicePolicy(final DevicePolicy devicePolicy)
    {
        mDevicePolicy = devicePolicy;
    } 
}
