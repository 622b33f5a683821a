/*
 * Shows a device-ownership choice in a three-entry dropdown and sends the chosen value to the host
 * activity. onAttach stores the host as the listener. onCreateView builds the views, restores any
 * earlier choice from secure preferences and wires the Next button. Spinner selections then update
 * the shared selectedByodValue field, the button state and the info text. A click on Next passes
 * the field to the listener, so the host must implement ByodSelectionListener before the fragment
 * is attached.
 */
package com.hp.apmagent.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.hp.apmagent.R;
import com.hp.dmapplib.utils.LogUtil;
import com.hp.lhagent.data.security.SecurePreferences;

public class ByodFragment extends Fragment implements AdapterView.OnItemSelectedListener {
    /**
     * Set in onAttach from the host activity; the Next button click relies on it being non-null.
     */
    ByodSelectionListener mListener;

    private static final String TAG = ByodFragment.class.getSimpleName();
    TextView byod_selection_info;
    TextView privacy_statement_text_view;
    Button byod_selection;
    /**
     * True for the personal entry and false for the company entry; stays false until a choice is
     * made or restored.
     */
    boolean selectedByodValue;
    Context context;


    /**
     * Interface to be implemented by the activity that contains this fragment.
     * This lets the fragment talk with the activity.
     */
    public interface ByodSelectionListener {
        void onByodSelectionListener(boolean byod_value);

    }

    /**
     * Called to create the content view for this Fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout resource that'll be returned

        View mLayout = inflater.inflate(
                R.layout.byod_fragment,
                container, false);
        // Kept so that onItemSelected can read string resources after the view is built.
        context = mLayout.getContext();
        byod_selection_info = (TextView) mLayout.findViewById(R.id.byod_selection_information);
        // Hidden until an ownership choice is known; onItemSelected or the restore step below
        // shows it.
        byod_selection_info.setVisibility(View.INVISIBLE);
        byod_selection_info.setMovementMethod(new ScrollingMovementMethod());
        privacy_statement_text_view = (TextView) mLayout.findViewById(R.id.privacy_statement);
        // Lets the links in the privacy statement respond to taps.
        privacy_statement_text_view.setMovementMethod(LinkMovementMethod.getInstance());
        // initializes dropdown menu
        Spinner byod_choice = (Spinner) mLayout.findViewById(R.id.byod_selection_spinner);
        // Entries come from the same array that onItemSelected compares against, so text and
        // position agree.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                getActivity(), R.array.byod_selection, R.layout.byod_spinner_item);

        adapter.setDropDownViewResource(R.layout.byod_spinner_list);
        byod_choice.setAdapter(adapter);
        byod_choice.setOnItemSelectedListener(this);

        SecurePreferences mSecurePrefs = SecurePreferences.getInstance(context);
        // A stored true selects position 1 and a stored false selects position 2; with no stored
        // key the spinner stays on position 0.
        if (mSecurePrefs.contains("byod_selection")) {
            selectedByodValue = mSecurePrefs.getBoolean("byod_selection", false);
            if (selectedByodValue) {
                byod_choice.setSelection(1);
                byod_selection_info.setText(context.getResources().
                                                       getString(R.string.byod_owner_personal_info));
                byod_selection_info.setVisibility(View.VISIBLE);
            } else {
                byod_choice.setSelection(2);
                byod_selection_info.setText(context.getResources().
                                                       getString(R.string.byod_owner_company_info));
                byod_selection_info.setVisibility(View.VISIBLE);

            }
        }

        byod_selection = (Button) mLayout.findViewById(R.id.byod_selection_next);
        byod_selection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.d(TAG, "sending to listener");
                // Sends the last value set by a selection or by the restore step.
                mListener.onByodSelectionListener(selectedByodValue);

            }
        });
        return mLayout;
    }

    /**
     * Called when this Fragment gets attached to its activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        //try to assign mListener
        try {
            // The host must implement the callback; otherwise the cast fails and is rethrown with
            // the activity named in the message.
            mListener = (ByodSelectionListener) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                                                 + " must implement OnSignInOptionSelectedListener");
        }
    }



    @Override
    public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long id) {
        String selection = (String) parent.getItemAtPosition(selectedItemPosition);
        LogUtil.d(TAG, "Selection: " + selection);
        String[] byod_selections = context.getResources().getStringArray(R.array.byod_selection);
        // Position 0 acts as a placeholder: it disables Next and hides the info, but leaves
        // selectedByodValue as it was.
        if (byod_selections[0].equalsIgnoreCase(selection)) {
            byod_selection.setEnabled(false);
            byod_selection_info.setVisibility(View.INVISIBLE);
        } else if (byod_selections[1].equalsIgnoreCase(selection)) {
            byod_selection.setEnabled(true);
            selectedByodValue = true;
            byod_selection_info.setText(context.getResources().getString(R.string.byod_owner_personal_info));
            byod_selection_info.setVisibility(View.VISIBLE);
        } else { //byod_selections[2]
            byod_selection.setEnabled(true);
            selectedByodValue = false;
            byod_selection_info.setText(context.getResources().getString(R.string.byod_owner_company_info));
            byod_selection_info.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }



}
