/*
 * Runs device commands one at a time on a single background worker. Callers enqueue jobs with put
 * or putFirst, run takes them in order, and process dispatches each by job type to the alert,
 * lock, sanitize or location handlers. Queued tasks are compared by job id, so
 * isRequestPendingInQueue lets callers avoid queueing the same job twice. Unknown job types are
 * reported to analytics and answered with a failed response.
 */
package com.hp.lhagent.controller;

import android.content.Context;
import android.os.Process;

import com.hp.dmapplib.utils.LogUtil;
import com.hp.lhagent.impl.LighthouseImpl;
import com.hp.lhagent.impl.SecurityImpl;
import com.hp.lhagent.json.JsonParser;
import com.hp.lhagent.model.Job;
import com.hp.lhagent.model.JobPayload;
import com.hp.lhagent.model.JobSecurityBlock;
import com.hp.lhagent.utils.FlurryLog;

import java.util.HashMap;

public class CommandProcessor extends BaseProcessor {

	/**
	 * One shared instance per process, until logOut clears it.
	 */
	private static CommandProcessor sInstance;
	private static String TAG = CommandProcessor.class.getSimpleName();

	private FlurryLog mFlurry;

	private CommandProcessor(Context _context) {
		mContext = _context.getApplicationContext();
	}

	public static synchronized CommandProcessor getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new CommandProcessor(context);
		}
		return sInstance;
	}

	/**
	 * Wraps a job so deque lookups compare by job id; hashCode adds a fixed offset to the id, so
	 * equal ids always give equal hashes.
	 */
	private static class Task {
		public Job mJob;

		@Override
		public String toString() {
			return mJob.toString();
		}

		@Override
		public int hashCode() {
			return mJob.getJobPayload().mJobId + 62;
		}

		@Override
		public boolean equals(Object o) {
			Task task = (Task) o;
			Job j = task.mJob;
			return (mJob.getJobPayload().mJobId == j.getJobPayload().mJobId);
		}
	}

	@Override
	public void run() {
		Task task;
		Job mJob;

		/*
		 * Worker runs at background priority and waits for queued tasks
		 */
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		while (mExecuteTask) {

			/*
			 * Task present in the queue is retrieved after waiting
			 */
			try {
				// Blocks until a task arrives. stop interrupts this wait, and the continue sends
				// control back to the loop test, so a cleared mExecuteTask ends the thread.
				task = (Task) mTaskQueue.take();
			} catch (InterruptedException e) {
				continue;
			}

			/*
			 * Retrieving Job for processing from the retrieved task queue
			 */
			mJob = task.mJob;

			/*
			 * Process the Job to perform the required operations
			 */
			try {
				process(mJob);
			} catch (RuntimeException re) {
				LogUtil.d(TAG, "Job processing failed: " + re);
			}
		}
	}

	public synchronized void put(Job job) {
		LogUtil.i(TAG, "inside put adding job to queue: " + job);
		/*
		 * Task created using the Job
		 */
		try {
			Task task = new Task();
			task.mJob = job;
			mTaskQueue.addLast(task);
		} catch (IllegalStateException ie) {
			throw new Error(ie);
		}
	}

	public synchronized void putFirst(Job job) {
		LogUtil.i(TAG, "inside putFirst adding job to front of queue: " + job);
		/*
		 * Task created using the Job
		 */
		try {
			Task task = new Task();
			task.mJob = job;
			// Front insertion lets this job run before everything already waiting.
			mTaskQueue.addFirst(task);
		} catch (IllegalStateException ie) {
			throw new Error(ie);
		}
	}

	public synchronized boolean isRequestPendingInQueue(Job job) {
		// The probe task carries the same job id, so contains matches any queued task whose job id
		// is equal; for example, a queued job 17 matches a new Job object with id 17.
		Task task = new Task();
		task.mJob = job;
		return mTaskQueue.contains(task);
	}

	private void process(Job mJob) {
		LogUtil.d(TAG, "Into processJob() method");
		if (mJob != null) {
			LogUtil.d("LogUtil", "Job valid : " + mJob.toString());

			// Retrieve the type of job being handled to determine the processing tasks
			String jobType = mJob.getJobPayload().mJobType;
			LogUtil.d(TAG, "processJob jobType : " + jobType);
			LighthouseImpl lighthouse = LighthouseImpl.getInstance(mContext);
			// Type names are matched ignoring case.
			if ("cmd-exec-alert".equalsIgnoreCase(jobType)) {
				lighthouse.alarmDevice(mJob);
			} else if ("cmd-exec-lock".equalsIgnoreCase(jobType)) {
				SecurityImpl.getInstance(mContext).lockDevice(mJob);
			} else if ("cmd-exec-sanitize".equalsIgnoreCase(jobType)) {
				SecurityImpl.getInstance(mContext).sanitizeDevice(mJob);
			} else if ("cmd-get-device-location".equalsIgnoreCase(jobType)) {
				lighthouse.getDeviceLocation(mJob);
			} else {
				mFlurry = new FlurryLog(mContext, true);
				mFlurry.startFlurry();
				JobPayload jPayload = mJob.getJobPayload();
				JobSecurityBlock jSecurityBlock = mJob.getSecurityBlock();
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("unknown job type", jobType);
				params.put("job type", jPayload.getJobType());
				params.put("job service key", jPayload.getServiceKey());
				params.put("job job id", Integer.toString(jPayload.getJobId()));
				params.put("job timestamp", jSecurityBlock.getTimeStamp());
				params.put("job response", jPayload.getJobResponse());
				params.put("job json", JsonParser.convertJobsToJson(mJob));
				mFlurry.logEvent("UNKNOWN JOB", params);
				mFlurry.endFlurry();
				// Response code reported for an unknown job type
				int responseCode = 242;
				// The unknown type itself goes back as the uri, together with this code, in a
				// failed response.
				String uri = jobType;
				lighthouse.sendJobResponse("failed", mJob.getData(), responseCode, uri, mJob);
			}
		} else {
			LogUtil.d(TAG, "Job Queue is Empty.");
		}

	}

	@Override
	public synchronized void logOut() {
		super.logOut();
		// Clearing the singleton makes the next getInstance build a fresh processor with its own
		// thread and empty queue.
		sInstance = null;
	}

}
