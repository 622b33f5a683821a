package com.hp.apmagent.activity;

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
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import com.hp.dmapplib.utils.LogUtil;
import com.hp.apmagent.R;
import com.hp.apmagent.adapters.AppGoldListAdapter;
import com.hp.apmagent.manager.AppIconManager;
import com.hp.apmagent.utils.LighthouseUtils;

/**
 * Lists the optional gold-list applications read from the local database through a loader.
 */
public class AppGoldListActivity extends AppCompatActivity {

    //internal message ids
    private static final int DISMISS_PROGRESS_DIALOG = 112;
    /**
     * The same id is used to destroy and then init the loader, so onCreate always starts a fresh
     * load.
     */
    private static final int LOADER_ID_OPTIONAL_GOLD_LIST_APPS_LOADER = 1;
    private static final String TAG = AppGoldListActivity.class.getSimpleName();
    private static final int UPDATE_APP_COUNT = 113;
    private static final int SHOW_PROGRESS_DIALOG = 111;
    //dialog to be shown when processing is taking place and has not finished.
    private ProgressDialog mProgressDialog;

    private AppIconManager mAppIconManager;

    //listView that displays the list of apks
    private ListView mGoldListView;

    //adapter that handles a list of optional application records in a module
    private AppGoldListAdapter mListAdapter;
    //title tool bar for the application
    private Toolbar mTitleToolbar, mToolbar;
    private Menu menu;

    // handler that submits requests to the queue
    private Handler mHandler = new Handler() {

        // The handler is created on the main thread with the activity, so the dialog calls here
        // run on the UI thread.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_PROGRESS_DIALOG:
                    showProgressDialog();
                    break;
                case DISMISS_PROGRESS_DIALOG:
                    dismissProgressDialog();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Loader that will handle the data provided
     * A call back interface that is notified when a particular request has been completed.
     */
    private final LoaderManager.LoaderCallbacks<Cursor> LOADER_CALLACK = new LoaderManager.LoaderCallbacks<Cursor>() {

        // occurs when the loader is created and references the AppGoldListAdapter to create
        // a loader.
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            LogUtil.d(TAG, "In onCreateLoader to get the data from SQLite db");
            // The adapter defines the query; this activity only wires the loader to it.
            return AppGoldListAdapter.createLoader(getApplicationContext());
        }

        /**
         * populate the adapter with the loaded cursor
         */
        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            LogUtil.d(TAG, "In onLoadFinished... Populating the goldlist adapter");
            mListAdapter.swapCursor(cursor);
            //terminate the progress dialog; data has been loaded
            mHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
            //update the number of apps to be installed on the device.
            if (cursor != null) {
                // A null cursor skips the count, but the progress dialog is still dismissed above.
                updateAppCount(cursor.getCount());
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // The adapter must let go of the cursor here because the loader is about to release
            // it.
            LogUtil.d(TAG, "onLoaderReset");
            // clear all data once the loader is reset
            mListAdapter.swapCursor(null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lh_agent_app_gold_list);

        //initialize the title bar
        mTitleToolbar = (Toolbar) findViewById(R.id.app_bar_title);
        mTitleToolbar.setLogo(R.drawable.lh_logo_wide);

        //initialize the application tool bar
        mToolbar =
                (Toolbar) findViewById(R.id.app_bar);
        mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.primaryColorDark));
        mToolbar.setTitle(getResources().getString(R.string.login_activity_actionbar_app_cataolog));
        setSupportActionBar(mToolbar);


        // setSupportActionBar was just called, so getSupportActionBar is not null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // initializing list view and setting it's empty view (view that is represented when list is empty)
        mGoldListView = (ListView) findViewById(R.id.gold_list);
        mGoldListView.setEmptyView(findViewById(R.id.empty_view));

        //manager that handles the application icons
        mAppIconManager = AppIconManager.createInstance(getApplicationContext());

        //initialize the list adapter
        mListAdapter = new AppGoldListAdapter(this, mAppIconManager);

        //set the view to handle the list
        mGoldListView.setAdapter(mListAdapter);

        //initialize the progress dialog
        mProgressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
        // SHOW is queued before the loader starts, so the DISMISS sent from onLoadFinished always
        // arrives after it in the same queue.
        mProgressDialog.setMessage(getString(R.string.please_wait));
        //send result to handler based on thread who created it.
        mHandler.sendEmptyMessage(SHOW_PROGRESS_DIALOG);

        //initialize the loader to handle retrieving data
        LoaderManager loaderManager = getLoaderManager();
        //destroy any existing data loaders
        loaderManager.destroyLoader(LOADER_ID_OPTIONAL_GOLD_LIST_APPS_LOADER);
        //LOADER_CALLACK is notified when the load has completed
        loaderManager.initLoader(LOADER_ID_OPTIONAL_GOLD_LIST_APPS_LOADER, null, LOADER_CALLACK);

        // The toolbar's up arrow behaves like the back key.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    /**
     * Returns an intent for this class.
     *
     * @param context the context to create the intent with
     * @return the intent for this class
     */
    public static Intent getAppGoldListIntent(Context context) {
        // NEW_TASK allows starting from a non-activity context. Together with MULTIPLE_TASK, each
        // call opens a separate task.
        Intent appGoldListIntent = new Intent(context, AppGoldListActivity.class);
        appGoldListIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        return appGoldListIntent;
    }

    /**
     * A procedure for displaying progress dialog
     */
    private void showProgressDialog() {
        //take whatever action we want to when processing is going on
        mProgressDialog.setCancelable(false);
        // The dialog cannot be cancelled, so it stays until the load finishes or the activity is
        // destroyed.
        mProgressDialog.show();
    }

    /**
     * A procedure for dismissing progress dialog
     */
    private void dismissProgressDialog() {
        // Also called from onDestroy, where the dialog may already be gone.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * pause the activity
     */
    @Override
    protected void onPause() {
        mAppIconManager.pause();
        super.onPause();
    }

    /**
     * when the activity returns
     */
    @Override
    protected void onResume() {
        mAppIconManager.resume();
        super.onResume();
    }

    /**
     * kill activity
     */
    @Override
    protected void onDestroy() {
        // The dialog is dismissed before destruction so its window does not outlive the activity.
        dismissProgressDialog();
        mAppIconManager.stop();
        super.onDestroy();
    }

    /**
     * Procedure that sends the number of applications to install if any
     */
    private void updateAppCount(int appsReadyToInstall) {
        //create a message to send out
        Message message = Message.obtain();
        //associate arg1 value to int that represents the number of appReady to installed
        message.arg1 = appsReadyToInstall;
        //handler to send off the message
        message.what = UPDATE_APP_COUNT;
        mHandler.sendMessage(message);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        // Returning false outside debug builds means no options menu is shown at all.
        menu = optionsMenu;
        //check if application is in debug mode
        if (LighthouseUtils.isDebug(getApplicationContext())) {
            // do debug mode specific things here
            getMenuInflater().inflate(R.menu.material_test, menu);

            //get the url
            menu.add(0, 1, 1, LighthouseUtils.getServerUrl(getApplicationContext()));
            PackageManager manager = getPackageManager();
            //create info for the application with version number
            PackageInfo info;
            try {
                //get associated info for the version of the apk
                info = manager.getPackageInfo(getPackageName(), 0);
                //update the menu with the version number of the app
                menu.add(0, 2, 2, String.format(getResources().getString(R.string.app_version),
                        info.versionName));
            } catch (PackageManager.NameNotFoundException e) {
                // Without package info only the version item is left out; the menu is still shown.
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }
}
