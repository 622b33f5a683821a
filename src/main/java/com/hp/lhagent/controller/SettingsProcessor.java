/*
 * Runs settings and policy jobs, plus described runnables, one at a time on a single background
 * worker. put and putFirst queue jobs, and the protected put queues a runnable once per
 * description. run either runs that runnable or hands the job to process, which dispatches by job
 * type to the security or lighthouse handlers. Unknown job types are logged to analytics and
 * answered with a failed response.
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

public class SettingsProcessor extends BaseProcessor {
	private static SettingsProcessor sInstance;
	private static String TAG = SettingsProcessor.class.getSimpleName();

	private SettingsProcessor(Context _context) {
		mContext = _context.getApplicationContext();
	}

	public static synchronized SettingsProcessor getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new SettingsProcessor(context);
		}
		return sInstance;
	}

	/**
	 * A task holds either a job or a description with a runnable; which one it holds decides how
	 * equals compares it.
	 */
	private static class Task {
		public Job job;
		public String mDescription;
		public Runnable mRunnable;

		@Override
		public String toString() {
			return job.toString();
		}

		@Override
		public int hashCode() {
			// The hash uses the job alone; deque contains relies on equals, so description matches
			// are unaffected.
			final int prime = 31;
			int result = 1;
			result = prime * result + ((job == null) ? 0 : job.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			Task other = (Task) obj;
			// A task with a description matches only on that description. For example, a probe
			// described A equals a queued runnable task also described A, but never a job task,
			// whose description is null.
			if (null != mDescription) {
				return mDescription.equals(other.mDescription);
			}
			// Job tasks match when both hold jobs with the same job id; a missing job on either
			// side means no match.
			if (job == null) {
				return false;
			} else if (other.job == null) {
				return false;
			}
			else if (job.getJobId() != other.job.getJobId())
				return false;
			return true;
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
				// Blocks for the next task; an interrupt from stop returns control to the
				// mExecuteTask test.
				task = (Task) mTaskQueue.take();
			} catch (InterruptedException e) {
				continue;
			}

			/*
			 * Retrieving Job for processing from the retrieved task queue
			 */
			mJob = task.job;

			/*
			 * Process the Job to perform the required operations
			 */
			if (task.mRunnable != null) {
				task.mRunnable.run();
			} else {
				try {
					process(mJob);
				} catch (RuntimeException re) {
					LogUtil.d(TAG, "Job processing failed: " + re);
				}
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
			task.job = job;
			mTaskQueue.addLast(task);
		} catch (IllegalStateException ie) {
			throw new Error(ie);
		}
	}

	protected synchronized void put(String descripton, Runnable r) {
		LogUtil.i(TAG, "inside put adding job(String, Runnable) to queue: " + descripton);
		/*
		 * Task created using the description, added only once
		 */
		try {
			Task task = new Task();
			task.mDescription = descripton;
			task.mRunnable = r;
			// Adds the runnable only when no queued task has the same description, so repeated
			// calls collapse into one pending run.
			if (!mTaskQueue.contains(task)) {
				mTaskQueue.addLast(task);
			} else {
				LogUtil.i(TAG, "Already added " + descripton);
			}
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
			task.job = job;
			// Placed ahead of every waiting task, runnables included.
			mTaskQueue.addFirst(task);
		} catch (IllegalStateException ie) {
			throw new Error(ie);
		}
	}

	public synchronized boolean isRequestPendingInQueue(Job job) {
		// The probe has no description, so it matches only queued job tasks with the same job id.
		Task task = new Task();
		task.job = job;
		return mTaskQueue.contains(task);
	}

	@Override
	public synchronized void logOut() {
		super.logOut();
		// The next getInstance then builds a new processor, thread and queue.
		sInstance = null;
	}

	private void process(Job mJob) {
		LogUtil.d(TAG, "Into processJob() method");
		// A null job is only logged.
		if (mJob != null) {
			LogUtil.d("LogUtil", "Job valid : " + mJob.toString());

			// Retrieve the type of job being handled to determine the processing tasks
			String jobType = mJob.getJobPayload().mJobType;
			LogUtil.d(TAG, "processJob jobType : " + jobType);
			LighthouseImpl lighthouse = LighthouseImpl.getInstance(mContext);
			// Some types are matched ignoring case and others exactly; for example,
			// cmd-install-application-catalog must match case for case.
			if ("cmd-get-device-information".equalsIgnoreCase(jobType)) {
				// No processing for this job type here
			} else if ("cmd-exec-change-password".equalsIgnoreCase(jobType)) {
				SecurityImpl.getInstance(mContext).changeNewPassword(mJob);
			} else if ("cmd-set-security-policy".equalsIgnoreCase(jobType)) {
				SecurityImpl.getInstance(mContext).setSecurityPolicy(mJob);
			} else if ("cmd-set-camera-policy".equalsIgnoreCase(jobType)) {
				SecurityImpl.getInstance(mContext).processCameraPolicy(mJob);
			} else if ("cmd-exec-set-network".equalsIgnoreCase(jobType)) {
				lighthouse.processWiFiGoldList(mJob);
			} else if ("cmd-install-application-catalog".equals(jobType)) {
				lighthouse.processAppGoldList(mJob);
			} else if ("change-global-policy".equals(jobType)) {
				lighthouse.changeLocationPolicy(mJob);
			} else if ("exec-get-inventory".equals(jobType)) {
				// No processing for this job type here
			} else if ("AnalyticsConfigurationPolicies".equalsIgnoreCase(jobType)) {
				lighthouse.getWebHistory(mJob);
			} else if ("ChangeDeviceOwnership".equalsIgnoreCase(jobType)) {
				lighthouse.changeDeviceOwnership(mJob);
			} else if ("MPIPolicyOptions".equalsIgnoreCase(jobType)) {
				lighthouse.changeSubmitHelpRequestOption(mJob);
			} else {
				// Unlike CommandProcessor, the analytics logger here is a local variable, not a
				// field.
				FlurryLog flurry = new FlurryLog(mContext, true);
				flurry.startFlurry();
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
				flurry.logEvent("UNKNOWN JOB", params);
				flurry.endFlurry();
				// Response code reported for an unknown job type
				int responseCode = 242;
				// The unknown type is sent as the uri, with code 242, in a failed response.
				String uri = jobType;
				lighthouse.sendJobResponse("failed", mJob.getData(), responseCode, uri, mJob);
			}
		} else {
			LogUtil.d(TAG, "Job Queue is Empty.");
		}

	}

}
