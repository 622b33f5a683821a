/*
 * Describes one storage volume, fixed at construction because there are no setters. The
 * constructor always overwrites the -1 and false initializers, so a size reads -1 only when the
 * caller passes -1.
 */
package com.hp.dmapplib.model;

public class StorageInfo {
	private String mName;
	private String mUid;
	private boolean mIsRemovable = false;
	private int mTotalSize = -1;
	private int mUsedSize = -1;

	public StorageInfo(String name, String uid, boolean removable,
			int totalSize, int usedSize) {
		mName = name;
		mUid = uid;
		mIsRemovable = removable;
		mTotalSize = totalSize;
		mUsedSize = usedSize;
	}

	public String getName() {
		return mName;
	}

	public String getUid() {
		return mUid;
	}

	public boolean isRemovable() {
		return mIsRemovable;
	}

	public int getTotalSize() {
		return mTotalSize;
	}

	public int getUsedSize() {
		return mUsedSize;
	}
}
