package com.hp.apmagent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.hp.apmagent.utils.Constants;
import com.hp.dmapplib.utils.MDMUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The program's start: runs the app under Robolectric as a device runs a debug build of it, and
 * plays the device's part that Robolectric leaves undone. Not a test (surefire's name patterns skip
 * it); the README gives its command:
 *
 * <pre>mvn -q -B test -Dtest=Device -Dsurefire.failIfNoSpecifiedTests=false -Dsteps='STEP; STEP; ...'</pre>
 *
 * It installs the app signed with a debug certificate (made with keytool), lets Robolectric create
 * the Application, starts the launcher activity of the manifest, runs the services that the app
 * starts, delivers alarms and pushes to the manifest receivers, and does the user's steps:
 * {@code type ID TEXT}, {@code tap ID-or-TEXT}, {@code menu TITLE}, {@code back},
 * {@code wait MINUTES}, {@code push [KEY=VALUE ...]}. Then it prints the log, the screen, and writes
 * target/device-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Device.App.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {

    private static final String TAG = "Device";

    /** How long the user looks at the screen after a step: the run's clock moves on this much. */
    private static final long LOOK_MS = 3000;

    /** Longest real time to wait for one of the app's threads before leaving it to itself. */
    private static final long THREAD_PATIENCE_MS = 30000;

    /**
     * The app as a debug build of it is installed and started: signed with a debug certificate,
     * LogUtil at debug level, in the code's own mode for runs without the native keystore library
     * (TestLighthouseApplication sets Config.IS_AUTO_UNIT_TESTING), as a new process (it drops the
     * singletons that an earlier test left).
     */
    public static class App extends TestLighthouseApplication {
        @Override
        public void onCreate() {
            installDebugBuild(this);
            MDMUtils.enableDebugging(true);
            super.onCreate();
            // LighthouseApplication.onCreate sets it from BuildConfig.DEBUG, which is false
            MDMUtils.enableDebugging(true);
        }
    }

    private Application app;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Set<Activity> resumed = new HashSet<>();
    private final Set<Activity> started = new HashSet<>();
    private final Map<ComponentName, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final Map<ComponentName, Integer> lastStartIds = new HashMap<>();
    private final Set<Thread> leftAlone = new HashSet<>();
    private int startId;
    /** The run's uptime when each alarm was set. */
    private final Map<ShadowAlarmManager.ScheduledAlarm, Long> alarmsSetAt = new HashMap<>();
    private int toastsSeen;
    private volatile Throwable crash;

    @Test
    public void run() throws Throwable {
        Throwable failure = null;
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            Log.e(TAG, "the app crashed in thread " + thread.getName(), e);
            if (crash == null) {
                crash = e;
            }
        });
        try {
            start();
            for (String step : steps(System.getProperty("steps", ""))) {
                Log.i(TAG, "> " + step);
                step(step);
            }
        } catch (Throwable t) {
            failure = t;
        }
        PrintStream out = System.out;
        printLog(out);
        printScreen(out);
        writePng(new File("target/device-screen.png"), out);
        out.flush();
        if (failure != null) {
            throw failure;
        }
    }

    /** Signs the installed package with a debug certificate, made once with keytool. */
    static void installDebugBuild(Context context) {
        try {
            File store = new File("target/debug.keystore");
            if (!store.exists()) {
                Process keytool = new ProcessBuilder(
                        new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                        "-genkeypair", "-keystore", store.getPath(), "-storepass", "android",
                        "-keypass", "android", "-alias", "androiddebugkey", "-keyalg", "RSA",
                        "-keysize", "2048", "-validity", "10000",
                        "-dname", "CN=Android Debug,O=Android,C=US")
                        .redirectErrorStream(true)
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .start();
                if (keytool.waitFor() != 0) {
                    throw new IllegalStateException("keytool failed");
                }
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keyStore.load(in, "android".toCharArray());
            }
            Signature signature = new Signature(keyStore.getCertificate("androiddebugkey").getEncoded());
            shadowOf(context.getPackageManager())
                    .getInternalMutablePackageInfo(context.getPackageName())
                    .signatures = new Signature[] {signature};
        } catch (Exception e) {
            throw new IllegalStateException("could not install the app as a debug build", e);
        }
    }

    /** Starts the launcher activity of the manifest and lets the app run until it is quiet. */
    public void start() {
        app = RuntimeEnvironment.getApplication();
        // a device has its default alarm sound
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(
                RingtoneManager.TYPE_ALARM)), new ShadowMediaPlayer.MediaInfo(10000, 0));
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Log.i(TAG, "start " + launcher.getComponent().flattenToShortString());
        startActivity(launcher);
        runFor(LOOK_MS);
    }

    /** Splits the steps at ';' or new lines ('\;' is a ';' in a text). */
    static List<String> steps(String text) {
        List<String> steps = new ArrayList<>();
        for (String step : text.split("(?<!\\\\)[;\\n]")) {
            step = step.replace("\\;", ";").trim();
            if (!step.isEmpty()) {
                steps.add(step);
            }
        }
        return steps;
    }

    /** Does one step of the user's, then lets the app run while the user looks at the screen. */
    public void step(String step) {
        String[] words = step.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1].trim() : "";
        switch (words[0]) {
            case "type": {
                String[] idAndText = rest.split("\\s+", 2);
                View view = find(idAndText[0], false);
                if (!(view instanceof TextView)) {
                    throw new IllegalStateException("'" + idAndText[0] + "' is not a text field");
                }
                view.requestFocus();
                ((TextView) view).setText(idAndText.length > 1 ? idAndText[1] : "");
                break;
            }
            case "tap":
                tap(find(rest, true));
                break;
            case "menu":
                menu(rest);
                break;
            case "back":
                back();
                break;
            case "wait":
                runFor(Math.round(Double.parseDouble(rest) * 60000));
                return;
            case "push":
                push(rest);
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + step);
        }
        runFor(LOOK_MS);
    }

    // ---- the screen -------------------------------------------------------------------------

    /** The activity on top, or null when none of the app's is on screen. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The windows on screen, bottom first: the top activity's and those above it. */
    public List<View> windows() {
        Set<View> otherActivities = new HashSet<>();
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get() != top()) {
                otherActivities.add(c.get().getWindow().peekDecorView());
            }
        }
        List<View> windows = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.isShown() && !otherActivities.contains(root) && isOurs(root)) {
                windows.add(root);
            }
        }
        return windows;
    }

    /** False for the windows of activities that are gone. */
    private boolean isOurs(View root) {
        Context context = root.getContext();
        while (context instanceof android.content.ContextWrapper && !(context instanceof Activity)) {
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return !(context instanceof Activity) || !((Activity) context).isDestroyed();
    }

    /** Finds a shown view by id name, or else (when byText) by its text; top window first. */
    public View find(String target, boolean byText) {
        List<View> windows = windows();
        int id = app.getResources().getIdentifier(target, "id", app.getPackageName());
        if (id == 0) {
            id = app.getResources().getIdentifier(target, "id", "android");
        }
        for (int i = windows.size() - 1; i >= 0 && id != 0; i--) {
            View view = find(windows.get(i), id, null);
            if (view != null) {
                return view;
            }
        }
        for (int i = windows.size() - 1; i >= 0 && byText; i--) {
            View view = find(windows.get(i), 0, target);
            if (view != null) {
                return view;
            }
        }
        throw new IllegalStateException("nothing on screen is called '" + target + "'");
    }

    private static View find(View view, int id, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (id != 0 ? view.getId() == id : view instanceof TextView
                && ((TextView) view).getText().toString().trim().equalsIgnoreCase(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), id, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger's tap on the middle of the view, scrolled into sight first. */
    public void tap(View view) {
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            while (!view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            view.performClick();
            return;
        }
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        float x = xy[0] + view.getWidth() / 2f;
        float y = xy[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        root.dispatchTouchEvent(down);
        root.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    /** Opens the top activity's options menu, which prepares it, and picks an item by its title. */
    public void menu(String title) {
        for (Menu menu : menus()) {
            if (menu.size() > 0) {
                top().onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
            }
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.isVisible() && String.valueOf(item.getTitle()).trim().equalsIgnoreCase(title)) {
                    menu.performIdentifierAction(item.getItemId(), 0);
                    return;
                }
            }
        }
        throw new IllegalStateException("no menu item '" + title + "'");
    }

    /** The menus of the action bars (toolbars) in the top activity's window. */
    private List<Menu> menus() {
        List<Menu> menus = new ArrayList<>();
        Activity top = top();
        if (top != null && top.getWindow().peekDecorView() != null) {
            addMenus(top.getWindow().peekDecorView(), menus);
        }
        return menus;
    }

    private static void addMenus(View view, List<Menu> menus) {
        if (view instanceof android.support.v7.widget.Toolbar) {
            menus.add(((android.support.v7.widget.Toolbar) view).getMenu());
        } else if (view instanceof android.widget.Toolbar) {
            menus.add(((android.widget.Toolbar) view).getMenu());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                addMenus(((ViewGroup) view).getChildAt(i), menus);
            }
        }
    }

    /** The back key, to the top window. */
    public void back() {
        List<View> windows = windows();
        if (windows.isEmpty()) {
            throw new IllegalStateException("no window to go back from");
        }
        View top = windows.get(windows.size() - 1);
        long now = SystemClock.uptimeMillis();
        top.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        top.dispatchKeyEvent(new KeyEvent(now, now + 50, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
    }

    /**
     * A push message as the Play services app hands it over: an ordered broadcast to the manifest's
     * GCMReceiver, with the data as extras.
     */
    public void push(String data) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.setComponent(new ComponentName(app, app.getPackageName() + ".receiver.GCMReceiver"));
        push.addCategory(app.getPackageName());
        push.putExtra("from", Constants.SENDER_ID);
        for (String pair : data.split("\\s+")) {
            if (pair.contains("=")) {
                push.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(push, 0);
        Log.i(TAG, "push " + push.getExtras() + " to " + receivers.size() + " receiver(s)");
        for (ResolveInfo receiver : receivers) {
            try {
                BroadcastReceiver instance = (BroadcastReceiver) Class.forName(receiver.activityInfo.name)
                        .getDeclaredConstructor().newInstance();
                instance.setPendingResult(new BroadcastReceiver.PendingResult(Activity.RESULT_OK, null, null,
                        BroadcastReceiver.PendingResult.TYPE_UNREGISTERED, true, false, null, 0, 0));
                instance.onReceive(app, new Intent(push));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // ---- the device's part: the run's clock, activities, services, alarms ------------------

    /**
     * Lets the run's clock move on by ms: main-thread messages and alarms run when their time
     * comes; while the app's own threads work the clock stands still and the start waits for them.
     */
    public void runFor(long ms) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + ms;
        while (true) {
            boolean worked = pump();
            if (awaitThreads(worked)) {
                continue;
            }
            long now = SystemClock.uptimeMillis();
            if (now >= end) {
                break;
            }
            long to = Math.min(end, Math.min(nextAlarm(), now + 1000));
            long next = main.getNextScheduledTaskTime().toMillis();
            if (next > now && next < to && end - now <= 10000) {
                to = next;
            }
            main.idleFor(Math.max(to - now, 1), java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    /** Runs what is due now; true when something ran. */
    private boolean pump() {
        if (crash != null) {
            throw new IllegalStateException("the app crashed", crash);
        }
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        boolean any = false;
        for (boolean again = true; again; any |= again) {
            again = false;
            if (!main.isIdle()) {
                main.idle();
                again = true;
            }
            // the app stops a service before it starts it again (a restart), never the other way
            Intent intent;
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                stopService(intent.getComponent());
                again = true;
            }
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                startService(intent);
                again = true;
            }
            for (ComponentName service : new ArrayList<>(services.keySet())) {
                ShadowService shadow = shadowOf(services.get(service).get());
                int id = Math.max(shadow.getStopSelfId(), shadow.getStopSelfResultId());
                if (shadow.isStoppedBySelf() && (id == 0 || id == lastStartIds.get(service))) {
                    stopService(service);
                    again = true;
                }
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                startActivity(intent);
                again = true;
            }
            again |= closeFinishedActivities();
            again |= fireDueAlarms();
        }
        if (toastsSeen < ShadowToast.shownToastCount()) {
            toastsSeen = ShadowToast.shownToastCount();
            Log.i(TAG, "toast: " + ShadowToast.getTextOfLatestToast());
        }
        return any;
    }

    /**
     * Waits in real time while a thread of the app's runs (not parked on a queue or a lock);
     * true when it waited.
     */
    private boolean awaitThreads(boolean afterWork) {
        long start = System.nanoTime();
        boolean waited = false;
        int calm = afterWork ? 0 : 2;
        while (calm < 3) {
            sleep(afterWork || waited ? 5 : 0);
            Thread busy = busyThread();
            if (busy == null) {
                calm++;
                continue;
            }
            calm = 0;
            waited = true;
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                return true;
            }
            if ((System.nanoTime() - start) / 1000000 > THREAD_PATIENCE_MS) {
                Log.w(TAG, "left thread " + busy.getName() + " to itself after "
                        + THREAD_PATIENCE_MS / 1000 + " s");
                leftAlone.add(busy);
                start = System.nanoTime();
            }
        }
        return waited;
    }

    private Thread busyThread() {
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            if (thread == Thread.currentThread() || leftAlone.contains(thread)
                    || thread.getState() == Thread.State.WAITING) {
                continue;
            }
            for (StackTraceElement frame : entry.getValue()) {
                String name = frame.getClassName();
                if (name.startsWith("com.hp.") || name.startsWith("com.google.android.gms.")
                        || name.startsWith("com.microsoft.aad.") || name.startsWith("com.flurry.")
                        || name.startsWith("com.amazonaws.")) {
                    return thread;
                }
            }
        }
        return null;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Starts one of the app's activities over the current one (others are only noted). */
    private void startActivity(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            component = info == null ? null
                    : new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            Log.i(TAG, "opens outside the app, not shown here: " + intent);
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> c : stack) {
                c.get().finish();
            }
        }
        Activity below = top();
        if (below != null && !below.isFinishing() && below.getComponentName().equals(component)
                && ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                        || launchMode(component) != ActivityInfo.LAUNCH_MULTIPLE)) {
            stack.get(stack.size() - 1).newIntent(intent);
            return;
        }
        if (below != null && resumed.remove(below)) {
            stack.get(stack.size() - 1).pause();
        }
        try {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(component.getClassName()).asSubclass(Activity.class), intent).setup();
            stack.add(controller);
            resumed.add(controller.get());
            started.add(controller.get());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (below != null && started.remove(below)) {
            stack.get(stack.size() - 2).stop();
        }
    }

    private int launchMode(ComponentName component) {
        try {
            return app.getPackageManager().getActivityInfo(component, 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Destroys the activities that finished and brings back the one below. */
    private boolean closeFinishedActivities() {
        boolean any = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            Activity activity = c.get();
            if (!activity.isFinishing()) {
                continue;
            }
            if (resumed.remove(activity)) {
                c.pause();
            }
            if (started.remove(activity)) {
                c.stop();
            }
            c.destroy();
            stack.remove(i);
            any = true;
        }
        Activity top = top();
        if (top != null && !resumed.contains(top)) {
            ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
            if (!started.contains(top)) {
                c.restart();
                started.add(top);
            }
            c.resume().visible().windowFocusChanged(true);
            resumed.add(top);
            any = true;
        }
        return any;
    }

    private void startService(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            component = info == null ? null
                    : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            Log.i(TAG, "service outside the app, not run here: " + intent);
            return;
        }
        ServiceController<? extends Service> controller = services.get(component);
        try {
            if (controller == null) {
                controller = Robolectric.buildService(
                        Class.forName(component.getClassName()).asSubclass(Service.class), intent).create();
                services.put(component, controller);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        lastStartIds.put(component, ++startId);
        controller.get().onStartCommand(intent, 0, startId);
    }

    private void stopService(ComponentName component) {
        ServiceController<? extends Service> controller = services.remove(component);
        if (controller != null) {
            controller.destroy();
        }
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** When the next alarm is due, on the uptime clock. */
    private long nextAlarm() {
        long next = Long.MAX_VALUE;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            next = Math.min(next, SystemClock.uptimeMillis() + Math.max(0, untilDue(alarm)));
        }
        return next;
    }

    /**
     * Robolectric moves SystemClock only: the app's System.currentTimeMillis() stays the machine's
     * clock, so a wall-clock alarm falls due by it plus the time that the run let pass since the
     * app set it (first seen here; a repeat keeps its first one's).
     */
    private long untilDue(ShadowAlarmManager.ScheduledAlarm alarm) {
        boolean wallClock = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP;
        return alarm.getTriggerAtMs() - (wallClock
                ? System.currentTimeMillis() + SystemClock.uptimeMillis()
                        - alarmsSetAt.computeIfAbsent(alarm, a -> SystemClock.uptimeMillis())
                : SystemClock.elapsedRealtime());
    }

    private boolean fireDueAlarms() {
        boolean any = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms().getScheduledAlarms())) {
            if (untilDue(alarm) <= 0) {
                Log.i(TAG, "alarm: " + (alarm.operation != null
                        ? shadowOf(alarm.operation).getSavedIntent() : alarm.getTag()));
                alarms().fireAlarm(alarm);
                for (ShadowAlarmManager.ScheduledAlarm repeat : alarms().getScheduledAlarms()) {
                    if (repeat.operation == alarm.operation) {
                        alarmsSetAt.putIfAbsent(repeat, alarmsSetAt.get(alarm));
                    }
                }
                any = true;
            }
        }
        return any;
    }

    // ---- what the user sees --------------------------------------------------------------

    public void printLog(PrintStream out) {
        out.println("=== log ===");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // LifecycleMonitor is Robolectric's (androidx.test) record of activity states
            if (item.type >= Log.DEBUG && !"LifecycleMonitor".equals(item.tag)) {
                out.println("DIWEA".charAt(Math.min(item.type - Log.DEBUG, 4)) + "/" + item.tag
                        + ": " + item.msg);
                if (item.throwable != null) {
                    item.throwable.printStackTrace(out);
                }
            }
        }
    }

    public void printScreen(PrintStream out) {
        out.println("=== screen ===");
        Activity top = top();
        out.println(top == null ? "(none of the app's activities is on screen)" : top.getClass().getName());
        for (View window : windows()) {
            out.println("window " + window.getClass().getSimpleName() + " " + window.getWidth()
                    + "x" + window.getHeight());
            print(window, 1, out);
        }
        StringBuilder items = new StringBuilder();
        for (Menu menu : menus()) {
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) {
                    items.append(items.length() == 0 ? "" : " | ").append(menu.getItem(i).getTitle());
                }
            }
        }
        if (items.length() > 0) {
            out.println("menu: " + items);
        }
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    private void print(View view, int depth, PrintStream out) {
        if (!view.isShown()) {
            return;
        }
        StringBuilder line = new StringBuilder();
        if (view.getId() > 0) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                // an id made at run time: no name
            }
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getTransformationMethod() instanceof PasswordTransformationMethod) {
                line.append(" \"").append(text.getText().toString().replaceAll(".", "\u2022")).append('"');
            } else if (text.getText().length() > 0) {
                line.append(" \"").append(text.getText()).append('"');
            }
            if (text.getText().length() == 0 && text.getHint() != null) {
                line.append(" (hint \"").append(text.getHint()).append("\")");
            }
            if (view instanceof CompoundButton) {
                line.append(((CompoundButton) view).isChecked() ? " [x]" : " [ ]");
            }
        }
        if (view instanceof WebView) {
            line.append(" url=").append(((WebView) view).getUrl());
        }
        if (line.length() > 0) {
            if (!view.isEnabled()) {
                line.append(" (disabled)");
            }
            out.println("  ".repeat(depth) + view.getClass().getSimpleName() + line);
            depth++;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), depth, out);
            }
        }
    }

    /** Draws the windows on screen into a PNG, where Robolectric's native graphics can draw. */
    public void writePng(File file, PrintStream out) {
        try {
            DisplayMetrics metrics = app.getResources().getDisplayMetrics();
            Bitmap screen = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(screen);
            Rect display = new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
            for (View window : windows()) {
                // placed as the window manager places it: by its gravity and offsets, dimming below
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
                Rect frame = new Rect();
                Gravity.apply(params.gravity == 0 ? Gravity.TOP | Gravity.LEFT : params.gravity,
                        window.getWidth(), window.getHeight(), display, params.x, params.y, frame);
                if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                    canvas.drawColor(Color.argb(Math.round(params.dimAmount * 255), 0, 0, 0));
                }
                canvas.save();
                canvas.translate(frame.left, frame.top);
                window.draw(canvas);
                canvas.restore();
            }
            try (OutputStream png = new FileOutputStream(file)) {
                screen.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            out.println("screen image: " + file.getPath());
        } catch (Throwable t) {
            out.println("no screen image: the native graphics could not draw here (" + t + ")");
        }
    }
}
