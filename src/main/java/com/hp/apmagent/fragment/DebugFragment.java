/*
 * Builds a debug settings screen where a tester can flip feature toggles, choose a backend server
 * and override collection and timer periods. onCreateView inflates the layout, seeds most controls
 * from Config statics or from LighthouseUtils and APMUtils getters, and attaches listeners.
 * Checkbox changes are written the moment they happen, while the text fields are only parsed and
 * stored when the apply button is pressed. The apply handler falls back to Config defaults for
 * period fields that fail to parse, stores the server URL, retitles the server menu item in debug
 * mode and then leaves the screen. onAttach must set mContext before onCreateView runs, and
 * onCreateOptionsMenu must have set mMenu before apply runs in debug mode.
 */
package com.hp.apmagent.fragment;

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

import com.hp.apmagent.LighthouseApplication;
import com.hp.apmagent.R;
import com.hp.apmagent.activity.AgentLoginActivity;
import com.hp.apmagent.analytics.utils.APMUtils;
import com.hp.apmagent.utils.Config;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.dmapplib.utils.LogUtil;
import com.hp.lhagent.data.security.KeyStoreUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment whose whole behaviour is wired up in onCreateView; the two fields carry the host
 * context and the options menu from lifecycle callbacks into the listeners created there.
 */
public class DebugFragment extends Fragment {

    /**
     * Fully qualified class name, used as the log tag for every LogUtil call in this fragment.
     */
    private static final String TAG = DebugFragment.class.getName();
    /**
     * Host activity context, captured in onAttach and cleared in onDetach; every settings read and
     * write below passes it, so they all depend on the fragment being attached.
     */
    private Context mContext;
    /**
     * Options menu captured in onCreateOptionsMenu; the apply handler looks up the server URL item
     * in it to show the newly chosen server.
     */
    private Menu mMenu;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call the fragment never receives onCreateOptionsMenu, so mMenu would stay
        // unset.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.debug_fragment, container, false);
        final CheckBox showAAD = (CheckBox) view.findViewById(R.id.showAAD);
        final CheckBox sslChecking = (CheckBox) view.findViewById(R.id.sslChecking);
        final CheckBox certPinning = (CheckBox) view.findViewById(R.id.certPinning);
        final CheckBox enableSelection = (CheckBox) view.findViewById(R.id.server);
        final CheckBox useRDC = (CheckBox) view.findViewById(R.id.useRDC);
        final CheckBox optionalAppsCheck = (CheckBox) view.findViewById(R.id.optionalAppsCheck);
        final CheckBox unEnrollOnGracePeriodExceededEnabled = (CheckBox) view.findViewById(R.id.unEnrollOnGracePeriodExceededEnabled);
        final CheckBox submitCaseEnabled = (CheckBox) view.findViewById(R.id.submitCaseEnabled);
        final CheckBox generateUniqueDeviceId = (CheckBox) view.findViewById(R.id.generateUniqueDeviceId);
        final CheckBox appUtilEnabled = (CheckBox) view.findViewById(R.id.appUtilEnabled);
        final EditText selectedServer = (EditText) view.findViewById(R.id.selectedServer);
        final EditText heartBeat = (EditText) view.findViewById(R.id.heartbeatValue);
        final EditText jobPolling = (EditText) view.findViewById(R.id.jobPollingValue);
        final EditText policyCheck = (EditText) view.findViewById(R.id.policyCheckValue);
        final Spinner serverSpinner = (Spinner) view.findViewById(R.id.serverSelectionList);
        final Button writeDebugProperties = (Button) view.findViewById(R.id.applyDebugProperties);
        final Button cancelDebug = (Button) view.findViewById(R.id.cancelDebug);
        final EditText unenrollmentGracePeriodEditTxt = (EditText) view.findViewById(R.id.unerollmentGracePeriod);
        final EditText appUtilTimePeriodEditTxt = (EditText) view.findViewById(R.id.appUtilTimePeriod);

