/*
 * Shows the user what the current device policy demands of an unlock password and offers a button
 * to set a new one. onCreate sets up the toolbar, fetches the DevicePolicyManager and builds the
 * bullet list of requirements once from the admin component's policy values. onResume hides that
 * list when DPMUtils reports no complex password, and it wires the button. The button hands off to
 * SecurityPolicy to change the lock password and then closes the screen. In debug builds the
 * overflow menu also shows the server URL and the app version.
 */
package com.hp.lhagent.activity;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hp.dmapplib.utils.LogUtil;
import com.hp.dmapplib.utils.MDMException;
import com.hp.lhagent.LighthouseApplication;
import com.hp.lhagent.R;
import com.hp.lhagent.security.SecurityPolicy;
import com.hp.lhagent.utils.DPMUtils;
import com.hp.lhagent.utils.LighthouseUtils;

import java.util.ArrayList;

public class AgentDeviceUnlockInstructionsActivity extends AbstractActivity
{

    private static String TAG = AgentDeviceUnlockInstructionsActivity.class.getSimpleName();

    private ComponentName deviceAdmin;
    private TextView pass_requirements_header;
    private RelativeLayout requirementsLayout;
    private Button changePassword;
    private DevicePolicyManager dpm;
    private ListView password_requirements_list;
    private Toolbar toolbar;
    private Menu menu;

