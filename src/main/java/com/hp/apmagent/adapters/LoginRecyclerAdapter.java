/*
 * Lists the login choices, email and PIN plus AAD when Config.USE_AAD is set, as rows with an icon
 * and a label, and passes the caller's listener to each LoginRecyclerViewHolder. A row's position
 * serves as its option code: onBindViewHolder picks icon and text by position, and the holder tags
 * the row with it so that its onClick can map the tap back to the matching callback.
 */
package com.hp.apmagent.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hp.apmagent.R;
import com.hp.apmagent.utils.Config;

public class LoginRecyclerAdapter extends RecyclerView.Adapter<LoginRecyclerViewHolder> {

    private LoginRecyclerViewHolder.LoginRecyclerViewHolderItemClicks mListner;

    private int[] mLoginDataSet;

    private final int USE_EMAIL = 0;
    private final int USE_PIN = 1;
    private final int USE_AAD = 2;

    public LoginRecyclerAdapter(LoginRecyclerViewHolder.LoginRecyclerViewHolderItemClicks listener) {
        mListner = listener;
        // The flag fixes the row count at build time: three rows with AAD, two without.
        if (Config.USE_AAD) {
            mLoginDataSet = new int[]{
                    USE_EMAIL,
                    USE_PIN,
                    USE_AAD
            };
        } else {
            mLoginDataSet = new int[]{
                    USE_EMAIL,
                    USE_PIN
            };
        }
    }

    @Override
    public LoginRecyclerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        Context context = viewGroup.getContext();
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.login_selection_list_item, viewGroup, false);

        // Every holder receives the same listener, so all taps reach one receiver.
        return new LoginRecyclerViewHolder(view, context, mListner);
    }

    @Override
    public void onBindViewHolder(LoginRecyclerViewHolder loginRecyclerViewHolder, int pos) {

    int iconId = -1;
    int text = -1;
    // The switch uses the position, not the array value; since the array holds 0, 1, 2 in order,
    // position and option code agree, and with at most three rows every position hits a case, so
    // the -1 defaults are replaced.
    switch(pos) {
        case USE_EMAIL:
            iconId = R.drawable.email_icon;
            text = R.string.login_selection_email;
            break;
        case USE_PIN:
            iconId = R.drawable.pin_icon;
            text = R.string.login_selection_pin;
            break;
        case USE_AAD:
            iconId = R.drawable.aad_icon;
            text = R.string.login_selection_aad;
            break;
    }
    loginRecyclerViewHolder.setLoginSelectionUI(iconId, text, pos);
    }

    @Override
    public int getItemCount() {
        return mLoginDataSet.length;
    }
}