        // The default is shown only as a hint; the field gets real text only when the stored value
        // differs from it, further down, in the "N mins" form that apply strips again.
        unenrollmentGracePeriodEditTxt.setHint("Unenroll Grace Period in Mins (Default " + Config.UN_ENROLL_GRACE_PERIOD + " mins)");
        // These three hints show the Config timer values multiplied by 60, so the fields take
        // numbers 60 times larger than Config's unit, and apply divides by 60 again; for example a
        // Config value of 5 is shown as 300.
        heartBeat.setHint(String.format(getResources().getString(R.string.debug_mode_heartbeat_field_hint), (Config.SERVER_HEARTBEAT_TIMEOUT * 60)));
        jobPolling.setHint(String.format(getResources().getString(R.string.debug_mode_jobpolling_field_hint), (Config.JOB_POLLING_CHECK_TIMER_ALARM * 60)));
        policyCheck.setHint(String.format(getResources().getString(R.string.debug_mode_policy_field_hint), (Config.POLICY_CHECK_TIMER_ALARM * 60)));

        // Spinner entries come from populateSpinner; each label starts with a tag that the
        // selection listener below matches on.
        serverSpinner.setAdapter(populateSpinner());

        // Turns the chosen spinner label into a server URL and writes it into the server text
        // field, which apply later reads.
        serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
                String selectedServerName;
                String selectedItem = parent.getItemAtPosition(pos).toString();
                // The checks run in this order using substring matching; the "PRODUCTION" label
                // matches none of the three tags and lands in the final else branch, as would any
                // other label.
                if (selectedItem.contains("DEV")) {
                    selectedServerName = "https://dev.server.example";
                } else if (selectedItem.contains("QA")) {
                    selectedServerName = "https://qa.server.example";
                } else if (selectedItem.contains("PREPROD")) {
                    selectedServerName = "https://preprod.server.example";
                } else {
                    selectedServerName = "https://prod.server.example";
                }
                if (!TextUtils.isEmpty(selectedServerName)) {
                    selectedServer.setText(selectedServerName);
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Each checkbox is given its starting state before its listener is attached, so seeding
        // the view does not fire the listener and write the same value back; every toggle below
        // follows this order.
        sslChecking.setChecked(Config.SSL_CHECKING);
        sslChecking.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Written to the Config static as soon as the box changes, not on apply; pressing
                // cancel does not undo it, and this holds for every checkbox listener in this
                // method.
                Config.SSL_CHECKING = isChecked;
            }
        });

        certPinning.setChecked(Config.CERT_PINNING);
        certPinning.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Config.CERT_PINNING = isChecked;
            }
        });

        showAAD.setChecked(Config.USE_AAD);
        showAAD.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Config.USE_AAD = isChecked;
            }
        });

        useRDC.setChecked(Config.USE_RDC);
        useRDC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Config.USE_RDC = isChecked;
            }
        });

        // This checkbox is not seeded, so it starts in whatever state the layout declares. When
        // checked, the spinner appears and the text field is locked so that only the spinner can
        // fill it; when unchecked, the spinner is hidden and the field is unlocked and cleared for
        // manual entry.
        enableSelection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    serverSpinner.setVisibility(View.VISIBLE);
                    selectedServer.setEnabled(false);
                } else {
                    serverSpinner.setVisibility(View.GONE);
                    selectedServer.setEnabled(true);
                    selectedServer.setText("");
                }
            }
        });

        //isOptionalAppsEnabled
        optionalAppsCheck.setChecked(LighthouseUtils.isOptionalAppsEnabled(mContext));
        // This toggle and the four after it are read and written through LighthouseUtils with
        // mContext instead of through Config statics.
        optionalAppsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LighthouseUtils.setOptionalAppsEnabled(mContext, isChecked);
            }
        });

        //isUnEnrollONGracePeriodExceededEnabled
        unEnrollOnGracePeriodExceededEnabled.setChecked(LighthouseUtils.isUnEnrollONGracePeriodExceededEnabled(mContext));
        unEnrollOnGracePeriodExceededEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LighthouseUtils.setUnEnrollONGracePeriodFeatureToggle(mContext, isChecked);
            }
        });

        //isSubmitCaseEnabled
        submitCaseEnabled.setChecked(LighthouseUtils.isSubmitCaseEnabled(mContext));
        submitCaseEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LighthouseUtils.setSubmitCaseEnabled(mContext, isChecked);
            }
        });

        //isGenerateUniqueDeviceIdEnabled
        generateUniqueDeviceId.setChecked(LighthouseUtils.isGenerateUniqueDeviceIdEnabled(mContext));
        generateUniqueDeviceId.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The keystore helper is notified only after the setter has run, so its handler
                // runs once the new toggle value has been stored.
                LighthouseUtils.setGenerateUniqueDeviceId(mContext, isChecked);
                KeyStoreUtils keyStoreUtils = KeyStoreUtils.getInstance(mContext);
                keyStoreUtils.onChangeUniqueDeviceIdFeatureToggle();
            }
        });

        //isAppUtilizationCollectionEnabled
        appUtilEnabled.setChecked(LighthouseUtils.isAppUtilizationCollectionEnabled(mContext));
        appUtilEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LighthouseUtils.setAppUtilizationCollectionEnabled(mContext, isChecked);
            }
        });

        // The field is filled only when the stored period differs from the Config default, and
        // otherwise stays empty with the hint showing; for example a stored 45 appears as "45
        // mins", and apply strips the suffix back to 45.
        int graceDuration = LighthouseUtils.getUnEnrollmentGracePeriodForDebug(mContext);
        if (graceDuration != Config.UN_ENROLL_GRACE_PERIOD) {
            unenrollmentGracePeriodEditTxt.setText(graceDuration + " mins");
        }

        int appUtilCollectionPeriod = LighthouseUtils.getAppUtilCollectionTimePeriodForDebug(mContext);
        appUtilTimePeriodEditTxt.setHint(String.format(getResources().getString(R.string.debug_mode_app_util_hint), Config.APP_UTIL_COLLECTION_TIME_PERIOD));
        if (appUtilCollectionPeriod != Config.APP_UTIL_COLLECTION_TIME_PERIOD) {
            // The " day" suffix added here is removed by the replace("day", "") call in the apply
            // handler.
            appUtilTimePeriodEditTxt.setText(appUtilCollectionPeriod + " day");
        }

        // Network Utilization
        final CheckBox networkUtilEnabled = (CheckBox) view.findViewById(R.id.networkUtilEnabled);
        final EditText networkUtilTimePeriodEditTxt = (EditText) view.findViewById(R.id.networkUtilTimePeriod);

        networkUtilEnabled.setChecked(LighthouseUtils.isNetworkUtilizationEnabled(mContext));
        networkUtilTimePeriodEditTxt.setHint(String.format(getResources().getString(R.string.debug_mode_network_util_hint), Config.NETWORK_UTILIZATION_TIME_PERIOD));

        // These two locals are used only by the log line below; the condition that follows calls
        // the getter again.
        int lhutils = LighthouseUtils.getNetworkUtilTimePeriodForDebug(mContext);
        int contime = Config.NETWORK_UTILIZATION_TIME_PERIOD;
        LogUtil.e(TAG, "NetUtil:" + lhutils + "," + contime);

        if (LighthouseUtils.getNetworkUtilTimePeriodForDebug(mContext) != Config.NETWORK_UTILIZATION_TIME_PERIOD) {
            // The " min" suffix matches the replace("min", "") that apply uses when parsing this
            // field.
            networkUtilTimePeriodEditTxt.setText(LighthouseUtils.getNetworkUtilTimePeriodForDebug(mContext) + " min");
        }
        networkUtilEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LighthouseUtils.setNetworkUtilizationEnabled(mContext, isChecked);
            }
        });

        final CheckBox batteryInfo = (CheckBox) view.findViewById(R.id.batteryInfoEnabled);
        final EditText batteryStatusTimePeriodEditTxt = (EditText) view.findViewById(R.id.batteryInfoTimePeriod);

        // Battery, storage and memory share one pattern through APMUtils: the checkbox is seeded
        // and then writes at once, and the period field is prefilled as "N min" only when the
        // stored value differs from its Config default.
        batteryInfo.setChecked(APMUtils.isBatteryInfoEnabled(mContext));
        batteryStatusTimePeriodEditTxt.setHint(String.format(getResources().getString(R.string.debug_mode_battery_info_hint), Config.BATTERY_INFO_TIME_PERIOD));
        if (APMUtils.getBatteryInfoCollectionTimePeriod(mContext) != Config.BATTERY_INFO_TIME_PERIOD) {
            batteryStatusTimePeriodEditTxt.setText(APMUtils.getBatteryInfoCollectionTimePeriod(mContext) + " min");
        }
        batteryInfo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                APMUtils.setBatteryInfoEnabled(mContext, isChecked);
            }
        });

        final CheckBox storageEvent = (CheckBox) view.findViewById(R.id.storageEventEnabled);
        final EditText storageEventTimePeriodEditTxt = (EditText) view.findViewById(R.id.storageEventTimePeriod);

        storageEvent.setChecked(APMUtils.isStorageInfoEnabled(mContext));
        storageEventTimePeriodEditTxt.setHint(String.format(getResources().getString(R.string.debug_mode_storage_hint), Config.STORAGE_INFO_TIME_PERIOD));
        if (APMUtils.getStorageInfoCollectionTimePeriod(mContext) != Config.STORAGE_INFO_TIME_PERIOD) {
            storageEventTimePeriodEditTxt.setText(APMUtils.getStorageInfoCollectionTimePeriod(mContext) + " min");
        }
        storageEvent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                APMUtils.setStorageInfo(mContext, isChecked);
            }
        });

        final CheckBox memoryInfo = (CheckBox) view.findViewById(R.id.memoryInfoEnabled);
        final EditText memoryInfoTimePeriodEditTxt = (EditText) view.findViewById(R.id.memoryInfoTimePeriod);

        memoryInfo.setChecked(APMUtils.isMemoryEventEnabled(mContext));
        memoryInfoTimePeriodEditTxt.setHint(String.format(getResources().getString(R.string.debug_mode_memory_info_hint), Config.MEMORY_EVENT_TIME_PERIOD));
        if (APMUtils.getMemoryEventCollectionTimePeriod(mContext) != Config.MEMORY_EVENT_TIME_PERIOD) {
            memoryInfoTimePeriodEditTxt.setText(APMUtils.getMemoryEventCollectionTimePeriod(mContext) + " min");
        }
        memoryInfo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                APMUtils.setMemoryEventEnabled(mContext, isChecked);
            }
        });

        // This toggle has no matching period field; it is stored straight away like the others.
        final CheckBox saveKinesisDataEnabled = (CheckBox) view.findViewById(R.id.saveKinesisDataEnabled);

        saveKinesisDataEnabled.setChecked(APMUtils.isSaveKinesisDataLocallyEnabled(mContext));
        saveKinesisDataEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                APMUtils.setSaveKinesisDataLocallyEnabled(mContext, isChecked);
            }
        });

        // Apply stores fields in a fixed order: the grace period, app utilisation, network,
        // battery, storage and memory periods, then the server URL and menu title, then the three
        // timer fields, and finally it leaves the screen.
        writeDebugProperties.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The server text is captured first but stored only after all the period fields
                // have been written.
                String newServer = selectedServer.getText().toString();
                LogUtil.d(TAG, "new server: " + newServer);

                // The text "45 mins" becomes "45" and is stored as 45. An empty or non-numeric
                // field, or "45 min" (which keeps its suffix), throws on parse and stores the
                // Config default instead, so clearing the field resets the period.
                String unenrollmentGracePeriod = unenrollmentGracePeriodEditTxt.getText().toString().replace("mins", "").trim();
                int gracePeriod;
                try {
                    gracePeriod = Integer.parseInt(unenrollmentGracePeriod);
                } catch (NumberFormatException e) {
                    LogUtil.d(TAG, "Un-enroll grace period is not correct. Exception = " + e.toString());
                    gracePeriod = Config.UN_ENROLL_GRACE_PERIOD;
                }
                LogUtil.d(TAG, " new un-enrollment gracePeriod = " + gracePeriod);
                LighthouseUtils.setUnEnrollmentGracePeriodForDebug(mContext, gracePeriod);

                // Both "mins" and "day" are stripped, so "3 day" and "3 mins" are each stored as
                // 3; anything that still fails to parse stores the default.
                String apputilCollectionPeriod = appUtilTimePeriodEditTxt.getText().toString().replace("mins", "").replace("day", "").trim();
                int apputilPeriod;
                try {
                    apputilPeriod = Integer.parseInt(apputilCollectionPeriod);
                } catch (NumberFormatException e) {
                    LogUtil.d(TAG, "apputil collection period is not correct. Exception = " + e.toString());
                    apputilPeriod = Config.APP_UTIL_COLLECTION_TIME_PERIOD;
                }
                LogUtil.d(TAG, " new apputil collection period = " + apputilPeriod);
                LighthouseUtils.setAppUtilCollectionTimePeriodForDebug(mContext, apputilPeriod);

                // Parsing and storing share one try block, so a failed parse jumps to the catch,
                // which stores the default instead. Only "min" is stripped, so "15 min" gives 15
                // while "15 mins" leaves "15 s", which fails and stores the default.
                try {
                    String networkCollectionTimePeriod = networkUtilTimePeriodEditTxt.getText().toString();
                    int networkCollectionTime = Integer.parseInt(networkCollectionTimePeriod.replace("min", "").trim());
                    LighthouseUtils.setNetworkUtilTimePeriodForDebug(mContext, networkCollectionTime);
                } catch (NumberFormatException e) {
                    LogUtil.d(TAG, "network Utilization collection period is not correct. Exception = " + e.toString());
                    LighthouseUtils.setNetworkUtilTimePeriodForDebug(mContext, Config.NETWORK_UTILIZATION_TIME_PERIOD );
                }
                // The value is read back from storage, so the log shows what was actually saved,
                // including a default from the catch branch.
                LogUtil.d(TAG, "New NetworkUtil time period in min: " + LighthouseUtils.getNetworkUtilTimePeriodForDebug(mContext));

                // Battery, storage and memory periods below use the same parse-or-default scheme
                // as the network period, with values stored through APMUtils.
                try {
                    String batteryStatusTimePeriod = batteryStatusTimePeriodEditTxt.getText().toString();
                    int batteryCollectionTime = Integer.parseInt(batteryStatusTimePeriod.replace("min", "").trim());
                    APMUtils.setBatteryInfoCollectionTimePeriod(mContext, batteryCollectionTime);
                } catch (NumberFormatException e) {
                    LogUtil.d(TAG, "Battery status collection period is not correct. Exception = " + e.toString());
                    APMUtils.setBatteryInfoCollectionTimePeriod(mContext, Config.BATTERY_INFO_TIME_PERIOD);
                }
                LogUtil.d(TAG, "New Battery status time period in min: " + APMUtils.getBatteryInfoCollectionTimePeriod(mContext));

                try {
                    String storageEventTimePeriod = storageEventTimePeriodEditTxt.getText().toString();
                    int storageCollectionTime = Integer.parseInt(storageEventTimePeriod.replace("min", "").trim());
                    APMUtils.setStorageInfoCollectionTimePeriod(mContext, storageCollectionTime);
                } catch (NumberFormatException e) {
                    LogUtil.d(TAG, "Storage/disk collection period is not correct. Exception = " + e.toString());
                    APMUtils.setStorageInfoCollectionTimePeriod(mContext, Config.STORAGE_INFO_TIME_PERIOD);
                }
                LogUtil.d(TAG, "New Storage/disk collection time period in min: " + APMUtils.getStorageInfoCollectionTimePeriod(mContext));

                try {
                    String memoryInfoTimePeriod = memoryInfoTimePeriodEditTxt.getText().toString();
                    int memoryCollectionTime = Integer.parseInt(memoryInfoTimePeriod.replace("min", "").trim());
                    APMUtils.setMemoryEventCollectionTimePeriod(mContext, memoryCollectionTime);
                } catch (NumberFormatException e) {
                    LogUtil.d(TAG, "Memory event collection period is not correct. Exception = " + e.toString());
                    APMUtils.setMemoryEventCollectionTimePeriod(mContext, Config.MEMORY_EVENT_TIME_PERIOD);
                }
                LogUtil.d(TAG, "New Memory event time period in min: " + APMUtils.getMemoryEventCollectionTimePeriod(mContext));

                // An empty field leaves the stored URL as it was.
                LighthouseUtils.setServerUrl(getActivity().getApplicationContext(), newServer);
                // Runs only in debug mode, and then relies on mMenu having been set by
                // onCreateOptionsMenu. The item found by its id from AgentLoginActivity is
                // retitled with the raw field text, and invalidateOptionsMenu asks the activity to
                // redraw the menu.
                if(LighthouseUtils.isDebug(getActivity())) {
                    // Menu item showing the current server URL
                    MenuItem item = mMenu.findItem(AgentLoginActivity.ITEM_SERVER_URL);
                    item.setTitle(newServer);
                    getActivity().invalidateOptionsMenu();
                }

                // The timer fields are optional. An empty field leaves the Config value untouched,
                // and unlike the period fields a failed parse has no fallback: it only logs and
                // shows a toast, keeping the old value.
                if (heartBeat != null && !TextUtils.isEmpty(heartBeat.getText().toString())) {
                    int heartbeat;
                    try {
                        heartbeat = Integer.parseInt(heartBeat.getText().toString());
                        // The chained assignment writes the same result to both statics. Integer
                        // division turns 300 into 5 and 90 into 1, and any input below 60 becomes
                        // 0.
                        LighthouseApplication.HEARTBEAT_INTERVAL = Config.SERVER_HEARTBEAT_TIMEOUT = (heartbeat / 60);
                    } catch (NumberFormatException e) {
                        LogUtil.e(TAG, "Heartbeat timer failed to set correctly", e);
                        Toast.makeText(getActivity(), "Heartbeat wasn't set correctly.", Toast.LENGTH_SHORT).show();
                    }
                }

                if (jobPolling != null && !TextUtils.isEmpty(jobPolling.getText().toString())) {
                    int jobpolling;
                    try {
                        jobpolling = Integer.parseInt(jobPolling.getText().toString());
                        // The same divide-by-60 conversion, written only to the Config static,
                        // with nothing persisted through LighthouseUtils.
                        Config.JOB_POLLING_CHECK_TIMER_ALARM = (jobpolling / 60);
                    } catch (NumberFormatException e) {
                        LogUtil.e(TAG, "Job Polling timer failed to set correctly", e);
                        Toast.makeText(getActivity(), "Job Polling wasn't set correctly.", Toast.LENGTH_SHORT).show();
                    }
                }

                if (policyCheck != null && !TextUtils.isEmpty(policyCheck.getText().toString())) {
                    int policycheck;
                    try {
                        policycheck = Integer.parseInt(policyCheck.getText().toString());
                        // As with job polling, 120 becomes 2 and the remainder of the division is
                        // dropped.
                        Config.POLICY_CHECK_TIMER_ALARM = (policycheck / 60);
                    } catch (NumberFormatException e) {
                        LogUtil.e(TAG, "Policy timer failed to set correctly", e);
                        Toast.makeText(getActivity(), "Policy timer wasn't set correctly.", Toast.LENGTH_SHORT).show();
                    }
                }
                // Leaves the debug screen only after every write above has been made; a failed
                // timer parse shows its toast but does not keep the user on the screen.
                getActivity().onBackPressed();
            }
        });

        // Cancel leaves without touching any text field, but checkbox changes made on this screen
        // have already been stored and stay in effect.
        cancelDebug.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Keeps the menu for the apply handler's server item lookup; this callback only fires
        // because onCreateView called setHasOptionsMenu(true).
        mMenu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The text before the dash in each label is the tag the selection listener matches with
     * contains(). List order is spinner order, so position 0, the DEV entry, is the starting
     * selection.
     */
    private ArrayAdapter<String> populateSpinner() {
        List<String> list = new ArrayList<String>();
        list.add("DEV - https://dev.server.example");
        list.add("PREPROD - https://preprod.server.example");
        list.add("QA - https://qa.server.example");
        list.add("PRODUCTION - https://prod.server.example");
        // The adapter is built with getActivity(), so it must be called while the fragment is
        // attached, as it is from onCreateView.
        return new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, list);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is taken from getActivity() rather than from the parameter; once
        // super.onAttach has run, this is the host activity, which onCreateView then reads through
        // mContext.
        mContext = getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference on detach stops the fragment from holding on to the host activity
        // after it leaves.
        mContext = null;
    }
}
