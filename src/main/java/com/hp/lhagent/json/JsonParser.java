package com.hp.lhagent.json;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.hp.dmapplib.utils.LogUtil;
import com.hp.dmapplib.utils.MDMException;
import com.hp.lhagent.model.AnalyticsEventPayload;
import com.hp.lhagent.model.EventPayload;
import com.hp.lhagent.model.Job;
import com.hp.lhagent.model.JobPayload;
import com.hp.lhagent.model.JobPayloadResponse;
import com.hp.lhagent.model.JobResponseWrapper;
import com.hp.lhagent.model.JobSecurityBlock;
import com.hp.lhagent.model.ProvisionData;
import com.hp.lhagent.model.Result;
import com.hp.lhagent.model.SecurityBlock;
import com.hp.lhagent.model.UpdateEvent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This is the utility class to parse JSON objects.
 */
public class JsonParser {

    private static final String TAG = JsonParser.class.getSimpleName();

    /**
     * Parse the object specified in the JSON data to a specific java object.
     *
     * @param context        - Android application context.
     * @param jobsJSONArray JSON array data
     * @param listType Type of the list object to parse the data
     * @return Object specified in the JSON data.
     * @throws MDMException Thrown if there is an exception while parsing the json data
     */
    public static <T> ArrayList<T> parse(Context context, JSONArray jobsJSONArray, Type listType) throws MDMException {
        ArrayList<T> arrayList = new ArrayList<T>();

        Gson gson = new Gson();
        // A null array fails inside the try as well. Syntax errors map to MDMException(6) and
        // every other failure to MDMException(0).
        try {
            arrayList = gson.fromJson(jobsJSONArray.toString(), listType);
        } catch (JsonSyntaxException e) {
            throw new MDMException(6);
        } catch (Exception exception) {
            throw new MDMException(0);
        }
        return arrayList;
    }

    /**
     * Converts a job to JSON data.
     *
     * @param job - Job to be converted
     * @return String of JSON data
     */
    public static String convertJobsToJson(Job job) {
        Gson gson = new Gson();
        return gson.toJson(job);
    }

    /**
     * Parse the result specified in the JSON data to result java object.
     *
     * @param jsonObject JSON data representing result content
     * @return result object containing the data.
     */
    public static Result parseResult(JSONObject jsonObject) {
        Gson gson = new Gson();
        // Malformed input is not caught here and surfaces as an unchecked JsonSyntaxException.
        Result result = gson.fromJson(jsonObject.toString(), Result.class);
        return result;
    }

    /**
     * Convert the {@link SecurityBlock} object to JSON.
     *
     * @param securityBlock SecurityBlock object to be converted
     * @return JSON data for the SecurityBlock.
     */
    public static String convertSecurityBlockToJson(SecurityBlock securityBlock) {
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        return gson.toJson(securityBlock);
    }

    /**
     * Parse the specified JSON object to any specified type object.
     *
     * @param context - Android application context.
     * @param job     object to be parsed.
     * @param type    to construct the underlying object
     * @return Object of the specified type
     */
    public static Object parseJsonToType(Context context, JSONObject job, Type type) {
        Gson gson = new Gson();
        return gson.fromJson(job.toString(), type);
    }

    /**
     * Creates JSON string for the specified Object data.
     *
     * @param context - Android application context.
     * @param data    Object to be serialized
     * @param type    to construct the underlying object
     * @return JSON data for the specified Object.
     */
    public static String convertTypeToJson(Context context, Object data, Type type) {
        Gson gson = new Gson();
        return gson.toJson(data, type);
    }

    /**
     * Converts {@link JobPayloadResponse} to JSON data.
     *
     * @param jobPayload JobPayloadResponse object that needs to be converted
     * @return JSON string.
     */
    public static String convertJobPayloadToJson(JobPayloadResponse jobPayload) {
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        return gson.toJson(jobPayload);
    }

    /**
     * Converts {@link EventPayload} to JSON data.
     *
     * @param eventPayload EventPayload object that needs to be converted
     * @return JSON string.
     */
    public static String convertEventPayloadToJson(EventPayload eventPayload) {
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        return gson.toJson(eventPayload);
    }

