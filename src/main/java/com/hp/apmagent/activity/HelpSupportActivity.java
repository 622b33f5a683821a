/*
 * Builds the help-and-support screen: a list whose first row shows the app version and whose other
 * rows come from string-array resources, plus an optional submit-case row. onCreate reads the
 * enrollment and submit-help-request flags from SecurePreferences. The same three-part condition
 * decides whether the submit-case row is inserted and what position 3 opens in onItemClick. Taps
 * are dispatched purely by list position, so row order and the position constants must stay in
 * step.
 */
package com.hp.apmagent.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.hp.apmagent.R;
import com.hp.apmagent.adapters.HelpSupportListAdapter;
import com.hp.apmagent.adapters.HelpSupportRowItem;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.lhagent.data.security.SecurePreferences;

import java.util.ArrayList;
import java.util.Arrays;

public class HelpSupportActivity extends AbstractActivity implements AdapterView.OnItemClickListener{

    private String TAG = HelpSupportActivity.class.getSimpleName();
    private ListView settingListView;
    private Context mContext;
    private Toolbar mTitleToolbar, mToolbar;
    /**
     * Position constants match list rows: position 0 is the version row and has no action, and
     * position 3 is the submit-case row only when that row was inserted.
     */
    private static final int TERMS_CONDITIONS = 1;
    private static final int SUBMIT_CASE = 3;
    private static final int HELP_SUPPORT = 4;
    private static final int PRIVACY = 2;
    boolean isUserEnrolled, isSubmitHelpRequestEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lh_agent_help_and_support);
        mContext = getApplicationContext();

        mTitleToolbar = (Toolbar)findViewById(R.id.app_bar_title);
        mTitleToolbar.setLogo(R.drawable.lh_logo_wide);

        mToolbar = (Toolbar) findViewById(R.id.app_bar);
        mToolbar.setBackgroundColor(ContextCompat.getColor(HelpSupportActivity.this, R.color.primaryColorDark));
        mToolbar.setTitle(getResources().getString(R.string.login_activity_actionbar_help_and_support));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        settingListView = (ListView) findViewById(R.id.setting_list);
        String[] help_support_items = getResources().getStringArray(R.array.help_support_items);
        String[] help_support_items_desc = getResources().getStringArray(R.array.help_support_items_desc);
        // This array is fixed at four entries, and the loop below indexes it with each title's
        // position, so help_support_items is expected to hold no more than four titles.
        String[] help_support_items_description = new String[4];

        String versionName, versionCodeString;
        versionName = LighthouseUtils.getAppVersionName(mContext, mContext.getPackageName());
        // build the version string
        versionCodeString = String.format(getResources().getString(R.string.app_version), versionName);
        // The version string is prepended, so description 0 pairs with the first title and each
        // resource description moves one row down; for example, the first resource description
        // ends up under the second title.
        ArrayList<String> items_desc = new ArrayList<String>(Arrays.asList(help_support_items_desc));
        items_desc.add(0, versionCodeString);
        items_desc.toArray(help_support_items_description);

        ArrayList<HelpSupportRowItem> helpSupportRowItems = new ArrayList<>(4);
        for(int count = 0; count < help_support_items.length; count++) {
            HelpSupportRowItem helpSupportRowItem = new HelpSupportRowItem(help_support_items[count], help_support_items_description[count]);
            helpSupportRowItems.add(helpSupportRowItem);
        }
        SecurePreferences mSharedPref = SecurePreferences.getInstance(mContext);
        isUserEnrolled = mSharedPref.getBoolean("is_enrolled", false);
        isSubmitHelpRequestEnabled = mSharedPref.getBoolean("submit_help_request", false);
        // Inserting at index 3 puts the submit-case row at position SUBMIT_CASE and pushes the row
        // that was there to position 4, which HELP_SUPPORT handles.
        if(isUserEnrolled && LighthouseUtils.isSubmitCaseEnabled(mContext) && isSubmitHelpRequestEnabled) {
            HelpSupportRowItem helpSupportRowItem = new HelpSupportRowItem(getString(R.string.submit_case), getString(R.string.submit_case_to_support_specialist));
            helpSupportRowItems.add(3, helpSupportRowItem);
        }

        HelpSupportListAdapter itemsAdapter = new HelpSupportListAdapter(mContext, R.layout.help_support_list_item, helpSupportRowItems);
        settingListView.setAdapter(itemsAdapter);

        // The up arrow behaves like the back key.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        settingListView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0, the version row, matches no case, so tapping it does nothing.
        switch (position) {
            case TERMS_CONDITIONS :
                Intent termsAndConditionsActivity = new Intent(HelpSupportActivity.this, TermsAndConditionsActivity.class);
                startActivity(termsAndConditionsActivity);
                break;
            case PRIVACY :
                Intent privacyStatement = new Intent(Intent.ACTION_VIEW);
                privacyStatement.setData(Uri.parse(mContext.getResources().getString(R.string.privacy_statement_link)));
                startActivity(privacyStatement);
                break;

            case SUBMIT_CASE :
                // This re-checks the condition used when the list was built. When the condition
                // fails, no submit-case row exists and position 3 holds the row HELP_SUPPORT would
                // otherwise reach, so the help link opens instead.
                if(isUserEnrolled && LighthouseUtils.isSubmitCaseEnabled(mContext) && isSubmitHelpRequestEnabled) {
                    Intent submitCaseActivity = new Intent(HelpSupportActivity.this, CaseActivity.class);
                    // The case form address is the ICM URL derived from the server URL, with "add"
                    // appended, and is passed to CaseActivity as the CASE_URL extra.
                    String caseUrl = LighthouseUtils.getICMUrl(LighthouseUtils.getServerUrl(mContext)) + "add";
                    submitCaseActivity.putExtra("CASE_URL", caseUrl);
                    startActivity(submitCaseActivity);
                    break;
                } else {
                    Intent helpSupportLink = new Intent(Intent.ACTION_VIEW);
                    helpSupportLink.setData(Uri.parse(mContext.getResources().getString(R.string.help_support_link)));
                    startActivity(helpSupportLink);
                    break;
                }

            case HELP_SUPPORT :
                Intent helpSupportLink = new Intent(Intent.ACTION_VIEW);
                helpSupportLink.setData(Uri.parse(mContext.getResources().getString(R.string.help_support_link)));
                startActivity(helpSupportLink);
                break;
        }

    }
}
