/*
 * Adds to ResponseData one settable field that keeps the raw Gson JsonObject of a response
 * alongside the inherited data.
 */
package com.hp.lhagent.network;

import com.google.gson.JsonObject;
import com.hp.dmapplib.model.ResponseData;

/**
 * Extension of ResponseData to include lighthouse specific improvements
 */
public class LHResponseData extends ResponseData {
    private JsonObject mOriginalResponseJson;

    public void setOriginalResponseJson(final JsonObject originalJson) {
        this.mOriginalResponseJson = originalJson;
    }

    public JsonObject getOriginalResponseJson() {
        return mOriginalResponseJson;
    }
}
