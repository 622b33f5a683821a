/*
 * Base for the queue processors: start launches one worker thread running the subclass's run loop
 * over mTaskQueue, stop clears mExecuteTask and interrupts it, and logOut also drops every queued
 * task.
 */
package com.hp.lhagent.controller;

import android.content.Context;

import java.util.concurrent.LinkedBlockingDeque;

public abstract class BaseProcessor implements Runnable {
	protected Context mContext;
	protected Thread mThread;
	protected final LinkedBlockingDeque<Object> mTaskQueue = new LinkedBlockingDeque<Object>();
	protected Boolean mExecuteTask = true;

	public synchronized void logOut() {
		stop();
		mTaskQueue.clear();
	}

	public synchronized void start() {
		if (mThread == null) {
			mExecuteTask = true;
			mThread = new Thread(this);
			mThread.start();
		}
	}

	public synchronized void stop() {
		mExecuteTask = false;
		try {
			mThread.interrupt();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
