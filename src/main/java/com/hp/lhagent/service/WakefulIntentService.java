/*
 * Keeps the CPU awake from the moment a request is handed off until a subclass finishes handling
 * it on the IntentService worker thread. processRequest acquires a shared static partial wake lock
 * and starts the service; onStartCommand acquires it again when an intent is redelivered;
 * onHandleIntent runs completeRequest and then releases. Because the lock is reference counted,
 * each acquire has to be paired with one release.
 */
package com.hp.lhagent.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.hp.dmapplib.utils.LogUtil;

public abstract class WakefulIntentService extends IntentService {

    private static final String TAG = WakefulIntentService.class.getSimpleName();

    /**
     * One lock for the whole process, shared by every subclass and created lazily in getLock.
     */
    volatile private static PowerManager.WakeLock lockStatic = null;

    private synchronized static PowerManager.WakeLock getLock(Context context) {
        if (null == lockStatic) {
            PowerManager mgr = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);

            lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    TAG);
            // With counting, two queued requests give a count of 2; each finished onHandleIntent
            // releases once, so the lock drops only after the last one.
            lockStatic.setReferenceCounted(true);
        }

        return (lockStatic);
    }

    public static void processRequest(Context ctxt, Intent i) {
        LogUtil.d(TAG, "Into processRequest() method");

        PowerManager.WakeLock lock = getLock(ctxt.getApplicationContext());
        lock.acquire();
        try {
            // A null result means no matching service was found, so onHandleIntent will never run
            // to release the lock.
            if (ctxt.startService(i) == null) {
                lock.release();
            }
        } catch (RuntimeException e) {
            lock.release();
            throw e;
        }
    }

    /**
     * Create an intent with specific class name and action and process.
     */
    public static void processRequest(Context ctxt, Class<?> clsService, String action) {
        Intent intent = new Intent(ctxt, clsService);

        intent.setAction(action);

        processRequest(ctxt, intent);
    }

    /**
     * Create an intent with specific class name and action and process.
     */
    public static void processRequest(Context ctxt, Class<?> clsService, String action,
            Intent eventIntent) {
        Intent intent = new Intent(ctxt, clsService);

        // LighthouseManagerService reads this wrapped broadcast back with
        // getParcelableExtra(Intent.EXTRA_INTENT).
        intent.putExtra(Intent.EXTRA_INTENT, eventIntent);

        intent.setAction(action);

        processRequest(ctxt, intent);
    }

    public WakefulIntentService(String name) {
        super(name);
        // If the process dies during onHandleIntent, the system restarts the service and
        // redelivers the pending intent.
        setIntentRedelivery(true);
    }

    abstract protected void completeRequest(Intent intent);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PowerManager.WakeLock pwrLock = getLock(this.getApplicationContext());

        // After a restart the static lock is new and unheld, so the acquire made in processRequest
        // no longer exists; acquiring here gives the release in onHandleIntent a match. A normal
        // first delivery finds the lock held and adds nothing.
        if (!pwrLock.isHeld() || (flags & START_FLAG_REDELIVERY) != 0) {
            pwrLock.acquire();
        }

        super.onStartCommand(intent, flags, startId);

        return START_REDELIVER_INTENT;
    }

    /**
     * Runs the request on the worker thread and releases the wake lock afterwards.
     */
    @Override
    final protected void onHandleIntent(Intent intent) {

        try {

            completeRequest(intent);

        }finally {

            PowerManager.WakeLock lock = getLock(this.getApplicationContext());
            // Releasing a reference-counted lock that is not held throws, so release happens only
            // while it is held.
            if (lock.isHeld()) {
                lock.release();
            }

        }
    }
}
