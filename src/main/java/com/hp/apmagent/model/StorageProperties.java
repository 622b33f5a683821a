package com.hp.apmagent.model;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * <p>
 * Wrapper class for Storage Properties messages
 * 
 */
public class StorageProperties {
	
	/**
	 * Equal to 5120. It is compared directly against the difference in mSizeUsed.
	 */
	public final static int SIZE_THRESHOLD = 5 * 1024;
	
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

	public void setUID(String uid) {
		this.mUID = uid;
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

	public void setSizeTotal(int size_total) {
		this.mSizeTotal = size_total;
	}

	public int getSizeUsed() {
		return mSizeUsed;
	}

	public void setSizeUsed(int size_used) {
		this.mSizeUsed = size_used;
	}

	public String isEncryptionState() {
		return mEncryptionState;
	}

	public void setEncryptionState(String encryption_state) {
		this.mEncryptionState = encryption_state;
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof StorageProperties) {
			StorageProperties storageProperties = (StorageProperties) o;
			// Empty or null on both sides counts as a match. Otherwise this object's name and uid
			// must be non-null and equal ignoring case.
			if(((TextUtils.isEmpty(mName)&&TextUtils.isEmpty(storageProperties.mName))||
				(mName!=null&&mName.equalsIgnoreCase(storageProperties.mName)))&&
				((TextUtils.isEmpty(mUID)&&TextUtils.isEmpty(storageProperties.mUID))||
				(mUID!=null&&mUID.equalsIgnoreCase(storageProperties.mUID)))){
					result = true;
				}
		}
		return result;
	}

	/**
	 * Checks if this storage has changed. Two storage objects are 
	 * considered to be changed if the size of the used storage property 
	 * has changed by the threshold size.
	 * Also event needs to be generated if the encryption state changes
	 * @param newStorageProperties The new storage object
	 * @return true or false
	 */
	public boolean isChanged(StorageProperties newStorageProperties){
		// Absolute difference. For example, 10000 against 15120 gives 5120, which reaches the
		// threshold.
		int diff = mSizeUsed - newStorageProperties.mSizeUsed;
		if (diff < 0) {
			diff = newStorageProperties.mSizeUsed - mSizeUsed;
		}
		// The encryption check runs only when the old state is non-null. A new null state counts
		// as a change.
		return (diff >= SIZE_THRESHOLD) || 
				((mEncryptionState!=null) && !(mEncryptionState.equalsIgnoreCase(newStorageProperties.mEncryptionState)))? true: false;
	}
	
}
