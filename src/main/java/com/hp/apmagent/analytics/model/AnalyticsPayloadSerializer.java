/*
 * Gson serializer that writes a KinesisAnalyticsPayload as an object with two keys: "m_unit",
 * built from the AnalyticsUnit's insertion-ordered map, and "events", built from the payload's
 * event list.
 */
package com.hp.apmagent.analytics.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class AnalyticsPayloadSerializer implements JsonSerializer<KinesisAnalyticsPayload> {


    @Override
    public JsonElement serialize(KinesisAnalyticsPayload payLoad,
                                 Type typeOfSrc, JsonSerializationContext context) {

        JsonObject jsonObject = new JsonObject();
        // Serializes the unit's order map instead of its annotated fields, so only values set
        // through its with-methods appear, in call order. A null unit throws a
        // NullPointerException here.
        jsonObject.add("m_unit", context.serialize(payLoad.getAnalyticsUnit().getOrderMap()));
        JsonElement data = context.serialize(payLoad.getData());
        jsonObject.add("events", data);
        return jsonObject;

    }

}
