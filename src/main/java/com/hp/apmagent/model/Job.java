/*
 * Stores, reads and validates jobs from the server, mapping each one between its Gson form
 * (payload, security block, signature) and a row of the jobs table reached through the content
 * provider. addJobEntries handles a server response: it pairs each parsed job with the raw text of
 * its payload and runs checkJobValidity. It reports invalid jobs back as failed, inserts new ones
 * in the NEW processing state, and keeps the newest accepted timestamp in secure preferences. When
 * a job carries a server key that differs from the device's copy, it starts re-provisioning, and a
 * CallbackHandler reached through the shared static tpmController retries the whole batch after
 * success. getJobResponse builds the signed JSON reply for a job, and the static restore and
 * delete helpers select rows by job id, type or processing state.
 */
package com.hp.apmagent.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.hp.apmagent.controller.TPMController;
import com.hp.apmagent.controller.TPMControllerCallback;
import com.hp.apmagent.controller.TPMRestController;
import com.hp.apmagent.db.provider.LHContent;
import com.hp.apmagent.json.JsonParser;
import com.hp.apmagent.network.LHResponseData;
import com.hp.apmagent.utils.Constants;
import com.hp.apmagent.utils.FlurryLog;
import com.hp.apmagent.utils.LightHouseErrorHandler;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.dmapplib.model.ResponseData;
import com.hp.dmapplib.utils.LogUtil;
import com.hp.dmapplib.utils.MDMException;
import com.hp.dmapplib.utils.MDMUtils;
import com.hp.lhagent.data.security.KeyStoreUtils;
import com.hp.lhagent.data.security.SecurePreferences;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

/**
 * A job received from the Lighthouse cloud, made of a job payload, a security
 * block and the signature of the security block. Jobs are stored in the
 * "jobs" table.
 */

public class Job extends LHContent {

    private static final String TAG = Job.class.getSimpleName();

    /**
     * Job type strings as carried in the payload and stored in the jobType column; addJobEntries,
     * isCommand and isMDMFunctionality compare job types against them.
     */
    public static final class Type {
        // AppPerfEngine:
        public static final String WEB_HISTORY = "AnalyticsConfigurationPolicies";
        // CommandExecutor:
        public static final String LOCATE_DEVICE = "cmd-get-device-location";
        /**
         * Same string as LOCATE_DEVICE, so a job of that type matches both constants; isCommand
         * checks this name while isMDMFunctionality checks the other.
         */
        public static final String GET_DEVICE_LOCATION = "cmd-get-device-location";
        public static final String LOCK = "cmd-exec-lock";
        public static final String ALARM =  "cmd-exec-alert";
        public static final String MANAGE_DEVICE = "cmd-set-device-management-policy";
        public static final String CHANGE_PASSWORD = "cmd-exec-change-password";
        public static final String CHANGE_DEVICE_OWNERSHIP = "ChangeDeviceOwnership";
        public static final String SANITIZE = "cmd-exec-sanitize";
        public static final String GET_DEVICE_INFO = "cmd-get-device-information";
        public static final String CHANGE_GLOBAL_POLICY = "change-global-policy";
        public static final String GET_SOFTWARE_INVENTORY = "exec-get-inventory";
        // MobilityPolicy:
        public static final String MPI_POLICY_OPTIONS = "MPIPolicyOptions";

        //MDMFunctionality Jobs:
        public static final String SET_SECURITY_POLICY = "cmd-set-security-policy";
        public static final String APPS_GOLD_LIST="cmd-install-application-catalog";
        public static final String WIFI_GOLD_LIST="cmd-exec-set-network";
	public static final String SET_PERIPHERAL_POLICY="cmd-set-camera-policy";

    }

    /**
     * Values for two different fields: the first five are job states exchanged with the server
     * (FAILURE is what callPutJobWithStatusFailed sends), while INPROGRESS and NEW are written
     * only to the processing-state column.
     */
    public static final class Status {
        public static final String QUEUED = "queued";
        public static final String ACKNOWLEGED = "acknowledged";
        public static final String SUCCESS = "finished";
        public static final String FAILURE = "failed";
        public static final String USER_ACTION_REQUIRED = "user_action_required";

        // Internal status of a job being processed
        public static final String INPROGRESS = "inprogress";
        // Internal status of a newly saved job
        public static final String NEW = "NEW";
    }

    /**
     * Column names of the jobs table, used both as ContentValues keys in toContentValues and
     * inside the selection strings built below, so renaming one changes every query here.
     */
    public static final class Columns {
        public static final String JOB_ID = "jobId";
        public static final String JOB_TYPE = "jobType";
        public static final String JOB_STATE = "state"; // string value
        public static final String JOB_DATA = "data"; // string format
        public static final String CREATED_TS = "createdTs"; // string type
        public static final String METHOD = "method";
        public static final String SERVICE_KEY = "serviceKey";
        public static final String JOB_PROCESSING_STATE = "jobProcessingState";
        public static final String SECURITY_BLOCK_SIGNATURE = "securityBlockSignature";
        public static final String JOB_RESPONSE_DATA = "jobResponse";
    }

    /**
     * Positions of each column in CONTENT_PROJECTION, read by restore and isExistInDatabase; they
     * follow the projection order, not the order of Columns, so the two must change together.
     */
    private static final class ColumnIndex {
        public static final int _ID = 0;
        public static final int JOB_ID = 1;
        public static final int JOB_TYPE = 2;
        public static final int JOB_STATE = 3;
        public static final int JOB_DATA = 4;
        public static final int CREATED_TS = 5;
        public static final int METHOD = 6;
        public static final int SERVICE_KEY = 7;
        public static final int SECURITY_BLOCK_SIGNATURE = 8;
        public static final int JOB_RESPONSE_DATA = 9;
        public static final int JOB_PROCESSING_STATE = 10;
    }

