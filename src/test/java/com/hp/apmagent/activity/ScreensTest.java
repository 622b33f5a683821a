package com.hp.apmagent.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.hp.apmagent.Device;
import com.hp.apmagent.R;
import com.hp.apmagent.fragment.DebugFragment;
import com.hp.apmagent.fragment.LoginSelectFragment;
import com.hp.apmagent.fragment.UseEmailFragment;
import com.hp.apmagent.impl.LighthouseImpl;
import com.hp.apmagent.model.lpolicy.AppCatalogItem;
import com.hp.apmagent.model.lpolicy.AppCatalogItem.AppStatus;
import com.hp.apmagent.utils.Config;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.apmagent.utils.NotificationController;
import com.hp.lhagent.data.security.SecurePreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The app's screens as the user reaches them: the app catalog and mandatory apps from their
 * notification, help and support with its case page, the debug settings behind the e-mail sign-in,
 * and the service agreement.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private Application app;
    private SecurePreferences prefs;
    private boolean sslChecking;
    private boolean certPinning;
    private int heartbeat;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = SecurePreferences.getInstance(app);
        sslChecking = Config.SSL_CHECKING;
        certPinning = Config.CERT_PINNING;
        heartbeat = Config.SERVER_HEARTBEAT_TIMEOUT;
    }

    @After
    public void tearDown() {
        // Config's switches are static and outlive the test
        Config.SSL_CHECKING = sslChecking;
        Config.CERT_PINNING = certPinning;
        Config.SERVER_HEARTBEAT_TIMEOUT = heartbeat;
    }

    // ---- the app catalog and mandatory apps ------------------------------------------

    @Test
    public void goldListNotificationOpensCatalogWithInstallStates() {
        LighthouseUtils.setOptionalAppsEnabled(app, true);
        saveApp("com.example.mail", "Mail", AppStatus.NOT_INSTALLED, "false");
        saveApp("com.example.notes", "Notes", AppStatus.INSTALLED, "true");
        saveApp("com.example.maps", "Maps", AppStatus.NOT_INSTALLED, "true");

        NotificationController.getInstance(app).showAppGoldListNotification();

        // With optional apps on, the notice counts the mandatory apps still to install
        Notification notice = goldListNotification();
        assertEquals("1 app ready to install", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent opened = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(AppGoldListActivity.class.getName(), opened.getComponent().getClassName());

        AppGoldListActivity catalog = Robolectric.buildActivity(AppGoldListActivity.class, opened).setup().get();
        List<View> rows = loadedRows(catalog.findViewById(R.id.gold_list), 3);
        View mail = row(rows, "Mail");
        View notes = row(rows, "Notes");
        assertEquals(app.getString(R.string.mandatory_app_text), text(mail, R.id.app_type));
        assertEquals(app.getString(R.string.optional_app_text), text(notes, R.id.app_type));
        assertEquals(View.INVISIBLE, notes.findViewById(R.id.install_button).getVisibility());
        assertEquals(View.VISIBLE, notes.findViewById(R.id.app_status).getVisibility());
        Button install = mail.findViewById(R.id.install_button);
        assertEquals(View.VISIBLE, install.getVisibility());
        assertEquals("Install", install.getText().toString());

        install.performClick();
        assertStoreOpened(catalog, "com.example.mail");
    }

    @Test
    public void withoutOptionalAppsNotificationOpensMandatoryAppsToInstall() {
        saveApp("com.example.mail", "Mail", AppStatus.NOT_INSTALLED, null);
        saveApp("com.example.notes", "Notes", AppStatus.INSTALLED, null);
        saveApp("com.example.maps", "Maps", AppStatus.UPDATE_AVAILABLE, null);

        NotificationController.getInstance(app).showAppGoldListNotification();

        Notification notice = goldListNotification();
        assertEquals("2 apps ready to install", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent opened = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(MandatoryAppGoldListActivity.class.getName(), opened.getComponent().getClassName());

        MandatoryAppGoldListActivity mandatory =
                Robolectric.buildActivity(MandatoryAppGoldListActivity.class, opened).setup().get();
        List<View> rows = loadedRows(mandatory.findViewById(R.id.gold_list), 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", ((TextView) mandatory.findViewById(R.id.app_number)).getText().toString());
        row(rows, "Mail");

        row(rows, "Maps").findViewById(R.id.google_play).performClick();
        assertStoreOpened(mandatory, "com.example.maps");

        // Once nothing is left to install the notice goes away
        AppCatalogItem.deleteSettings(app);
        NotificationController.getInstance(app).showAppGoldListNotification();
        assertNull(goldListNotification());
    }

    // ---- help and support, terms, case -----------------------------------------------

    @Test
    public void helpAndSupportRowsOpenTheirPages() {
        ActivityController<HelpSupportActivity> controller =
                Robolectric.buildActivity(HelpSupportActivity.class).setup();
        HelpSupportActivity help = controller.get();
        ListView list = help.findViewById(R.id.setting_list);
        List<View> rows = rows(list);

        // Not enrolled: version, terms, privacy, help; no case row
        assertEquals(4, rows.size());
        assertEquals("Version 230", text(rows.get(0), R.id.item_description));

        list.performItemClick(rows.get(1), 1, 1);
        assertEquals(TermsAndConditionsActivity.class.getName(),
                shadowOf(help).getNextStartedActivity().getComponent().getClassName());
        list.performItemClick(rows.get(2), 2, 2);
        assertView(shadowOf(help).getNextStartedActivity(), "https://example.com/privacy");
        list.performItemClick(rows.get(3), 3, 3);
        assertView(shadowOf(help).getNextStartedActivity(), "https://example.com/support");
    }

    @Test
    public void enrolledUserSubmitsCaseInCasePageWithToken() {
        prefs.edit().putBoolean("is_enrolled", true).putBoolean("submit_help_request", true)
                .putString("token", "tok-123").commit();
        LighthouseUtils.setServerUrl(app, "https://acme.service-one.example");
        HelpSupportActivity help = Robolectric.buildActivity(HelpSupportActivity.class).setup().get();
        ListView list = help.findViewById(R.id.setting_list);
        List<View> rows = rows(list);
        assertEquals(5, rows.size());
        assertEquals(app.getString(R.string.submit_case), text(rows.get(3), R.id.item_title));

        list.performItemClick(rows.get(3), 3, 3);
        Intent caseIntent = shadowOf(help).getNextStartedActivity();
        assertEquals(CaseActivity.class.getName(), caseIntent.getComponent().getClassName());
        String caseUrl = "https://micro_ui.service-one.example/acme/enduser_ticket_ui/index.html#/add";
        assertEquals(caseUrl, caseIntent.getStringExtra("CASE_URL"));
        list.performItemClick(rows.get(4), 4, 4);
        assertView(shadowOf(help).getNextStartedActivity(), "https://example.com/support");

        CaseActivity casePage = Robolectric.buildActivity(CaseActivity.class, caseIntent).setup().get();
        String loaded = shadowOf((WebView) casePage.findViewById(R.id.raiseCase)).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith(caseUrl + "?token=tok-123&device_name="));
        assertTrue(loaded, loaded.endsWith("&lang=en"));
    }

    // ---- debug settings ---------------------------------------------------------------

    @Test
    public void debugSignInOnDebugBuildOpensDebugSettingsThatApply() throws Exception {
        AgentLoginActivity login = Robolectric.buildActivity(AgentLoginActivity.class).setup().get();
        login.emailOptionSelected();
        shadowOf(Looper.getMainLooper()).idle();

        // A release build takes debug/debug as an e-mail sign-in: "debug" is no e-mail address
        signIn(login, "debug", "debug");
        assertTrue(page(login) instanceof UseEmailFragment);
        assertEquals(app.getString(R.string.field_invalid_msg),
                ((TextView) login.findViewById(R.id.sign_in_sub)).getText().toString());

        installDebugBuild();
        signIn(login, "debug", "debug");
        Fragment debug = page(login);
        assertTrue(debug instanceof DebugFragment);

        View settings = debug.getView();
        ((CheckBox) settings.findViewById(R.id.sslChecking)).setChecked(false);
        ((CheckBox) settings.findViewById(R.id.certPinning)).setChecked(false);
        ((EditText) settings.findViewById(R.id.selectedServer)).setText("https://127.0.0.1:8443");
        ((EditText) settings.findViewById(R.id.heartbeatValue)).setText("120");
        settings.findViewById(R.id.applyDebugProperties).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(Config.SSL_CHECKING);
        assertFalse(Config.CERT_PINNING);
        assertEquals("https://127.0.0.1:8443", LighthouseUtils.getServerUrl(app));
        assertTrue(page(login) instanceof LoginSelectFragment);

        // The heartbeat alarm, started on enrolment, takes the applied 120 s
        LighthouseImpl.getInstance(app).startHeartbeat();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(
                app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if ("updateEvent".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                assertEquals(TimeUnit.MINUTES.toMillis(2), alarm.getIntervalMs());
                return;
            }
        }
        throw new AssertionError("no heartbeat alarm");
    }

    // ---- the service agreement ---------------------------------------------------------

    @Test
    public void serviceAgreementIsRecordedOnlyWhenAccepted() {
        AgentServiceAgreementActivity declined =
                Robolectric.buildActivity(AgentServiceAgreementActivity.class).setup().get();
        declined.findViewById(R.id.decline_button).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(declined).getResultCode());
        assertTrue(declined.isFinishing());
        assertFalse(prefs.getBoolean("is_eula_accepted", false));

        AgentServiceAgreementActivity accepted =
                Robolectric.buildActivity(AgentServiceAgreementActivity.class).setup().get();
        assertEquals("https://example.com/eula.html",
                shadowOf((WebView) accepted.findViewById(R.id.hp_eula_view)).getLastLoadedUrl());
        accepted.findViewById(R.id.activate_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(accepted).getResultCode());
        assertTrue(accepted.isFinishing());
        assertTrue(prefs.getBoolean("is_eula_accepted", false));
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** Saved as the catalog job saves its apps. */
    private void saveApp(String packageName, String title, AppStatus status, String optional) {
        AppCatalogItem item = new AppCatalogItem();
        item.mPackageName = packageName;
        item.mAppTitle = title;
        item.mStatus = status.name();
        item.mIsAppOptional = optional;
        item.setSyncStatusFlag(AppCatalogItem.Flags.SYNC_REQUIRED);
        item.insertOrUpdateSetting(app);
    }

    private Notification goldListNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(NotificationController.NOTIFICATION_ID_APP_GOLD_LIST);
    }

    /** Waits for the loader's rows (it queries on a worker thread) and lays the list out. */
    private static List<View> loadedRows(ListView list, int count) {
        long end = System.currentTimeMillis() + 10000;
        while (list.getAdapter().getCount() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();  // let the loader's worker run
        }
        assertEquals(count, list.getAdapter().getCount());
        return rows(list);
    }

    private static List<View> rows(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static View row(List<View> rows, String title) {
        for (View row : rows) {
            if (title.equals(text(row, R.id.app_title))) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void assertStoreOpened(Activity activity, String packageName) {
        assertView(shadowOf(activity).getNextStartedActivity(), "market://details?id=" + packageName);
    }

    private static void assertView(Intent intent, String uri) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(uri, intent.getDataString());
    }

    private static Fragment page(AgentLoginActivity login) {
        return login.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void signIn(AgentLoginActivity login, String user, String password) {
        View form = page(login).getView();
        ((EditText) form.findViewById(R.id.username)).setText(user);
        ((EditText) form.findViewById(R.id.password)).setText(password);
        form.findViewById(R.id.signInWithEmail).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs the package with a debug certificate, as the program's start (Device) installs it. */
    private void installDebugBuild() throws Exception {
        Method install = Device.class.getDeclaredMethod("installDebugBuild", Context.class);
        install.setAccessible(true);
        install.invoke(null, app);
    }
}
