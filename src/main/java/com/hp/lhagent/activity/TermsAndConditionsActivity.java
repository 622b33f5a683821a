/*
 * Shows the terms and conditions in a WebView under the title and action toolbars, loading a URL
 * taken from string resources. The action toolbar's up button triggers normal back navigation.
 */
package com.hp.lhagent.activity;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.hp.lhagent.R;

public class TermsAndConditionsActivity extends AbstractActivity {

	// Lighthouse title toolbar.
	private Toolbar mTitleToolbar;
	// Lighthouse Action toolbar.
	private Toolbar mToolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lh_agent_terms_and_conditions);
		// Set support action bar.
		// Lighthouse Title toolbar.
		mTitleToolbar = (Toolbar) findViewById(R.id.app_bar_title);
		mTitleToolbar.setLogo(R.drawable.lh_logo_wide);
		// Lighthouse Action toolbar
		mToolbar = (Toolbar) findViewById(R.id.app_bar);

		mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.primaryColorDark));
		mToolbar.setTitle(getResources().getString(R.string.activity_terms_and_conditions));
		// Set support action bar.
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		WebView webview = (WebView) findViewById(R.id.terms_and_conditions);
		WebSettings webSettings = webview.getSettings();
		// JavaScript is enabled before loadUrl so it applies to the first page load.
		webSettings.setJavaScriptEnabled(true);
		webview.loadUrl(getResources().getString(R.string.terms_url_to_load));
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Routing up to onBackPressed returns to whichever screen opened this one, such as
				// the help-and-support list.
				TermsAndConditionsActivity.this.onBackPressed();
			}
		});
	}

}
