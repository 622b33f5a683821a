/*
 * Processes stored events one at a time on a single background thread, in the same way as
 * CommandProcessor. put wraps an event in a Task and appends it. run takes tasks, and process
 * picks a handler from the event's trigger type, routing to SecurityImpl, EventImpl,
 * LighthouseImpl or AnalyticsImpl. Afterward the event is deleted if eventObserved is true and
 * otherwise saved with state "failed", which JobUtils.processPendingEventsSync later resets to
 * "new". logOut stops the worker and drops the singleton.
 */
package com.hp.apmagent.controller;

import android.content.Context;
import android.util.Log;

import com.hp.apmagent.analytics.impl.AnalyticsImpl;
import com.hp.apmagent.impl.EventImpl;
import com.hp.apmagent.impl.LighthouseImpl;
import com.hp.apmagent.impl.SecurityImpl;
import com.hp.apmagent.json.JsonParser;
import com.hp.apmagent.model.Event;
import com.hp.apmagent.utils.FlurryLog;
import com.hp.dmapplib.utils.LogUtil;
import com.hp.lhagent.data.security.SecurePreferences;

import java.util.HashMap;

/**
 * Events arrive only through put; unlike CommandProcessor, there is no way to queue one at the
 * front.
 */
public class EventProcessor extends BaseProcessor {

    private static String TAG = EventProcessor.class.getSimpleName();

    private static EventProcessor sInstance;

    private FlurryLog mFlurry;

    private EventProcessor(Context _context) {
        mContext = _context.getApplicationContext();
    }

