/*
 * Lists the sign-in methods in a vertical RecyclerView and forwards the user's choice to the host
 * activity. The adapter receives this fragment as its item-click callback. Each of the three
 * callback methods relays to the same-named method of the host's OnSignInOptionSelectedListener,
 * which is captured in onAttach. onAttach must therefore run before any item is tapped, and a host
 * that does not implement the interface fails at attach time.
 */
package com.hp.apmagent.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hp.apmagent.R;
import com.hp.apmagent.adapters.LoginRecyclerAdapter;
import com.hp.apmagent.adapters.LoginRecyclerViewHolder;
import com.hp.apmagent.utils.DividerItemDecoration;

public class LoginSelectFragment extends Fragment implements LoginRecyclerViewHolder.LoginRecyclerViewHolderItemClicks {
    private RecyclerView mRecyclerView;
    /**
     * Holds the host activity, set in onAttach; it is null before attach, so the relays below
     * depend on it.
     */
    private OnSignInOptionSelectedListener clickListener;

    /**
     * The host activity implements this to learn which of the three options was picked.
     */
    public interface OnSignInOptionSelectedListener {
        public void pinOptionSelected();
        public void emailOptionSelected();
        public void aadOptionSelected();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_select, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        // 1 = vertical list orientation
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter calls back into this fragment's LoginRecyclerViewHolderItemClicks methods
        // below.
        mRecyclerView.setAdapter(new LoginRecyclerAdapter(this));
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            clickListener = (OnSignInOptionSelectedListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with the host's description so the log names the activity that lacks the
            // interface.
            throw new ClassCastException(activity.toString()
                    + " must implement OnSignInOptionSelectedListener");
        }
    }

    @Override
    public void emailOptionSelected() {
        clickListener.emailOptionSelected();
    }

    @Override
    public void pinOptionSelected() {
        clickListener.pinOptionSelected();
    }

    @Override
    public void aadOptionSelected() {
        clickListener.aadOptionSelected();
    }
}
