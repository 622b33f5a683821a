package com.hp.apmagent.controller;

import android.content.Context;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * An abstract class that executes jobs for the caller.
 * 
 */
public abstract class BaseProcessor implements Runnable {

	protected final LinkedBlockingDeque<Object> mTaskQueue = new LinkedBlockingDeque<Object>();

	protected Context mContext;

	protected Thread mThread;
	
	protected Boolean mExecuteTask = true;

	/**
	 * Stops processing and flushes the queue.
	 */
	public synchronized void logOut() {
		stop();
		mTaskQueue.clear();
	}

	/**
	 * Begins processing the job queue.
	 */
	public synchronized void start() {
		// Only one worker thread per processor. mThread is never reset, so a start after stop does
		// not create another.
		if (mThread == null) {
			mExecuteTask = true;
			mThread = new Thread(this);
			mThread.start();
		}
	}

	/**
	 * Stops processing the job queue.
	 */
	public synchronized void stop() {
		mExecuteTask = false;
		try {
			// Before start, mThread is null; the NullPointerException from interrupt is caught and
			// printed.
			mThread.interrupt();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
