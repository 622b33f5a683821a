/*
 * Opens a case page in a WebView whose address comes from the "CASE_URL" intent extra, with the
 * stored token, device name and language appended as query parameters. SubmitCaseClient swaps
 * between the HPLoader and the WebView as each page starts and finishes. The toolbar's up arrow
 * and the Back key both step back through the WebView's history and close the screen when there is
 * none left. Without the extra, only the toolbar is set up and no page is loaded.
 */
package com.hp.apmagent.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.hp.dmapplib.manager.DeviceManager;
import com.hp.dmapplib.utils.LogUtil;
import com.hp.apmagent.R;
import com.hp.lhagent.data.security.SecurePreferences;
import com.hp.apmagent.widget.HPLoader;

import java.util.Locale;

public class CaseActivity extends AbstractActivity {
    private WebView raiseCase;
    HPLoader progressBar;
    String CaseUrl;
    private static final String TAG = CaseActivity.class.getSimpleName();
    private SecurePreferences mSharedPref;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_case);
        setToolBar();
        mContext = getApplicationContext();
        // All WebView setup is skipped when the extra is absent, leaving raiseCase unassigned.
        if (getIntent().getStringExtra("CASE_URL") != null) {

            //getting the case url from intent
            CaseUrl = getIntent().getStringExtra("CASE_URL");

            //fetching secure preferences
            mSharedPref = SecurePreferences.getInstance(mContext);

            //finding webview and HP loader
            raiseCase = (WebView) findViewById(R.id.raiseCase);
            progressBar = (HPLoader) findViewById(R.id.loader);

            //setting webview invisible and loader visible
            progressBar.setVisibility(View.VISIBLE);
            raiseCase.setVisibility(View.GONE);

            //adding token, device name and language to case url
            CaseUrl = CaseUrl + "?token=" + Uri.encode(mSharedPref.getString("token", "")) + "&device_name=" + Uri.encode(DeviceManager.getInstance(mContext).getDeviceName()) + "&lang=" + Uri.encode(getDeviceLanguage());
            // The cache clear also removes disk files, and clearing history means Back from the
            // first page closes the activity instead of revisiting an earlier session.
            LogUtil.i(TAG, "Loading case page");
            //clearing webview cache
            raiseCase.clearCache(true);
            //clearing Webview history
            raiseCase.clearHistory();
            //enabling JavaScript and layout settings for the webview
            raiseCase.getSettings().setJavaScriptEnabled(true);
            raiseCase.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            // The client replaces the default handling, so pages load inside this WebView and
            // drive the loader visibility.
            raiseCase.setWebViewClient(new SubmitCaseClient());
            raiseCase.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            //setting dom storage to true for local storage
            raiseCase.getSettings().setDomStorageEnabled(true);

            //loading the case url
            raiseCase.loadUrl(CaseUrl);

            //requesting focus for enter text
            raiseCase.requestFocus();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    private void setToolBar() {
        //initialize the title bar
        Toolbar mToolbarTitle = (Toolbar) findViewById(R.id.app_bar_title);

        //initialize the application tool bar
        Toolbar mToolbar = (Toolbar) findViewById(R.id.app_bar);
        mToolbarTitle.setLogo(R.drawable.lh_logo_wide);
        mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.primaryColorDark));
        mToolbar.setTitle(getString(R.string.cases));
        mToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);

        setSupportActionBar(mToolbar);

        // Mirrors onBackPressed, except that it calls finish() directly rather than the default
        // back handling.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //go back in the webview history, or close when there is none

                if (raiseCase.canGoBack()) {
                    raiseCase.goBack();
                } else {
                    finish();
                }

            }
        });
    }

    @Override
    public void onBackPressed() {
        if (raiseCase.canGoBack()) {
            raiseCase.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Hides the page during every load, including in-page link navigations, and reveals it when
     * loading finishes.
     */
    private class SubmitCaseClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
            raiseCase.setVisibility(View.GONE);

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
            raiseCase.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Portuguese returns the full locale, such as "pt_BR" (language and country joined by an
     * underscore), so variants can be told apart. Every other language returns only its code, such
     * as "fr".
     */
    private String getDeviceLanguage() {

        if (Locale.getDefault().getLanguage().equalsIgnoreCase("pt"))
            return Locale.getDefault().toString();
        else
            return Locale.getDefault().getLanguage();

    }
}