    /**
     * Converts {@link Result} to JSON data.
     *
     * @param result Result object that needs to be converted
     * @return JSON string.
     */
    public static String convertResultToJson(Result result) {
        Gson gson = new Gson();
        return gson.toJson(result);
    }

    /**
     * Converts {@link JobResponseWrapper} to JSON data.
     *
     * @param jobResponse Response object that needs to be converted
     * @return JSON string.
     */
    public static String convertJobResponseToJson(JobResponseWrapper jobResponse) {

        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        return gson.toJson(jobResponse);
    }

    /**
     * Converts {@link com.hp.lhagent.model.UpdateEvent} to JSON data.
     *
     * @param updateEvent UpdateEvent object that needs to be converted
     * @return JSON string.
     */
    public static String convertUpdateEventToJson(UpdateEvent updateEvent) {

        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        return gson.toJson(updateEvent);
    }

    /**
     * @param data HashMap with keys and values that needs to be converted into request string
     * @return Returns String with the data
     */
    public static String convertMapToString(HashMap<?, ?> data) {
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        return gson.toJson(data);
    }

    public static String convertToJsonExcludingExpose(Object data) {

        // Only fields marked @Expose are written; the fields of JsonRequest and DeviceInfoDetails
        // are.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().disableHtmlEscaping().create();
        return gson.toJson(data);
    }

    /**
     * @param data Json string
     * @return Returns HashMap with the data
     */
    public static HashMap<String, Object> convertStringToMap(String data) {

        Gson gson = new Gson();
        Type type = new TypeToken<HashMap<String, Object>>() {
        }.getType();
        // Values typed as Object come back as Gson's default types. JSON numbers become Double, so
        // 5 reads back as 5.0. Null or empty input returns null.
        HashMap<String, Object> resultMap = gson.fromJson(data, type);
        return resultMap;
    }

    public static ArrayList<String> parseSupportedVersions(JSONArray jobsJSONArray) {
        ArrayList<String> arrayList = new ArrayList<String>();

        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<String>>() {
        }.getType();
        // Gson's String adapter also accepts JSON numbers, so [1, "2"] yields ["1", "2"].
        arrayList = gson.fromJson(jobsJSONArray.toString(), listType);
        return arrayList;
    }

    public static String convertObjectToJson(Object data) {
        Gson gson = new Gson();
        return gson.toJson(data);
    }

    public static String convertAppAnalyaticsEventPayloadToJson(AnalyticsEventPayload analyticsEventPayload) {
        // Null fields are written as "key": null instead of being omitted.
        Gson gson = new GsonBuilder().serializeNulls().create();
        return gson.toJson(analyticsEventPayload);
    }

    /**
     * Fixes the key names and their order. Any JobPayload field not listed here is left out of the
     * JSON.
     */
    public static class JobPayloadSerializer implements JsonSerializer<JobPayload> {
        @Override
        public JsonElement serialize(JobPayload jobPayload, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject object = new JsonObject();
            object.add("id", context.serialize(jobPayload.mJobId));
            object.add("job_type", context.serialize(jobPayload.mJobType));
            object.add("method", context.serialize(jobPayload.mMethod));
            object.add("service_key", context.serialize(jobPayload.mServiceKey));
            object.add("parameters", context.serialize(jobPayload.mData));
            object.add("state", context.serialize(jobPayload.mState));
            return object;
        }
    }

    public static String convertJobPayloadToJson(JobPayload jobPayload) {
        // The custom serializer is registered only on this builder. Other converters given a
        // JobPayload fall back to its field names.
        Gson gson = new GsonBuilder().disableHtmlEscaping().registerTypeAdapter(JobPayload.class, new JobPayloadSerializer()).create();
        return gson.toJson(jobPayload);
    }

    public static class JobSecurityBlockSerializer implements JsonSerializer<JobSecurityBlock> {
        @Override
        public JsonElement serialize(JobSecurityBlock securityBlock, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject object = new JsonObject();
            object.add("timestamp", context.serialize(securityBlock.mTimeStamp));
            object.add("device_pub_key", context.serialize(securityBlock.mDevicePublicKey));
            object.add("server_pub_key", context.serialize(securityBlock.mServerPubKey));
            object.add("job_payload_hash", context.serialize(securityBlock.mJobPayloadHash));
            return object;
        }
    }

