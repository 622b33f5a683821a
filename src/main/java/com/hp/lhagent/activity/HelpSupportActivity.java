/*
 * Builds the help-and-support screen as a list. Row titles come from one string-array resource,
 * and descriptions come from a parallel array with the app version string placed first. A "submit
 * case" row is inserted at index 3 only when the enrollment flag, the help-request preference and
 * LighthouseUtils.isSubmitCaseEnabled all hold. onItemClick maps list positions to screens or
 * external links, and repeats the same three checks to tell whether position 3 is the submit row.
 * The toolbar's up button just triggers back navigation.
 */
package com.hp.lhagent.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.hp.lhagent.R;
import com.hp.lhagent.adapters.HelpSupportListAdapter;
import com.hp.lhagent.adapters.HelpSupportRowItem;
import com.hp.lhagent.data.security.SecurePreferences;
import com.hp.lhagent.utils.LighthouseUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class HelpSupportActivity extends AbstractActivity implements AdapterView.OnItemClickListener {

	private ListView settingListView;
	private Context mContext;
	private String TAG = HelpSupportActivity.class.getSimpleName();
	/**
	 * Row positions handled by onItemClick; position 0 has no case, so tapping it does nothing.
	 */
	private static final int TERMS_CONDITIONS = 1;
	private static final int PRIVACY = 2;
	private static final int SUBMIT_CASE = 3;
	private static final int HELP_SUPPORT = 4;

	// Lighthouse title toolbar.
	private Toolbar mTitleToolbar;
	// Lighthouse Action toolbar.
	private Toolbar mToolbar;
	boolean isUserEnrolled;
	boolean isSubmitHelpRequestEnabled;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set content view.
		setContentView(R.layout.lh_agent_help_and_support);
		mContext = getApplicationContext();

		// Set support action bar.
		// Lighthouse Title toolbar.
		mTitleToolbar = (Toolbar) findViewById(R.id.app_bar_title);
		mTitleToolbar.setLogo(R.drawable.lh_logo_wide);
		// Lighthouse Action toolbar
		mToolbar = (Toolbar) findViewById(R.id.app_bar);
		mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.primaryColorDark));
		mToolbar.setTitle(getResources().getString(R.string.login_activity_actionbar_help_and_support));
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		settingListView = (ListView) findViewById(R.id.setting_list);
		final String[] help_support_items = getResources().getStringArray(R.array.help_support_items);
		final String[] help_support_items_desc = getResources().getStringArray(R.array.help_support_items_desc);
		// Sized for four descriptions: the version string plus the resource descriptions. toArray
		// fills this array in place only when the list fits in it. The loop below reads it by each
		// title's index, so with three resource descriptions it holds [version, d0, d1, d2].
		final String[] help_support_items_description = new String[4];
		String versionName = LighthouseUtils.getAppVersionName(mContext,mContext.getPackageName());
		String versionCodeString = String.format(getResources().getString(R.string.app_version),versionName);
		ArrayList<String> items_desc = new ArrayList<>(Arrays.asList(help_support_items_desc));
		// Inserting the version at the front makes it the description of row 0, and pairs title n
		// with resource description n-1.
		items_desc.add(0,versionCodeString);
		items_desc.toArray(help_support_items_description);
		ArrayList<HelpSupportRowItem> helpSupportRowItems = new ArrayList<>(4);
		for (int count = 0; count < help_support_items.length; count++) {
			HelpSupportRowItem helpSupportRowItem = new HelpSupportRowItem(help_support_items[count],
					help_support_items_description[count]);
			helpSupportRowItems.add(helpSupportRowItem);
		}
		// Both flags are cached in fields so onItemClick can repeat the visibility test without
		// reading preferences again. Missing keys read as false, which hides the submit row.
		SecurePreferences mSharedPref = SecurePreferences.getInstance(mContext);
		isUserEnrolled = mSharedPref.getBoolean("is_enrolled",false);
		isSubmitHelpRequestEnabled = mSharedPref.getBoolean("submit_help_request",false);
		//To display Submit Case Menu only if user is enrolled and support portal tenant is accessible.
		if(isUserEnrolled && LighthouseUtils.isSubmitCaseEnabled(mContext)  && isSubmitHelpRequestEnabled) {
			HelpSupportRowItem helpSupportRowItem = new HelpSupportRowItem(getString(R.string.submit_case),
					getString(R.string.submit_case_to_support_specialist));
			// Inserting at index 3 pushes the row that was there, and any later ones, down by one.
			// The list needs at least three rows for this call not to throw.
			helpSupportRowItems.add(SUBMIT_CASE, helpSupportRowItem);
		}

		HelpSupportListAdapter itemsAdapter = new HelpSupportListAdapter(mContext, R.layout.help_support_list_item,
				helpSupportRowItems);
		settingListView.setAdapter(itemsAdapter);
		// Up navigation behaves exactly like the system back action.
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HelpSupportActivity.this.onBackPressed();
			}
		});

		settingListView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Positions above 4 match no case and are ignored.
		switch (position){

			case TERMS_CONDITIONS:
				Intent termsAndConditionsActivity = new Intent(this, TermsAndConditionsActivity.class);
				startActivity(termsAndConditionsActivity);
				break;

			case PRIVACY:
				Intent privacyStatement = new Intent(Intent.ACTION_VIEW);
				privacyStatement.setData(Uri.parse(mContext.getResources().getString(R.string.privacy_statement_link)));
				startActivity(privacyStatement);
				break;

			case SUBMIT_CASE:
				// This is the same condition used when the row was inserted. When it is false, the
				// row at position 3 is not the submit row, so control falls through into
				// HELP_SUPPORT and opens the help link instead.
				if (isUserEnrolled && LighthouseUtils.isSubmitCaseEnabled(mContext) && isSubmitHelpRequestEnabled) {
					Intent submitCaseActivity = new Intent(this, CaseActivity.class);
					// The case form URL is the configured server URL with a fixed path appended,
					// handed to CaseActivity under the "CASE_URL" extra.
					String caseUrl = LighthouseUtils.getServerUrl(mContext) + "/enduser_ticket_ui/#/add";
					submitCaseActivity.putExtra("CASE_URL", caseUrl);
					startActivity(submitCaseActivity);
					break;
				}
			case HELP_SUPPORT:
					Intent helpSupportLink = new Intent(Intent.ACTION_VIEW);
					helpSupportLink.setData(Uri.parse(mContext.getResources().getString(R.string.help_support_link)));
					startActivity(helpSupportLink);
					break;
		}

	}

}
