/*
 * Shows the device's current password policy as bulleted lines and offers a button that asks
 * SecurityPolicy to change the admin lock password. onCreate reads the limits set for the admin
 * component held in LighthouseApplication.sDeviceAdmin from DevicePolicyManager and builds the
 * list once. onResume hides the list when DPMUtils.hasComplexPassword reports false and wires the
 * button, which closes the screen after a successful change. In debug builds the options menu also
 * lists the server URL and the app version.
 */
package com.hp.apmagent.activity;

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

import com.hp.apmagent.LighthouseApplication;
import com.hp.apmagent.R;
import com.hp.apmagent.security.SecurityPolicy;
import com.hp.apmagent.utils.DPMUtils;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.dmapplib.utils.LogUtil;
import com.hp.dmapplib.utils.MDMException;

import java.util.ArrayList;

@Deprecated
public class AgentDeviceUnlockInstructionsActivity extends AbstractActivity {

    private static String TAG = AgentDeviceUnlockInstructionsActivity.class.getSimpleName();
    /**
     * Admin component whose policy values are read; taken from LighthouseApplication.sDeviceAdmin
     * in both onCreate and onResume.
     */
    private ComponentName deviceAdmin;
    private DevicePolicyManager dpm;
    private ListView password_requirements_list;
    private TextView pass_requirements_header;
    private Button changePassword;
    private RelativeLayout requirementsLayout;
    private Menu menu;
    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password);
		// This and the DevicePolicyManager lookup below must run before the adapter is built,
		// because every policy query in createPasswordRequirements passes this component.
		deviceAdmin = LighthouseApplication.sDeviceAdmin;
        // Initialize Toolbar and set logo on it
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setLogo(R.drawable.lh_logo_wide);
        toolbar.setTitle("");
        toolbar.setSubtitle("");
        setSupportActionBar(toolbar);

        dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        password_requirements_list = (ListView) findViewById(R.id.password_requirements_list);
        // The list is built only here, so policy changes made while the activity stays alive
        // appear only after it is recreated.
        password_requirements_list.setAdapter(
                new ArrayAdapter(this, R.layout.change_password_list_item, createPasswordRequirements()));
        pass_requirements_header = (TextView) findViewById(R.id.password_requirement_header);
        requirementsLayout = (RelativeLayout) findViewById(R.id.requirements_layout);
        changePassword = (Button) findViewById(R.id.launch_password);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume, though the list was already built from the value read in
        // onCreate.
        deviceAdmin = LighthouseApplication.sDeviceAdmin;
        // Nothing here makes the block visible again, so once hidden it stays hidden until the
        // activity is recreated.
        if (!DPMUtils.hasComplexPassword(getApplicationContext())) {
            requirementsLayout.setVisibility(View.GONE);
        }
        // Reassigns the same listener instance on each resume.
        changePassword.setOnClickListener(launchChangePassword);

    }

    /**
     * Closes the screen only if changeAdminLockPassword returns without an MDMException; on
     * failure the error is logged and the user stays on this screen.
     */
    View.OnClickListener launchChangePassword = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            try {
                SecurityPolicy.getInstance(AgentDeviceUnlockInstructionsActivity.this).changeAdminLockPassword();
                finish();
            } catch (MDMException e) {
                LogUtil.e(TAG, "MDMException caught: ", e);
            }

        }
    };

    /**
     * Creates strings from password policy values.
     * @return The strings that contain the requirements imposed on passwords for this device.
     */
    private ArrayList<String> createPasswordRequirements() {
        String bullet = getResources().getString(R.string.bullet);

        int minPassLength;
        // A policy minimum of 0 means no minimum and is shown as 1: no policy gives a lower bound
        // of 1, while a policy of 6 gives 6.
        if(dpm.getPasswordMinimumLength(deviceAdmin) == 0) {
            minPassLength = 1;
        } else {
            minPassLength = dpm.getPasswordMinimumLength(deviceAdmin);
        }
        // This call takes a quality constant instead of the admin component and returns the
        // longest password the platform supports for unspecified quality, used as the upper bound
        // of the length line.
        int maxPassLength = dpm.getPasswordMaximumLength(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);

        // These two values are only logged; the flags below query the policy again.
        int minSymbols = dpm.getPasswordMinimumSymbols(deviceAdmin);
        int minNumbers = dpm.getPasswordMinimumNumeric(deviceAdmin);


        int passwordHistory = dpm.getPasswordHistoryLength(deviceAdmin);
        // Number of failed unlocks before a wipe; 0 means no limit and drops the notice line.
        int failedAttempts = dpm.getMaximumFailedPasswordsForWipe(deviceAdmin);
        LogUtil.d(TAG, "minPassLEngth: " + minPassLength +"\n" +
                "maxPassLength: " + maxPassLength +"\n" +
                "minSymbols: " + minSymbols +"\n" +
                "minNumbers: " + minNumbers +"\n" +
                "passwordHistory: " + passwordHistory +"\n" +
                "failedAttempts: " + failedAttempts);

        ArrayList<String> password_requirements =  new ArrayList<String>();
        // The length line is always first, for example a minimum of 6 and a maximum of 16
        // formatted into minimum_password_length.
        password_requirements.add(bullet + " " + String.format(getResources().getString(R.string.minimum_password_length),minPassLength, maxPassLength));
        // Each flag is true when the policy demands at least one character of that class.
        boolean requireLetters;
        if(dpm.getPasswordMinimumLetters(deviceAdmin) > 0) {
            requireLetters = true;
        } else {
            requireLetters = false;
        }
        boolean requireNumbers;
        if(dpm.getPasswordMinimumNumeric(deviceAdmin) > 0) {
            requireNumbers = true;
        } else{
            requireNumbers = false;
        }
        boolean requireSymbols;
        if(dpm.getPasswordMinimumSymbols(deviceAdmin) > 0) {
            requireSymbols = true;
        } else {
            requireSymbols = false;
        }
        // Three flags give eight combinations, and each gets exactly one line. The seven named
        // branches cover every case that requires something, and the final else covers none. For
        // example, letters 2, numbers 1 and symbols 0 pick password_require_number.
        if(requireLetters & requireNumbers & requireSymbols) {LogUtil.d(TAG, "Password requires letters, Symbols, and numbers");
            password_requirements.add(bullet + " " + getResources().getString(R.string.password_require_all));
        } else if((requireNumbers & requireLetters)&!requireSymbols){LogUtil.d(TAG, "Password requires letters, and numbers but not symbols");
            password_requirements.add(bullet + " " + getResources().getString(R.string.password_require_number));
        } else if(requireLetters & requireSymbols & !requireNumbers) {LogUtil.d(TAG, "Password requires letters and symbols but not numbers");
            password_requirements.add(bullet + " " + getResources().getString(R.string.password_require_symbol));
        } else if(requireLetters & !requireNumbers & !requireSymbols){LogUtil.d(TAG, "Password requires letters but not numbers or symbols");
            password_requirements.add(bullet + " " + getResources().getString(R.string.password_require_only_letters));
        } else if(requireNumbers & !requireLetters & !requireSymbols){LogUtil.d(TAG, "Password requires numbers but not letters or symbols");
            password_requirements.add(bullet + " " + getResources().getString(R.string.password_require_only_number));
        } else if(requireNumbers & requireSymbols & !requireLetters){LogUtil.d(TAG, "Password requires numbers and symbols but not letters");
            password_requirements.add(bullet + " " + getResources().getString(R.string.password_require_only_number_and_symbol));
        } else if(requireSymbols & !requireLetters & !requireNumbers){LogUtil.d(TAG, "Password requires symbols but not letters or numbers");
            password_requirements.add(bullet + " " + getResources().getString(R.string.password_require_only_symbol));
        } else {LogUtil.d(TAG, "Password has no restrictions");
            password_requirements.add(bullet + " " + getResources().getString(R.string.password_may_include_all));
        }

        // Any nonzero history length adds only a generic notice; the length itself is not shown.
        if(passwordHistory > 0) {
            password_requirements.add(bullet + " " + getResources().getString(R.string.password_history));
        }

        // A wipe limit of 10, for example, is formatted into failed_unlocks_notice as 10.
        if(failedAttempts > 0) {
            password_requirements.add(bullet + " " + String.format(getResources().getString(R.string.failed_unlocks_notice), failedAttempts));
        }

        LogUtil.d(TAG, "password_requirement_strings: " + password_requirements.toString());
        return password_requirements;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        // Returning false stops the options menu from being shown, so non-debug builds get no
        // menu.
        boolean result = true;
        menu = optionsMenu;

        if(LighthouseUtils.isDebug(getApplicationContext())){

            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.material_test, menu);
            // Adds the server URL with id Menu.FIRST, then the version with Menu.FIRST + 1, after
            // the items inflated from material_test.
            menu.add(Menu.NONE, Menu.FIRST, Menu.FIRST, LighthouseUtils.getServerUrl(getApplicationContext()));
            final PackageManager manager = this.getPackageManager();
            PackageInfo info;
            try {
                info = manager.getPackageInfo(this.getPackageName(), 0);
                menu.add(Menu.NONE, Menu.FIRST + 1, Menu.FIRST + 1,String.format(getResources().getString(R.string.app_version),info.versionName));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

        } else {
            result = false;
        }

        return result;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
