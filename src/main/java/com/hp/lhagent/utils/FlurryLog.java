/*
 * Wraps the Flurry analytics agent so callers can send named events, timed events and error
 * details through one object. Each constructor stores the context and the isDebug flag, then calls
 * initAPIKey, which picks a key and initializes the agent before any other method can run. Every
 * sending method, and the session start and end calls, reach the agent only when isDebug is true.
 * The plain event overloads still write a local debug log line either way.
 */
package com.hp.lhagent.utils;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.hp.dmapplib.utils.LogUtil;

import java.util.HashMap;

public class FlurryLog {

    /**
     * Static, so it is shared by all instances and rewritten each time one is constructed.
     */
    private static String FLURRY_API_KEY;
    /**
     * Gate for every call that sends data to the agent; it stays false unless the two-argument
     * constructor passes true.
     */
    private boolean isDebug = false;
    private String TAG = FlurryLog.class.getSimpleName();
    public static class FlurryEvent {
        public String mErrorMessage;
        public String mErrorResponseJson;
        public Integer mHttpErrorResponseCode;
        public String mEventName;

        /**
         * Builds the parameter map sent with an event. The HTTP code entry is added only when set,
         * so an event with code 404 gives three keys and one without gives two; the message and
         * JSON keys are always present, possibly with null values.
         */
        public HashMap<String, String> getDetails() {
            HashMap<String, String> details = new HashMap<String, String>();
            details.put("Error_Message", mErrorMessage);
            if (mHttpErrorResponseCode != null) {
                details.put("HttpErrorResponseCode", mHttpErrorResponseCode.toString());
            }
            details.put("ErrorResponseJson", mErrorResponseJson);
            return details;
        }

    }

    private Context context;

    public FlurryLog(Context context) {
        this.context = context ;
        this.isDebug = false;
        initAPIKey();
    }

    public FlurryLog(Context context, boolean overwritediag) {
        this.context = context;
        this.isDebug = overwritediag;
        initAPIKey();
    }

    private void initAPIKey() {
        // The key depends on the build check in LighthouseUtils, not on this instance's isDebug
        // flag.
        if (LighthouseUtils.isDebug(context)) {
            FLURRY_API_KEY = "YOUR_FLURRY_DEBUG_API_KEY";
        }
        else {
            FLURRY_API_KEY = "YOUR_FLURRY_RELEASE_API_KEY";
        }
        FlurryAgent.setLogEnabled(true);
        FlurryAgent.init(context, FLURRY_API_KEY);
    }

    public void startFlurry() {
        if (isDebug) {
            FlurryAgent.onStartSession(context);
        }
        // Crash capture is enabled even when isDebug is false and no session is started.
        FlurryAgent.setCaptureUncaughtExceptions(true);
    }

    public void endFlurry() {
        if (isDebug) {
            FlurryAgent.onEndSession(context);
        }
    }

    public void logEvent(String _logname) {
        LogUtil.d(TAG, "Sending log to flurrY: " + _logname);
        if (isDebug) {
            FlurryAgent.logEvent(_logname);
        }
    }

    public void logEvent(String _logname, HashMap<String, String> params) {
        LogUtil.d(TAG, "Sending log to flurrY: " + _logname);
        if (isDebug) {
            FlurryAgent.logEvent(_logname, params);
        }
    }  

    public void logEvent(String _logname, HashMap<String, String> params,
            boolean timed) {
        LogUtil.d(TAG, "Sending log to flurrY: " + _logname);
        if (isDebug) {
            FlurryAgent.logEvent(_logname, params, timed);
        }
    }

    public void startTimedEvent(String _logname) {
        if (isDebug) {
            FlurryAgent.logEvent(_logname,true);
        }
    }

    public void endTimedEvent(String _logname, HashMap<String, String> params) {
        if (isDebug) {
            FlurryAgent.endTimedEvent(_logname, params);
        }
    }

    /**
     * A null event falls back to sending just the name, with no parameters.
     */
    public void logEvent(String _logname, FlurryEvent event) {
        LogUtil.d(TAG, "Sending log to flurrY: " + _logname);
        if (isDebug) {
            if (event != null) {
                FlurryAgent.logEvent(_logname, event.getDetails());
            }
            else {
                FlurryAgent.logEvent(_logname);
            }
        }

    }
}
