/*
 * Dialog that shows the license text in a WebView and records whether the user accepts it. Accept
 * stores is_eula_accepted as true in SecurePreferences, calls back into AgentLoginActivity and
 * dismisses the dialog. Cancel finishes the host activity instead, so the user cannot go on
 * without accepting.
 */
package com.hp.lhagent.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import com.hp.lhagent.R;
import com.hp.lhagent.activity.AgentLoginActivity;
import com.hp.lhagent.data.security.SecurePreferences;

public class EULADialogFragment extends DialogFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View eula_view = inflater.inflate(R.layout.eula_dialog, container, false);
        WebView eula = (WebView) eula_view.findViewById(R.id.hp_eula_view);
        // Loads the page whose address is held in the url_to_load string resource.
        eula.loadUrl(getString(R.string.url_to_load));
        Button accept = (Button) eula_view.findViewById(R.id.accept);
        Button cancel = (Button) eula_view.findViewById(R.id.cancel);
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
    public Dialog onCreateDialog(Bundle savedInstanceState){
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the title bar before the dialog is shown, so only the inflated layout appears.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        SecurePreferences sharedPref = SecurePreferences.getInstance(getActivity());
        SecurePreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("is_eula_accepted", true);
        // Committed before the activity callback, so the flag is already stored when
        // onFinishAcceptEula runs.
        editor.commit();
        // This cast means the dialog can only be shown from AgentLoginActivity; any other host
        // throws ClassCastException on Accept.
        AgentLoginActivity callingActivity = (AgentLoginActivity)getActivity();
        callingActivity.onFinishAcceptEula();
        dismiss();
    }
}
