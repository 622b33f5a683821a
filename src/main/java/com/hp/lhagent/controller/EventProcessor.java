/*
 * Processes stored device events on one background worker. JobUtils enqueues them with put, run
 * takes them in order, and process routes each by its trigger type to the security, event or
 * inventory senders. Afterwards the stored event is deleted when success is set; otherwise it is
 * marked failed and saved so a later pass can retry it. Queued tasks count as duplicates by id or
 * by matching event and trigger type.
 */
package com.hp.lhagent.controller;

import android.content.Context;
import android.os.Process;

import com.hp.dmapplib.utils.LogUtil;
import com.hp.lhagent.impl.EventImpl;
import com.hp.lhagent.impl.LighthouseImpl;
import com.hp.lhagent.impl.SecurityImpl;
import com.hp.lhagent.json.JsonParser;
import com.hp.lhagent.model.Event;
import com.hp.lhagent.utils.FlurryLog;

import java.util.HashMap;

public class EventProcessor extends BaseProcessor {

	private static EventProcessor sInstance;
	private static String TAG = EventProcessor.class.getSimpleName();

	private FlurryLog mFlurry;

	private EventProcessor(Context _context) {
		mContext = _context.getApplicationContext();
	}

	public static synchronized EventProcessor getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new EventProcessor(context);
		}
		return sInstance;
	}

	/**
	 * Two events are equal when their ids match, or when both event type and trigger type match.
	 * For example, heartbeat events with ids 5 and 9 and the same types count as one pending
	 * request.
	 */
	private static class Task {
		public Event mEvent;

		@Override
		public String toString() {
			return mEvent.toString();
		}

		@Override
		public int hashCode() {
			// Deque contains checks equals only, so the type-based match in equals still applies
			// even though this hash uses the id alone.
			return String.valueOf(mEvent.mId).hashCode();
		}

		@Override
		public boolean equals(Object o) {
			Task task = (Task) o;
			Event other = task.mEvent;
			return mEvent.mId == other.mId || (mEvent.getEventType() != null && 
					mEvent.getEventType().equals(other.getEventType()) && mEvent.
					getEventTriggerType() != null && mEvent.getEventTriggerType().
					equals(other.getEventTriggerType()));
		}
	}

	@Override
	public void run() {
		Task task;
		Event mEvent;

		/*
		 * Worker runs at background priority and waits for queued tasks
		 */
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		while (mExecuteTask) {

			/*
			 * Task present in the queue is retrieved after waiting
			 */
			try {
				// Blocks for the next task; an interrupt from stop jumps back to the mExecuteTask
				// test.
				task = (Task) mTaskQueue.take();
			} catch (InterruptedException e) {
				continue;
			}

			/*
			 * Retrieving Event for processing from the retrieved task queue
			 */
			mEvent = task.mEvent;

			/*
			 * Process the Event to perform the required operations
			 */
			if (mEvent != null) {
				process(mEvent);
			}
		}
	}

	public synchronized void put(Event event) {
		LogUtil.i(TAG, "inside put adding Event to queue: " + event);
		/*
		 * Task created using the Event
		 */
		try {
			Task task = new Task();
			task.mEvent = event;
			mTaskQueue.addLast(task);
		} catch (IllegalStateException ie) {
			throw new Error(ie);
		}
	}

	/**
	 * Matches by the rules in Task.equals, not only by id.
	 */
	public synchronized boolean isRequestPendingInQueue(Event event) {
		Task task = new Task();
		task.mEvent = event;
		return mTaskQueue.contains(task);
	}

	private void process(Event event) {
		LogUtil.d(TAG, "Inside process with event: " + event.toString());
		
		if (event == null) {
			LogUtil.d(TAG, "Can not process. Event is null");
			return;
		}
		// Only the policy violation result and the unknown-type branch set this. Every other
		// branch leaves it false, so those events end up marked failed.
		boolean success = false;
		String eventType = event.getEventTriggerType();
		if ("trigger_policy_violation".equalsIgnoreCase(eventType)) {
			SecurityImpl security = SecurityImpl.getInstance(mContext);
			success = security.reportPolicyViolations(event);
		} else if ("trigger_heartbeat".equalsIgnoreCase(eventType) || 
				"trigger_heartbeat_enter_antitheft".equalsIgnoreCase(eventType)
				) {
			EventImpl eventImpl = EventImpl.getInstance(mContext);
			eventImpl.sendDeviceEvent(event);
		} else if ("trigger_property_change".equalsIgnoreCase(eventType)) {
			EventImpl eventImpl = EventImpl.getInstance(mContext);
			eventImpl.sendDeviceEvent(event);
		} else if ("trigger_inventory_change".equalsIgnoreCase(eventType)) {			
			// An inventory change is sent only for these two event types; any other event type
			// here sends nothing.
			if (true == "apps-status".equals(event.getEventType())) {
				EventImpl eventImpl = EventImpl.getInstance(mContext);
				eventImpl.sendAppGoldListUpdateEvent(event);
			}
			if ("announce-inventory-changed".equals(event.getEventType())) {
				LighthouseImpl lighthouseImpl = LighthouseImpl.getInstance(mContext);
				lighthouseImpl.sendSoftwareInventoryEvent(event);
			}
		} else if ("trigger_device_unlocked".equalsIgnoreCase(eventType)) {
			EventImpl eventImpl = EventImpl.getInstance(mContext);
			eventImpl.sendDeviceEvent(event);
		} else if ("trigger_update_location".equalsIgnoreCase(eventType)) {
			EventImpl eventImpl = EventImpl.getInstance(mContext);
			eventImpl.updateDeviceLocationFromEvent(event);
		} else if ("trigger_app_utilization".equalsIgnoreCase(eventType)) {
			LighthouseImpl lighthouseImpl = LighthouseImpl.getInstance(mContext);
			lighthouseImpl.sendAppUtilEvent(event);
		} else {
			mFlurry = new FlurryLog(mContext, true);
			mFlurry.startFlurry();
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("unknown event type", eventType);
			params.put("event json", JsonParser.convertObjectToJson(event));
			mFlurry.logEvent("UNKNOWN EVENT", params);
			mFlurry.endFlurry();
			success = true;//No event to process so don't send it back again
		}

		// Failed events are kept with state failed, and JobUtils resets them to new on its next
		// poke.
		if (success) {
			event.deleteEvent(mContext);
		} else {
			event.setEventState("failed");
			event.updateEvent(mContext);
		}

	}

	@Override
	public synchronized void logOut() {
		super.logOut();
		// Clearing the singleton makes the next getInstance create a new processor and thread.
		sInstance = null;
	}

}
