/*
 * Describes one change as an operation, a path and a value, which Gson writes under the keys op,
 * path and value.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * <p>
 * Wrapper class for Updates
 * 
 */
public class Updates {

    /**
     * OP_ADD, OP_CHANGE and OP_DELETE are the operation strings callers pass as the first
     * constructor argument.
     */
    public final static String OP_ADD = "add";
    public final static String OP_CHANGE = "change";
    public final static String OP_DELETE = "delete";
    /**
     * A value string, not an operation.
     */
    public final static String UPDATE_VALUE_ADMIN_UNLOCKED = "unlocked";
    
    @Expose
	@SerializedName("op")
	private String mOp;
	
	@Expose
	@SerializedName("path")
	private String mPath;
	
	/**
	 * Declared as Object, so Gson serializes whatever runtime type the caller stores here.
	 */
	@Expose
	@SerializedName("value")
	private Object mValue = null;

	public Updates(String operation, String path, Object value) {
		mOp = operation;
		mPath = path;
		mValue = value;
	}

	public String getOp() {
		return mOp;
	}

	public void setOp(String op) {
		this.mOp = op;
	}

	public String getPath() {
		return mPath;
	}

	public void setPath(String path) {
		this.mPath = path;
	}

	public Object getValue() {
		return mValue;
	}

	public void setValue(Object value) {
		this.mValue = value;
	}
}
