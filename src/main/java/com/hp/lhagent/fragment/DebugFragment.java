/*
 * Debug settings screen that loads the agent's current configuration into checkboxes and text
 * fields and writes changes back. Checkbox toggles write through at once, either to static fields
 * on Config or through LighthouseUtils setters using mContext. The server URL, grace period,
 * app-utilization period and the three timer fields are applied only when the apply button is
 * pressed, after which the screen closes with a back press. The server field can be typed or
 * filled from a spinner of preset environments. mContext is set in onAttach and cleared in
 * onDetach, and mMenu is captured in onCreateOptionsMenu so the apply handler can retitle a menu
 * item.
 */
package com.hp.lhagent.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.hp.dmapplib.utils.LogUtil;
import com.hp.lhagent.R;
import com.hp.lhagent.data.security.KeyStoreUtils;
import com.hp.lhagent.utils.Config;
import com.hp.lhagent.utils.LighthouseUtils;

import java.util.ArrayList;
import java.util.List;

public class DebugFragment extends Fragment {
    private static final String TAG = DebugFragment.class.getName();
    /**
     * Captured in onCreateOptionsMenu; the apply handler reads it to retitle a menu item with the
     * new server.
     */
    private Menu mMenu;
    /**
     * Host activity while attached and null after onDetach; every LighthouseUtils read and write
     * below goes through it.
     */
    private Context mContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so onCreateOptionsMenu is called for this fragment and mMenu gets set.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.debug_fragment, container, false);

        CheckBox showAAD = (CheckBox) view.findViewById(R.id.showAAD);
        CheckBox sslChecking = (CheckBox) view.findViewById(R.id.sslChecking);
        CheckBox certPinning = (CheckBox) view.findViewById(R.id.certPinning);
        CheckBox enableSelection = (CheckBox) view.findViewById(R.id.server);
        CheckBox useRDC = (CheckBox) view.findViewById(R.id.useRDC);
        CheckBox optionalAppsCheck = (CheckBox) view.findViewById(R.id.optionalAppsCheck);
        CheckBox unEnrollOnGracePeriodExceededEnabled = (CheckBox) view.findViewById(R.id.unEnrollOnGracePeriodExceededEnabled);
        CheckBox submitCaseEnabled = (CheckBox) view.findViewById(R.id.submitCaseEnabled);
        CheckBox generateUniqueDeviceId = (CheckBox) view.findViewById(R.id.generateUniqueDeviceId);
        CheckBox appUtilEnabled = (CheckBox) view.findViewById(R.id.appUtilEnabled);

        EditText selectedServer = (EditText) view.findViewById(R.id.selectedServer);
        EditText heartBeat = (EditText) view.findViewById(R.id.heartbeatValue);
        EditText jobPolling = (EditText) view.findViewById(R.id.jobPollingValue);
        EditText policyCheck = (EditText) view.findViewById(R.id.policyCheckValue);
        final Spinner serverSpinner = (Spinner) view.findViewById(R.id.serverSelectionList);

        Button writeDebugProperties = (Button) view.findViewById(R.id.applyDebugProperties);
        Button cancelDebug = (Button) view.findViewById(R.id.cancelDebug);

        final EditText unenrollmentGracePeriodEditTxt = (EditText) view.findViewById(R.id.unerollmentGracePeriod);
        final EditText appUtilTimePeriodEditTxt = (EditText) view.findViewById(R.id.appUtilTimePeriod);

        // Set hint for unenrollmentGracePeriodEditTxt which displays Config values (Config.UN_ENROLL_GRACE_PERIOD)
        unenrollmentGracePeriodEditTxt.setHint("Unenroll Grace Period in Mins " + "(Default " + Config.UN_ENROLL_GRACE_PERIOD + " mins)");

        // The heartbeat, job polling and policy hints show the Config value multiplied by 60; the
        // apply handler divides the entered number by 60 before storing it, so both sides use the
        // same unit.
        heartBeat.setHint(String.format(getResources().getString(R.string.debug_mode_heartbeat_field_hint), Config.SERVER_HEARTBEAT_TIMEOUT * 60));

        jobPolling.setHint(String.format(getResources().getString(R.string.debug_mode_jobpolling_field_hint), Config.JOB_POLLING_CHECK_TIMER_ALARM * 60));

        policyCheck.setHint(String.format(getResources().getString(R.string.debug_mode_policy_field_hint), Config.POLICY_CHECK_TIMER_ALARM * 60));

        // Fills the spinner with four preset labels, each of the form NAME - URL.
        serverSpinner.setAdapter(populateSpinner());
        serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String selectedItem = parent.getItemAtPosition(pos).toString();
                String selectedServerName;
                // Labels are matched by substring: DEV, QA and PREPROD each map to their own
                // server, and PRODUCTION or any other label falls to the last branch. Every branch
                // gives a non-empty URL, which is copied into the server field.
                if (selectedItem.contains("DEV")) {
                    selectedServerName = "https://regression.vendor.example";
                } else if (selectedItem.contains("QA")) {
                    selectedServerName = "https://daily.vendor.example";
                } else if (selectedItem.contains("PREPROD")) {
                    selectedServerName = "https://stabling.vendor.example";
                } else {
                    selectedServerName = "https://www.vendor.example";
                }
                if (!TextUtils.isEmpty(selectedServerName)) {
                    selectedServer.setText(selectedServerName);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        /**
         * SSL Check whether to do or not do
         */
        sslChecking.setChecked(Config.SSL_CHECKING);
        // Each checkbox gets its current value before its listener is attached, so filling the
        // screen fires no write. After that each toggle changes the static Config field
        // immediately, and Cancel does not undo it because Cancel only presses back.
        sslChecking.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Config.SSL_CHECKING = isChecked;
            }
        });

        /**
         * Certificate pinning whether to do or not do
         */
        certPinning.setChecked(Config.CERT_PINNING);
        certPinning.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Config.CERT_PINNING = isChecked;
            }
        });

        /**
         * Whether to allow AAD button to be enabled
         */
        showAAD.setChecked(Config.USE_AAD);
        showAAD.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Config.USE_AAD = isChecked;
            }
        });

        /**
         * Whether to allow RDC button to be enabled
         */
        useRDC.setChecked(Config.USE_RDC);
        useRDC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Config.USE_RDC = isChecked;
            }
        });

        /**
         * Handling list of servers and text field interactivity.
         */
        enableSelection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked shows the preset list and locks manual entry, so the server comes from
                // the spinner. Unchecked hides the list, unlocks the field and clears it, so apply
                // would save an empty string unless a URL is typed.
                if (isChecked) {
                    serverSpinner.setVisibility(View.VISIBLE);
                    selectedServer.setEnabled(false);
                } else {
                    serverSpinner.setVisibility(View.GONE);
                    selectedServer.setEnabled(true);
                    selectedServer.setText("");
                }
            }
        });

        /**
         * Check for optional apps and whether need to hide or show.
         */
        optionalAppsCheck.setChecked(LighthouseUtils.isOptionalAppsEnabled(mContext));
        // Unlike the Config toggles above, these feature flags are read and written through
        // LighthouseUtils with mContext rather than held in static fields.
        optionalAppsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LighthouseUtils.setOptionalAppsEnabled(mContext, isChecked);
            }
        });

        /**
         * Check enabling unenroll_on_grace_period_exceeded feature when grace period exceeded
         */
        unEnrollOnGracePeriodExceededEnabled.setChecked(LighthouseUtils.isUnEnrollONGracePeriodExceededEnabled(mContext));
        unEnrollOnGracePeriodExceededEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LighthouseUtils.setUnEnrollONGracePeriodFeatureToggle(mContext, isChecked);
            }
        });

        /**
         * Check enabling submit_case feature
         */
        submitCaseEnabled.setChecked(LighthouseUtils.isSubmitCaseEnabled(mContext));
        submitCaseEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LighthouseUtils.setSubmitCaseEnabled(mContext, isChecked);
            }
        });

        /**
         * Check enabling generate unique deviceId feature
         */
        generateUniqueDeviceId.setChecked(LighthouseUtils.isGenerateUniqueDeviceIdEnabled(mContext));
        generateUniqueDeviceId.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LighthouseUtils.setGenerateUniqueDeviceId(mContext, isChecked);
                // The new flag is stored first, and only then is KeyStoreUtils told that the
                // device-id toggle changed.
                KeyStoreUtils keyStoreUtils = KeyStoreUtils.getInstance(mContext);
                keyStoreUtils.onChangeUniqueDeviceIdFeatureToggle();
            }
        });

        /**
         Check enable disable app util collection
         */
        appUtilEnabled.setChecked(LighthouseUtils.isAppUtilizationCollectionEnabled(mContext));
        appUtilEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LighthouseUtils.setAppUtilizationCollectionEnabled(mContext, isChecked);
            }
        });

        // Fetch the stored un-enroll grace period. If it differs from the default (Config.UN_ENROLL_GRACE_PERIOD),
        // show it in the field; otherwise the field only shows the hint with the default value.
        int graceDuration = LighthouseUtils.getUnEnrollmentGracePeriodForDebug(mContext);
        if(graceDuration != Config.UN_ENROLL_GRACE_PERIOD) {
            // The " mins" suffix matches what the apply handler strips, so a stored 15 is shown as
            // "15 mins" and parses back to 15.
            unenrollmentGracePeriodEditTxt.setText(graceDuration+ " mins");
        }

        // Set hint for appUtilTimePeriodEditTxt which displays Config values (Config.APP_UTIL_COLLECTION_TIME_PERIOD)
        int appUtilCollectionPeriod = LighthouseUtils.getAppUtilCollectionTimePeriodForDebug(mContext);
        appUtilTimePeriodEditTxt.setHint(String.format(getResources().getString(R.string.debug_mode_app_util_hint), Config.APP_UTIL_COLLECTION_TIME_PERIOD));

        // Show the stored app util collection time period in the field if it differs from the default
        // (Config.APP_UTIL_COLLECTION_TIME_PERIOD); otherwise the field only shows the hint.
        if(appUtilCollectionPeriod !=  Config.APP_UTIL_COLLECTION_TIME_PERIOD) {
            // Likewise a stored 7 is shown as "7 day", and the apply handler removes "day" before
            // parsing it back to 7.
            appUtilTimePeriodEditTxt.setText(appUtilCollectionPeriod + " day");
        }

        writeDebugProperties.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newServer = selectedServer.getText().toString();
                LogUtil.d(TAG, "new server: " + newServer);
                // This starting 0 is always replaced by either the parsed value or the default.
                int gracePeriod = 0;
                // Read un-enroll grace period value entered by the user in units of minutes and store it locally.
                // If it is not a valid number, fall back to (Config.UN_ENROLL_GRACE_PERIOD).
                String unenrollmentGracePeriod = unenrollmentGracePeriodEditTxt.getText().toString().replace("mins", "").trim();
                try {
                    // Empty or non-numeric text, for example "" or "ten", throws and falls back to
                    // Config.UN_ENROLL_GRACE_PERIOD; any text that parses as an integer, including
                    // "-5", is stored as it is.
                    gracePeriod = Integer.parseInt(unenrollmentGracePeriod);
                } catch (NumberFormatException e) {
                    LogUtil.d(TAG, "Un-enroll grace period is not correct. Exception = " + e.toString());
                    gracePeriod = Config.UN_ENROLL_GRACE_PERIOD;
                }
                LogUtil.d(TAG, " new un-enrollment gracePeriod = " + gracePeriod);
                LighthouseUtils.setUnEnrollmentGracePeriodForDebug(mContext, gracePeriod);

                // Read Apputil Collection time period value in units of day and store it locally.
                // If it is not a valid number, fall back to (Config.APP_UTIL_COLLECTION_TIME_PERIOD).
                String apputilCollectionPeriod = appUtilTimePeriodEditTxt.getText().toString().replace("day", "").trim();
                int apputilPeriod;
                try {
                    // Only the exact word "day" is removed, so "7 days" becomes "7 s", fails to
                    // parse and falls back to Config.APP_UTIL_COLLECTION_TIME_PERIOD.
                    apputilPeriod = Integer.parseInt(apputilCollectionPeriod);
                } catch (NumberFormatException e) {
                    LogUtil.d(TAG, "apputil collection period is not correct. Exception = " + e.toString());
                    apputilPeriod = Config.APP_UTIL_COLLECTION_TIME_PERIOD;
                }
                LogUtil.d(TAG, " new apputil collection period = " + apputilPeriod);
                LighthouseUtils.setAppUtilCollectionTimePeriodForDebug(mContext, apputilPeriod);

                // Saved through the application context; the value is whatever the field holds,
                // including an empty string if the field was cleared.
                LighthouseUtils.setServerUrl(getActivity().getApplicationContext(), newServer);
                // Update the text in the menu bar if visible.
                if (LighthouseUtils.isDebug(getActivity())) {
                    // The menu item is retitled only in debug mode, and then the options menu is
                    // invalidated so the toolbar redraws with the new title.
                    MenuItem item = mMenu.findItem(4);
                    item.setTitle(newServer);
                    getActivity().invalidateOptionsMenu();
                }

                // Capture the heartbeat timer
                if (heartBeat != null && !TextUtils.isEmpty(heartBeat.getText().toString())) {
                    try {
                        int heartbeat = Integer.parseInt(heartBeat.getText().toString());
                        Config.SERVER_HEARTBEAT_TIMEOUT = heartbeat / 60;
                    } catch (NumberFormatException e) {
                        LogUtil.e(TAG, "Heartbeat timer failed to set correctly", e);
                        Toast.makeText(getActivity(), "Heartbeat wasn't set correctly.", Toast.LENGTH_SHORT).show();
                    }
                }

                // Capture the job polling timer
                if (jobPolling != null && !TextUtils.isEmpty(jobPolling.getText().toString())) {
                    try {
                        int jobpolling = Integer.parseInt(jobPolling.getText().toString());
                        Config.JOB_POLLING_CHECK_TIMER_ALARM = jobpolling / 60;
                    } catch (NumberFormatException e) {
                        LogUtil.e(TAG, "Job Polling timer failed to set correctly", e);
                        Toast.makeText(getActivity(), "Job Polling wasn't set correctly.", Toast.LENGTH_SHORT).show();
                    }
                }

                // Capture the policy check timer
                if (policyCheck != null && !TextUtils.isEmpty(policyCheck.getText().toString())) {
                    try {
                        int policycheck = Integer.parseInt(policyCheck.getText().toString());
                        Config.POLICY_CHECK_TIMER_ALARM = policycheck / 60;
                    } catch (NumberFormatException e) {
                        LogUtil.e(TAG, "Policy timer failed to set correctly", e);
                        Toast.makeText(getActivity(), "Policy timer wasn't set correctly.", Toast.LENGTH_SHORT).show();
                    }
                }

                // Closes the screen once every value above has been written.
                getActivity().onBackPressed();
            }
        });

        cancelDebug.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without saving any text field; checkbox changes were already written when
                // they were toggled.
                getActivity().onBackPressed();
            }
        });

        return view;
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Kept so the apply handler can find and retitle a menu item after the user saves.
        mMenu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Each label starts with the environment name that the spinner listener matches, followed by
     * the URL for display.
     */
    private ArrayAdapter<String> populateSpinner() {
        List<String> list = new ArrayList<>();
        list.add("DEV - https://regression.vendor.example");
        list.add("PREPROD - https://stabling.vendor.example");
        list.add("QA - https://daily.vendor.example");
        list.add("PRODUCTION - https://www.vendor.example");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, list);
        return adapter;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity is stored for all later LighthouseUtils and KeyStoreUtils calls.
        mContext = getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the activity once it is detached.
        mContext = null;
    }
}
