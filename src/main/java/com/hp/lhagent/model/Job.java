package com.hp.lhagent.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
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
import com.hp.dmapplib.model.ResponseData;
import com.hp.dmapplib.utils.LogUtil;
import com.hp.dmapplib.utils.MDMException;
import com.hp.dmapplib.utils.MDMUtils;
import com.hp.lhagent.controller.TPMController;
import com.hp.lhagent.controller.TPMControllerCallback;
import com.hp.lhagent.controller.TPMRestController;
import com.hp.lhagent.data.security.KeyStoreUtils;
import com.hp.lhagent.data.security.SecurePreferences;
import com.hp.lhagent.db.provider.LHContent;
import com.hp.lhagent.json.JsonParser;
import com.hp.lhagent.network.LHResponseData;
import com.hp.lhagent.utils.FlurryLog;
import com.hp.lhagent.utils.LightHouseErrorHandler;
import com.hp.lhagent.utils.LighthouseUtils;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * Job is data object that holds information for job.
 * 
 * This is also having DB to POJO related operations to create job object from 
 * database and to store into database.
 *
 */
public class Job extends LHContent  {
	/** Tag variable for logging. */
	private static final String TAG = Job.class.getSimpleName();
	
    /** Name of the table where job related information are stored */
	public static final String TABLE_NAME = "jobs";

	/** URI represents table where job related information are stored */
	public static final Uri CONTENT_URI = Uri.parse(LHContent.CONTENT_URI + "/" + TABLE_NAME); 
	
	/** Provides list of columns of job table. */
	public static final String[] CONTENT_PROJECTION =
	{
		"_id", Columns.JOB_ID, Columns.JOB_TYPE, Columns.JOB_STATE,
		Columns.JOB_DATA, Columns.CREATED_TS, Columns.METHOD, 
		Columns.SERVICE_KEY, Columns.SECURITY_BLOCK_SIGNATURE, 
		Columns.JOB_RESPONSE_DATA, Columns.JOB_PROCESSING_STATE
	};
	
	/**
	 * The three exposed fields map to the job_payload, security_block and security_block_signature
	 * members of a server job object.
	 */
	@Expose
	@SerializedName("job_payload")
    private JobPayload mJobPayload = null;
	
    @Expose
    @SerializedName("security_block")
    private JobSecurityBlock mSecurityBlock = null;
    
    @Expose
    @SerializedName("security_block_signature")
    private String mSecurityBlockSignature = null;
    
    /**
     * Not serialized by Gson. Holds the exact payload JSON text as the server sent it, because
     * checkJobValidity hashes this text rather than a re-serialized payload.
     */
    private transient String mOrigJobPayloadJson = null;

    /**
     * Index of columns in a Job DB's table.
     */
	private static final class ColumnIndex {
		/**
		 * These positions must match the order of CONTENT_PROJECTION, because restore and
		 * isExistInDatabase read cursors by index only.
		 */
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
	
	/**
     * Provides job state.
     * NEW - new job which is not yet requested for processing.
     * inprogress - job in progress status.
     */
	public static final class Status
	{
		/* job sent to the device by the server */
		public static final String QUEUED = "queued"; 
		
		/* job acknowledged by the device */
		public static final String ACKNOWLEGED = "acknowledged"; 
		
		/* job successfully executed and confirmed */
		public static final String SUCCESS="finished";	
		
		/* job execution on client failed */
		public static final String FAILURE="failed";
		
		/* job execution on client in progress */
		public static final String INPROGRESS="inprogress";
		
		public static final String USER_ACTION_REQUIRED="user_action_required";
		
		/**
		 * Processing state given to every job that addJobEntries stores and that resetJobStates
		 * restores. Unlike the other values it is upper case, so exact comparisons must keep that
		 * case.
		 */
		public static final String NEW = "NEW";
	}

