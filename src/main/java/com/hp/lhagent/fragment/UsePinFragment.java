/*
 * Collects a PIN and passes it to the host activity through OnSignInPinListener, which onAttach
 * requires the activity to implement. An empty field shows a message in the activity's sign_in_sub
 * view and tints the input. Otherwise the field is cleared and the PIN is forwarded along with the
 * debug-build flag.
 */
package com.hp.lhagent.fragment;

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

import com.hp.lhagent.R;
import com.hp.lhagent.utils.LighthouseUtils;

public class UsePinFragment extends Fragment {

    // ui elements
    private Button signIn;
    private EditText pinEditText;

    private OnSignInPinListener signInListener;

    public interface OnSignInPinListener {
        /**
         * stagePIN receives the debug-build flag from LighthouseUtils.isDebug.
         */
        void onSignInPin(String pin, boolean stagePIN);
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.use_pin_fragment, container, false);

        pinEditText = (EditText) v.findViewById(R.id.usePin);
        signIn = (Button) v.findViewById(R.id.signInWithPin);

        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String pinCode = pinEditText.getText().toString();

                // check the field
                if (TextUtils.isEmpty(pinCode)) {
                    // Only emptiness is checked here; no length or digit check is made before the
                    // PIN is forwarded.
                    String errorMsg = getString(R.string.login_missing_pin);
                    setError(errorMsg);
                } else {
                    // The text has already been copied into pinCode, so clearing the field first
                    // still forwards the entered value.
                    pinEditText.setText("");
                    signInListener.onSignInPin(pinCode, LighthouseUtils.isDebug(getActivity()));
                }
            }
        });
        return v;

    }

    /** Ensures that the supporting activity implements the callback. */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // This makes sure that the container activity has implemented
            // the callback interface. If not, it throws an exception.
            signInListener = (OnSignInPinListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                + " must implement OnSignInOptionSelectedListener");
        }
    }

    /**
     * As on the email screen, the error view comes from the host activity's layout, not from this
     * fragment's view.
     */
    private void setError(String errorMsg) {
        TextView errorText = (TextView) getActivity().findViewById(R.id.sign_in_sub);
        errorText.setText(errorMsg);

        pinEditText.setTextColor(getColor(R.color.error_color));
        pinEditText.setHintTextColor(getColor(R.color.error_color));
    }

    /**
     * Resolves a color resource through the fragment's resources, which needs the fragment to be
     * attached.
     */
    private int getColor(int colorID) {
        return getResources().getColor(colorID);
    }

}
