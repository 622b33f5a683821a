package com.hp.lhagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * This is a model class for updates template for a GSON Library for JSON
 * serialization. This class is used for building event. This
 * class will be serialized by GSON library for JSON representation.
 *
 */
public class Updates {

    /**
     * One entry in an update: op names the operation, path what it applies to, and value the new
     * content.
     */
    @Expose
    @SerializedName("op")
    private String mOp;

    @Expose
    @SerializedName("path")
    private String mPath;

    /**
     * Typed Object so any serializable payload can be attached; null is allowed.
     */
    @Expose
    @SerializedName("value")
    private Object mValue = null;

    //Operations:
    public static final String OP_ADD = "add";
    /**
     * The setter and constructor accept any string; these constants are the op values defined
     * here.
     */
    public static final String OP_DELETE = "delete";
    public static final String OP_CHANGE = "change";

    /**
     * A value string, not an operation.
     */
    public static final String UPDATE_VALUE_ADMIN_UNLOCKED = "unlocked";

    public String getOp() {
        return mOp;
    }


    public void setOp(String op) {
        mOp = op;
    }


    public String getPath() {
        return mPath;
    }


    public void setPath(String path) {
        mPath = path;
    }


    public Object getValue() {
        return mValue;
    }


    public void setValue(Object value) {
        this.mValue = value;
    }


    public Updates (String op, String path, Object value){
        mOp = op;
        mPath = path;
        mValue = value;
    }
}