    /**
	 * Provides job type.
	 */
	public static final class Type
	{
	    public static final String SANITIZE="cmd-exec-sanitize";
	    public static final String LOCK="cmd-exec-lock";
	    public static final String ALARM="cmd-exec-alert";
	    /**
	     * Same string as GET_DEVICE_LOCATION, so a job of that type matches both constants.
	     */
	    public static final String LOCATE_DEVICE="cmd-get-device-location";
	    public static final String MANAGE_DEVICE = "cmd-set-device-management-policy";
	    public static final String APPS_GOLD_LIST = "cmd-install-application-catalog";
	    public static final String CHANGE_PASSWORD = "cmd-exec-change-password";
	    /** job type for handling Change Global Policy*/
	    public static final String CHANGE_GLOBAL_POLICY = "change-global-policy";
	    /** job type for handling Set Security Policy */
	    public static final String SET_SECURITY_POLICY = "cmd-set-security-policy";
	    /** job type for handling Get Device Info. */
	    public static final String GET_DEVICE_INFO = "cmd-get-device-information";
	    /** Job type for handling Change Device Ownership */
	    public static final String CHANGE_DEVICE_OWNERSHIP = "ChangeDeviceOwnership"; 
	    /** job type for handling Set Peripheral Policy*/
	    public static final String SET_PERIPHERAL_POLICY= "cmd-set-camera-policy"; 
	    /** job type for handling Get Device Location. */
	    public static final String GET_DEVICE_LOCATION = "cmd-get-device-location";
	    /** job type for handling Get Software Inventory. */
	    public static final String GET_SOFTWARE_INVENTORY = "exec-get-inventory";
	    /** job type for handling wifi gold list */
	    public static final String WIFI_GOLD_LIST = "cmd-exec-set-network";
	    /** job type for handling mpi policy options*/
        public static final String MPI_POLICY_OPTIONS="MPIPolicyOptions";
        /** job type for Audit History Upload. */
        public static final String WEB_HISTORY = "AnalyticsConfigurationPolicies";
	}
	
	public static final class Columns {
		/** Id allocated for a job*/
		public static final String JOB_ID = "jobId"; 
		
		/** Represents Job Type. Example: Fetch Software Inventory, Change Password etc.*/
		public static final String JOB_TYPE = "jobType";
		
		/** Job state.*/
		public static final String JOB_STATE = "state";
		
		public static final String JOB_DATA = "data";
		
		/** Job Creation Time */
		public static final String CREATED_TS = "createdTs"; //created timestamp
		
		/** Job method.*/
		public static final String METHOD = "method";
		
		/** Job service key. */
		public static final String SERVICE_KEY = "serviceKey";
		
		/** Job signature string. */
		public static final String SECURITY_BLOCK_SIGNATURE = "securityBlockSignature";
		
		/** Job response. */
        public static final String JOB_RESPONSE_DATA = "jobResponse";
        
        /** Job Processing state */
        public static final String JOB_PROCESSING_STATE = "jobProcessingState";
	}

	/** Constructor sets BASE URI through which all Job table operations can be performed. */
	public Job() {
		// Payload and security block are created up front so the getters and setters work on a new
		// Job. restore re-creates only the payload and relies on this security block being
		// present.
		mBaseUri = CONTENT_URI;
		mJobPayload = new JobPayload();
		mSecurityBlock = new JobSecurityBlock();
	}
    
    public int getJobId() {
        return mJobPayload.mJobId;
    }
	
    public void setJobId(int jobId) {
        mJobPayload.mJobId = jobId;
    }
	
    public String getJobType() {
        return mJobPayload.mJobType;
    }
	
    public void setJobType(String jobType) {
        mJobPayload.mJobType = jobType;
    }
	
    public String getMethod() {
        return mJobPayload.mMethod;
    }
	
    public void setMethod(String method) {
        mJobPayload.mMethod = method;
    }
	
    public String getServiceKey() {
        return mJobPayload.mServiceKey;
    }
	
    public void setServiceKey(String serviceKey) {
        mJobPayload.mServiceKey = serviceKey;
    }
	
    public String getData() {
        return mJobPayload.mData;
    }
	
    public void setData(String data) {
        mJobPayload.mData = data;
    }
	
    public String getProcessingState() {
        return mJobPayload.mProcessingState;
    }
	
    public void setProcessingState(String processingState) {
        mJobPayload.mProcessingState = processingState;
    }
	
    public String getTimeStamp() {
        return mSecurityBlock.mTimeStamp;
    }
	
    public void setTimeStamp(String timeStamp) {
        mSecurityBlock.mTimeStamp = timeStamp;
    }
	
    public String getJobResponse() {
        return mJobPayload.mJobResponse;
    }
	
    public void setJobResponse(String jobResponse) {
        mJobPayload.mJobResponse = jobResponse;
    }

    public JobPayload getJobPayload() {
        return mJobPayload;
    }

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

    /**
     * @return the mOrigJobPayloadJson
     */
    public String getOrigJobPayloadJson() {
        return mOrigJobPayloadJson;
    }

    /**
     * @param origJobPayloadJson the mOrigJobPayloadJson to set
     */
    public void setOrigJobPayloadJson(String origJobPayloadJson) {
        this.mOrigJobPayloadJson = origJobPayloadJson;
    }

    /**
     * This method will insert new record in Job table.
     * @param context - Caller will supply valid application context from where method is called.
     * @return {@link Uri} of inserted row.
     */
	public Uri insertJob(Context context) {
	    LogUtil.d(TAG, "Inside insertJob [" + mJobPayload.mJobId + "]");
	    return save(context);
	}
	
