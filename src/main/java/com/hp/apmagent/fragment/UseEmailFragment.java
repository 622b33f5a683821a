/*
 * Collects a username and password and hands them to the host activity's OnSignInListener, which
 * is captured in onAttach. When LighthouseUtils.isDebug is true, the pair debug/debug skips
 * validation. Otherwise both fields must be non-empty, and the username must pass
 * MDMUtils.isValidEmail. A failure writes a message into the activity's sign_in_sub text view and
 * turns both fields the error color. A success clears only the password field.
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
import com.hp.dmapplib.utils.LogUtil;
import com.hp.dmapplib.utils.MDMUtils;

public class UseEmailFragment extends Fragment {
    private static final String TAG = UseEmailFragment.class.getName();
    private Button signIn;
    private EditText usernameEditText;
    private EditText passwordEditText;
    /**
     * Holds the host activity, set in onAttach and used by the click handler.
     */
    private OnSignInListener signInListener;

    public interface OnSignInListener {
        /**
         * isDebug is true only on the debug-credential path; the normal path passes false.
         */
        public void onSignIn(final String username, final String password, final boolean isDebug);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.use_email_fragment, container, false);
        usernameEditText = (EditText) view.findViewById(R.id.username);
        passwordEditText = (EditText) view.findViewById(R.id.password);
        signIn = (Button) view.findViewById(R.id.signInWithEmail);
        signIn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String username = usernameEditText.getText().toString();
                        String password = passwordEditText.getText().toString();

                        // The username is logged, but for the password only whether it is
                        // non-empty.
                        LogUtil.d(TAG, "attempting to sign in username: " + username + " password not null: " + !TextUtils.isEmpty(password));

                        //DEBUG MODE
                        if (LighthouseUtils.isDebug(getActivity()) &&
                                username.equalsIgnoreCase("debug") && TextUtils.equals(password, "debug")) {
                            // The username match ignores case, so "DEBUG" works, but the password
                            // must be exactly "debug". isDebug is read again here and is true,
                            // because the condition already checked it.
                            signInListener.onSignIn(username, password, LighthouseUtils.isDebug(getActivity()));
                            passwordEditText.setText("");
                        //NORMAL MODE
                        } else {
                            if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {

                                if (!MDMUtils.isValidEmail(username)) {
                                    String error = getString(R.string.field_invalid_msg);
                                    setError(error);
                                    return;
                                }

                                signInListener.onSignIn(username, password, false);
                                // The password is cleared after the listener returns; the username
                                // stays for another attempt.
                                passwordEditText.setText("");

                            } else {
                                String error = getString(R.string.field_missing_msg);
                                setError(error);
                                return;

                            }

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
            signInListener = (OnSignInListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with the host's description so the log names the activity.
            throw new ClassCastException(activity.toString()
                    + " must implement OnSignInOptionSelectedListener");
        }
    }

    /**
     * Writes into sign_in_sub from the activity's layout, not this fragment's view, so the
     * activity must contain that view. Nothing in this class resets the error colors after a later
     * attempt.
     */
    private void setError(String error) {
        TextView subHeader = (TextView) getActivity().findViewById(R.id.sign_in_sub);
        subHeader.setText(error);
        usernameEditText.setTextColor(getColor(R.color.error_color));
        usernameEditText.setHintTextColor(getColor(R.color.error_color));
        passwordEditText.setTextColor(getColor(R.color.error_color));
        passwordEditText.setHintTextColor(getColor(R.color.error_color));
    }

    /**
     * The fragment must be attached for getResources to succeed.
     */
    private int getColor(int colorID) {
        return getResources().getColor(colorID);
    }
}
