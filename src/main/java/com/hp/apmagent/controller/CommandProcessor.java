/*
 * Runs Lighthouse command jobs one at a time on a single background thread. Callers hand jobs to
 * put or putFirst, which wrap each in a Task and add it to the inherited deque. run takes tasks in
 * order, and process dispatches on the job type to LighthouseImpl or SecurityImpl. Unknown types
 * are reported to Flurry and answered with a failed response. Tasks compare by job id, which lets
 * isRequestPendingInQueue skip duplicates, and logOut stops the thread and drops the singleton.
 */
package com.hp.apmagent.controller;

import android.content.Context;

import com.hp.apmagent.impl.LighthouseImpl;
import com.hp.apmagent.impl.SecurityImpl;
import com.hp.apmagent.json.JsonParser;
import com.hp.apmagent.model.Job;
import com.hp.apmagent.model.JobPayload;
import com.hp.apmagent.model.JobSecurityBlock;
import com.hp.apmagent.utils.FlurryLog;
import com.hp.apmagent.utils.LightHouseErrorHandler;
import com.hp.dmapplib.utils.LogUtil;

import java.util.HashMap;

/**
 * This class executes jobs for Lighthouse Command and Control
 * 
 * 
 */
public class CommandProcessor extends BaseProcessor {

    private static String TAG = CommandProcessor.class.getSimpleName();

    private static CommandProcessor sInstance;

    private FlurryLog mFlurry;

    /**
     * Keeps only the application context, so the long-lived singleton does not hold a
     * shorter-lived Context.
     */
    private CommandProcessor(Context _context) {
        mContext = _context.getApplicationContext();
    }

    /**
     * Synchronized on the class; only the first caller's context is used, and later ones are
     * ignored until logOut clears the instance.
     */
    public synchronized static CommandProcessor getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CommandProcessor(context);
        }
        return sInstance;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        // stop clears the flag and interrupts take; the interrupt lands in the continue below, so
        // the flag is checked again and the loop ends.
        while (mExecuteTask) {
            Task task = null;
            try {
                task = (Task) this.mTaskQueue.take();
            } catch (InterruptedException ie) {
                continue;
            }

            try {
                // Catching RuntimeException keeps one bad job from ending the worker thread; the
                // job is only logged, not requeued.
                process(task.mJob);
            } catch (RuntimeException re) {
                LogUtil.d(TAG, "Job processing failed: " + re);
            }
        }
    }

    public synchronized void put(Job job) {
        LogUtil.i(TAG, "inside put adding job to queue: " + job);

        try {
        	Task task = new Task();
        	task.mJob = job;

        	// LinkedBlockingDeque throws IllegalStateException only when full; it is rethrown as
        	// an Error to whoever called put.
        	mTaskQueue.addLast(task);
        } catch (IllegalStateException ie) {
            throw new Error(ie);
        }
    }

    public synchronized void putFirst(Job job) {
    	LogUtil.i(TAG, "inside putFirst adding job to front of queue: " + job);
    	
    	try {
    		Task task = new Task();
        	task.mJob = job;
            
            // Adding at the head makes this job the next one taken, ahead of everything queued by
            // put.
            mTaskQueue.addFirst(task);
    	} catch (IllegalStateException ie) {
    		throw new Error(ie);
    	}
    }

	public synchronized boolean isRequestPendingInQueue(Job job) {
		Task task = new Task();
		task.mJob = job;
		// contains uses Task.equals, so any queued job with the same job id counts as pending.
		return mTaskQueue.contains(task);
	}

    /**
     * This method processes the Jobs
     * 
     * @param job
     *            - Job object processed.
     */
    private void process(Job job) {
        LogUtil.d(TAG, "Into processJob() method");
        if (job != null) {
            LogUtil.d("LogUtil", "Job valid : " + job.toString());

            // A null job type matches none of the branches, since equalsIgnoreCase returns false
            // for null, and so takes the unknown path.
            String jobName = job.getJobPayload().mJobType;
            LogUtil.d(TAG, "processJob jobType : " + jobName);

            LighthouseImpl lighthouseImpl = LighthouseImpl.getInstance(mContext);
            if ("cmd-exec-alert".equalsIgnoreCase(jobName)) {

                lighthouseImpl.alarmDevice(job);
            } else if ("cmd-exec-lock".equalsIgnoreCase(jobName)) {

                SecurityImpl.getInstance(mContext).lockDevice(job);
            } else if ("cmd-exec-sanitize".equalsIgnoreCase(jobName)) {

                SecurityImpl.getInstance(mContext).sanitizeDevice(job);
            } else if ("cmd-get-device-location".equalsIgnoreCase(jobName)) {

                lighthouseImpl.getDeviceLocation(job);
            } else {

                mFlurry = new FlurryLog(mContext, true);
                mFlurry.startFlurry();
                JobPayload jobPayload = job.getJobPayload();
                JobSecurityBlock jobSecurityBlock = job.getSecurityBlock();
                HashMap<String, String> eventParams = new HashMap<String, String>();
                eventParams.put("unknown job type", jobName);
                eventParams.put("job type", jobPayload.getJobType());
                eventParams.put("job service key", jobPayload.getServiceKey());
                eventParams.put("job job id", Integer.toString(jobPayload.getJobId()));
                eventParams.put("job timestamp", jobSecurityBlock.getTimeStamp());
                eventParams.put("job response", jobPayload.getJobResponse());
                eventParams.put("job json", JsonParser.convertJobsToJson(job));
                mFlurry.logEvent("UNKNOWN JOB", eventParams);
                mFlurry.endFlurry();

                // After the Flurry report the job still gets a failed response carrying
                // ERROR_UNKNOWN_JOB.
                lighthouseImpl.sendJobResponse("failed", job.getData(),
                        LightHouseErrorHandler.ERROR_UNKNOWN_JOB, jobName, job);
            }
        } else {
            LogUtil.d(TAG, "Job Queue is Empty.");
        }
    }

    @Override
    public synchronized void logOut() {
        super.logOut();
        // Clearing the singleton after stopping means the next getInstance builds a fresh
        // processor, whose thread runs only once start is called.
        sInstance = null;
    }

    private static class Task {

        public Job mJob;

        @Override
        public String toString() {
            return mJob.toString();
        }

        /**
         * Overriden hash code method to be sure that for same tasks hash code is
         * same.
         */
        @Override
        public int hashCode() {
            // Uses only the job id, as equals does, so equal tasks hash alike; id 5 gives 67.
            return 62 + mJob.getJobPayload().mJobId;
        }

        @Override
        public boolean equals(Object o) {
            Task task = (Task) o;
            Job j = task.mJob;

            // If it same just return true.
            if (this.mJob.getJobPayload().mJobId == j.getJobPayload().mJobId) {
                return true;
            }

            return false;
        }
    }
}
