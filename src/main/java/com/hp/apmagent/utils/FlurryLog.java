package com.hp.apmagent.utils;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.hp.dmapplib.utils.LogUtil;

import java.util.HashMap;

/**
 * Wraps FlurryAgent. Sessions and events go to Flurry only when isDebug is true, and the
 * one-argument constructor leaves it false. Whatever isDebug is, every construction calls init,
 * and startFlurry turns on crash capture.
 */
public class FlurryLog {
	/**
	 * Static, so every new instance overwrites the key and calls init again. This isDebug flag is
	 * separate from LighthouseUtils.isDebug, which only chooses the key.
	 */
	private static String FLURRY_API_KEY;
	private boolean isDebug = false;
	
	private Context context;
	private String TAG = "FlurryLog";
	
	/**
	 * This constructor should use in Activities, Services etc calls
	 * @param _context - The Base Context Object
	 */
	public FlurryLog(Context _context) {
		this.context = _context;
		this.isDebug = false;
		initAPIKey();
	}

	/**
	 * This constructor should use only in Application classes
	 * @param _context - The Base Context Object
	 * @param overwriteDebug - Value for the debug flag
	 */
	public FlurryLog(Context _context, boolean overwriteDebug) {
		this.context = _context;
		this.isDebug = overwriteDebug;
		initAPIKey();
	}
	
	private void initAPIKey() {
		if(LighthouseUtils.isDebug(context)) {
			FLURRY_API_KEY = "FLURRY_DEBUG_API_KEY_PLACEHOLDER";
		} else {
			FLURRY_API_KEY = "FLURRY_RELEASE_API_KEY_PLACEHOLDER";
		}
		// Flurry logging is turned on for both keys.
		FlurryAgent.setLogEnabled(true);
		FlurryAgent.init(context, FLURRY_API_KEY);
	}
	/**
	 * Starts Flurry report session
	 */
	public void startFlurry() {
		// Only the session start depends on isDebug. Crash capture below is enabled in every case.
		if(isDebug) {
            FlurryAgent.onStartSession(context);
		}
		
		/*
         * Captures uncaught exceptions
         */
        FlurryAgent.setCaptureUncaughtExceptions(true);
        
	}
	
	/**
	 * This method should use at the end of the activity's last call OnStop or OnDestroy
	 */
	public void endFlurry() {
		if(isDebug) {
            FlurryAgent.onEndSession(context);
		}
	}
	
	/** 
	 *  Sends name of the log/report to Flurry console
	 *  @param _logname - Name if the log/report
	 */
	public void logEvent(String _logname) {
		// Written to the local log whether or not the event is forwarded.
		LogUtil.d(TAG, "Sending log to flurrY: "+ _logname);
		if(isDebug) {
			FlurryAgent.logEvent(_logname);			
		}
	}

	public void logEvent(String _logname, HashMap<String, String> params) {
		LogUtil.d(TAG, "Sending log to flurrY: "+ _logname);
		if (isDebug) {
			FlurryAgent.logEvent(_logname, params);
		}
	}

	public void logEvent(String _logname, HashMap<String, String> params, boolean timed) {
		LogUtil.d(TAG, "Sending log to flurrY: "+ _logname);
		if (isDebug) {
			FlurryAgent.logEvent(_logname, params, timed);
		}
	}

	/**
	 * Pair with endTimedEvent using the same name. Both do nothing unless isDebug is set.
	 */
	public void startTimedEvent(String _logname) {
		if (isDebug) {
			FlurryAgent.logEvent(_logname, true);
		}
	}

	public void endTimedEvent(String _logname, HashMap<String, String> params) {
		if (isDebug) {
			FlurryAgent.endTimedEvent(_logname, params);
		}
	}

	/**
	 *  Sends event with details to Flurry console
	 *  @param _logname - Name if the log/report/event
	 *  @param event - collection of event metrics
	 */
	public void logEvent(String _logname, FlurryEvent event) {
		LogUtil.d(TAG, "Sending log to flurrY: "+ _logname);
		if(isDebug) {
			// A null event falls back to sending the name alone.
			if (event != null) {
				FlurryAgent.logEvent(_logname, event.getDetails());
			} else {
				FlurryAgent.logEvent(_logname);
			}
		}
	}

	/**
	 *  Collection of metrics sent to Flurry console
	 */
	public static class FlurryEvent {
		public String mErrorMessage;
		public String mErrorResponseJson;
		public Integer mHttpErrorResponseCode;
		public String mEventName;

		/**
		 * Aggregates and returns metrics related to current event
		 * @return HashMap with metrics
		 */
		public HashMap<String, String> getDetails() {
			// Error_Message and ErrorResponseJson are always present, with null values when unset.
			// The response code key appears only when it is set, and mEventName is never sent.
			HashMap<String, String> details = new HashMap<>();
			details.put("Error_Message", mErrorMessage);
			if (mHttpErrorResponseCode != null) {
				details.put("HttpErrorResponseCode",
						mHttpErrorResponseCode.toString());
			}
			details.put("ErrorResponseJson", mErrorResponseJson);
			return details;
		}
	}
}
