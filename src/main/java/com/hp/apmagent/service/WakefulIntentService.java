/*
 * Keeps the CPU awake from the moment work is requested until a subclass has handled it. Callers
 * go through processRequest, which takes a process-wide partial wake lock before starting the
 * service. onStartCommand takes the lock only when it is not held or the intent is a redelivery,
 * and onHandleIntent releases it after completeRequest returns or throws. Intents are handled one
 * at a time on the IntentService worker thread and are redelivered if the process dies
 * mid-request.
 */
package com.hp.apmagent.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.hp.dmapplib.utils.LogUtil;

/**
 * This class handles the wake lock.
 */
public abstract class WakefulIntentService extends IntentService {

    private static final String TAG = WakefulIntentService.class.getSimpleName();

    /**
     * One reference-counted lock per process, shared by every subclass, so each acquire must be
     * matched by one release.
     */
    private static volatile WakeLock lockStatic = null;

    /**
     * Synchronized so that concurrent first calls create only one lock.
     */
    private static synchronized WakeLock getLock(Context context) {
        if (lockStatic == null) {
            PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            lockStatic.setReferenceCounted(true);
        }

        return (lockStatic);
    }

    /*
     * Acquires the wake lock and starts the service with the given intent
     */
    public static void processRequest(Context ctxt, Intent i) {
        LogUtil.d(TAG, "Into processRequest() method");
        WakeLock lock = getLock(ctxt.getApplicationContext());
        lock.acquire();
        try {
            // startService returns null when no matching service exists, and then no handler will
            // release the lock, so it is released here, as it is on an exception.
            if (ctxt.startService(i) == null) {
                lock.release();
            }
        } catch (RuntimeException e) {
            lock.release();
            throw e;
        }
    }

    public static void processRequest(Context ctxt, Class<?> clsService, String action) {
        Intent intent = new Intent(ctxt, clsService);
        intent.setAction(action);
        processRequest(ctxt, intent);
    }

    public static void processRequest(Context ctxt, Class<?> clsService, String action, Intent mIntent) {
        Intent intent = new Intent(ctxt, clsService);
        // The wrapped intent travels under EXTRA_INTENT, where subclasses can read it back with
        // getParcelableExtra.
        intent.putExtra(Intent.EXTRA_INTENT, mIntent);
        intent.setAction(action);
        processRequest(ctxt, intent);
    }

    public WakefulIntentService(String name) {
        super(name);

        setIntentRedelivery(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        WakeLock lock = getLock(this.getApplicationContext());

        // A plain startService that skipped processRequest, or a redelivery after a process
        // restart, has no acquisition of its own, so one is taken here to pair with the release in
        // onHandleIntent.
        if (!lock.isHeld() || (flags & START_FLAG_REDELIVERY) != 0) {
            lock.acquire();
        }

        super.onStartCommand(intent, flags, startId);

        return (START_REDELIVER_INTENT);
    }

    @Override
    final protected void onHandleIntent(Intent intent) {
        try {
            // Each implementation handles the request in completeRequest
            completeRequest(intent);
        } finally {
            WakeLock lock = getLock(this.getApplicationContext());

            // The isHeld check keeps the reference-counted lock from being released below zero,
            // which would throw.
            if (lock.isHeld()) {
                lock.release();
            }
        }
    }

    // Handles the intent while the wake lock is held
    protected abstract void completeRequest(Intent intent);
}
