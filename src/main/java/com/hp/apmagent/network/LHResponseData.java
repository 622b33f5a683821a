/*
 * Extends the shared response model with the raw Gson JsonObject a response came from, kept by
 * reference through a plain setter and getter.
 */
package com.hp.apmagent.network;

import com.google.gson.JsonObject;
import com.hp.dmapplib.model.ResponseData;

public class LHResponseData extends ResponseData {

    /** The original response Json object */
    private JsonObject mOriginalResponseJson;

    public void setOriginalResponseJson(JsonObject originalResponseJSON) {
        mOriginalResponseJson = originalResponseJSON;
    }

    public JsonObject getOriginalResponseJson() {
        return mOriginalResponseJson;
    }
}
