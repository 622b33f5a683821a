/*
 * Builds server endpoint URLs by joining the host from LighthouseUtils with a fixed path and,
 * where needed, a caller value such as an auth token or device id. The API_* constants pick the
 * branch in getApiUrl. A single instance is shared through getInstance, which also creates the
 * static map that setApiUrl writes into.
 */
package com.hp.lhagent.model;

import android.content.Context;
import android.util.SparseArray;

import com.hp.dmapplib.utils.LogUtil;
import com.hp.lhagent.utils.LighthouseUtils;

import java.net.URLEncoder;

public class ApiUrl {

  private static ApiUrl sInstance;

  public static final int API_VERSION = 0;

  public static final int API_PROVISIONING = 1;

  public static final int API_SIGN_IN = 2;

  public static final int API_REGISTER_DEVICE = 3;

  public static final int API_AUTHETICATE_DEVICE = 4;

  public static final int API_GET_JOBS = 5;

  public static final int API_PUT_JOBS = 6;

  public static final int API_UPDATE_EVENT = 7;

  public static final int API_UNEROLL_DEVICE = 8;

  public static final int API_NEWPROVISION = 9;

  public static final int API_GET_USER_REGION = 10;

  /**
   * Static and created lazily in getInstance; since the constructor is private, the map exists
   * once any instance is obtained, which setApiUrl relies on.
   */
  private static SparseArray<String> mApiHostMap = null;

  private final String TAG = ApiUrl.class.getSimpleName();

  private Context mContext;

  private ApiUrl(Context context) {
    // Stores the application context rather than the caller's, so the singleton does not keep an
    // activity alive.
    mContext = context.getApplicationContext();
  }

  public static synchronized ApiUrl getInstance(Context context) {
    // Only the first caller's context is kept; later calls return the same instance whatever
    // context they pass.
    if (null == sInstance) {
      sInstance = new ApiUrl(context);
    }
    if (null == mApiHostMap) {
      mApiHostMap = new SparseArray<>();
    }
    return sInstance;
  }

  public void setApiUrl(int api, String url) {
    mApiHostMap.put(api, url);
  }

  /**
   * The host is fetched on every call rather than cached; an api value that matches no case leaves
   * url null, and null is returned.
   */
  public String getApiUrl(int api, String... data) {
    String url = null;
    LogUtil.d(TAG, "getApiUrl() data::" + data);
    String serverHost = LighthouseUtils.getServerUrl(mContext);
    switch (api) {
      case API_PROVISIONING:
        // With no data the token is empty, giving host +
        // "/api/v1.1/devices/provision?auth_token=".
        url = serverHost + "/api/v1.1/devices/provision" + "?auth_token=" +
            (data != null && data.length > 0 ? data[0] : "");
        break;

      case API_VERSION:
        url = serverHost + "/api/versions";
        break;

      case API_SIGN_IN:
        url = serverHost + "/api/v1.1/users/sign_in.json";
        break;

      case API_REGISTER_DEVICE:
        url = serverHost + "/api/v1.1/devices" + "?auth_token=" +
            (data != null && data.length > 0 ? data[0] : "");
        break;

      case API_AUTHETICATE_DEVICE:
        url = serverHost + "/api/v1.1/devices/authenticate";
        break;

      case API_GET_JOBS:
        LogUtil.d(TAG, "data[0]::" + (data != null && data.length > 0 ? data[0] : ""));
        // For data "42" this yields host + "/api/v1.1/devices/42/jobs".
        url = serverHost + "/api/v1.1/devices/" +
            (data != null && data.length > 0 ? data[0] : "") + "/jobs";
        break;

      case API_PUT_JOBS:
        String deviceId = "", jobId = "";

        // Device id first and job id second. A missing value leaves an empty segment.
        if (data != null && data.length > 0) {
          deviceId = data[0];
        }
        if (data != null && data.length > 1) {
          jobId = data[1];
        }

        // Only the device id passes through URLEncoder.encode, so "a b" becomes "a+b"; the job id
        // is appended as given.
        url = serverHost + "/api/v1.1/devices/" + URLEncoder.encode(deviceId) + "/jobs/" + jobId;
        break;

      case API_UPDATE_EVENT:
        url = serverHost + "/api/v1.1/devices/" +
            (data != null && data.length > 0 ? data[0] : "") + "/events";
        break;

      case API_UNEROLL_DEVICE:
        url = serverHost + "/api/v1.1/devices/unenroll" + "?auth_token=" +
            (data != null && data.length > 0 ? data[0] : "");
        break;

      case API_NEWPROVISION:
        url = serverHost + "/api/v1/devices/provision" + "?auth_token=" +
            (data != null && data.length > 0 ? data[0] : "");
        break;

      case API_GET_USER_REGION:
        url = serverHost + "/api/location-registry/v1/locations/" +
            (data != null && data.length > 0 ? data[0] : "");
        LogUtil.d(TAG, "GET USER REGION url =" + url);
        break;

      default:
        //do nothing
        break;
    }
    return url;

  }
}
