/*
 * Builds the REST endpoint URLs the agent calls, selected by the API_* integer codes. getApiUrl
 * puts the server URL from LighthouseUtils.getServerUrl in front of a fixed path for each code and
 * inserts the optional varargs values into it. A process-wide singleton created by getInstance
 * holds the application context that this lookup needs.
 */
package com.hp.apmagent.model;

import android.content.Context;
import android.util.SparseArray;

import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.dmapplib.utils.LogUtil;

import java.net.URLEncoder;

public class ApiUrl {
	public final static int API_VERSION = 0;
	public final static int API_PROVISIONING = 1;
	public final static int API_SIGN_IN = 2;
	public final static int API_REGISTER_DEVICE = 3;
	public final static int API_AUTHETICATE_DEVICE = 4;
	public final static int API_GET_JOBS = 5;
	public final static int API_PUT_JOBS = 6;
	public final static int API_UPDATE_EVENT = 7;
	public final static int API_UNEROLL_DEVICE = 8;
	public final static int API_NEWPROVISION = 9;
	public final static int API_GET_USER_REGION = 10;
	/**
	 * Static, and created only inside getInstance, so setApiUrl requires getInstance to have run
	 * first.
	 */
	private static SparseArray<String> mApiHostMap = null;
	private static ApiUrl sInstance;
	private Context mContext;
	private final String TAG = ApiUrl.class.getSimpleName();

	private ApiUrl (Context context) {
		// Stores the application context rather than the one passed in; later getInstance calls
		// never replace it.
		mContext = context.getApplicationContext();
	}

	public static synchronized ApiUrl getInstance(Context context) {
		if (null==sInstance) {
			sInstance = new ApiUrl(context);
		}
		if (null==mApiHostMap) {
			mApiHostMap = new SparseArray<String>();
		}

		return sInstance;
	}
	
	public void setApiUrl(int type, String value) {
		mApiHostMap.put(type, value);
	}

	/**
	 * Returns null for a code with no case. For codes that take one value, a null or empty data
	 * array puts an empty string into the path. For example, API_GET_JOBS with "d1" gives the host
	 * + "/api/v1.1/devices/d1/jobs".
	 */
	public String getApiUrl(int type, String... data) {
		LogUtil.d(TAG, "getApiUrl() data::" + data);

		String apiUrl = null;
		String apiHost = LighthouseUtils.getServerUrl(mContext);
		
		switch (type) {
		case API_VERSION:
			apiUrl = apiHost + "/api/versions";
			break;
		case API_SIGN_IN:
			apiUrl = apiHost + "/api/v1.1/users/sign_in.json" ;
			break;
		case API_REGISTER_DEVICE:
			apiUrl = apiHost + "/api/v1.1/devices?auth_token=" + ((data == null || data.length <= 0) ? "" : data[0]);
			break;
		case API_AUTHETICATE_DEVICE:
			apiUrl = apiHost + "/api/v1.1/devices/authenticate";
			break;
		case API_PROVISIONING:
			apiUrl = apiHost + "/api/v1.1/devices/provision?auth_token=" + ((data == null || data.length <= 0) ? "" : data[0]);
			break;
		case API_UPDATE_EVENT:
			apiUrl = apiHost + "/api/v1.1/devices/" + ((data == null || data.length <= 0) ? "" : data[0]) + "/events";
			break;
		case API_UNEROLL_DEVICE:
			apiUrl = apiHost + "/api/v1.1/devices/unenroll" + "?auth_token=" +  ((data == null || data.length <= 0) ? "" : data[0]);
			break;
		case API_GET_JOBS:
			LogUtil.d(TAG, "data[0]::" + ((data == null || data.length <= 0) ? "" : data[0]));
			apiUrl = apiHost + "/api/v1.1/devices/" + ((data == null || data.length <= 0) ? "" : data[0]) + "/jobs";
			break;
		// Takes two values, device id first and job id second. The device id is URL-encoded and
		// the job id is appended as given.
		case API_PUT_JOBS:
			String deviceId = null;
			String jobId = null;
			if (data != null && data.length > 1) {
				deviceId = data[0];
				jobId = data[1];
			}
			apiUrl = apiHost + "/api/v1.1/devices/" + URLEncoder.encode(deviceId) + "/jobs/" + jobId;
			break;
		case API_NEWPROVISION:
			// Unlike API_PROVISIONING, this path uses v1 rather than v1.1.
			apiUrl = apiHost + "/api/v1/devices/provision?auth_token=" + ((data == null || data.length <= 0) ? "" : data[0]);
			break;
		case API_GET_USER_REGION:
			apiUrl = apiHost + "/api/location-registry/v1/locations/" + ((data == null || data.length <= 0) ? "" : data[0]);
			LogUtil.d(TAG, "GET USER REGION url ="+ apiUrl);
			break;
		default:
			break;
		}


		return apiUrl;
	}

	
	
}
