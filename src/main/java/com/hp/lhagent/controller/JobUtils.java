/*
 * Feeds stored work to the three processors. poke, on its own thread, first sends responses for
 * finished and failed jobs and resets failed events to new. It then loads jobs and events still
 * marked new and queues each on the matching processor. Each queued item is first marked in
 * progress and saved, and startJobProcessors and logOut start or stop all three workers together.
 */
package com.hp.lhagent.controller;

import android.content.Context;

import com.hp.dmapplib.utils.LogUtil;
import com.hp.lhagent.impl.LighthouseImpl;
import com.hp.lhagent.model.Event;
import com.hp.lhagent.model.Job;

import java.util.ArrayList;

public class JobUtils {
	private static JobUtils sJobUtils;
	private static String TAG = JobUtils.class.getSimpleName();
	private Context mContext;
	private CommandProcessor mCommandProcessor;
	private EventProcessor mEventProcessor;
	private SettingsProcessor mSettingsProcessor;

	/**
	 * Holds the processor singletons current at construction; logOut clears this singleton too, so
	 * the next getInstance picks up fresh processors.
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
	 * Each call starts a new thread. Locking JobUtils.this serializes it with this instance's
	 * synchronized methods. Failed events are reset to "new" before new events are restored, so
	 * they are requeued in the same pass.
	 */
	public void poke() {
		LogUtil.i(TAG, "inside poke");

		new Thread() {
			public void run() {
				synchronized (JobUtils.this) {
					processPendingPutJobsSync();
					processPendingEventsSync();
					ArrayList<Job> jobList = new ArrayList<Job>();

					ArrayList<Job> newJobs = Job.restoreJobsWithState(mContext, "NEW");
					if (newJobs != null && !newJobs.isEmpty()) {
						jobList.addAll(newJobs);
					}
					LogUtil.i(TAG, "[poke] size of new job list: " + jobList.size());
					if (jobList != null && !jobList.isEmpty()) {
						/*
						 * Send jobs to processor
						 */
						for (Job job : jobList)
							addToQueue(job);
					}
					ArrayList<Event> events = Event.restoreEvents(mContext, null, null, "new");
					LogUtil.i(TAG, "[poke] Count of new events : " + events.size());
					for (Event event : events) {
						addToQueue(event);
						
					}
				}
			}
		}.start();
	}

	public synchronized void processPendingPutJobsSync() {
		LogUtil.d(TAG, "processPendingPutJobsSync");
		ArrayList<Job> completedJobsList = new ArrayList<Job>();
		// Both finished and failed jobs are answered here, finished first, then failed.
		ArrayList<Job> finishedJobs = Job.restoreJobsWithState(mContext, "finished");
		if (finishedJobs != null && !finishedJobs.isEmpty()) {
			completedJobsList.addAll(finishedJobs);
		}
		ArrayList<Job> failedJobs = Job.restoreJobsWithState(mContext, "failed");
		if (failedJobs != null && !failedJobs.isEmpty()) {
			completedJobsList.addAll(failedJobs);
		}

		if (!completedJobsList.isEmpty()) {
			for (Job job : completedJobsList) {
				LogUtil.d(TAG, "Retrying for Put Job " + job.getJobPayload().mJobId);
				// Application catalog jobs are retried before their response is put.
				if ("cmd-install-application-catalog".equals(job.getJobType())) {
					LighthouseImpl.getInstance(mContext).retryProcessAppGoldList(mContext, job);
				}

				// Sanitize jobs get no response from here; the continue skips the put below.
				if ("cmd-exec-sanitize".equals(job.getJobType())) {
					LogUtil.d(TAG,
							"Job is a sanitize job. Let's avoid putting a job response and let the job process handle that");
					continue;
				}

				LHRestHelper.getInstance(mContext).putJobResponse(job);
			}
		}
	}

	public synchronized void processPendingEventsSync() {
		LogUtil.d(TAG, "processPendingEventsSync");
		ArrayList<Event> failedEvents = Event.restoreEvents(mContext, null, null, "failed");
		for(Event failedEvent : failedEvents) {
			failedEvent.setEventState("new");
			failedEvent.updateEvent(mContext);
		}
	}

	private void addToQueue(Job job) {
		LogUtil.i(TAG, "[addToQueue] job type: " + job);
		// Commands go to the command processor, and every other job goes to the settings
		// processor.
		if (job.isCommand()) {
			if (!mCommandProcessor.isRequestPendingInQueue(job)) {
				// A job id already queued is skipped. Otherwise the state is saved before
				// queueing, so the job no longer matches the NEW query on the next poke.
				job.setProcessingState("inprogress");
				job.updateJob(mContext);
				mCommandProcessor.put(job);
			}
		} else {
			if (!mSettingsProcessor.isRequestPendingInQueue(job)) {
				job.setProcessingState("inprogress");
				job.updateJob(mContext);
				mSettingsProcessor.put(job);
			}
		}

	}

	private void addToQueue(Event event) {
		LogUtil.i(TAG, "addToQueue Event : " + event);
		if (!mEventProcessor.isRequestPendingInQueue(event)) {
			// Saved as in_progress so the next poke, which loads only new events, does not queue
			// it again.
			event.setEventState("in_progress");
			event.updateEvent(mContext);
			mEventProcessor.put(event);
			}
	}

	public synchronized void logOut() {
		// The singleton is cleared first, then each processor stops and drops its queue.
		sJobUtils = null;
		mCommandProcessor.logOut();
		mEventProcessor.logOut();
		mSettingsProcessor.logOut();
	}

	public synchronized void startJobProcessors() {
		// Each start does nothing when that processor already has a thread.
		mCommandProcessor.start();
		mEventProcessor.start();
		mSettingsProcessor.start();
	}

}
