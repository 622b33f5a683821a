/*
 * Shows the end-user licence agreement in a title-less dialog whose WebView loads a URL taken from
 * a string resource. Accepting writes the is_eula_accepted flag to SecurePreferences, tells the
 * host activity through onFinishAcceptEula and then dismisses the dialog. Cancelling instead
 * finishes the host activity. The host must be an AgentLoginActivity, because the accept handler
 * casts to it.
 */
package com.hp.apmagent.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import com.hp.apmagent.R;
import com.hp.apmagent.activity.AgentLoginActivity;
import com.hp.lhagent.data.security.SecurePreferences;

/**
 * Display the EULA dialog. If the user accepts from dialog, the acceptance is
 * stored and the calling activity is notified; otherwise the calling activity
 * is finished.
 */
public class EULADialogFragment extends DialogFragment implements View.OnClickListener{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false, so the view is not added to container here; the dialog uses the
        // returned view as its content.
        View eula_view = inflater.inflate(R.layout.eula_dialog, container, false);

        WebView eula = (WebView) eula_view.findViewById(R.id.hp_eula_view);
        eula.loadUrl(getString(R.string.url_to_load));

        Button accept = (Button) eula_view.findViewById(R.id.accept);
        Button cancel = (Button) eula_view.findViewById(R.id.cancel);
        // Accept is handled by this fragment's own onClick, so cancel needs a separate anonymous
        // listener.
        accept.setOnClickListener(this);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        return eula_view;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The no-title feature is requested before the fragment's view becomes the dialog's
        // content, because window features must be requested before content is set.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        SecurePreferences sharedPref = SecurePreferences.getInstance(getActivity());
        SecurePreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("is_eula_accepted", true);
        // The flag is committed before the activity is notified, so the write is issued before
        // onFinishAcceptEula runs.
        editor.commit();
        // This throws ClassCastException if the dialog is hosted by any other activity type.
        AgentLoginActivity callingActivity = (AgentLoginActivity) getActivity();
        callingActivity.onFinishAcceptEula();
        dismiss();

    }
}
