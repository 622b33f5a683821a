package com.hp.lhagent.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 *  Generic class used to hold the JSON request object
 *  like Hello, DeviceInfo and HeartBeat etc
 *
 */
public abstract class JsonRequest<T> {
	
    @Expose
    @SerializedName("data")
    private T mData = null;

    public abstract String toJson(JsonRequest<T> req);

    public T getData() {
        return mData;
    }

    public void setData(T aData) {
        this.mData = aData;
    }

}
