/*
 * Shows the gold-list apps in a list fed by a Loader-supplied Cursor, with an app-count badge and
 * a non-cancelable progress dialog while the load runs. onCreate shows the dialog and starts the
 * loader. onLoadFinished hands the cursor to the adapter, dismisses the dialog and posts the
 * count. UI updates for the dialog and badge are sent as messages to mHandler, and the shared
 * AppIconManager is paused, resumed and stopped with the activity lifecycle.
 */
package com.hp.apmagent.activity;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.hp.apmagent.R;
import com.hp.apmagent.adapters.MandatoryAppGoldListAdapter;
import com.hp.apmagent.manager.AppIconManager;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.dmapplib.utils.LogUtil;

/**
 *  Activity class used to show the Apps to install from the gold list.
 */
public class MandatoryAppGoldListActivity extends AbstractActivity {

    private static final String TAG = MandatoryAppGoldListActivity.class.getSimpleName();
    /**
     * messages to indicate that we should show the progress dialog
     */
    private static final int SHOW_PROGRESS_DIALOG = 111;
    /** messages to indicate that we should dismiss the progress dialog */
    private static final int DISMISS_PROGRESS_DIALOG = 112;
    /** UI update types */
    private static final int UPDATE_APP_COUNT = 113;
    /**
     * ID used for Loader to read Gold List apps.
     */
    private static final int LOADER_ID_GOLD_LIST_APPS_LOADER = 1;

    private ListView mGoldListView;
    private ProgressDialog mProgressDialog;

    private MandatoryAppGoldListAdapter mListAdapter;
    private AppIconManager mAppIconManager;
    private TextView mAppCountTextView;
    private Toolbar toolbar;
    private Menu menu;

    /**
     * The handler is created in a field initializer, so it is bound to the looper of the thread
     * that constructs the activity; each message type maps to one UI action.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case UPDATE_APP_COUNT: {

                    int apps = msg.arg1;
                    String appCountString;

                    // Caps the badge text: a count of 42 shows "42", and 150 shows "99+".
                    if (apps > 99) {
                        appCountString = "99+";
                    } else {
                        appCountString = String.valueOf(apps);
                    }

                    mAppCountTextView.setText(appCountString);
                    break;
                }
                case SHOW_PROGRESS_DIALOG: {
                    showProgressDialog();
                    break;
                }
                case DISMISS_PROGRESS_DIALOG: {
                    dismissProgressDialog();
                    break;
                }

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lh_agent_mandatory_app_gold_list);

        toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.app_bar);
        toolbar.setLogo(R.drawable.lh_logo_wide);
        toolbar.setTitle("");
        toolbar.setSubtitle("");

        setSupportActionBar(toolbar);

        mGoldListView = (ListView) findViewById(R.id.gold_list);
        mAppCountTextView = (TextView) findViewById(R.id.app_number);
        mGoldListView.setEmptyView(findViewById(R.id.empty_view));
        mAppIconManager = AppIconManager.createInstance(getApplicationContext());

        mListAdapter = new MandatoryAppGoldListAdapter(this, mAppIconManager);
        mGoldListView.setAdapter(mListAdapter);

        // The dialog is created once and reused; showProgressDialog makes it non-cancelable, so
        // the user cannot dismiss it before loading ends.
        mProgressDialog = new ProgressDialog(this, AlertDialog.THEME_HOLO_LIGHT);
        mProgressDialog.setMessage(getString(R.string.please_wait));
        mHandler.sendEmptyMessage(SHOW_PROGRESS_DIALOG);

        LoaderManager loaderManager = getLoaderManager();
        // Destroying any existing loader first makes initLoader create a fresh one, so the list is
        // re-read rather than taken from a loader retained by an earlier instance.
        loaderManager.destroyLoader(LOADER_ID_GOLD_LIST_APPS_LOADER);
        loaderManager.initLoader(LOADER_ID_GOLD_LIST_APPS_LOADER, null, LOADER_CALLBACKS);
    }

    private void showProgressDialog() {
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    private void dismissProgressDialog() {
        // Guards against a call made before onCreate has created the dialog.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

    }

    @Override
    protected void onPause() {
        // Icon work is paused while the screen is not in the foreground and resumed in onResume.
        mAppIconManager.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        mAppIconManager.resume();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the activity goes away, so it is not left attached to the
        // finishing window.
        dismissProgressDialog();
        mAppIconManager.stop();
        super.onDestroy();
    }

    /*
     * Callbacks for list loader.
     */
    private final LoaderManager.LoaderCallbacks<Cursor> LOADER_CALLBACKS = new LoaderManager.LoaderCallbacks<Cursor>() {
        // initLoader calls this when no loader with this ID exists, which the preceding
        // destroyLoader ensures.
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            LogUtil.d(TAG, "In onCreateLoader to get the data from SQLite db");
            return MandatoryAppGoldListAdapter.createLoader(getApplicationContext());
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            LogUtil.d(TAG, "In onLoadFinished... Populating the goldlist adapter");
            // The adapter switches to the new cursor. The count is posted only for a non-null
            // cursor, so a null result leaves the badge unchanged, but the dialog is still
            // dismissed.
            mListAdapter.swapCursor(cursor);
            mHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
            if (cursor != null) {
                updateAppCount(cursor.getCount());
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Drops the adapter's reference so the released cursor is no longer read.
            mListAdapter.swapCursor(null);
        }
    };


    /**
     * Updates the app count
     *
     * @param appsReadyToInstall
     */
    private void updateAppCount(int appsReadyToInstall) {

        // Message.obtain takes a message from the pool; the count travels in arg1 and is formatted
        // in the handler.
        Message message = Message.obtain();
        message.arg1 = appsReadyToInstall;
        message.what = UPDATE_APP_COUNT;
        mHandler.sendMessage(message);
    }

    /**
     * @return intent for the MandatoryAppGoldListActivity
     */
    public static Intent getMandatoryAppGoldListIntent(Context context) {
        Intent goldListActivityIntent = new Intent(context, MandatoryAppGoldListActivity.class);
        // NEW_TASK allows launching from a context that is not an activity. MULTIPLE_TASK with it
        // lets each launch start a separate task instead of bringing an existing one forward.
        goldListActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        return goldListActivityIntent;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Inflate the menu; this adds items to the action bar if it is present.
        this.menu = menu;
        // The menu is filled only when LighthouseUtils.isDebug reports true; returning false
        // otherwise means no options menu is shown.
        if (LighthouseUtils.isDebug(getApplicationContext())) {
            getMenuInflater().inflate(R.menu.material_test, this.menu);
            // Items 1 and 2 show the server URL and the installed version name as diagnostic
            // entries; onOptionsItemSelected gives them no special handling.
            this.menu.add(Menu.NONE, 1, 1, LighthouseUtils.getServerUrl(getApplicationContext()));
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo;
            try {
                packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
                this.menu.add(Menu.NONE, 2, 2, String.format(getResources().getString(R.string.app_version), packageInfo.versionName));

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        } else
            return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


}
