/*
 * Displays the terms and conditions page in a WebView with JavaScript enabled. After each page
 * finishes loading, it calls the page's replace function with the configured server URL and a
 * shortened form of it, escaping both values before they go into JavaScript string literals.
 */
package com.hp.apmagent.activity;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.hp.apmagent.R;
import com.hp.apmagent.utils.LighthouseUtils;

public class TermsAndConditionsActivity extends AbstractActivity{

    WebView webview;
    private Toolbar mTitleToolbar, mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lh_agent_terms_and_conditions);

        mTitleToolbar = (Toolbar)findViewById(R.id.app_bar_title);
        mTitleToolbar.setLogo(R.drawable.lh_logo_wide);

        mToolbar = (Toolbar) findViewById(R.id.app_bar);
        mToolbar.setBackgroundColor(ContextCompat.getColor(TermsAndConditionsActivity.this, R.color.primaryColorDark));
        mToolbar.setTitle(getResources().getString(R.string.activity_terms_and_conditions));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        webview = (WebView) findViewById(R.id.terms_and_conditions);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                String serverUrl = LighthouseUtils.getServerUrl(TermsAndConditionsActivity.this);
                String replacedUrl = serverUrl.replace("https://","")
                        .replace("www.","")
                        .replace("http://","");
                // Both arguments are escaped because they sit inside single-quoted literals in the
                // injected call.
                webview.loadUrl("javascript:replace('"+escapeJsString(serverUrl)+"','"+escapeJsString(replacedUrl)+"')");
            }
        });
        webview.loadUrl(getResources().getString(R.string.terms_url_to_load));

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /** Escapes a value so it can be placed inside a single-quoted JavaScript string. */
    private static String escapeJsString(String value) {
        // Backslashes are doubled first so the backslash added before each quote is not doubled
        // again; for example, a'b becomes a\'b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
