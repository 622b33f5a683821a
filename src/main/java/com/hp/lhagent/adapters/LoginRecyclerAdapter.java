/*
 * Supplies the login method list: email, PIN and, when Config.USE_AAD is set, AAD, in that order.
 * Each position is bound to an icon and a label. The holder receives the position as its click
 * tag, which it maps back to a listener callback.
 */
package com.hp.lhagent.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hp.lhagent.R;
import com.hp.lhagent.utils.Config;

public class LoginRecyclerAdapter extends RecyclerView.Adapter<LoginRecyclerViewHolder>
{

    private LoginRecyclerViewHolder.LoginRecyclerViewHolderItemClicks mListner;
    /**
     * Holds the option codes in order, 0 to 2. Only its length is read, giving two or three rows
     * depending on Config.USE_AAD.
     */
    private int mLoginDataSet[];

    // Internal use
    private final int USE_EMAIL = 0;
    private final int USE_PIN = 1;
    private final int USE_AAD = 2;

    public LoginRecyclerAdapter(LoginRecyclerViewHolder.LoginRecyclerViewHolderItemClicks listner)
    {
        mListner = listner;
        if (Config.USE_AAD)
        {
            mLoginDataSet = new int[]{USE_EMAIL, USE_PIN, USE_AAD};
        }
        else
        {
            mLoginDataSet = new int[]{USE_EMAIL, USE_PIN};
        }
    }

    @Override
    public LoginRecyclerViewHolder onCreateViewHolder(ViewGroup viewGroup, int pos)
    {
        Context context = viewGroup.getContext();
        View rowView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.login_selection_list_item, viewGroup, false);

        LoginRecyclerViewHolder holder = new LoginRecyclerViewHolder(rowView, context, mListner);

        return holder;
    }

    @Override
    public void onBindViewHolder(LoginRecyclerViewHolder loginRecyclerViewHolder, int pos)
    {
        // The switch uses the position, not mLoginDataSet[pos]. Position equals code because the
        // array lists the codes in order. For any other position, both ids stay -1.
        int viewIconId = -1;
        int viewTextId = -1;
        switch (pos)
        {
            case USE_EMAIL:
                viewIconId = R.drawable.email_icon;
                viewTextId = R.string.login_selection_email;
                break;
            case USE_PIN:
                viewIconId = R.drawable.pin_icon;
                viewTextId = R.string.login_selection_pin;
                break;
            case USE_AAD:
                viewIconId = R.drawable.aad_icon;
                viewTextId = R.string.login_selection_aad;
                break;
            default:
                break;
        }

        // set UI of corresponding views
        loginRecyclerViewHolder.setLoginSelectionUI(viewIconId, viewTextId, pos);
    }


    @Override
    public int getItemCount()
    {
        return mLoginDataSet.length;
    }

}
