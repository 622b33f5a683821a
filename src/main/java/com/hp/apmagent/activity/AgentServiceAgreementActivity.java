package com.hp.apmagent.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.hp.dmapplib.utils.LogUtil;
import com.hp.apmagent.R;
import com.hp.lhagent.data.security.SecurePreferences;

/**
 * Activity that shows the HP Service Agreement Eula content for the user to
 * accept or decline.
 * <p/>
 */

public class AgentServiceAgreementActivity extends AbstractActivity {

    /**
     * Tag used for this class's log lines.
     */
    private static final String TAG = AgentServiceAgreementActivity.class.getSimpleName();

    /**
     * {@inheritDoc}
     *
     * @see android.app.Activity#onCreate(Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.d(TAG, "Into onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lh_agent_service_agreement);

        // set the URL to load in the webview
        WebView eulaView = (WebView) findViewById(R.id.hp_eula_view);
        // The agreement page address comes from the url_to_load string resource, not from code.
        eulaView.loadUrl(getString(R.string.url_to_load));

        Button activateButton = (Button) findViewById(R.id.activate_button);
        activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Record that the user accepted the eula
                SecurePreferences sharedPref = SecurePreferences
                        .getInstance(getApplicationContext());
                // The flag is written before setResult and finish so it is already stored when the
                // caller receives RESULT_OK.
                SecurePreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("is_eula_accepted", true);
                editor.commit();

                // Finish the activity to return to activation
                setResult(RESULT_OK);
                finish();
            }
        });

        // Declining stores nothing, so the agreement is shown again next time; the caller only
        // sees RESULT_CANCELED.
        Button declineButton = (Button) findViewById(R.id.decline_button);
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finish the activity to return to activation
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