	/**
     * This method will update existing Job table record.
     * @param context - Caller will supply valid application context from where method is called.
     * @return Total number rows updated. 
     */
	public int updateJob(Context context) {
	    LogUtil.d(TAG, "Inside updateJob [" + mJobPayload.mJobId + "]");
	    String   strSelection = Columns.JOB_ID + " = ?";
	    String[] selectionArgs = {String.valueOf(mJobPayload.mJobId)};
	    
	    // Matches rows by server job id rather than _id, and rewrites every column from
	    // toContentValues.
	    return update(context, Job.CONTENT_URI, strSelection, selectionArgs, toContentValues());
	}
	
	/**
     * This method delete Job record based on Job id.
     * @param context - Caller have to provide valid application context.
     * @return Number of total deleted rows.
     */
    public int deleteJob(Context context) {
        LogUtil.d(TAG, "Inside deleteJob [" + mJobPayload.mJobId + "]");
        int      rowCount = 0;
        String   strSelection = Columns.JOB_ID + " = ?";
        String[] selectionArgs = {String.valueOf(mJobPayload.mJobId)};
        
        rowCount = delete(context, Job.CONTENT_URI, strSelection, selectionArgs);
        LogUtil.d(TAG, "Total " + rowCount + " has been deleted...");
        return rowCount;
    }

