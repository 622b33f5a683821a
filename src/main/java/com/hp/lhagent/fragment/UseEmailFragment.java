/*
 * Collects an email and password and hands them to the host activity through OnSignInListener,
 * which onAttach requires the activity to implement. The button handler either takes a debug
 * shortcut or validates the fields. Any error is written into a text view in the activity's
 * layout, and both inputs are tinted. Every time the credentials are handed off, the password
 * field is cleared.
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

import com.hp.dmapplib.utils.LogUtil;
import com.hp.dmapplib.utils.MDMUtils;
import com.hp.lhagent.R;
import com.hp.lhagent.utils.LighthouseUtils;

public class UseEmailFragment extends Fragment {

    private static final String TAG = UseEmailFragment.class.getName();
    // ui elements
    private Button signIn;
    private EditText usernameEditText;
    private EditText passwordEditText;

    /**
     * Host activity, cast in onAttach; the click handler calls it without a null check, so clicks
     * are expected only while the fragment is attached.
     */
    private OnSignInListener signInListener;

    public interface OnSignInListener {
        /**
         * debug is true only on the debug shortcut path; a normal email sign-in always passes
         * false.
         */
        void onSignIn(String userName, String password, boolean debug);
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.use_email_fragment, container, false);
        usernameEditText = (EditText) v
            .findViewById(R.id.username);
        passwordEditText = (EditText) v
            .findViewById(R.id.password);
        signIn = (Button) v.findViewById(R.id.signInWithEmail);

        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String userNameText = usernameEditText.getText()
                    .toString();
                String passwordText = passwordEditText.getText().toString();

                // Only whether a password was entered is logged, not its text.
                LogUtil.d(TAG, "attempting to sign in username: "
                    + userNameText + " password not null: "
                    + !TextUtils.isEmpty(passwordText));

                // Shortcut: in a debug build, as reported by isDebug, the username "debug" in any
                // letter case plus the password exactly "debug" skips the empty and email checks.
                // For example, "DEBUG"/"debug" takes the shortcut, while "debug"/"Debug" falls
                // through to normal validation.
                if (LighthouseUtils.isDebug(getActivity()) && userNameText.equalsIgnoreCase("debug")
                    && TextUtils.equals(passwordText, "debug")) {

                    signInListener.onSignIn(userNameText, passwordText,
                        LighthouseUtils.isDebug(getActivity()));
                    passwordEditText.setText("");

                } else {

                    // check the fields
                    if (TextUtils.isEmpty(userNameText) || TextUtils.isEmpty(passwordText)) {
                        // The empty check runs before the email check, so a blank username reports
                        // the missing-field message rather than the invalid one.
                        String errorMsg = getString(R.string.field_missing_msg);
                        setError(errorMsg);
                    } else {
                        // check if username is a valid email

                        if (!MDMUtils.isValidEmail(userNameText)) {
                            String errorMsg = getString(R.string.field_invalid_msg);
                            setError(errorMsg);
                        } else {
                            // Reached only when both fields are non-empty and the username passes
                            // MDMUtils.isValidEmail.
                            signInListener.onSignIn(userNameText, passwordText, false);
                            //clear the password field as soon as it is used
                            passwordEditText.setText("");
                        }
                    }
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
            signInListener = (OnSignInListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                + " must implement OnSignInOptionSelectedListener");
        }
    }


    /**
     * Looks up sign_in_sub among the host activity's views rather than this fragment's, so the
     * activity layout must contain that view.
     */
    private void setError(String errorMsg) {
        TextView errorText = (TextView) getActivity().findViewById(R.id.sign_in_sub);
        errorText.setText(errorMsg);

        usernameEditText.setTextColor(getColor(R.color.error_color));
        usernameEditText.setHintTextColor(getColor(R.color.error_color));

        passwordEditText.setTextColor(getColor(R.color.error_color));
        passwordEditText.setHintTextColor(getColor(R.color.error_color));
    }

    /**
     * Resolves a color resource through the fragment's resources, which needs the fragment to be
     * attached.
     */
    private int getColor(int colorID) {
        return getResources().getColor(colorID);
    }


}
