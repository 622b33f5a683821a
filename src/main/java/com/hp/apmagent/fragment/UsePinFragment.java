/*
 * Collects a PIN and passes it, together with the LighthouseUtils.isDebug flag, to the host
 * activity's OnSignInPinListener, which is captured in onAttach. Any non-empty text is accepted
 * without a format check. An empty field shows login_missing_pin in the activity's sign_in_sub
 * view and colors the PIN field as an error.
 */
package com.hp.apmagent.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.hp.apmagent.R;
import com.hp.apmagent.utils.LighthouseUtils;

public class UsePinFragment extends Fragment {
    private Button signIn;
    private EditText pinEditText;
    /**
     * Holds the host activity, set in onAttach; the click handler depends on it.
     */
    private OnSignInPinListener signInListener;

    public interface OnSignInPinListener {
        public void onSignInPin(final String pin, final boolean isDebug);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.use_pin_fragment, container, false);
        pinEditText = (EditText) view.findViewById(R.id.usePin);
        signIn = (Button) view.findViewById(R.id.signInWithPin);
        signIn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String pin = pinEditText.getText().toString();
                        if (!TextUtils.isEmpty(pin)) {
                            // The field is cleared before the listener is called; the PIN has
                            // already been copied into the local string.
                            pinEditText.setText("");
                            // Unlike the email screen, the isDebug value goes with every PIN
                            // sign-in, not only with a special credential.
                            signInListener.onSignInPin(pin, LighthouseUtils.isDebug(getActivity()));
                        } else {
                            String error = getString(R.string.login_missing_pin);
                            setError(error);
                            return;
                        }
                    }
                }
        );
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            signInListener = (OnSignInPinListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with the host's description when it does not implement OnSignInPinListener.
            throw new ClassCastException(activity.toString()
                    + " must implement OnSignInOptionSelectedListener");
        }
    }

    /**
     * Looks up sign_in_sub in the activity's layout rather than in this fragment's view. Nothing
     * in this class restores the field colors after an error.
     */
    private void setError(String error) {
        TextView subHeader = (TextView) getActivity().findViewById(R.id.sign_in_sub);
        subHeader.setText(error);
        pinEditText.setTextColor(getColor(R.color.error_color));
        pinEditText.setHintTextColor(getColor(R.color.error_color));
    }

    private int getColor(int colorID) {
        return getResources().getColor(colorID);
    }
}