    public static final String TABLE_NAME = "jobs";

    public static final Uri CONTENT_URI = Uri.parse(LHContent.CONTENT_URI
            + "/jobs");

    /**
     * Fixed projection passed to every content-provider query in this class so that the
     * ColumnIndex positions hold, with _id always at position 0.
     */
    public static final String[] CONTENT_PROJECTION = {
            "_id",
            Job.Columns.JOB_ID,
            Job.Columns.JOB_TYPE,
            Job.Columns.JOB_STATE,
            Job.Columns.JOB_DATA,
            Job.Columns.CREATED_TS,
            Job.Columns.METHOD,
            Job.Columns.SERVICE_KEY,
            Job.Columns.SECURITY_BLOCK_SIGNATURE,
            Job.Columns.JOB_RESPONSE_DATA,
            Job.Columns.JOB_PROCESSING_STATE };

    /**
     * Gson maps the job_payload, security_block and security_block_signature keys of each job onto
     * these three fields.
     */
    @SerializedName("job_payload")
    @Expose
    private JobPayload mJobPayload = null;

    @SerializedName("security_block")
    @Expose
    private JobSecurityBlock mSecurityBlock = null;

    /**
     * Signature over the security block, checked in checkJobValidity against the stored server key
     * and kept in its own table column.
     */
    @SerializedName("security_block_signature")
    @Expose
    private String mSecurityBlockSignature = null;

    // Original job payload JSON, used to validate the payload hash
    private transient String mOrigJobPayloadJson = null;


    /**
     * Creates an empty payload and security block so that the forwarding getters and setters below
     * always have objects to read and write; a job parsed by Gson may have them replaced by the
     * parsed objects.
     */
    public Job() {
        super();
        // Points the inherited base URI at the jobs table for the LHContent save, update and
        // delete helpers.
        mBaseUri = CONTENT_URI;
        mJobPayload = new JobPayload();
        mSecurityBlock = new JobSecurityBlock();
    }

    /**
     * Every job field lives in the payload except the timestamp, which lives in the security
     * block; each accessor below forwards to one of these two objects.
     */
    public int getJobId() {
        return mJobPayload.mJobId;
    }

    public void setJobId(int jobId) {
        this.mJobPayload.mJobId = jobId;
    }

    public String getJobType() {
        return mJobPayload.mJobType;
    }

    public void setJobType(String jobType) {
        this.mJobPayload.mJobType = jobType;
    }

    public String getMethod() {
        return mJobPayload.mMethod;
    }

    public void setMethod(String method) {
        this.mJobPayload.mMethod = method;
    }

    public String getServiceKey() {
        return mJobPayload.mServiceKey;
    }

    public void setServiceKey(String serviceKey) {
        this.mJobPayload.mServiceKey = serviceKey;
    }

    public String getData() {
        return mJobPayload.mData;
    }

    public void setData(String data) {
        this.mJobPayload.mData = data;
    }

    public String getProcessingState() {
        return mJobPayload.mProcessingState;
    }

    public void setProcessingState(String processingState) {
        this.mJobPayload.mProcessingState = processingState;
    }

    public String getTimeStamp() {
        return mSecurityBlock.mTimeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.mSecurityBlock.mTimeStamp = timeStamp;
    }

    public String getJobResponse() {
        return mJobPayload.mJobResponse;
    }

    public void setJobResponse(String jobResponse) {
        this.mJobPayload.mJobResponse = jobResponse;

    }

    public JobPayload getJobPayload() {
        return mJobPayload;
    }

    /**
     * The forwarding accessors dereference the payload directly, so a job given a null payload
     * here fails on the next of them.
     */
    public void setJobPayload(JobPayload jobPayload) {
        this.mJobPayload = jobPayload;
    }

    public JobSecurityBlock getSecurityBlock() {
        return mSecurityBlock;
    }

    public void setSecurityBlock(JobSecurityBlock securityBlock) {
        this.mSecurityBlock = securityBlock;
    }

    public String getSecurityBlockSignature() {
        return mSecurityBlockSignature;
    }

    public void setSecurityBlockSignature(String securityBlockSignature) {
        this.mSecurityBlockSignature = securityBlockSignature;
    }


    public String getOrigJobPayloadJson() {
        return mOrigJobPayloadJson;
    }

    /**
     * Set by addJobEntries from the raw response; being transient it is left out of Gson output,
     * and toContentValues does not store it, so a job read back from the table has none.
     */
    public void setOrigJobPayloadJson(String origJobPayloadJson) {
        this.mOrigJobPayloadJson = origJobPayloadJson;
    }

    /**
     * This method will insert the job entity into the database
     */
    public Uri insertJob(Context context) {
        // Insert job into database and check result
        LogUtil.d(TAG, "Inside insertJob [" + mJobPayload.mJobId + "]");
        // save comes from LHContent; addJobEntries counts a non-null URI as a successful insert.
        return save(context);
    }

    /**
     * This method will update the job entity if exist in the database.
     */
    public int updateJob(Context context) {
        // Update job into database and check result
        LogUtil.d(TAG, "Inside updateJob [" + mJobPayload.mJobId + "]");
        // Matches on the jobId column rather than _id, so every row carrying this job id is
        // rewritten with all values from toContentValues.
        StringBuilder strSelection = new StringBuilder();
        strSelection.append(Job.Columns.JOB_ID + " = ?");
        String[] selectionArgs = new String[] { String.valueOf(mJobPayload
                .mJobId) };
        String strselectionString = strSelection.toString();

        return update(context, CONTENT_URI, strselectionString, selectionArgs,
                this.toContentValues());
    }