    /**
     * Shared click handler attached in onResume. The screen finishes only when
     * changeAdminLockPassword returns without an MDMException; otherwise the error is logged and
     * the user stays on this screen.
     */
    View.OnClickListener launchChangePassword = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            try
            {
                SecurityPolicy.getInstance(AgentDeviceUnlockInstructionsActivity.this).changeAdminLockPassword();
                finish();
            } catch (MDMException e)
            {
                LogUtil.e(TAG, "MDMException caught: ", e);
            }
        }
    };

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password);
        // The admin component must be read before createPasswordRequirements runs below, since
        // every per-admin policy query takes it as its argument.
        deviceAdmin = LighthouseApplication.sDeviceAdmin;

        // Find the toolbar view by its ID
        toolbar = (Toolbar) findViewById(R.id.app_bar);

        // Sets the Toolbar to act as the ActionBar
        toolbar.setLogo(R.drawable.lh_logo_wide);
        // An empty title and subtitle leave only the wide logo visible in the bar.
        toolbar.setTitle("");
        toolbar.setSubtitle("");
        setSupportActionBar(toolbar);

        dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        password_requirements_list = (ListView) findViewById(R.id.password_requirements_list);
        // The requirement list is built only here, after dpm is assigned, so onResume does not
        // rebuild its text.
        password_requirements_list.setAdapter(new ArrayAdapter<String>(this, R.layout.change_password_list_item, createPasswordRequirements()));
        pass_requirements_header = (TextView) findViewById(R.id.password_requirement_header);
        requirementsLayout = (RelativeLayout) findViewById(R.id.requirements_layout);
        changePassword = (Button) findViewById(R.id.launch_password);
    }

    @Override public void onResume()
    {
        super.onResume();
        // Re-read from the shared application field on every resume. Only the visibility check
        // below runs again; the list text stays as built in onCreate.
        deviceAdmin = LighthouseApplication.sDeviceAdmin;
        //If password is "PIN" or "Swipe" we don't need to show passwod requirements
        if (!DPMUtils.hasComplexPassword(getApplicationContext()))
        {
            requirementsLayout.setVisibility(View.GONE);
        }

        //Launch change unlock password prompt
        changePassword.setOnClickListener(launchChangePassword);
    }

    /**
     * Builds the text lines for the requirement list, each prefixed with the bullet string. The
     * first line gives the length range, the next describes the required character classes, and
     * optional history and wipe-on-failure notices follow.
     */
    private ArrayList<String> createPasswordRequirements()
    {
        //Get Bullet character
        String bullet = getResources().getString(R.string.bullet);
        int minPassLength;
        //If minLength is 0(i.e No restriction in password length) set it to 1.
        if (dpm.getPasswordMinimumLength(deviceAdmin) == 0)
        {
            minPassLength = 1;
        } else
        {
            // The minimum is queried a second time rather than reused. A minimum of 6 passes
            // through unchanged, while 0 took the branch above and is shown as 1.
            minPassLength = dpm.getPasswordMinimumLength(deviceAdmin);
        }
        // The maximum is looked up for the unspecified quality constant, not for the admin
        // component, so it gives the platform's length ceiling for that quality.
        int maxPassLength = dpm.getPasswordMaximumLength(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);

        // These counts feed only the debug log below. The character-class flags that follow query
        // the policy again.
        int minSymbols = dpm.getPasswordMinimumSymbols(deviceAdmin);
        int minNumbers = dpm.getPasswordMinimumNumeric(deviceAdmin);
        int passwordHistory = dpm.getPasswordHistoryLength(deviceAdmin);
        int failedAttempts = dpm.getMaximumFailedPasswordsForWipe(deviceAdmin);

        LogUtil.d(TAG, "minPassLEngth: " + minPassLength + "\n" + "maxPassLength: " + maxPassLength + "\n" +
                       "minSymbols: " + minSymbols + "\n" + "minNumbers: " + minNumbers + "\n" +
                       "passwordHistory: " + passwordHistory + "\n" + "failedAttempts: " + failedAttempts);

        ArrayList<String> password_requirements = new ArrayList<String>();
        password_requirements.add(bullet + " " + String
                        .format(getResources().getString(R.string.minimum_password_length), minPassLength, maxPassLength));

        //Check to see which character sets are required and add appropriate string.
        boolean requireLetters = dpm.getPasswordMinimumLetters(deviceAdmin) > 0;
        boolean requireNumbers = dpm.getPasswordMinimumNumeric(deviceAdmin) > 0;
        boolean requireSymbols = dpm.getPasswordMinimumSymbols(deviceAdmin) > 0;

        // The seven branches cover each non-empty combination of the three flags exactly once, so
        // the final else is reached only when none is required. Example: letters and symbols
        // required but not numbers fails the first two tests and matches the third, which adds the
        // letters-and-symbols line. The non-short-circuit & on booleans gives the same result as
        // && here.
        if (requireLetters & requireNumbers & requireSymbols)
        {
            LogUtil.d(TAG, "Password requires letters, Symbols, and numbers");
            password_requirements.add(bullet + " " + getResources().getString(R.string.password_require_all));
        } else if (!requireSymbols & (requireLetters & requireNumbers))
        {
            LogUtil.d(TAG, "Password requires letters, and numbers but not symbols");
            password_requirements.add(bullet + " " + getResources().getString(R.string.password_require_number));
        } else if (!requireNumbers & requireLetters & requireSymbols)
        {
            LogUtil.d(TAG, "Password requires letters and symbols but not numbers");
            password_requirements.add(bullet + " " + getResources().getString(R.string.password_require_symbol));
        } else if (!requireSymbols & (requireLetters & !requireNumbers))
        {
            LogUtil.d(TAG, "Password requires letters but not numbers or symbols");
            password_requirements.add(bullet + " " + getResources().getString(R.string.password_require_only_letters));
        } else if (!requireSymbols & (requireNumbers & !requireLetters))
        {
            LogUtil.d(TAG, "Password requires numbers but not letters or symbols");
            password_requirements.add(bullet + " " + getResources().getString(R.string.password_require_only_number));
        } else if (!requireLetters & requireNumbers & requireSymbols)
        {
            LogUtil.d(TAG, "Password requires numbers and symbols but not letters");
            password_requirements.add(bullet + " " +
                                      getResources().getString(R.string.password_require_only_number_and_symbol));
        } else if (!requireNumbers & (requireSymbols & !requireLetters))
        {
            LogUtil.d(TAG, "Password requires symbols but not letters or numbers");
            password_requirements.add(bullet + " " + getResources().getString(R.string.password_require_only_symbol));
        } else
        {
            LogUtil.d(TAG, "Password has no restrictions");
            password_requirements.add(bullet + " " + getResources().getString(R.string.password_may_include_all));
        }

        //If password history is set tell the user they won't be able to change their password to a previous password.
        if (passwordHistory > 0)
        {

            // A history length of 0 means no reuse restriction, so no line is added.
            password_requirements.add(bullet + " " + getResources().getString(R.string.password_history));
        }

        //If failed unlock attempts is set (> 0) then show number of allowed failed attempts notice
        if (failedAttempts > 0)
        {
            // The allowed failed-attempt count fills the format placeholder; for example, a policy
            // of 10 attempts yields the notice formatted with 10.
            password_requirements.add(bullet + " " + String
                            .format(getResources().getString(R.string.failed_unlocks_notice), failedAttempts));
        }

        LogUtil.d(TAG, "password_requirement_strings: " + password_requirements.toString());

        return password_requirements;
    }
    /**
     * The menu appears only in debug builds; otherwise returning false shows no menu at all. The
     * extra items use ids 1 and 2 in order 1 and 2, server URL first and then the app version.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        boolean result = false;
        menu = optionsMenu;
        if (LighthouseUtils.isDebug(getApplicationContext())) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.material_test, menu);
            //Show current server URL in overflow menu
            menu.add(0, 1, 1, LighthouseUtils.getServerUrl(getApplicationContext()));
            PackageManager manager = this.getPackageManager();
            PackageInfo info = null;
            try {
                info = manager.getPackageInfo(this.getPackageName(), 0);
                // If the package lookup fails, the version item is skipped but the menu is still
                // shown with the server URL.
                menu.add(0,2,2, String.format(this.getResources().getString(R.string.app_version), info.versionName));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            result = true;
        }
        return result;
    }

    /**
     * No item is handled here; every selection, including the two debug info items, goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // Handle presses on the action bar items
        switch (menuItem.getItemId()) {
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }
}