    public static String convertJobSecurityBlockToJson(JobSecurityBlock securityBlock) {
        Gson gson = new GsonBuilder().disableHtmlEscaping().registerTypeAdapter(JobSecurityBlock.class, new JobSecurityBlockSerializer()).create();
        return gson.toJson(securityBlock);
    }

    public static class ProvisionDataSerializer implements JsonSerializer<ProvisionData> {
        @Override
        public JsonElement serialize(ProvisionData provision_data, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject object = new JsonObject();
            object.add("owner_email", context.serialize(provision_data.owner_email));
            object.add("company_name", context.serialize(provision_data.company_name));
            object.add("timestamp", context.serialize(provision_data.timestamp));
            // The builder in convertProvisionDataToJson writes nulls, so these four keys always
            // appear, as null if unset. Parent is the one key left out when null.
            object.add("server_public_key", context.serialize(provision_data.server_public_key));
            // The parent is only written when present.
            if (provision_data.parent != null) {
                object.add("parent", context.serialize(provision_data.parent));
            }
            return object;
        }
    }

    public static String convertProvisionDataToJson(ProvisionData provision_data) {
        // serializeNulls applies to the serializer's output. Key names and order come from
        // ProvisionDataSerializer, not the field names.
        Gson gson = new GsonBuilder().disableHtmlEscaping().serializeNulls().registerTypeAdapter(ProvisionData.class, new ProvisionDataSerializer()).create();
        return gson.toJson(provision_data);
    }

    /**
     * Returns null when the array is null or has no elements, otherwise a map that may still be
     * empty. Keys are job_payload ids; a repeated id keeps the last payload seen. Elements that
     * are not JSON objects are skipped after their stack trace is printed.
     */
    public static HashMap<Integer, String> createOrigJobPayloadJsonMap(JsonArray jobsJSONArray) {
        // Map contains key as job id, the value as job_payload JSON string.
        HashMap<Integer, String> jobPayloadMap = null;

        if (jobsJSONArray != null) {
            header:
            {
                int arraySize = jobsJSONArray.size();

                if (arraySize <= 0) {
                    break header; // return with null, i.e. none were added.
                }

                // Create map, this will be returned with job payloads, if they exist.
                jobPayloadMap = new HashMap<Integer, String>();
                com.google.gson.JsonParser parser = null;
                JsonObject jsonObj = null;
                JsonElement jsonEl = null;
                JsonObject jobJsonObj = null;
                JsonObject jobPayloadObj = null;
                for (int i = 0; i < arraySize; i++) {
                    JsonObject parentJson = null;
                    try {
                        jsonEl = jobsJSONArray.get(i);
                        parentJson = (JsonObject) jsonEl;
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }

                    if (parentJson != null) {
                        parser = new com.google.gson.JsonParser();
                        jsonObj = (JsonObject) parser.parse(parentJson.toString());
                        // get the 'job' subtree...
                        boolean hasKey = jsonObj.has("job");
                        // If this does not have "job_payload", this is not considered an error.
                        hasKey = jsonObj.has("job");
                        if (hasKey) {
                            // A "job" value that is not an object makes getAsJsonObject throw,
                            // which is not caught here.
                            jobJsonObj = jsonObj.getAsJsonObject("job");
                            hasKey = jobJsonObj.has("job_payload");
                            if (hasKey) {
                                jobPayloadObj = jobJsonObj.getAsJsonObject("job_payload");
                                LogUtil.d(TAG, "createOrigJobPayloadJsonMap jobPayloadObj str " + jobPayloadObj.toString());
                                // Each job_payload must carry an "id" readable as an int,
                                // otherwise this call throws and the whole method fails.
                                int id = jobPayloadObj.get("id").getAsInt();
                                LogUtil.d(TAG, "createOrigJobPayloadJsonMap jobPayload id " + id);
                                // The stored value is Gson's compact re-serialization of the
                                // subtree, not the original text with its spacing.
                                jobPayloadMap.put(id, jobPayloadObj.toString());
                            }
                        }
                    }
                }
            } // header label:
        }

        return jobPayloadMap;
    }
}
