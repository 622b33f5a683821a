/*
 * Static helpers that turn the app's model objects into JSON text and back with Gson, each
 * building a new Gson per call so no settings carry over between calls. Parsers take org.json
 * objects and reparse their toString() text. Serializers differ only in Gson settings: several
 * disable HTML escaping, some write nulls, one keeps only @Expose fields, and four register custom
 * serializers (three nested here) that fix key names. createOrigJobPayloadJsonMap keeps each job
 * payload's JSON text keyed by its id.
 */
package com.hp.apmagent.json;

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
import com.hp.apmagent.analytics.model.AnalyticsPayloadSerializer;
import com.hp.apmagent.analytics.model.KinesisAnalyticsPayload;
import com.hp.apmagent.model.AnalyticsEventPayload;
import com.hp.apmagent.model.EventPayload;
import com.hp.apmagent.model.Job;
import com.hp.apmagent.model.JobPayload;
import com.hp.apmagent.model.JobPayloadResponse;
import com.hp.apmagent.model.JobResponseWrapper;
import com.hp.apmagent.model.JobSecurityBlock;
import com.hp.apmagent.model.ProvisionData;
import com.hp.apmagent.model.Result;
import com.hp.apmagent.model.SecurityBlock;
import com.hp.apmagent.model.UpdateEvent;
import com.hp.dmapplib.utils.LogUtil;
import com.hp.dmapplib.utils.MDMException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonParser {

    private static final String TAG = JsonParser.class.getSimpleName();

    /**
     * A JSON syntax error becomes MDMException(JSON_EXCEPTION) and any other failure, including a
     * null array, becomes MDMException(UNSPECIFIED_EXCEPTION). An empty array yields an empty list.
     */
    public static <T> ArrayList<T> parse(Context context, JSONArray jobsJSONArray, java.lang.reflect.Type type) throws MDMException {
        // The empty list is only a placeholder that Gson's result replaces. type should describe
        // an ArrayList or a List, which Gson builds as an ArrayList; any other collection type
        // fails the cast inside the try and surfaces as UNSPECIFIED_EXCEPTION.
        ArrayList<T> response = new ArrayList<T>();
        Gson gson = new Gson();
        try {
            response = gson.fromJson(jobsJSONArray.toString(), type);
        } catch (JsonSyntaxException e) {
            throw new MDMException(MDMException.JSON_EXCEPTION);

        } catch (Exception e) {
            throw new MDMException(MDMException.UNSPECIFIED_EXCEPTION);
        }
        return response;
    }

    public static String convertJobsToJson(Job job) {
        Gson gson = new Gson();
        String jobsJson = gson.toJson(job);
        return jobsJson;
    }

    public static Result parseResult(JSONObject jsonObject) {
        Gson gson = new Gson();
        // Unlike parse, errors are not wrapped: a null object throws NullPointerException and JSON
        // that does not fit Result throws Gson's unchecked JsonSyntaxException.
        Result result = gson.fromJson(jsonObject.toString(), Result.class);
        return result;
    }

    public static String convertSecurityBlockToJson(SecurityBlock securityBlock) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.disableHtmlEscaping();
        Gson gson = gsonBuilder.create();
        String securityBlockJson = gson.toJson(securityBlock);
        return securityBlockJson;
    }

    public static Object parseJsonToType(Context context, JSONObject jsonObject, Type type) {
        Gson gson = new Gson();
        // Returns whatever Gson builds for type, so callers must cast; JSON that does not fit type
        // throws an unchecked JsonSyntaxException.
        Object obj = gson.fromJson(jsonObject.toString(), type);
        return obj;
    }

    public static String convertTypeToJson(Context context, Object obj, Type type) {
        String object_json = null;
        Gson gson = new Gson();
        // Passing type makes Gson choose its adapter from that declared type instead of
        // obj.getClass(), which keeps generic element types that are erased at runtime.
        object_json = gson.toJson(obj, type);
        return object_json;
    }

    /**
     * Overload picked by the argument's static type; for JobPayloadResponse no custom serializer
     * is registered, so keys come from its fields and annotations, unlike the JobPayload overload.
     */
    public static String convertJobPayloadToJson(JobPayloadResponse jobPayload) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.disableHtmlEscaping();
        Gson gson = gsonBuilder.create();
        String jobPayloadJson = gson.toJson(jobPayload);
        return jobPayloadJson;
    }

    public static String convertEventPayloadToJson(EventPayload eventPayload) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.disableHtmlEscaping();
        Gson gson = gsonBuilder.create();
        String eventPayloadJson = gson.toJson(eventPayload);
        return eventPayloadJson;
    }

    public static String convertResultToJson(Result result) {
        Gson gson = new Gson();
        String result_jobs_json = gson.toJson(result);
        return result_jobs_json;
    }

    public static String convertJobResponseToJson(JobResponseWrapper jobResponse) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.disableHtmlEscaping();
        Gson gson = gsonBuilder.create();
        String jobResponseJson = gson.toJson(jobResponse);
        return jobResponseJson;
    }

    public static String convertUpdateEventToJson(UpdateEvent updateEvent) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.disableHtmlEscaping();
        Gson gson = gsonBuilder.create();
        String updateEventJson = gson.toJson(updateEvent);
        return updateEventJson;
    }

    public static String convertMapToString(HashMap<?,?> deviceInfo){
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.disableHtmlEscaping();
        Gson gson = gsonBuilder.create();

        // The map is seen as a raw HashMap, so keys are written in their string form and values by
        // their runtime class.
        String deviceInfoJson = gson.toJson(deviceInfo);
        return deviceInfoJson;
    }

    public static String convertToJsonExcludingExpose(Object obj) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Only fields marked @Expose are written; an object with none yields "{}". For a
        // DeviceInfoRequest, data, certificateList and deviceInfo all carry @Expose and so appear.
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        gsonBuilder.disableHtmlEscaping();

        Gson gson = gsonBuilder.create();

        String deviceInfoJson = gson.toJson(obj);
        return deviceInfoJson;
    }

    public static String convertKinesisAnalyticsPayloadToJson(KinesisAnalyticsPayload kinesisAnalyticsPayload) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(KinesisAnalyticsPayload.class, new AnalyticsPayloadSerializer());
        // Null members become explicit null entries instead of being dropped.
        gsonBuilder.serializeNulls();
        Gson gson = gsonBuilder.create();
        String json_body = gson.toJson(kinesisAnalyticsPayload);
        return json_body;
    }


    public static HashMap<String,Object> convertStringToMap(String deviceInfoString){
        Gson gson = new Gson();
        Type listOfTestObject = new com.google.gson.reflect.TypeToken<HashMap<String,Object>>(){
        }.getType();
        // The anonymous TypeToken subclass keeps the generic map type at runtime. Object values
        // come back as Gson's defaults, so a number such as 5 becomes the Double 5.0; null input
        // returns null.
        HashMap<String,Object> deviceInfo = gson.fromJson(deviceInfoString,listOfTestObject);
        return deviceInfo;
    }

    public static ArrayList<String> parseSupportedVersions(JSONArray versionsJSONArray) {
        ArrayList<String> supportedVersions = new ArrayList<>();

        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<String>>() {}.getType();
        supportedVersions = gson.fromJson(versionsJSONArray.toString(), listType);
        return supportedVersions;
    }

    public static String convertObjectToJson(Object obj) {
        Gson gson = new Gson();
        String objectJSON = gson.toJson(obj);
        return objectJSON;
    }

    public static String convertAppAnalyaticsEventPayloadToJson(AnalyticsEventPayload obj) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Nulls are written here, but HTML escaping stays on.
        gsonBuilder.serializeNulls();
        Gson gson = gsonBuilder.create();
        String appAnalyticsEventPayloadJSON = gson.toJson(obj);
        return appAnalyticsEventPayloadJSON;

    }

    public static String convertJobPayloadToJson(JobPayload jobPayload) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Keep HTML characters unescaped in the output
        gsonBuilder.disableHtmlEscaping();
        // Registered for exactly JobPayload.class, so a subclass instance would be serialized by
        // reflection instead of JobPayloadSerializer.
        gsonBuilder.registerTypeAdapter(JobPayload.class, new JobPayloadSerializer());
        Gson gson = gsonBuilder.create();
        String jobPayload_json = gson.toJson(jobPayload);
        return jobPayload_json;
    }

    public static String convertJobSecurityBlockToJson(JobSecurityBlock securityBlock) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Keep HTML characters unescaped in the output
        gsonBuilder.disableHtmlEscaping();
        gsonBuilder.registerTypeAdapter(JobSecurityBlock.class, new JobSecurityBlockSerializer());
        Gson gson = gsonBuilder.create();
        String jobSecity_block_json = gson.toJson(securityBlock);
        return jobSecity_block_json;
    }

    public static String convertProvisionDataToJson(ProvisionData provision_data) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Keep HTML characters unescaped in the output
        gsonBuilder.disableHtmlEscaping();
        // With serializeNulls, a null owner_email, company_name, timestamp or server_public_key is
        // written as null, while ProvisionDataSerializer leaves out parent entirely when it is
        // null.
        gsonBuilder.serializeNulls();
        gsonBuilder.registerTypeAdapter(ProvisionData.class, new ProvisionDataSerializer());
        Gson gson = gsonBuilder.create();
        String provision_data_json = gson.toJson(provision_data);
        return provision_data_json;
    }

    /**
     * Keeps the original job payload JSON of every job, keyed by the job payload id.
     * @param jobsJSONArray
     * @return the hashmap with job payload string and the corresponding job payload id
     */
    public static HashMap<Integer,String> createOrigJobPayloadJsonMap(JsonArray jobsJSONArray) {
        // Returns null, not an empty map, for a null or empty array, so callers must check for
        // null.
        HashMap<Integer,String> jobPayLoadMap = null;

        if (jobsJSONArray == null || (jobsJSONArray.size() <= 0 )) {
            return jobPayLoadMap;
        }

        int len = jobsJSONArray.size();
        jobPayLoadMap = new HashMap<Integer, String>();
        for (int i = 0; i < len; ++i) {
            JsonObject parent_json = null;
            try {
                // An element that is not a JSON object fails this cast, is logged and skipped.
                parent_json = (JsonObject)jobsJSONArray.get(i);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (parent_json != null) {
                com.google.gson.JsonParser jsonParser = new com.google.gson.JsonParser();
                // Reparsing the element's text gives a separate tree instead of reading the
                // array's element in place.
                JsonObject obj = (JsonObject)jsonParser.parse(parent_json.toString());
                if ( obj.has("job")) {
                    JsonObject jobObject = obj.getAsJsonObject("job");
                    if (jobObject.has("job_payload")) {
                        JsonObject jobPayloadObj = jobObject.getAsJsonObject("job_payload");
                        LogUtil.d(TAG, "createOrigJobPayloadJsonMap jobPayloadObj str " + jobPayloadObj.toString());
                        // A payload without "id" makes get return null and throws here, outside
                        // the try, which ends the whole method. If two jobs share payload id 7,
                        // the later one replaces the earlier in the map.
                        int id = jobPayloadObj.get("id").getAsInt();
                        LogUtil.d(TAG, "createOrigJobPayloadJsonMap jobPayload id " + id);
                        // The stored text is Gson's compact rendering of the payload, so original
                        // whitespace is not kept.
                        jobPayLoadMap.put(id, jobPayloadObj.toString());
                    }
                }
            }
        }

        return jobPayLoadMap;
    }


    public static class JobSecurityBlockSerializer implements JsonSerializer<JobSecurityBlock> {

        @Override
        public JsonElement serialize(JobSecurityBlock obj, Type typeOfSrc,
                                     JsonSerializationContext context) {
            JsonObject job_security_block = new JsonObject();

            // Keys are added in this order and JsonObject keeps insertion order.
            // convertJobSecurityBlockToJson does not enable serializeNulls, so a null field
            // becomes JsonNull here and is then left out of the text.
            job_security_block.add("timestamp",context.serialize(obj.mTimeStamp));
            job_security_block.add("device_pub_key",context.serialize(obj.mDevicePublicKey));
            job_security_block.add("server_pub_key",context.serialize(obj.mServerPubKey));
            job_security_block.add("job_payload_hash",context.serialize(obj.mJobPayloadHash));

            return job_security_block;
        }
    }

    public static class JobPayloadSerializer implements JsonSerializer<JobPayload> {

        @Override
        public JsonElement serialize(JobPayload jobPayload, Type typeOfSrc,
                                     JsonSerializationContext context) {
            JsonObject job_payload_block = new JsonObject();

            // mData is written under "parameters" and mJobId under "id", so keys differ from the
            // field names; output order follows these lines.
            job_payload_block.add("id",context.serialize(jobPayload.mJobId));
            job_payload_block.add("job_type",context.serialize(jobPayload.mJobType));
            job_payload_block.add("method",context.serialize(jobPayload.mMethod));
            job_payload_block.add("service_key",context.serialize(jobPayload.mServiceKey));
            job_payload_block.add("parameters",context.serialize(jobPayload.mData));
            job_payload_block.add("state",context.serialize(jobPayload.mState));

            return job_payload_block;
        }
    }

    public static class ProvisionDataSerializer implements JsonSerializer<ProvisionData> {

        @Override
        public JsonElement serialize(ProvisionData provision_data, Type typeOfSrc,
                                     JsonSerializationContext context) {
            JsonObject provision_data_block = new JsonObject();

            provision_data_block.add("owner_email",context.serialize(provision_data.owner_email));
            provision_data_block.add("company_name",context.serialize(provision_data.company_name));
            provision_data_block.add("timestamp",context.serialize(provision_data.timestamp));
            provision_data_block.add("server_public_key",context.serialize(provision_data.server_public_key));


            // parent is omitted instead of written as null, even though convertProvisionDataToJson
            // enables serializeNulls.
            if (provision_data.parent != null) {
                provision_data_block.add("parent", context.serialize(provision_data.parent));
            }

            return provision_data_block;
        }
    }
}