    public synchronized static EventProcessor getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EventProcessor(context);
        }
        return sInstance;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        // The interrupt from stop lands in continue, so the cleared flag is seen and the loop
        // ends.
        while (mExecuteTask) {
            Task task = null;
            try {
                task = (Task) this.mTaskQueue.take();
            } catch (InterruptedException ie) {
                continue;
            }
            
            // A task holding a null event is taken and dropped. No exception handler surrounds
            // process here, so a RuntimeException from a handler ends this worker thread.
            if (task.mEvent != null) {
                process(task.mEvent);
            }
        }
    }

    public synchronized void put(Event event) {
        LogUtil.i(TAG, "inside put adding Event to queue: " + event);

        try {
            Task task = new Task();
            task.mEvent = event;

            // The event goes to the tail, so events are handled in the order put is called.
            mTaskQueue.addLast(task);
        } catch (IllegalStateException ie) {
            throw new Error(ie);
        }
    }

	public synchronized boolean isRequestPendingInQueue(Event event) {
		Task task = new Task();
		task.mEvent = event;
		// contains uses Task.equals, which also matches a different event with the same event type
		// and trigger type, so a caller that checks this first keeps one event per type pair in
		// the queue.
		return mTaskQueue.contains(task);
	}

	/**
     * Process incoming {@link Event}
     * 
     * @param event
     */
    private void process(Event event) {

        LogUtil.d(TAG, "Inside process with event: " + event.toString());

        if (event == null) {
            LogUtil.d(TAG, "Can not process. Event is null");
            return;
        }

        // Only the policy-violation branch and the unknown-type branch assign this flag; every
        // other handled trigger leaves it false, so those events end up stored as failed.
        boolean eventObserved = false;
        String eventType = event.getEventTriggerType();

        if ("trigger_policy_violation".equalsIgnoreCase(eventType)) {

            eventObserved = SecurityImpl.getInstance(mContext).reportPolicyViolations(event);
        } else if ("trigger_heartbeat".equalsIgnoreCase(eventType)
                || "trigger_heartbeat_enter_antitheft".equalsIgnoreCase(eventType)) {

            EventImpl.getInstance(mContext).sendDeviceEvent(event);
        } else if ("trigger_property_change".equalsIgnoreCase(eventType)) {

            EventImpl.getInstance(mContext).sendDeviceEvent(event);
        } else if ("trigger_inventory_change".equalsIgnoreCase(eventType)) {

            // Within an inventory change, the event type picks the action; the two checks are
            // separate ifs, and a type matching neither sends nothing.
            if (true == "apps-status".equals(event.getEventType())) {

                EventImpl.getInstance(mContext).sendAppGoldListUpdateEvent(event);
            }

            // Logic to send SOFTWARE_ANNOUNCE_CHANGE event
            if ("announce-inventory-changed".equals(event.getEventType())) {

            	// This condition checks if the app is in BYOD mode otherwise it sends
            	// the inventory event.
            	if (!SecurePreferences.getInstance(mContext).getBoolean("byod_selection", false)) {
                    // Sent only when byod_selection is false; an unset preference counts as false.
                    LighthouseImpl.getInstance(mContext).sendSoftwareInventoryEvent(event);
         	    } else {
	                LogUtil.d(TAG, "Not processing SOFTWARE_ANNOUNCE_CHANGE event in BYOD ");
	            }
            }
        } else if ("trigger_device_unlocked".equalsIgnoreCase(eventType)) {

            EventImpl.getInstance(mContext).sendDeviceEvent(event);
        } else if ("trigger_update_location".equalsIgnoreCase(eventType)) {

            EventImpl.getInstance(mContext).updateDeviceLocationFromEvent(event);
        } else if ("trigger_app_utilization".equalsIgnoreCase(eventType)) {

            AnalyticsImpl.getInstance(mContext).sendAppUtilizationEvent(event);
            
        } else if ("send_network_utils".equalsIgnoreCase(eventType)) {

            LogUtil.d(TAG, "***@ inside event processor- process Network Stats");
            AnalyticsImpl.getInstance(mContext).sendNetworkUtilizationEvent(event);
            
        } else if ("send_system_event".equalsIgnoreCase(eventType)) {
            Log.e(TAG, "Process System event");
            AnalyticsImpl.getInstance(mContext).sendHardwareHealthEvent(event);

        } else if ("send_battery_event".equalsIgnoreCase(eventType)) {

        	AnalyticsImpl.getInstance(mContext).sendBatteryInfoEvent(event);
        	
        } else if ("send_customer_event".equalsIgnoreCase(eventType)) {

            AnalyticsImpl.getInstance(mContext).sendCustomerInfo(event);

        } else if ("send_device_app_event".equalsIgnoreCase(eventType)) {
            Log.e(TAG, "Process Device app event");
            AnalyticsImpl.getInstance(mContext).sendDeviceAppData(event);

        } else if ("send_storage_event".equalsIgnoreCase(eventType)) {
            
        	AnalyticsImpl.getInstance(mContext).sendStorageInfoEvent(event);
        	
        }  else if ("send_memory_event".equalsIgnoreCase(eventType)) {
        	Log.e(TAG, "Process memory info event");
        	AnalyticsImpl.getInstance(mContext).sendMemoryInfoEvent(event);
        	
        } else {

            // A FlurryLog is created, started and ended for this one report.
            mFlurry = new FlurryLog(mContext, true);
            mFlurry.startFlurry();
            HashMap<String, String> eventParams = new HashMap<String, String>();
            eventParams.put("unknown event type", eventType);
            eventParams.put("event json", JsonParser.convertObjectToJson(event));
            mFlurry.logEvent("UNKNOWN EVENT", eventParams);
            mFlurry.endFlurry();

            // Unknown events are reported once and then deleted rather than marked failed, so they
            // are not retried.
            eventObserved = true;
        }

        if (eventObserved) {

            event.deleteEvent(mContext);
        } else {

            // The failed state is what JobUtils.processPendingEventsSync looks for before setting
            // the event back to new for another pass.
            event.setEventState("failed");
            event.updateEvent(mContext);
        }
    }

    @Override
    public synchronized void logOut() {
        super.logOut();
        // The next getInstance returns a new processor, whose thread runs only after start.
        sInstance = null;
    }

    private static class Task {

        public Event mEvent;

        @Override
        public String toString() {
            return mEvent.toString();
        }

        /**
         * Overriden hash code method to be sure that for same tasks hash code is
         * same.
         */
        @Override
        public int hashCode() {
            // Derived from the id alone; an id of 42 hashes as the string "42".
            return String.valueOf(mEvent.mId).hashCode();
        }

        @Override
        public boolean equals(Object o) {
        	boolean retVal = false;
        	
            Task task = (Task) o;
            Event e = task.mEvent;

            // Two tasks are equal when the ids match, or when both event type and trigger type are
            // non-null on this side and equal; for example, two events with ids 7 and 9 but the
            // same types are equal.
            if (this.mEvent.mId == e.mId
                    || (this.mEvent.getEventType() != null
                            && this.mEvent.getEventType().equals(e.getEventType())
                            && this.mEvent.getEventTriggerType() != null && this.mEvent
                            .getEventTriggerType().equals(e.getEventTriggerType()))) {
            	retVal = true;
            }

            return retVal;
         }
    }
}
