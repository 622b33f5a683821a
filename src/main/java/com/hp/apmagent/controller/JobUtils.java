package com.hp.apmagent.controller;

import android.content.Context;

import com.hp.apmagent.impl.LighthouseImpl;
import com.hp.apmagent.model.Event;
import com.hp.apmagent.model.Job;
import com.hp.dmapplib.utils.LogUtil;

import java.util.ArrayList;

/**
 * A utility class for Job processing
 * 
 * 
 */
public class JobUtils {

	private static JobUtils sJobUtils = null;

	private static String TAG = JobUtils.class.getSimpleName();

	private Context mContext;

	private CommandProcessor mCommandProcessor;
	
	private EventProcessor mEventProcessor;

	private SettingsProcessor mSettingsProcessor;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	private JobUtils(Context context) {
		mContext = context.getApplicationContext();
		mCommandProcessor = CommandProcessor.getInstance(mContext);
		mEventProcessor = EventProcessor.getInstance(mContext);
		mSettingsProcessor = SettingsProcessor.getInstance(mContext);
	}

	public static JobUtils getInstance(Context context) {
		if (sJobUtils == null) {
			sJobUtils = new JobUtils(context.getApplicationContext());
		}

		return sJobUtils;
	}

	/**
	 * Start the item processing
	 */
	public void poke() {

		LogUtil.i(TAG, "inside poke");

		Thread processJobs = new Thread() {
			@Override
			public void run() {

				// Locks this instance, the same monitor its synchronized methods use, so a pass
				// here does not overlap logOut, startJobProcessors or another poke.
				synchronized (JobUtils.this) {
					// Failed events are reset to "new" before the restore below, so they are
					// queued again in this same pass.
					processPendingPutJobsSync();
					processPendingEventsSync();
					
					ArrayList<Job> newJobsList = new ArrayList<Job>();

					/* Restore jobs from database with new state */

					/* Add new jobs */
					ArrayList<Job> newJobs = Job.restoreJobsWithState(mContext, "NEW");
					if (newJobs != null && newJobs.size() > 0) {
						newJobsList.addAll(newJobs);
					}

					LogUtil.i(TAG, "[poke] size of new job list: " + newJobsList.size());

					/* Out of all list of jobs, create tasks and put in queue */
					if (newJobsList != null && newJobsList.size() > 0) {
						for (Job job : newJobsList) {
							addToQueue(job);
						}
					}

					/* Restore Events */
					ArrayList<Event> newEventList = Event.restoreEvents(mContext, null,
							null, "new");

					LogUtil.i(TAG, "[poke] Count of new events : " + newEventList.size());

					/* Iterate through list and add to queue */
					for (Event event : newEventList) {

						addToQueue(event);
					}
				}
			}
		};
		processJobs.start();
	}

	/**
	 * Retries the job responses of finished and failed jobs
	 */
	public synchronized void processPendingPutJobsSync() {

		LogUtil.d(TAG, "processPendingPutJobsSync");

		ArrayList<Job> failedPutJobs = new ArrayList<Job>();

		ArrayList<Job> jobs = Job.restoreJobsWithState(mContext, "finished");
		if (jobs != null && !jobs.isEmpty()) {
			failedPutJobs.addAll(jobs);
		}

		jobs = Job.restoreJobsWithState(mContext, "failed");
		if (jobs != null && !jobs.isEmpty()) {
			failedPutJobs.addAll(jobs);
		}

		if (!failedPutJobs.isEmpty()) {

			for (Job job : failedPutJobs) {
				LogUtil.d(TAG, "Retrying for Put Job " + job.getJobPayload().mJobId);
				// Catalog jobs also rerun the app gold list step, then still get their response
				// put below.
				if ("cmd-install-application-catalog".equals(job.getJobType())) {
					LighthouseImpl.getInstance(mContext).retryProcessAppGoldList(mContext, job);
				}
				if ("cmd-exec-sanitize".equals(job.getJobType())) {

					LogUtil.d(TAG,
							"Job is a sanitize job. Let's avoid putting a job response and let the job process handle that");
					continue;
				}
				LHRestHelper.getInstance(mContext).putJobResponse(job);
			}
		}
	}

	/**
	 * Processes failed events by setting their state back to new
	 */
	public synchronized void processPendingEventsSync() {

		LogUtil.d(TAG, "processPendingEventsSync");

		ArrayList<Event> failedEvents = Event.restoreEvents(mContext, null, null,
				"failed");

		for (Event event : failedEvents) {

			event.setEventState("new");
			event.updateEvent(mContext);
		}
	}

	private void addToQueue(Job job) {

		LogUtil.i(TAG, "[addToQueue] job type: " + job);

		// Command jobs go to CommandProcessor, all others to SettingsProcessor. A job already
		// queued with the same id is skipped.
		if (job.isCommand()) {
			// For Command and control type of jobs
			if (!mCommandProcessor.isRequestPendingInQueue(job)) {
				// Marking the job inprogress before queuing keeps the next poke from restoring it
				// as new and queuing it twice.
				job.setProcessingState("inprogress");
				job.updateJob(mContext);
				mCommandProcessor.put(job);
			}
		} else {
			// For Setting type of job
			if (!mSettingsProcessor.isRequestPendingInQueue(job)) {
				job.setProcessingState("inprogress");
				job.updateJob(mContext);
				mSettingsProcessor.put(job);
			}
		}
	}

	private void addToQueue(Event event) {

		LogUtil.i(TAG, "addToQueue Event : " + event);

		// Skips events matching a queued one by id, or by event and trigger type, as in
		// EventProcessor.Task.equals.
		if (!mEventProcessor.isRequestPendingInQueue(event)) {
			event.setEventState("in_progress");
			event.updateEvent(mContext);
			mEventProcessor.put(event);
		}
	}

	/**
	 * Calls log out method for each processor.
	 */
	public synchronized void logOut() {

		// Cleared first, so the next getInstance builds a new instance around the fresh processor
		// singletons each logOut leaves behind.
		sJobUtils = null;

		mCommandProcessor.logOut();
		mEventProcessor.logOut();
		mSettingsProcessor.logOut();
	}

	/**
	 * Starts the Job processors.
	 */
	public synchronized void startJobProcessors() {
		// Each start does nothing if that processor already has a thread.
		mCommandProcessor.start();
		mEventProcessor.start();
		mSettingsProcessor.start();
	}

}
