/*
 * Holds one login option row and turns a tap on its selectable area into a listener call.
 * setLoginSelectionUI sets the icon and text, then stores the position as the view's tag. onClick
 * reads that tag and calls emailOptionSelected, pinOptionSelected or aadOptionSelected.
 */
package com.hp.lhagent.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.dmapplib.utils.LogUtil;
import com.hp.lhagent.R;

public class LoginRecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
{
    private final String TAG = LoginRecyclerViewHolder.class.getSimpleName();

    // members
    public ImageView mLoginOptionIcon;
    public TextView mLoginOptionText;
    public View selectableView;
    private Context mContext;
    public LoginRecyclerViewHolderItemClicks mListener;

    public LoginRecyclerViewHolder(View itemView, Context ctx, LoginRecyclerViewHolderItemClicks listener)
    {
        super(itemView);

        mContext = ctx;
        mListener = listener;

        mLoginOptionIcon = (ImageView) itemView.findViewById(R.id.login_icon);
        mLoginOptionText = (TextView) itemView.findViewById(R.id.login_text);
        selectableView = itemView.findViewById(R.id.selectableView);
    }

    /**
     * Must run before a click can be handled, because it installs both the click listener and the
     * Integer tag that onClick casts.
     */
    public void setLoginSelectionUI(int viewIconId, int viewTextId, int position)
    {
        // set icon
        mLoginOptionIcon.setImageDrawable(mContext.getResources().getDrawable(viewIconId));
        mLoginOptionIcon.invalidate();

        // set text
        mLoginOptionText.setText(mContext.getResources().getString(viewTextId));

        selectableView.setTag(position);
        selectableView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        try
        {
            // Tag 0 is email, 1 is PIN and 2 is AAD, matching the adapter's constants; other
            // values are ignored. A null or non-Integer tag throws during the cast or unboxing,
            // and the exception is caught and logged along with the clicked view.
            int viewTag = (Integer) v.getTag();

            LogUtil.d(TAG, "view clicked tag: " + viewTag);

            switch (viewTag)
            {
                case 0:
                    mListener.emailOptionSelected();
                    break;
                case 1:
                    mListener.pinOptionSelected();
                    break;
                case 2:
                    mListener.aadOptionSelected();
                    break;
                default:
                    break;
            }
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, "Could not cast to int", e);
            LogUtil.e(TAG, "View clicked is: " + v);
        }
    }

    /**
     * Callbacks for the three login options. The adapter passes the same listener to every holder
     * it creates.
     */
    public interface LoginRecyclerViewHolderItemClicks
    {
        public void pinOptionSelected();

        public void emailOptionSelected();

        public void aadOptionSelected();
    }

}
