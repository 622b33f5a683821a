/*
 * Shows a list of apps read from the local database through a Loader, with a count badge and a
 * blocking progress dialog while loading. onCreate posts a show-dialog message to mHandler and
 * then starts the loader. When the loader delivers a cursor, the adapter takes it, the dialog is
 * dismissed, and the row count is sent back through mHandler to update the badge. All dialog and
 * badge changes go through mHandler, so they run on the thread that created the activity. The app
 * icon manager follows the activity's pause, resume and destroy calls.
 */
package com.hp.lhagent.activity;

import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import com.hp.dmapplib.utils.LogUtil;
import com.hp.lhagent.R;
import com.hp.lhagent.adapters.MandatoryAppGoldListAdapter;
import com.hp.lhagent.manager.AppIconManager;
import com.hp.lhagent.utils.LighthouseUtils;

public class MandatoryAppGoldListActivity extends AbstractActivity

{
    private static final String TAG = MandatoryAppGoldListActivity.class.getSimpleName();

    private static final int LOADER_ID_GOLD_LIST_APPS_LOADER = 1;

    private ListView mGoldListView;
    private TextView mAppCountTextView;

    private MandatoryAppGoldListAdapter mListAdapter;
    private AppIconManager mAppIconManager;

    private Menu menu;
    // Lighhouse tool bar
    private Toolbar toolbar;

    /**
     * Message what-codes handled by mHandler's switch; any other code is ignored there.
     */
    private static final int UPDATE_APP_COUNT = 113;

    private static final int SHOW_PROGRESS_DIALOG = 111;
    private static final int DISMISS_PROGRESS_DIALOG = 112;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lh_agent_mandatory_app_gold_list);
        // Set support action bar.
        toolbar = (Toolbar) findViewById(R.id.app_bar);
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
        mProgressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
        mProgressDialog.setMessage(getString(R.string.please_wait));
        // Queued before the loader starts, so in the same first-in-first-out queue it is handled
        // ahead of the dismiss message that onLoadFinished sends later.
        mHandler.sendEmptyMessage(SHOW_PROGRESS_DIALOG);
        // Loading app list
        LoaderManager loaderManager = getLoaderManager();
        // initLoader reuses an existing loader with the same id and its old data. Destroying it
        // first makes onCreateLoader run again, so the list is read fresh on each creation.
        loaderManager.destroyLoader(LOADER_ID_GOLD_LIST_APPS_LOADER);
        loaderManager.initLoader(LOADER_ID_GOLD_LIST_APPS_LOADER, null, LOADER_CALLBACKS);
    }

    /*
        * Shows progress
        */
    private void showProgressDialog() {
        // Non-cancelable so back cannot close it while loading; only DISMISS_PROGRESS_DIALOG or
        // onDestroy closes it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /*
    * Dismisses progress dialog.
    */
    private void dismissProgressDialog() {
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
    }

    @Override
    protected void onPause() {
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
        // Dismissing here keeps a shown dialog from outliving the activity window it is attached
        // to.
        dismissProgressDialog();
        mAppIconManager.stop();
        super.onDestroy();
    }

    /**
     * Field initializers run when the activity is constructed, so these callbacks and mHandler
     * exist before onCreate uses them.
     */
    private final LoaderManager.LoaderCallbacks<Cursor> LOADER_CALLBACKS = new
            LoaderManager.LoaderCallbacks<Cursor>() {

                @Override
                public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                    LogUtil.d(TAG, "In onCreateLoader to get the data from SQLite db");
                    return MandatoryAppGoldListAdapter.createLoader(getApplicationContext());
                }

                @Override
                public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                    LogUtil.d(TAG, "In onLoadFinished... Populating the goldlist adapter");
                    // The adapter receives the cursor before the dialog closes, so the list is
                    // filled when it becomes visible. A null cursor still closes the dialog but
                    // leaves the badge unchanged.
                    mListAdapter.swapCursor(cursor);
                    mHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
                    if (cursor != null) {
                        updateAppCount(cursor.getCount());
                    }
                }

                @Override
                public void onLoaderReset(Loader<Cursor> loader) {
                    // Dropping the cursor stops the adapter from reading one the loader is about
                    // to release.
                    mListAdapter.swapCursor(null);
                }

            };


    //Message handling of activity class
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case UPDATE_APP_COUNT:
                    int apps = msg.arg1;
                    String appCountString;
                    // Caps the badge text at three characters: 42 shows "42", while 100 or 120
                    // shows "99+".
                    if (apps > 99) {
                        appCountString = "99+";
                    } else {
                        appCountString = String.valueOf(apps);
                    }
                    mAppCountTextView.setText(appCountString);
                    break;
                case SHOW_PROGRESS_DIALOG:
                    showProgressDialog();
                    break;
                case DISMISS_PROGRESS_DIALOG:
                    dismissProgressDialog();
                    break;
            }
        }

        ;
    };

    /**
     * The count travels in arg1 of a pooled Message rather than being set directly, keeping every
     * badge update on the handler's thread.
     */
    private void updateAppCount(int appsReadyToInstall) {
        Message message = Message.obtain();
        message.arg1 = appsReadyToInstall;
        message.what = UPDATE_APP_COUNT;
        mHandler.sendMessage(message);
    }

    public static android.content.Intent getMandatoryAppGoldListIntent(android.content.Context context) {
        android.content.Intent intent = new android.content.Intent(context, MandatoryAppGoldListActivity.class);
        // NEW_TASK lets a non-activity context start this screen. CLEAR_TASK removes any
        // activities already in that task, so this screen becomes its root with nothing beneath it
        // to go back to.
        intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        boolean value = true;
        this.menu = menu;
        // Only debug builds get a menu; returning false otherwise means no options menu is shown.
        if (LighthouseUtils.isDebug(getApplicationContext())) {
            getMenuInflater().inflate(R.menu.material_test, menu);
            // Info-only items: id 1 shows the server URL and id 2 the installed version name. If
            // the package lookup fails, the version item is left out.
            menu.add(0, 1, 1, LighthouseUtils.getServerUrl(getApplicationContext()));
            android.content.pm.PackageManager packageManager = getPackageManager();
            try {
                android.content.pm.PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
                menu.add(0, 2, 2, String.format(getResources().getString(R.string.app_version), packageInfo.versionName));
            } catch (PackageManager.NameNotFoundException nameNotFoundExp) {
                nameNotFoundExp.printStackTrace();
            }
        } else {
            value = false;
        }
        return value;
    }


    /**
     * Defers to the base class; the debug items get no handling of their own here.
     */
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
       return super.onOptionsItemSelected(item);
    }
}
