/*
 * Shows the device-ownership step: a spinner of ownership choices, a scrollable info text, a
 * privacy statement with clickable links, and a Next button that reports the choice to the hosting
 * activity. onAttach stores the activity as the ByodSelectionListener, onCreateView builds the
 * views and points the spinner back at this fragment, and onItemSelected reveals the company-owned
 * info text. Both the selection handler and the Next button set the ownership flag to false, which
 * the code marks as company owned, and only the Next click passes it to the listener.
 */
package com.hp.lhagent.fragment;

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

import com.hp.dmapplib.utils.LogUtil;
import com.hp.lhagent.R;

/**
 * This fragment informs the user about BYOD, ownership privileges and privacy statement.
 */

public class ByodFragment extends Fragment implements AdapterView.OnItemSelectedListener{
    private static final String TAG = ByodFragment.class.getSimpleName();
    /**
     * Ownership flag sent to the listener; false means company owned, and it is the only value
     * this class ever assigns.
     */
    boolean selectedByodValue;
    /**
     * Set in onAttach from the host activity; the Next click calls it, so the fragment must be
     * attached before the user can press Next.
     */
    ByodSelectionListener mListener;
    TextView byod_selection_info;
    TextView privacy_statement_text_view;
    Button byod_selection;
    /**
     * Taken from the inflated view in onCreateView, so onItemSelected depends on the view having
     * been created first.
     */
    Context context;

    public ByodFragment() {
    }

    /**
     * Implemented by the host activity, which receives false for a company-owned device.
     */
    public interface ByodSelectionListener{
        void onByodSelectionListener(boolean ownership_type);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.byod_fragment, container, false);
        context = view.getContext();
        byod_selection_info = (TextView) view.findViewById(R.id.byod_selection_information);
        // Hidden until the spinner reports a selection, when onItemSelected fills and shows it.
        byod_selection_info.setVisibility(View.INVISIBLE);
        byod_selection_info.setMovementMethod(new ScrollingMovementMethod());
        privacy_statement_text_view = (TextView) view.findViewById(R.id.privacy_statement);
        privacy_statement_text_view.setMovementMethod(LinkMovementMethod.getInstance());
        Spinner byod_choice = (Spinner) view.findViewById(R.id.byod_selection_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.byod_selection, R.layout.byod_spinner_item);
        // Disabled so the user cannot change the choice; the spinner still shows an entry and
        // reports it to onItemSelected.
        byod_choice.setEnabled(false);
        adapter.setDropDownViewResource(R.layout.byod_spinner_list);
        byod_choice.setAdapter(adapter);
        byod_choice.setOnItemSelectedListener(this);
        byod_selection = (Button) view.findViewById(R.id.byod_selection_next);
        byod_selection.setEnabled(true);
        byod_selection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Send back ownership preference
                LogUtil.d(TAG, "sending to listener");
                selectedByodValue = false; // Company owned
                mListener.onByodSelectionListener(selectedByodValue);
            }
        });
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (ByodSelectionListener) activity;
        } catch (ClassCastException e) {
            // A host that does not implement ByodSelectionListener fails here at attach time
            // instead of later on the Next click.
            throw new ClassCastException(activity.toString() + " must implement OnSignInOptionSelectedListener");
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String selection = (String) parent.getItemAtPosition(position);
        LogUtil.d(TAG, "Selection: " + selection);
        String[] selection_array = context.getResources().getStringArray(R.array.byod_selection);
        // Only the company owned option is available.
            byod_selection.setEnabled(true);
            // Whatever position was selected, the flag is forced to company owned and the
            // company-owned info text is shown.
            selectedByodValue = false; // Company owned
            byod_selection_info.setText(context.getResources().getString(R.string.byod_owner_company_info));
            byod_selection_info.setVisibility(View.VISIBLE);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

}
