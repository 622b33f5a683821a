/*
 * Holds one login-option row with an icon, a label and a clickable view, and reports taps to a
 * LoginRecyclerViewHolderItemClicks listener. setLoginSelectionUI fills the icon and text, stores
 * the row position as the tag of the clickable view and installs this holder as its click
 * listener, so it must run before a tap can be handled. onClick reads that tag back and calls the
 * callback for email (0), PIN (1) or AAD (2).
 */
package com.hp.apmagent.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.apmagent.R;
import com.hp.dmapplib.utils.LogUtil;

public class LoginRecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final String TAG = LoginRecyclerViewHolder.class.getSimpleName();
    private Context mContext;

    public LoginRecyclerViewHolderItemClicks mListener;
    public ImageView mLoginOptionIcon;
    public TextView mLoginOptionText;
    public View selectableView;

    public LoginRecyclerViewHolder(View itemView, Context context, LoginRecyclerViewHolderItemClicks listener) {
        super(itemView);
        mContext = context;
        mListener = listener;
        mLoginOptionIcon = (ImageView) itemView.findViewById(R.id.login_icon);
        mLoginOptionText = (TextView) itemView.findViewById(R.id.login_text);
        selectableView = itemView.findViewById(R.id.selectableView);
    }

    public void setLoginSelectionUI(int iconId, int text, int postion) {
        mLoginOptionIcon.setImageDrawable(mContext.getResources().getDrawable(iconId));
        mLoginOptionIcon.invalidate();
        mLoginOptionText.setText(mContext.getResources().getString(text));
        // The position is stored boxed so that onClick can unbox it; this tag is the only link
        // between the row and the option chosen.
        selectableView.setTag(Integer.valueOf(postion));
        selectableView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // notify the listener of the selected login option
        try {
            // Unboxing the tag throws ClassCastException for a non-Integer tag and
            // NullPointerException for a missing one; both are caught and logged, and a number
            // outside 0 to 2 matches no case, so the tap does nothing.
            int viewId = (int) v.getTag();
            LogUtil.d(TAG, "view clicked tag: " + viewId);
            switch (viewId) {
                case 0:
                    mListener.emailOptionSelected();
                    break;
                case 1:
                    mListener.pinOptionSelected();
                    break;
                case 2:
                    mListener.aadOptionSelected();
                    break;
            }

        } catch (Exception e) {
            LogUtil.e(TAG, "Could not cast to int", e);
            LogUtil.e(TAG, "View clicked is: " + v);

        }
    }

    /**
     * Callbacks with one method per login option; onClick calls exactly one of them for each tap
     * whose tag is 0, 1 or 2.
     */
    public interface LoginRecyclerViewHolderItemClicks {
        public void emailOptionSelected();
        public void pinOptionSelected();
        public void aadOptionSelected();
    }
}
