package com.hp.apmagent.utils;

import android.content.Context;

/**
 * Divider between the items of a RecyclerView, drawn with the theme's android:listDivider.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    /**
     * @param orientation
     *            0 for a horizontal list, 1 for a vertical one
     */
    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