    /**
     * Check if job entry is already present in database for this job id,
     * this method returns true or false based on result.
     * @param context - Caller have to provide valid context.
     * @return true if Job record already present for jobId else false.
     */
    public boolean isExistInDatabase(Context context) {
        LogUtil.d(TAG, "Inside isExistInDatabase [" + mJobPayload.mJobId + "]");
        boolean isExist = false;
        
        Cursor          cursor = null;
        String          strSelection = Columns.JOB_ID + " = ?";
        String[]        selectionArgs = { String.valueOf(mJobPayload.mJobId) };
        
        try {
            cursor = context.getContentResolver().query(CONTENT_URI, 
                                                        CONTENT_PROJECTION, 
                                                        strSelection,
                                                        selectionArgs, 
                                                        null);
            if (cursor != null && cursor.moveToFirst()) {
                // Side effect: stores the row id of the match on this object.
                mId = cursor.getLong(ColumnIndex._ID);
                isExist = true;
            }
        }
        catch (SQLException e) {
            // Rethrown unchecked, so callers get no checked SQLException.
            throw new RuntimeException(e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return isExist;
    }
    
    /**
     * Provides list of Job having specified processing state.
     * @param context - Callers should supply valid context from where method is called.
     * @param processingState - Job processing state
     * @return List of Jobs matching specified job state.
     */
    public static ArrayList<Job> restoreJobsWithState(Context context, String processingState) {
        LogUtil.d(TAG, "Inside restoreJobsWithState [" + processingState + "]");
        
        String sortOrder = null;
        StringBuilder selection = new StringBuilder();
        if(TextUtils.isEmpty(processingState))
        {
        	throw new IllegalArgumentException("Required argument can not be blank");
        }
        // sqlEscapeString quotes and escapes the value before it goes into the clause.
        selection.append(Columns.JOB_PROCESSING_STATE).append(" == ").append(DatabaseUtils.sqlEscapeString(processingState));
        return getContentList(context, Job.class, CONTENT_PROJECTION, CONTENT_URI, selection.toString(), sortOrder);    
    }
    
    /**
     * Get job from database with specific job id.
     * 
     * @param context - Application valid context
     * @param jobId - Provide jobId which need to be fetched from database.
     * @return Job - singe job with specific jobId.
     */
    public static Job restoreJobsWithJobID(Context context, int jobId) {
        LogUtil.d(TAG, "Inside restoreJobsWithJobID [" + jobId + "]");
        
        String sortOrder = null;
        StringBuilder selection = new StringBuilder();
        // The id is an int, so it is appended without quoting.
        selection.append(Columns.JOB_ID).append(" == ").append(jobId);
        ArrayList<Job> jobList = getContentList(context, Job.class, CONTENT_PROJECTION, CONTENT_URI, selection.toString(), sortOrder);
        // If more than one row matches, only the first is returned. Returns null when none match.
        if (jobList != null && jobList.size() > 0) {
            return jobList.get(0);
        }
        else {
            return null;
        }
    }
    
    public static ArrayList<Job> restoreJobsWithJobType(Context context, String jobType) {
        LogUtil.d(TAG, "Inside restoreJobsWithJobType [" + jobType + "]");
        
        String sortOrder = null;
        StringBuilder selection = new StringBuilder();
        if(TextUtils.isEmpty(jobType))
        {
        	throw new IllegalArgumentException("Required argument can not be blank");
        }
        selection.append(Columns.JOB_TYPE).append(" == ").append(DatabaseUtils.sqlEscapeString(jobType));
        return getContentList(context, Job.class, CONTENT_PROJECTION, CONTENT_URI, selection.toString(), sortOrder);
    }
    
    /**
     * Method to transform Job data to {@link ContentValues}
     */  
    @Override
    public ContentValues toContentValues() {
        ContentValues content = new ContentValues();
        content.put(Columns.JOB_ID, mJobPayload.mJobId);
        content.put(Columns.JOB_TYPE, mJobPayload.mJobType);
        content.put(Columns.JOB_STATE, mJobPayload.mState);
        content.put(Columns.JOB_DATA, mJobPayload.mData);
        content.put(Columns.CREATED_TS, mSecurityBlock.mTimeStamp);
        content.put(Columns.METHOD, mJobPayload.mMethod);
        content.put(Columns.SERVICE_KEY, mJobPayload.mServiceKey);
        content.put(Columns.SECURITY_BLOCK_SIGNATURE, mSecurityBlockSignature);
        content.put(Columns.JOB_RESPONSE_DATA, mJobPayload.mJobResponse);
        content.put(Columns.JOB_PROCESSING_STATE, mJobPayload.mProcessingState);
        
        return content;
    }

    /**
     * Method to transform {@link Cursor} data to {@link Job} object.
     */
    @Override
    public void restore(Cursor cursor) {
        mId = cursor.getLong(ColumnIndex._ID);
        mBaseUri = CONTENT_URI;
        if (mJobPayload == null) {
            mJobPayload = new JobPayload();
        }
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
	
	/**
     * Adds a new job in the job table of local database
     * 
     * @param jobsJSONArray - jobs received from the server
     * @return Number of inserted jobs.
     * @throws MDMException 
     */
    public static int addJobEntries(Context context,JSONArray jobsJSONArray,ResponseData responseData) throws MDMException {
        LogUtil.d(TAG, "AddJobEntries method");
        LHResponseData lhResponseData=(LHResponseData) responseData;
        JsonObject originalJson=lhResponseData.getOriginalResponseJson();
        JsonArray originalJsonArray=(JsonArray) originalJson.get("jobs");
        int totalJobsInserted = 0;
        
        java.lang.reflect.Type jobType = new TypeToken<List<JobData>>(){}.getType();
        try{
        	// Maps job id to the original payload text from the raw response. A job missing from
        	// this map keeps a null original payload for the hash check.
        	HashMap<Integer, String> jobPayloadMap = JsonParser.createOrigJobPayloadJsonMap(originalJsonArray);
        	ArrayList<JobData> jobList= JsonParser.parse(context,jobsJSONArray,jobType);
        	SecurePreferences sharedPreference = SecurePreferences.getInstance(context);
        	// Timestamp of the newest job accepted so far. It defaults to an empty string when
        	// none has been stored.
        	String latest_jobTimestamp=sharedPreference.getString("job_timestamp", "");
        	boolean isUriAdded=false;
            boolean isSanitizeJobPresent=false;
        	LogUtil.d(TAG, " Job list size== "+jobList.size());
        	  
        	for (JobData jobData : jobList) 
        	{
        	    Job job = jobData.getjob();
        	    LogUtil.d(TAG,"Into addJobEntries job id: " + job.getJobId());
        	    JobPayload jobPayload = job.getJobPayload();
        	    
        	    if (jobPayloadMap != null && jobPayloadMap.containsKey(jobPayload.mJobId)) {
        	        job.setOrigJobPayloadJson(jobPayloadMap.get(jobPayload.mJobId));
        	    }
        	    
        	    // An invalid job is reported as failed and skipped, unless the server public key
        	    // has changed.
        	    if(!checkJobValidity(context,job)){
        	    	if((!checkIfKeyIsRevoked(context,job.getSecurityBlock()))){
        	    		LogUtil.d(TAG,"Job id:" + job.getJobId() + " has failed validation. Sending a Put Job with status Failed");
	    				callPutJobWithStatusFailed(context, job);
	    				continue;
        	    	}
        	    	else{
        	        	// The server key differs from the stored one. The device provisions again,
        	        	// and the handler replays this whole batch once provisioning succeeds. The
        	        	// break leaves the rest of the batch unprocessed, but jobs already
        	        	// inserted stay in the table.
        	        	LogUtil.d(TAG,"Server Public Key is revoked");
        	        	
        	        	tpmController = TPMController.getInstance(context);
        	        	tpmController.doProvisioning(false);
        	        	
        	        	CallbackHandler	callbackHandler =new CallbackHandler(context, jobsJSONArray, responseData);
        	        	tpmController.addListener(callbackHandler);
        	        	
        	        	break;
        	        }
        	    }
        	    LogUtil.d(TAG, "Processing the Job id:" + job.getJobId());
                
                jobPayload = job.getJobPayload();
                SecurityBlock securityBlock = job.getSecurityBlock();
                
                // Every stored job starts with processing state NEW.
                job.setProcessingState(Status.NEW);
                
                if (jobPayload != null && securityBlock != null) {
                    int jobId = job.getJobId();
                    // A job id that is already stored is skipped. This is what keeps a replayed
                    // batch from inserting the same job twice.
                    if (job.isExistInDatabase(context)) {
                        LogUtil.d(TAG,"Job with id : "+ jobId +" already exists.");
                        continue;
                    }
                    String jobTimeStamp = securityBlock.getTimeStamp();    
                    // A job with an empty timestamp is never inserted.
                    if (!TextUtils.isEmpty(jobTimeStamp)) {
                        long jobTimeStampL = MDMUtils.convertISO8601toTime(jobTimeStamp);
                        
                        // Jobs older than the latest stored job timestamp are skipped
                        if (latest_jobTimestamp == null || jobTimeStampL >= MDMUtils.convertISO8601toTime(latest_jobTimestamp)) {
                            latest_jobTimestamp = jobTimeStamp;
                            isUriAdded=true;
                            // A sanitize job first clears every non-sanitize job, then is
                            // inserted. The break then drops the rest of the batch.
                            if (Job.Type.SANITIZE.equalsIgnoreCase(job.getJobType())){
                                Job.deleteJobEntryIfNotSanitizeJobType(context);
                                isSanitizeJobPresent = true;
                            }
                            Uri uri =job.insertJob(context);
                            LogUtil.d(TAG,"Job insert returned # "+uri);
                            if(uri !=null) totalJobsInserted++;
                            if(isSanitizeJobPresent)
                                break;
                        }
                    }
        	    
                }
        	}
        	// Saved whenever a job passed the timestamp check, even if its insert returned null.
        	if(isUriAdded){
        		sharedPreference.edit().putString("job_timestamp", latest_jobTimestamp).commit();
        	}
        }catch (JsonSyntaxException ex){
        	throw new MDMException(6);
        }catch (Exception e) {
        	throw new MDMException(0);
		}
        return totalJobsInserted;
    }
    
    /**
     * Reports a revoked key only when the job carries a non-null server key that differs from the
     * one on the device. A job with no server key is never treated as revoked.
     */
    private static boolean checkIfKeyIsRevoked(Context context, JobSecurityBlock jobSecurityBlock) {
    	String serverPublicKey=jobSecurityBlock.getServerPubKey();
    	LogUtil.d(TAG, "serverPublicKey="+serverPublicKey);

    	KeyStoreUtils utils = KeyStoreUtils.getInstance(context);
    	String serverPublicKeyFromDevice=utils.getServerPublicKeyString();

    	LogUtil.d(TAG, "serverPublicKeyFromDevice="+serverPublicKeyFromDevice);
    	boolean keyIsRevoked= false;

    	if(serverPublicKey!=null){
    		if(!serverPublicKey.equals(serverPublicKeyFromDevice)){
    			LogUtil.d(TAG, "keyISRevoked as TRUE");
    			keyIsRevoked=true;
    		}
    	}
    	return keyIsRevoked;
    }
    
    /**
     * Shared by all batches. addJobEntries sets it before registering a handler, and
     * onProvisioningCompleted reads it.
     */
    static TPMController tpmController;
    /**
     * Keeps the batch that was interrupted by a changed server key, so it can be processed again
     * after provisioning.
     */
    static class CallbackHandler extends TPMControllerCallback{
    	Context context;
    	JSONArray jobsJSONArray;
    	ResponseData responseData;
    	
    	CallbackHandler(Context context,JSONArray jobsJSONArray,ResponseData responseData){
    		LogUtil.d(TAG, "assigning values in CallbackHandler");
    		this.context=context;
    		this.jobsJSONArray=jobsJSONArray;
    		this.responseData=responseData;
    	}
    	
    	@Override
        public void onProvisioningCompleted(int resultCode, MDMException exception) {
        	// Unregister to receive callbacks
        	tpmController.removeListener(this);
        	// Only result code 1 triggers the replay.
        	if (resultCode == 1) {
        	          LogUtil.d(TAG, "successful provisioning..");
        	          try{
        	        	  java.lang.reflect.Type jobType = new TypeToken<List<JobData>>(){}.getType();
                          // Parsed here only to log the batch size. addJobEntries parses the batch
                          // again.
                          ArrayList<JobData> jobList= JsonParser.parse(context,jobsJSONArray,jobType);
                          LogUtil.d(TAG, "job list size=="+jobList.size());
        	        	  addJobEntries(context, jobsJSONArray, responseData);
        	          }catch (MDMException ex){
        	        	  ex.printStackTrace();
        	          }
        	        
        	}
        }
    }
    
    private static void callPutJobWithStatusFailed(Context context, Job job) {
		LogUtil.d(TAG, "callPutJobWithStatusFailed for job id="+job.getJobId());
		Result result=new Result();
		result.setIsSuccess(false);
		ErrorDescription error =new ErrorDescription();
		// Code 241 is used both as the error code and as the key for its message text.
		error.setErrorCode(241);
		error.setErrorText(LightHouseErrorHandler.getErrorMessage(context, 241));
		result.setError(error);
		String response=JsonParser.convertResultToJson(result);
		TPMController controller=TPMController.getInstance(context);
		// The state "failed" is the same string as Status.FAILURE.
		controller.putJobResponse(job.getJobType(), "failed", response, job);
		//add flurry log event
        FlurryLog.FlurryEvent flurryEvent = new FlurryLog.FlurryEvent();
        flurryEvent.mEventName = "Invalid Job";
        flurryEvent.mErrorMessage = "Job validation failed";
        TPMRestController restController = TPMRestController.getInstance(context);
        restController.sendFlurryLogs(flurryEvent);        
    }
    
    public static boolean deleteJobEntryIfNotSanitizeJobType(Context context) 
    {
        LogUtil.d(TAG, "Into deleteJobEntryIfNotSanitizeJobType() : ");
        // Removes every job whose type is not sanitize, whatever its state. Rows with a NULL type
        // do not match != and are kept.
        String whereClause = Columns.JOB_TYPE + " != ?";
        String selectionArgs[] = { Type.SANITIZE}; // Delete all jobs which type are not sanitize
        int count = delete(context, Job.CONTENT_URI, whereClause, selectionArgs);
        
        // True only if at least one row was removed.
        return count > 0 ? true : false;
   }
    
    /**
     * Resets all job states to NEW from inprogress during App lifecycle Created Event. 
     * @param context - Caller have to supply valid application context such that Job's table can be accessed through ContentResolver.
     */
	public static void resetJobStates(Context context)
	{
		// Resets inprogress rows to NEW, so jobs cut off by an earlier run are picked up again.
		if(context == null) throw new IllegalArgumentException("Context can not be null");
		String state = Job.Status.INPROGRESS; //Resets all the inprogress jobs at startup
		// Built for one value. whereArgs must hold exactly one argument to match it.
		String where = Job.Columns.JOB_PROCESSING_STATE + LHContent.makeInQueryString(1);
		String[] whereArgs = {String.valueOf(state)};
		ContentValues values = new ContentValues();
		// Only the processing state changes. The server-side state column is left as it is.
		values.put(Job.Columns.JOB_PROCESSING_STATE, String.valueOf(Status.NEW));
		int count = context.getContentResolver().update(Job.CONTENT_URI, values, where, whereArgs);
		LogUtil.d(TAG,"Application Created # Rows updated in LHJob table # "+count);
	}
    
	/**
     * Retrieve list of Jobs with Job type and job current state.
     * @param context - Caller have to provide valid application context
     * @param jobType - Provide job type what ever want to search.
     * @param jobStatus - Provide job status.
     * @return List of matching jobs with specified jobType and jobStatus. 
     */
    public static ArrayList<Job> restoreJobsWithTypeAndState(Context context, String jobType, String jobStatus)
    {
    	String sortOrder = null;
        StringBuilder selection = new StringBuilder();
        String whereClause;
        boolean jobTypeRequired = false;
        
        // With a status given, it is matched with LIKE, which in SQLite ignores ASCII case and
        // treats % and _ as wildcards. Without one, both NEW and inprogress jobs are returned.
        if(!TextUtils.isEmpty(jobStatus))
        {
        	selection.append(Columns.JOB_PROCESSING_STATE).append(" LIKE ").append(DatabaseUtils.sqlEscapeString(jobStatus));
            jobTypeRequired = true;
        }
        else
        	selection.append(Columns.JOB_PROCESSING_STATE).append(" IN ").append("(\"" + Status.NEW + "\"" + "," + "\"" + Status.INPROGRESS + "\")");		//Added to retrieve both jobs of state NEW and inprogress
        
        if (!TextUtils.isEmpty(jobType))
        {
        	if(jobTypeRequired || selection.length() > 0) selection.append(" AND ");
            selection.append(Columns.JOB_TYPE).append(" == ").append(DatabaseUtils.sqlEscapeString(jobType));
        }
        
        whereClause = selection.toString();
        whereClause = TextUtils.isEmpty(whereClause) ? null : whereClause;
        return getContentList(context, Job.class, CONTENT_PROJECTION, CONTENT_URI, whereClause, sortOrder);
    }
    
    /**
     * @param context
     * @param jobStatus - It contains job status - i.e. queued, inprogress etc..
     * @return - true is jobs are deleted successfully, else return false.
     */
    public static boolean deleteJobsWithState(Context context, String jobStatus)
    {
    	boolean isDeleted = true;
    	
    	if(TextUtils.isEmpty(jobStatus)) throw new IllegalArgumentException("Job state can no be null...");
    	
    	String strWhr = Columns.JOB_PROCESSING_STATE + " == ?";
    	String[] strArgs = {jobStatus};
    	
    	int rowCntDeleted = delete(context, CONTENT_URI, strWhr, strArgs);
    	// False when no row had the given state.
    	isDeleted = rowCntDeleted > 0 ? true:false;
    	
    	return isDeleted;
    }
    
    /**
     * @return true if the job is an alarm, locate, sanitize or lock command.
     */
    public boolean isCommand()
    {
    	boolean result = false;
    	
    	// The comparisons are exact and case-sensitive, unlike the case-insensitive sanitize check
    	// in addJobEntries.
    	if (Type.ALARM.equals(mJobPayload.mJobType)) {
    		result = true;
        }
        else if (Type.LOCATE_DEVICE.equals(mJobPayload.mJobType)) {
        	result = true;
        }
        else if (Type.SANITIZE.equals(mJobPayload.mJobType)) {
        	result = true;
        }
        else if (Type.LOCK.equals(mJobPayload.mJobType)) {
        	result = true;
        }
    	
    	return result;
    }
    
    /**
     * Checks the payload hash, the device public key and the security block signature of a job.
     * @param job - Job which will be validated.
     * @return true if job is valid and false if jon is invalid.
     */
    public static boolean checkJobValidity(Context context, Job job)
    {
    	String flurry_eventname = "INVALID JOB";
    	
    	FlurryLog flurry = new FlurryLog(context, true);
    	
    	// The checks run in this order: hash of the original payload text, then the device public
    	// key, then the presence of a server public key, then the signature over the security
    	// block JSON. The job is valid only when every step passes.
    	boolean isJobValid = false;		//Caller will consider job valid only when isJobValid is true
    	JobSecurityBlock securityBlock = job.getSecurityBlock();
    	
    	LogUtil.d(TAG, "Job Payload: "+ job.getOrigJobPayloadJson());
    	
    	// NO_WRAP leaves out line breaks, so the encoded hash can be compared to the server string
    	// as is.
    	String localHash = Base64.encodeToString(MDMUtils.getHash(job.getOrigJobPayloadJson()), Base64.NO_WRAP);
    	LogUtil.d(TAG, "LocalHash: "+localHash);
    	LogUtil.d(TAG, "remoteHash: "+securityBlock.getJobPayloadHash());
    	
    	if (localHash.equals(securityBlock.getJobPayloadHash()))
    	{
    		KeyStoreUtils keyStoreUtils = KeyStoreUtils.getInstance(context);
    		String devPublicKey = keyStoreUtils.getPublicKeyString();
    		String devPublicKeyServer = securityBlock.getDevicePublicKey();
    		
    		// A missing local public key makes the job invalid.
    		if(devPublicKey != null && devPublicKey.equals(devPublicKeyServer))
    		{
    			PublicKey serverPublicKey = keyStoreUtils.getServerPublicKey();
        		
        		if(serverPublicKey != null)
        		{
        		    // A failed signature check logs no Flurry event here. Only the earlier checks
        		    // log one.
        		    isJobValid = MDMUtils.verify(serverPublicKey, job.getSecurityBlockSignature(), JsonParser.convertJobSecurityBlockToJson(securityBlock));
        			LogUtil.d(TAG, "Signature verification status: "+isJobValid);
        			
        			// In anti-theft mode, only command jobs (alarm, locate, sanitize, lock) can be
        			// valid.
        			isJobValid = LighthouseUtils.isAntiTheftModeOn(context) ? (isJobValid && job.isCommand()) : isJobValid;
        		}
        		else
        		{
        			flurry.startFlurry();
        			HashMap<String, String> params = new HashMap<String, String>();
        			params.put("Signature", "Job signature is not valid");
        			flurry.logEvent(flurry_eventname, params);
        			flurry.endFlurry();

        		}
    		}
    		else{
    			LogUtil.d(TAG, "Device public keys are not the same");
    			flurry.startFlurry();
    			HashMap<String, String> params = new HashMap<String, String>();
    			params.put("Public Keys", "Device public Keys do not match");
    			flurry.logEvent(flurry_eventname, params);
    			flurry.endFlurry();
    		}
    	}
    	else
    	{
    		LogUtil.d(TAG, "Job payload hashes are not equal");
    		flurry.startFlurry();
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("payload hash", "Job payload hash does not match");
			flurry.logEvent(flurry_eventname, params);
			flurry.endFlurry();
    	}
    	return isJobValid;
    }
    
    /**
     * Get Auto Ack Job entity signature.
     * 
     * @param context - Application valid context
     * @param state - Current state of job.
     * @param job - Auto Ack job
     * @return Constructed job response string containing signature.
     */
	public static String getJobResponse(Context context, String result, String state, Job job)
	{
	    LogUtil.d(TAG, "Into getJobResponse() method ");
        // Both arguments are required, because the job timestamp and the device keystore are read
        // below.
        if (job == null || context == null) {
            throw new IllegalArgumentException("Job or context can not be NULL #");
        }
		
		JobResponse jobResponse = new JobResponse();
		JobResponseWrapper jobResWrapper = new JobResponseWrapper();
		JobPayloadResponse jobPayload = new JobPayloadResponse();
		jobPayload.setResult(result);
		jobPayload.setState(state);
		jobResponse.setJobPayload(jobPayload);
		
		JobSecurityBlock securityBlock = new JobSecurityBlock();
		String timeStamp = job.getTimeStamp();
		securityBlock.setTimeStamp(timeStamp);
		
		KeyStoreUtils keyStore = KeyStoreUtils.getInstance(context);
		securityBlock.setDevicePublicKey(keyStore.getPublicKeyString());
		securityBlock.setJobPayloadHash(Base64.encodeToString(MDMUtils.getHash(JsonParser.convertJobPayloadToJson(jobPayload)), Base64.NO_WRAP));
		
		jobResponse.setSecurityBlock(securityBlock);
		String signedSecurityBlock = keyStore.signData(JsonParser.convertSecurityBlockToJson(securityBlock).getBytes());
		jobResponse.setSecurityBlockSignature(signedSecurityBlock);
		
		jobResWrapper.setJobResponse(jobResponse);
		return JsonParser.convertJobResponseToJson(jobResWrapper);
	}
    

    /**
     * Method to fetch all the jobs in the table from database.
     * 
     * @param database - Readable database holding the jobs table
     * @return List of Job Objects
     */
    public static final ArrayList<Job> getJobsV1(Context context, SQLiteDatabase database)
    {
        Cursor                  cursor = null;
        ArrayList<Job>          joblist = null;
        JobPayload              jobPayload = null;
        Job                     jobObj = null;
        
        try
        {
            cursor = database.query(Job.TABLE_NAME, null, null, null, null,null, null);
            if (cursor != null && cursor.moveToFirst()) 
            {
                joblist = new ArrayList<Job>();

                do
                {
                    jobObj = new Job();
                    jobPayload = new JobPayload();
                    
                    // The job id is read as a string and parsed. A NumberFormatException is an
                    // IllegalArgumentException, so it is caught below like a missing column. Jobs
                    // read before the error are still returned.
                    jobPayload.setJobId(Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow(Columns.JOB_ID))));
                    jobPayload.setJobType(cursor.getString(cursor.getColumnIndexOrThrow(Columns.JOB_TYPE)));
                    jobPayload.setMethod(cursor.getString(cursor.getColumnIndexOrThrow(Columns.METHOD)));
                    jobPayload.setState(cursor.getString(cursor.getColumnIndexOrThrow(Columns.JOB_STATE)));
                    jobPayload.setProcessingState(cursor.getString(cursor.getColumnIndexOrThrow(Columns.JOB_PROCESSING_STATE)));
                    jobPayload.setData(cursor.getString(cursor.getColumnIndexOrThrow(Columns.JOB_DATA)));
                    jobPayload.setServiceKey(cursor.getString(cursor.getColumnIndexOrThrow(Columns.SERVICE_KEY)));
                    jobPayload.setJobResponse(cursor.getString(cursor.getColumnIndexOrThrow(Columns.JOB_RESPONSE_DATA)));
                    
                    jobObj.setJobPayload(jobPayload);
                    jobObj.setSecurityBlockSignature(cursor.getString(cursor.getColumnIndexOrThrow(Columns.SECURITY_BLOCK_SIGNATURE)));

                    joblist.add(jobObj);
                }while (cursor.moveToNext());
            }
        }
        catch (IllegalArgumentException illegalArgException)
        {
            LogUtil.d(TAG, "Got exception while reading jobs : " + illegalArgException.getMessage());
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return joblist;
    }

    @Override
    public String toString() {
        return "Job [mJobPayload=" + mJobPayload + ", mSecurityBlock=" + mSecurityBlock + ", mSecurityBlockSignature="
                + mSecurityBlockSignature + ", mBaseUri=" + mBaseUri + ", mId=" + mId + "]";
    }
    
}
