package com.hp.apmagent;

import com.hp.apmagent.analytics.controller.KinesisHelper;
import com.hp.apmagent.analytics.impl.AnalyticsImpl;
import com.hp.apmagent.controller.BaseProcessor;
import com.hp.apmagent.controller.CommandProcessor;
import com.hp.apmagent.controller.EventProcessor;
import com.hp.apmagent.controller.JobUtils;
import com.hp.apmagent.controller.LHRestHelper;
import com.hp.apmagent.controller.SettingsProcessor;
import com.hp.apmagent.controller.TPMController;
import com.hp.apmagent.controller.TPMRestController;
import com.hp.apmagent.db.DatabaseHelper;
import com.hp.apmagent.impl.EventImpl;
import com.hp.apmagent.impl.LighthouseImpl;
import com.hp.apmagent.impl.SecurityImpl;
import com.hp.apmagent.manager.WifiConfigManager;
import com.hp.apmagent.model.ApiUrl;
import com.hp.apmagent.security.SecurityPolicy;
import com.hp.apmagent.utils.Config;
import com.hp.apmagent.utils.NotificationController;
import com.hp.dmapplib.manager.DeviceManager;
import com.hp.dmapplib.manager.NetworkManager;
import com.hp.lhagent.data.security.KeyStoreUtils;
import com.hp.lhagent.data.security.SecurePreferences;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The application that Robolectric runs the tests with (picked up by name). The keystore's native
 * library is not in the sources, so the tests run in the code's own mode for runs without it.
 * Robolectric keeps static fields from one test to the next: each test runs as a process of its
 * own, that starts without the singletons of the one before and ends with its threads.
 */
public class TestLighthouseApplication extends LighthouseApplication {

    /** The app's singletons: each keeps its instance in a static field of its own type. */
    private static final Class<?>[] SINGLETONS = {SecurePreferences.class, KeyStoreUtils.class,
            ApiUrl.class, DatabaseHelper.class, LHRestHelper.class, TPMRestController.class,
            TPMController.class, JobUtils.class, CommandProcessor.class, SettingsProcessor.class,
            EventProcessor.class, SecurityImpl.class, SecurityPolicy.class,
            NotificationController.class, LighthouseImpl.class, EventImpl.class,
            AnalyticsImpl.class, WifiConfigManager.class, KinesisHelper.class,
            DeviceManager.class, NetworkManager.class};

    /** Threads that the app's code starts in this sandbox have its class loader as context. */
    private static final ClassLoader SANDBOX = TestLighthouseApplication.class.getClassLoader();

    /** Longest wait for the app's threads to finish their work. */
    private static final long THREAD_PATIENCE_MS = 10000;

    @Override
    public void onCreate() {
        // First: DatabaseHelper reads it when its class is loaded (in-memory database)
        Config.IS_AUTO_UNIT_TESTING = true;
        try {
            for (Field field : singletons()) {
                field.set(null, null);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
        // The test acts once the start's threads (the GCM check...) are done: SecurePreferences'
        // cache would keep what they read before the test's own edits
        awaitThreads();
    }

    /**
     * Robolectric ends each test with this, before it resets its state for the next test. The
     * worker threads stop as TPMController.logOut stops them; they and the app's other threads (a
     * JobUtils.poke pass, the GCM check of the start...) finish their work now: run on into the
     * next test, they would make singletons on this application, or hand Robolectric's content
     * resolver a provider on none while the next application is being made.
     */
    @Override
    public void onTerminate() {
        Map<BaseProcessor, Thread> workers = workers();
        for (BaseProcessor worker : workers.keySet()) {
            worker.logOut();
        }
        try {
            for (Thread thread : workers.values()) {
                thread.join(THREAD_PATIENCE_MS);
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        awaitThreads();
        super.onTerminate();
    }

    /**
     * Waits while a thread of this sandbox's is in the app's code, but for a worker waiting for
     * its next task: one that waits for something else (a preferences commit...) is not done.
     */
    private static void awaitThreads() {
        long end = System.currentTimeMillis() + THREAD_PATIENCE_MS;
        while (busyThread() != null && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static Thread busyThread() {
        Collection<Thread> workers = workers().values();
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            if (thread == Thread.currentThread() || thread.getContextClassLoader() != SANDBOX
                    || thread.getState() == Thread.State.WAITING && workers.contains(thread)) {
                continue;
            }
            for (StackTraceElement frame : entry.getValue()) {
                if (frame.getClassName().startsWith("com.hp.")) {
                    return thread;
                }
            }
        }
        return null;
    }

    /** The singletons' worker threads (BaseProcessor), by processor. */
    private static Map<BaseProcessor, Thread> workers() {
        Map<BaseProcessor, Thread> workers = new HashMap<>();
        try {
            Field thread = BaseProcessor.class.getDeclaredField("mThread");
            thread.setAccessible(true);
            for (Field field : singletons()) {
                Object instance = field.get(null);
                if (instance instanceof BaseProcessor && thread.get(instance) != null) {
                    workers.put((BaseProcessor) instance, (Thread) thread.get(instance));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return workers;
    }

    /** The static fields that hold the singletons' instances. */
    private static List<Field> singletons() {
        List<Field> fields = new ArrayList<>();
        for (Class<?> type : SINGLETONS) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)
                        && field.getType() == type) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }
}
