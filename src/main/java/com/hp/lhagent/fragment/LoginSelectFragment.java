package com.hp.lhagent.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hp.lhagent.R;
import com.hp.lhagent.adapters.LoginRecyclerAdapter;
import com.hp.lhagent.adapters.LoginRecyclerViewHolder;
import com.hp.lhagent.utils.DividerItemDecoration;

/**
 * This fragment presents the sign in options to the user: email, PIN and AAD.
 */

public class LoginSelectFragment extends Fragment implements LoginRecyclerViewHolder
        .LoginRecyclerViewHolderItemClicks {

    /**
     * The host activity, set in onAttach. Every sign-in option click is forwarded to it.
     */
    private OnSignInOptionSelectedListener clickListener;

    private RecyclerView mRecyclerView;

    public LoginSelectFragment() {
        // Required empty public constructor
    }

    /**
     * The host activity must implement this to receive the email, PIN and AAD choices.
     */
    public interface OnSignInOptionSelectedListener {
        void emailOptionSelected();

        void pinOptionSelected();

        void aadOptionSelected();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.login_select, container, false);

        mRecyclerView = (RecyclerView)view.findViewById(R.id.recyclerview);

        //Set up the recycler view
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(),
                1));
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // The adapter gets this fragment as its click target. Row clicks come back through the
        // three methods below, which pass them on to the host.
        mRecyclerView.setAdapter(new LoginRecyclerAdapter(this));

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time with a clear message if the host does not implement the
            // interface, rather than failing later on a click.
            clickListener = (OnSignInOptionSelectedListener)activity;
        }catch(ClassCastException e){
            throw new ClassCastException(activity.toString() + " must implement OnSignInOptionSelectedListener");
        }
    }

    /**
     * Implements the interface defined in LoginRecyclerViewHolder class. Implemented in this class to pass the event
     * to parent activity.
     */
    @Override
    public void emailOptionSelected() {
        clickListener.emailOptionSelected();
    }

    /**
     * Implements the interface defined in LoginRecyclerViewHolder class. Implemented in this class to pass the event
     * to parent activity.
     */
    @Override
    public void pinOptionSelected() {
        clickListener.pinOptionSelected();
    }

    /**
     * Implements the interface defined in LoginRecyclerViewHolder class. Implemented in this class to pass the event
     * to parent activity.
     */
    @Override
    public void aadOptionSelected() { clickListener.aadOptionSelected();}

}