    /**
     * This method will delete job entity if exist in the database.
     */
    public int deleteJob(Context context) {
        // Delete job from database and check result
        LogUtil.d(TAG, "Inside deleteJob [" + mJobPayload.mJobId + "]");
        // Also selects by the jobId column, so all rows with this job id go; the count is 0 when
        // none exist.
        StringBuilder strSelection = new StringBuilder();
        strSelection.append(Job.Columns.JOB_ID + " = ?");

        String[] selectionArgs = new String[] { String.valueOf(mJobPayload
                .mJobId) };
        String strselectionString = strSelection.toString();

        int rowsDeleted = 0;
        rowsDeleted = delete(context, CONTENT_URI, strselectionString,
                selectionArgs);

        LogUtil.d(TAG, "Total " + rowsDeleted + " has been deleted...");
        return rowsDeleted;
    }

    /**
     * This method will check if the job with this job ID has been saved in database.
     */
    public boolean isExistInDatabase(Context context) {
        LogUtil.d(TAG,
                "Inside isExistInDatabase [" + mJobPayload.mJobId + "]");

        // Get all jobs with given job id
        StringBuilder strSelection = new StringBuilder();
        strSelection.append(Job.Columns.JOB_ID + " = ?");
        String[] selectionArgs = new String[] { String.valueOf(mJobPayload
                .mJobId) };

        String strselectionString = strSelection.toString();

        Cursor cursor = null;
        boolean isFound = false;
        try {
            cursor = context.getContentResolver().query(CONTENT_URI,
                    CONTENT_PROJECTION, strselectionString, selectionArgs, null);
            // A found row also copies its _id into mId, so this object now refers to the stored
            // row.
            if (cursor != null && cursor.moveToFirst()) {
                mId = cursor.getLong(ColumnIndex._ID);
                isFound = true;
            }
        } catch (SQLException x) {
            // SQLException is rethrown unchecked, so callers see a RuntimeException instead of a
            // false result.
            throw new RuntimeException(x);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isFound;
    }


    /**
     * Gets the List of JOBs in the database with the processing state passed.
     */
    public static ArrayList<Job> restoreJobsWithState(Context context, String jobState) {
        LogUtil.d(TAG, "Inside restoreJobsWithState [" + jobState + "]");
        StringBuilder strSelection = new StringBuilder();
        // An empty or null state is rejected before any query instead of being matched against
        // rows.
        if(TextUtils.isEmpty(jobState)) throw new IllegalArgumentException("Required argument can not be blank");
        // SQLite accepts == as equality; the state itself is passed as a bound argument.
        strSelection.append(Job.Columns.JOB_PROCESSING_STATE).append(" == ?");
        return getContentList(context, Job.class, CONTENT_PROJECTION, CONTENT_URI, strSelection.toString(),
                new String[] { jobState });
    }

    /**
     * Gets the JOB in the database with the job id passed.
     */
    public static Job restoreJobsWithJobID(Context context, int jobID) {
        LogUtil.d(TAG, "Inside restoreJobsWithJobID [" + jobID + "]");
        StringBuilder strSelection = new StringBuilder();
        // The integer id is written straight into the SQL with no selection arguments; only the
        // first matching row is returned, or null when none match.
        strSelection.append(Job.Columns.JOB_ID).append(" == ").append(jobID);
        List<Job> lstRecordReturned  = getContentList(context, Job.class, CONTENT_PROJECTION, CONTENT_URI,
                strSelection.toString(), null);
        return ((lstRecordReturned != null && lstRecordReturned.size() > 0 ) ? lstRecordReturned.get(0) : null);
    }


    /**
     * Gets the List of JOBs in the database with the job type passed.
     */
    public static ArrayList<Job> restoreJobsWithJobType(Context context, String jobType) {
        LogUtil.d(TAG, "Inside restoreJobsWithJobType [" + jobType + "]");
        StringBuilder strSelection = new StringBuilder();
        // Same guard and exact-match pattern as restoreJobsWithState, applied to the job type
        // column.
        if(TextUtils.isEmpty(jobType)) throw new IllegalArgumentException("Required argument can not be blank");
        strSelection.append(Job.Columns.JOB_TYPE).append(" == ?");
        return getContentList(context, Job.class, CONTENT_PROJECTION, CONTENT_URI, strSelection.toString(),
                new String[] { jobType });
    }

    /**
     * This method convert the job entry to its corespondent ContentValue object
     * for DB insertion
     */
    @Override
    public ContentValues toContentValues() {
        // The row id is left out; of the security block only its timestamp is stored, under
        // createdTs, and the raw payload JSON is not stored at all.
        ContentValues contentValues = new ContentValues();
        contentValues.put(Job.Columns.JOB_ID, Integer.valueOf(mJobPayload.mJobId));
        contentValues.put(Job.Columns.JOB_TYPE, mJobPayload.mJobType);
        contentValues.put(Job.Columns.JOB_STATE, mJobPayload.mState);
        contentValues.put(Job.Columns.JOB_DATA, mJobPayload.mData);
        contentValues.put(Job.Columns.CREATED_TS, mSecurityBlock.mTimeStamp);
        contentValues.put(Job.Columns.METHOD, mJobPayload.mMethod);
        contentValues.put(Job.Columns.SERVICE_KEY, mJobPayload.mServiceKey);
        contentValues.put(Job.Columns.SECURITY_BLOCK_SIGNATURE, mSecurityBlockSignature);
        contentValues.put(Job.Columns.JOB_RESPONSE_DATA,mJobPayload.mJobResponse);
        contentValues.put(Job.Columns.JOB_PROCESSING_STATE, mJobPayload.mProcessingState);

        return contentValues;
    }

    /**
     * This method converts the database cursor entries (passed as parameter)
     * for the next row to job object
     */
    @Override
    public void restore(Cursor cursor) {
        // Reads by fixed position, so the cursor must come from a query using CONTENT_PROJECTION;
        // a missing payload is recreated, while the security block is expected to exist as the
        // constructor made it.
        mId = cursor.getLong(ColumnIndex._ID);
        mBaseUri = CONTENT_URI;

        if (mJobPayload == null)
            mJobPayload = new JobPayload();

        mJobPayload.mJobId = cursor.getInt(ColumnIndex.JOB_ID);
        mJobPayload.mJobType = cursor.getString(ColumnIndex.JOB_TYPE);
        mJobPayload.mState = cursor.getString(ColumnIndex.JOB_STATE);
        mJobPayload.mData = cursor.getString(ColumnIndex.JOB_DATA);
        mSecurityBlock.mTimeStamp = cursor.getString(ColumnIndex.CREATED_TS);
        mJobPayload.mMethod = cursor.getString(ColumnIndex.METHOD);
        mJobPayload.mServiceKey = cursor.getString(ColumnIndex.SERVICE_KEY);

        mSecurityBlockSignature = cursor.getString(ColumnIndex.SECURITY_BLOCK_SIGNATURE);
        mJobPayload.mJobResponse = cursor.getString(ColumnIndex.JOB_RESPONSE_DATA);
        mJobPayload.mProcessingState = cursor.getString(ColumnIndex.JOB_PROCESSING_STATE);
    }

    /*
     * Add job entries to database and return the number of job entries
     * successfully inserted in database
     */
    public static int addJobEntries(final Context cxt, JSONArray jobsJSONArray, ResponseData responseData) throws MDMException {
        LogUtil.d(TAG, "AddJobEntries method");
        int jobsInserted = 0;
        // The cast sits before the try, so a response of another type escapes as
        // ClassCastException rather than MDMException; the original response is needed for the raw
        // job JSON.
        LHResponseData jobResponse = (LHResponseData) responseData;
        JobData jobData;
        JsonObject originalJsonResponse = jobResponse.getOriginalResponseJson();
        JsonArray originalJobsJsonArray = (JsonArray) originalJsonResponse.get("jobs");
        java.lang.reflect.Type listType = new TypeToken<List<JobData>>() {}.getType();
        try {
            // Maps each job id to the exact text of its payload in the response, so the hash check
            // works on the bytes as received rather than on a re-serialised copy.
            HashMap<Integer, String> jobPayloadJsonMap = JsonParser.createOrigJobPayloadJsonMap(originalJobsJsonArray);
            ArrayList<JobData> jobsDataList = JsonParser.parse(cxt, jobsJSONArray, listType);

            SecurePreferences securePreferences = SecurePreferences.getInstance(cxt);
            // Timestamp of the newest job accepted in earlier calls; jobs older than it are
            // dropped below.
            String lastJobTimeStamp = securePreferences.getString("job_timestamp", "");
            boolean flagTimeStampUpdated = false;
            boolean isSanitizeJobFound = false;
            LogUtil.d(TAG, " Job list size== " +jobsDataList.size());
            for (Iterator<JobData> jobs = jobsDataList.iterator(); jobs.hasNext();) {
                jobData = jobs.next();
                Job job = jobData.getjob();

                LogUtil.d(TAG, "Into addJobEntries job id: "+job.getJobId());
                JobPayload jobPayloadPayload = job.getJobPayload();

                if(jobPayloadJsonMap != null && jobPayloadJsonMap.containsKey(jobPayloadPayload.mJobId)){
                    job.setOrigJobPayloadJson(jobPayloadJsonMap.get(jobPayloadPayload.mJobId));
                }

                // A failed check has two outcomes: a changed server key stops the loop and starts
                // re-provisioning, while any other failure reports this job as failed and moves on
                // to the next.
                if (!checkJobValidity(cxt, job)) {
                    if (checkIfKeyIsRevoked(cxt,job.getSecurityBlock())) {
                        LogUtil.d(TAG, "Server Public Key is revoked");

                        // Re-do provisioning
                        tpmController = TPMController.getInstance(cxt);
                        // The handler registered next keeps this same array and response and runs
                        // them through this method again once provisioning reports success.
                        tpmController.doProvisioning(false);
                        CallbackHandler callbackHandler = new CallbackHandler(
                                cxt, jobsJSONArray, responseData);
                        // Jobs after this one wait for the retry; jobs already inserted in this
                        // call are then skipped by isExistInDatabase, and the timestamp advanced
                        // so far is still saved after the loop.
                        tpmController.addListener(callbackHandler);
                        // Till we get the call back, we no longer proceed.
                        break;
                    } else {
                        LogUtil.d(TAG, "Job id:" + job.getJobId()
                                + " has failed validation. Sending a Put Job with status Failed");
                        // An invalid job is never stored; the server receives a failed job
                        // response for it instead.
                        callPutJobWithStatusFailed(cxt, job);
                        continue;
                    }
                }

                LogUtil.d(TAG, "Processing the Job id:" + job.getJobId());
                JobPayload jobPayload = job.getJobPayload();
                SecurityBlock securityBlock = job.getSecurityBlock();
                // Every accepted job starts in the NEW processing state, the value that
                // resetJobStates and restoreJobsWithTypeAndState also work with.
                job.setProcessingState(Job.Status.NEW);

                if (jobPayload != null) {
                    if (securityBlock != null) {

                        // Duplicates are found by job id before the timestamp check, so a job
                        // saved by an earlier call or retry is skipped here.
                        int jobId = job.getJobId();
                        // Lets check if the job ID is already saved in database
                        if (job.isExistInDatabase(cxt)) {
                            LogUtil.d(TAG, "Job with id : " + jobId + " already exists.");
                            continue;
                        }

                        String jobTimeStamp = securityBlock.getTimeStamp();
                        // A job with an empty timestamp is never inserted, because the insert
                        // lives inside this branch.
                        if (!TextUtils.isEmpty(jobTimeStamp)) {
                            //Updated the device timestamp on receiving the jobs from the server.
                            long jobTime = MDMUtils.convertISO8601toTime(jobTimeStamp);
                            // Skip jobs older than the latest stored job timestamp
                            if (lastJobTimeStamp != null && jobTime < MDMUtils
                                    .convertISO8601toTime(lastJobTimeStamp)) {
                                continue;
                            }
                            // Reaching here means the job time is not below the stored one: with a
                            // stored time of 5000 ms a job at 3000 was skipped while one at
                            // exactly 5000 arrives here. Since lastJobTimeStamp advances inside
                            // the loop, a job listed after a newer one in the same batch is
                            // skipped too.
                            lastJobTimeStamp = jobTimeStamp;
                            flagTimeStampUpdated = true;
                            // A sanitize job first deletes every stored job of another type, then,
                            // after its own insert, ends the loop, so jobs listed after it in this
                            // batch are dropped.
                            if (Job.Type.SANITIZE
                                    .equalsIgnoreCase(job.getJobType())) {
                                Job.deleteJobEntryIfNotSanitizeJobType(cxt);
                                isSanitizeJobFound = true;
                            }

                            // Insert into database
                            Uri insertedUri = job.insertJob(cxt);
                            LogUtil.d(TAG, "Job insert returned # " + insertedUri);
                            // Only inserts that return a URI count toward the returned total.
                            if (insertedUri != null) {
                                jobsInserted++;
                            }

                            if (isSanitizeJobFound) {
                                break;
                            }
                        }
                    }
                }
            }

            // The new timestamp is committed once, after the loop, and only if some job passed the
            // time check; an exception before this point leaves the stored value unchanged even
            // when jobs were already inserted.
            if (flagTimeStampUpdated) {
                securePreferences.edit()
                        .putString("job_timestamp", lastJobTimeStamp)
                        .commit();
            }
        } catch (JsonSyntaxException jsonException) {
            // Every exception inside the try surfaces as MDMException, with JSON syntax errors
            // given their own code and everything else the unspecified one.
            throw new MDMException(MDMException.JSON_EXCEPTION);
        } catch (Exception exception) {
            throw new MDMException(MDMException.UNSPECIFIED_EXCEPTION);
        }
        return jobsInserted;
    }

    /**
     * Reports a revoked key only when the job carries a server key that differs from the one held
     * by KeyStoreUtils; a job without a server key gives false, so its failure is handled as an
     * ordinary invalid job.
     */
    private static boolean checkIfKeyIsRevoked(Context cxt, JobSecurityBlock jobSecurityBlock){
        boolean keyISRevoked = false;
        String serverPublicKeyFromGoldenImage = jobSecurityBlock.getServerPubKey();
        LogUtil.d(TAG,"serverPublicKey="+ serverPublicKeyFromGoldenImage);
        KeyStoreUtils keyStore = KeyStoreUtils.getInstance(cxt);
        String serverPublicKeyFromDevice = keyStore.getServerPublicKeyString();
        LogUtil.d(TAG,"serverPublicKeyFromDevice="+ serverPublicKeyFromDevice);

        if(null != serverPublicKeyFromGoldenImage && !serverPublicKeyFromGoldenImage.equals(serverPublicKeyFromDevice))
        {
            LogUtil.d(TAG,"keyISRevoked as TRUE");
            keyISRevoked = true;
        }
        return keyISRevoked;

    }

    /**
     * Builds an unsuccessful Result carrying the validation-failure error code and its message,
     * serialises it, and sends it through putJobResponse with the FAILURE status; an analytics
     * event named Invalid Job is sent afterwards through TPMRestController.
     */
    private static void callPutJobWithStatusFailed(final Context cxt, final Job job) {
        LogUtil.d(TAG, "callPutJobWithStatusFailed for job id=" + job.getJobId());

        final Result result = new Result();
        result.setIsSuccess(false);

        ErrorDescription errorException = new ErrorDescription();
        errorException.setErrorCode(LightHouseErrorHandler.ERROR_JOB_FAILED_VALIDATION);
        errorException.setErrorText(LightHouseErrorHandler.getErrorMessage(cxt, LightHouseErrorHandler.ERROR_JOB_FAILED_VALIDATION));
        result.setError(errorException);
        String jobResultString = JsonParser.convertResultToJson(result);
        TPMController tpmController = TPMController.getInstance(cxt);
        tpmController.putJobResponse(job.getJobType(), Status.FAILURE, jobResultString, job);
        FlurryLog.FlurryEvent flurryEvent = new FlurryLog.FlurryEvent();
        flurryEvent.mEventName = "Invalid Job";
        flurryEvent.mErrorMessage = "Job validation failed";
        TPMRestController.getInstance(cxt).sendFlurryLogs(flurryEvent);
    }

    /*
     * Method deletes the table entries whose job type is not sanitize
     */
    public static boolean deleteJobEntryIfNotSanitizeJobType(Context cxt) {
        LogUtil.d(TAG, "Into deleteJobEntryIfNotSanitizeJobType() : ");
        int noOfRowsDeleted = 0;
        // Keeps only rows whose type equals the sanitize string exactly; rows with a null type are
        // kept as well, since NULL != x is not true in SQL. Returns true when any row was deleted.
        noOfRowsDeleted = delete(cxt, CONTENT_URI, Columns.JOB_TYPE + " != ?",
                new String[] { Type.SANITIZE });
        return noOfRowsDeleted > 0 ? true : false;
    }

    /*
     * Resets jobs left in progress back to the NEW processing state
     */
    public static void resetJobStates(Context cxt) {
        // Turns every row whose processing state is INPROGRESS back into NEW, so jobs interrupted
        // mid-processing are picked up again.
        if (cxt == null)
            throw new IllegalArgumentException("Context can not be null");
        String[] selectionArgs = new String[]{String.valueOf(Status.INPROGRESS)};
        // Create Placeholder string for no of columns value
        String placeHolderValue = makeInQueryString(selectionArgs.length);
        String whereClause = Job.Columns.JOB_PROCESSING_STATE + placeHolderValue;
        ContentValues contentValues = new ContentValues();
        contentValues.put(Job.Columns.JOB_PROCESSING_STATE, String.valueOf(Status.NEW));
        // Goes to the content resolver directly rather than through the LHContent helpers; the
        // updated row count is only logged.
        int updatedRow = cxt.getContentResolver().update(CONTENT_URI, contentValues, whereClause, selectionArgs);
        LogUtil.d(TAG,"Application Created # Rows updated in LHJob table # " + updatedRow);
    }

    /**
     * Retrieve the jobs stored in store with the specified job type and job
     * processing state
     *
     * @param context
     *            Context through which to retrieve the store
     * @param jobType
     *            Job type for which to get the list of jobs
     *
     * @param jobProcessingState
     *            State of the job                   
     * @return List of jobs with specified job type
     */
    public static ArrayList<Job> restoreJobsWithTypeAndState(Context context, String jobType, String jobProcessingState) {
        String selection = null;
        String[] args = null;
        ArrayList<String> argList = new ArrayList<>();

        StringBuilder selection_value = new StringBuilder();
        boolean bIsProcessingStateSpecified = false;
        // With a state given, LIKE matches it ignoring ASCII letter case by SQLite's default, so
        // "new" also finds NEW rows; without one, only rows in the two internal states are
        // returned.
        if(!TextUtils.isEmpty(jobProcessingState)){
            selection_value.append(Job.Columns.JOB_PROCESSING_STATE).append(" LIKE ?");
            argList.add(jobProcessingState);
            bIsProcessingStateSpecified = true;
        } else {
            // The literal list mirrors Status.NEW and Status.INPROGRESS and has to follow them if
            // they change.
            selection_value.append(Job.Columns.JOB_PROCESSING_STATE).append(" IN ").append("(\"NEW\",\"inprogress\")");
        }
        // A type narrows the result with AND; with neither argument every NEW or inprogress job of
        // any type is returned.
        if(!TextUtils.isEmpty(jobType)){
            if(selection_value.length() > 0){
                selection_value.append(" AND ");
            }
            selection_value.append(Job.Columns.JOB_TYPE).append(" == ?");
            argList.add(jobType);
        }
        selection = selection_value.toString();
        if(TextUtils.isEmpty(selection))  selection = null;
        // args stays null when no placeholder was used, which happens when neither argument was
        // given.
        if (!argList.isEmpty()) args = argList.toArray(new String[0]);
        return getContentList(context, Job.class, CONTENT_PROJECTION, CONTENT_URI, selection, args);
    }

    /**
     * Deletes the jobs with the given processing state.
     *
     * @return true if at least one job was deleted
     */
    public static boolean deleteJobsWithState(Context cxt, String state) {
        if (TextUtils.isEmpty(state))
            throw new IllegalArgumentException("Job state can no be null...");
        boolean result = false;
        // Unlike restoreJobsWithTypeAndState this uses ==, so the state must match in letter case
        // as well.
        String whereCondition = Job.Columns.JOB_PROCESSING_STATE + " == ?";
        int noOfRowsDeleted = delete(cxt, CONTENT_URI, whereCondition,
                new String[] { state });
        if (noOfRowsDeleted > 0)
            result = true;
        return result;
    }

    /**
     * Only the alarm, device location, sanitize and lock types count; comparison is case-sensitive
     * and a null type gives false. checkJobValidity lets only these through in anti-theft mode.
     */
    public boolean isCommand() {
        boolean isCommand = false;
        if (Type.ALARM.equals(mJobPayload.mJobType)) {
            isCommand = true;
        } else if (Type.GET_DEVICE_LOCATION
                .equals(mJobPayload.mJobType)) {
            isCommand = true;
        } else if (Type.SANITIZE.equals(mJobPayload.mJobType)) {
            isCommand = true;
        }
        else if (Type.LOCK.equals(mJobPayload.mJobType)) {
            isCommand = true;
        }
        return isCommand;
    }

    /**
     * Three checks run in order, each only if the last passed: the hash of the raw payload JSON
     * must equal the hash in the security block, the device public key in the block must equal the
     * device's own, and the block signature must verify against the stored server key. Any failed
     * step leaves the result false; a hash mismatch, key mismatch or missing server key also logs
     * an INVALID JOB analytics event, while a bad signature logs none.
     */
    public static boolean checkJobValidity(final Context cxt,final Job job){
        boolean result = false;
        String payloadHash;
        FlurryLog flurryLog = null;
        String flurry_eventname = "INVALID JOB";
        flurryLog = new FlurryLog(cxt,true);
        JobSecurityBlock jobSecurityBlock = job.getSecurityBlock();
        LogUtil.d(TAG,"Job Payload: "+ job.getOrigJobPayloadJson());
        byte[] jobPayloadByteArray  = MDMUtils.getHash(job.getOrigJobPayloadJson());
        // Encoded without line breaks so the text can be compared directly with the hash string
        // carried in the security block.
        payloadHash = Base64.encodeToString(jobPayloadByteArray, Base64.NO_WRAP);
        LogUtil.d(TAG,"LocalHash: "+payloadHash);
        LogUtil.d(TAG,"remoteHash: "+jobSecurityBlock.getJobPayloadHash());
        if(payloadHash.equals(jobSecurityBlock.getJobPayloadHash())){
            boolean isSignatureVerified = false;
            KeyStoreUtils keyStore = KeyStoreUtils.getInstance(cxt);
            String devicePublicKeyFromDevice = keyStore.getPublicKeyString();
            String devicePublicKeyFromServer = jobSecurityBlock.getDevicePublicKey();
            // A null device key on this side fails the check even when the block carries none
            // either.
            if(null != devicePublicKeyFromDevice && devicePublicKeyFromDevice.equals(devicePublicKeyFromServer)){

                String base64EncodedSignature = job.getSecurityBlockSignature();
                PublicKey serverPublicKey = keyStore.getServerPublicKey();
                if (null != serverPublicKey) {
                    // The signature is checked against the security block as re-serialised by
                    // JsonParser, so it only verifies when that serialisation reproduces the bytes
                    // that were signed.
                    isSignatureVerified = MDMUtils.verify(serverPublicKey, base64EncodedSignature,
                            JsonParser.convertJobSecurityBlockToJson(jobSecurityBlock));
                    LogUtil.d(TAG,"Signature verification status: "+isSignatureVerified);
                    // In anti-theft mode a verified job is still refused unless isCommand is true;
                    // for example a lock job passes while a software inventory job does not.
                    if (LighthouseUtils.isAntiTheftModeOn(cxt)) { //Honoring AntiTheft policy
                        if(!isSignatureVerified || !job.isCommand()) {
                            isSignatureVerified = false;
                        }
                    }
                } else {
                    flurryLog.startFlurry();
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("Signature","Job signature is not valid");
                    flurryLog.logEvent(flurry_eventname, params);
                    flurryLog.endFlurry();
                }
            } else {
                LogUtil.d(TAG,"Device public keys are not the same");
                flurryLog.startFlurry();
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Public Keys","Device public Keys do not match");
                flurryLog.logEvent(flurry_eventname, params);
                flurryLog.endFlurry();
            }

            result = isSignatureVerified;
        }else{
            LogUtil.d(TAG,"Job payload hashes are not equal");
            flurryLog.startFlurry();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("payload hash","Job payload hash does not match");
            flurryLog.logEvent(flurry_eventname, params);
            flurryLog.endFlurry();
        }

        return result;
    }

    public static String getJobResponse(Context cxt, String jobResultText, String jobStatus, Job job) {
        LogUtil.d(TAG,"Into getJobResponse() method ");
        if(job == null || cxt == null)
            throw new IllegalArgumentException("Job or context can not be NULL #");
        JobResponse jobResponse = new JobResponse();
        JobResponseWrapper jobResponseWrapper = new JobResponseWrapper();
        // Set the state and job Payload
        JobPayloadResponse jobPayloadResponse = new JobPayloadResponse();
        jobPayloadResponse.setResult(jobResultText);
        jobPayloadResponse.setState(jobStatus);
        jobResponse.setJobPayload(jobPayloadResponse);
        // Get the Old job time stamp and set it again
        JobSecurityBlock jobSecurityBlock = new JobSecurityBlock();
        String jobTimeStamp = job.getTimeStamp();
        jobSecurityBlock.setTimeStamp(jobTimeStamp);

        // Get device public key
        KeyStoreUtils keyStore = KeyStoreUtils.getInstance(cxt);
        jobSecurityBlock.setDevicePublicKey(keyStore.getPublicKeyString());

        // Create hash of Job Payload
        byte[] jobPayloadByteArray = MDMUtils.getHash(JsonParser.convertJobPayloadToJson(jobPayloadResponse));
        jobSecurityBlock.setJobPayloadHash(Base64.encodeToString(jobPayloadByteArray, Base64.NO_WRAP));
        jobResponse.setSecurityBlock(jobSecurityBlock);

        //Create signature of Security Block
        String jobSecurityBlockJson = JsonParser.convertSecurityBlockToJson(jobSecurityBlock);
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        byte[] securityBlockByteArray = jobSecurityBlockJson.getBytes();
        // Signed with the device's own key from KeyStoreUtils, whose public key was placed in the
        // block above.
        String securityBlockSign = keyStore.signData(securityBlockByteArray);
        jobResponse.setSecurityBlockSignature(securityBlockSign);

        jobResponseWrapper.setJobResponse(jobResponse);
        // Convert the Object to JSON
        return JsonParser.convertJobResponseToJson(jobResponseWrapper);
    }

    /**
     * Reads the jobs directly from the given database table, looking columns
     * up by name.
     */
    public static final ArrayList<Job> getJobsV1(Context context,
                                                 SQLiteDatabase readableDatabase) {

        Cursor cursor = null;
        ArrayList<Job> entryList = null;
        try {
            // A null projection reads every column, each looked up by name below, so the column
            // order of this table does not matter here.
            cursor = readableDatabase.query(TABLE_NAME, null, null, null, null, null, null);
            // A query with no rows returns null rather than an empty list.
            if (cursor != null && cursor.moveToFirst()) {
                entryList = new ArrayList<>();
                do {

                    Job job = new Job();
                    JobPayload jobPayload = new JobPayload();
                    // jobId is read as text and parsed; a null or non-numeric value throws
                    // NumberFormatException, which is an IllegalArgumentException and so ends the
                    // read like a missing column.
                    jobPayload.setJobId(Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow(Columns.JOB_ID))));
                    jobPayload.setJobType(cursor.getString(cursor.getColumnIndexOrThrow(Columns.JOB_TYPE)));
                    jobPayload.setMethod(cursor.getString(cursor.getColumnIndexOrThrow(Columns.METHOD)));
                    jobPayload.setState(cursor.getString(cursor.getColumnIndexOrThrow(Columns.JOB_STATE)));
                    jobPayload.setProcessingState(cursor.getString(cursor.getColumnIndexOrThrow(Columns.JOB_PROCESSING_STATE)));
                    jobPayload.setData(cursor.getString(cursor.getColumnIndexOrThrow(Columns.JOB_DATA)));
                    jobPayload.setServiceKey(cursor.getString(cursor.getColumnIndexOrThrow(Columns.SERVICE_KEY)));
                    jobPayload.setJobResponse(cursor.getString(cursor.getColumnIndexOrThrow(Columns.JOB_RESPONSE_DATA)));
                    // Only payload fields and the signature are filled; createdTs is not read, so
                    // the security block stays the empty one made by the constructor.
                    job.setJobPayload(jobPayload);
                    job.setSecurityBlockSignature(cursor.getString(cursor.getColumnIndexOrThrow(Columns.SECURITY_BLOCK_SIGNATURE)));
                    entryList.add(job);
                } while (cursor.moveToNext());
            }
        } catch (IllegalArgumentException e) {
            // A column may be missing from the table
            LogUtil.d(TAG,"Got exception while reading jobs : " +  e.getMessage());
        } finally {
            if(cursor != null) cursor.close();
        }
        // After a read error the list holds the rows read before it, and is empty if the first row
        // failed.
        return entryList;
    }
    @Override
    public String toString() {
        return "Job [mJobPayload=" + mJobPayload + ", mSecurityBlock="
                + mSecurityBlock + ", mSecurityBlockSignature="
                + mSecurityBlockSignature + ", mBaseUri=" + mBaseUri + ", mId="
                + mId + "]";
    }

    /**
     * Keeps the arguments of an addJobEntries call that stopped for re-provisioning, so the same
     * batch can be run again when provisioning ends.
     */
    static class CallbackHandler extends TPMControllerCallback {
        Context context;
        JSONArray jobsJSONArray;
        ResponseData responseData;

        CallbackHandler(Context context, JSONArray jobsJSONArray,
                        ResponseData responseData) {
            LogUtil.d(TAG, "assigning values in CallbackHandler");
            this.context = context;
            this.jobsJSONArray = jobsJSONArray;
            this.responseData = responseData;
        }

        /**
         * Removes itself first through the shared static tpmController, so it is not called again
         * whatever the status; only a success status triggers the retry, and any other result
         * drops the batch.
         */
        @Override
        public void onProvisioningCompleted(int status, MDMException exception) {
            // Unregister to receive callbacks
            tpmController.removeListener(this);
            // Only REST_CALLBACK_STATUS_SUCCESS counts as success; for any other value nothing
            // else is done.
            if (status == Constants.REST_CALLBACK_STATUS_SUCCESS) {
                LogUtil.d(TAG, "successful provisioning..");
                try {
                    java.lang.reflect.Type listType = new TypeToken<List<JobData>>() {}.getType();
                    // The array is parsed here only to log its size; addJobEntries parses it again
                    // on its own.
                    ArrayList<JobData> jobsDataList = JsonParser.parse(context, jobsJSONArray, listType);
                    LogUtil.d(TAG, "job list size==" + jobsDataList.size());
                    // Retry adding job entries
                    Job.addJobEntries(context, jobsJSONArray, responseData);
                } catch (MDMException e) {
                    // A failing retry is only printed, not passed on to any caller.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shared by addJobEntries, which assigns it before starting provisioning, and CallbackHandler,
     * which unregisters through it; it stays null until the first key mismatch.
     */
    static TPMController tpmController;

    /**
     * Alarm, device location, application catalog and network jobs count; the set overlaps
     * isCommand only in alarm and device location. Comparison is case-sensitive, so a null or
     * differently cased type gives false.
     */
    public boolean isMDMFunctionality(){
        boolean isCommand = false;

        if(Job.Type.ALARM.equals(mJobPayload.mJobType)) {
            isCommand = true;
        }
        else if (Job.Type.LOCATE_DEVICE.equals(mJobPayload.mJobType)) {
            isCommand = true;
        }
        else if(Type.APPS_GOLD_LIST.equals(mJobPayload.mJobType)){
            isCommand = true;
        }
        else if(Type.WIFI_GOLD_LIST.equals(mJobPayload.mJobType)){
           isCommand = true;
        }
        return isCommand;
    }
}
