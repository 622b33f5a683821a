/*
 * Generic base for request bodies: holds one payload of type T under the JSON key "data", marked
 * @Expose, and leaves JSON conversion to subclasses.
 */
package com.hp.apmagent.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public abstract class JsonRequest<T> {

    @Expose
    @SerializedName("data")
    private T mData = null;

    public T getData() {
        return mData;
    }

    public void setData(T data) {
        this.mData = data;
    }

    public abstract String toJson(JsonRequest<T> req);
}
