/*
 * Gson model of one storage volume: name, uid, removable flag, total and used size, and encryption
 * state. equals identifies a volume by name and uid alone, while isChanged compares used size and
 * encryption state against another reading.
 */
package com.hp.lhagent.model;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StorageProperties {

	/**
	 * 5 * 1024 = 5120, in the same units as the size fields; used-size changes below this do not
	 * count.
	 */
	public static final int SIZE_THRESHOLD = 5 * 1024;

	@Expose
	@SerializedName("name")
	private String mName; 
	
	@Expose
	@SerializedName("uid")
	private String mUID; 
	
	@Expose
	@SerializedName("removable")
	private Boolean isRemovable; 
	
	@Expose
	@SerializedName("size_total")
	private int mSizeTotal; 
	
	@Expose
	@SerializedName("size_used")
	private int mSizeUsed;
	
	@Expose
	@SerializedName("encryption_state")
	private String mEncryptionState;


	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}
	public String getmUID() {
		return mUID;
	}

	public void setUID(String mUID) {
		this.mUID = mUID;
	}
	public Boolean getIsRemovable() {
		return isRemovable;
	}

	public void setIsRemovable(Boolean isRemovable) {
		this.isRemovable = isRemovable;
	}
	public int getSizeTotal() {
		return mSizeTotal;
	}

	public void setSizeTotal(int sizeTotal) {
		this.mSizeTotal = sizeTotal;
	}
	public int getSizeUsed() {
		return mSizeUsed;
	}

	public void setSizeUsed(int mSizeUsed) {
		this.mSizeUsed = mSizeUsed;
	}
	public String isEncryptionState() {
		return mEncryptionState;
	}

	public void setEncryptionState(String encryptionState) {
		this.mEncryptionState = encryptionState;
	}
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof StorageProperties) {
			StorageProperties aStorageProperties = (StorageProperties) o;
			// Name and uid must each match ignoring case, or be empty or null on both sides, so an
			// empty string and null count as equal.
			if (((TextUtils.isEmpty(mName) && TextUtils.isEmpty(aStorageProperties.mName)) 
					|| (mName != null && mName.equalsIgnoreCase(aStorageProperties.mName)))&&
				       ((TextUtils.isEmpty(mUID) && TextUtils.isEmpty(aStorageProperties.mUID)) 
				    		|| (mUID != null && mUID.equalsIgnoreCase(aStorageProperties.mUID)))) {
				result = true;
			}
		}

		return result;
	}

	public boolean isChanged(StorageProperties aStorageProperties) {
		// Takes the absolute difference. Used 10000 versus 15000 gives 5000, below 5120, so only
		// an encryption change reports true; 10000 versus 15120 gives 5120 and reports true.
		// Encryption is checked only when this state is non-null, and a null state on the other
		// side then counts as changed.
		int diff = mSizeUsed-aStorageProperties.mSizeUsed;
		if(diff<0)
			diff = aStorageProperties.mSizeUsed-mSizeUsed;
		return (diff >= SIZE_THRESHOLD || (mEncryptionState!=null && !mEncryptionState.equalsIgnoreCase(aStorageProperties.mEncryptionState)));
	}
	
}
