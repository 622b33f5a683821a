/*
 * Binds a list of HelpSupportRowItem objects to list rows that show each item's title and
 * description. getView reuses convertView when one is given and otherwise inflates
 * help_support_list_item, so the resource id passed to the constructor goes only to ArrayAdapter.
 */
package com.hp.apmagent.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.hp.apmagent.R;

import java.util.List;

/**
 * Adapter class for inflating views for the help_support list items
 */
public class HelpSupportListAdapter extends ArrayAdapter<HelpSupportRowItem> {
    private Context mContext;
    private LayoutInflater mInflater;
    private TextView itemTitle;
    private TextView itemDescription;

    public HelpSupportListAdapter(Context context, int resource, List<HelpSupportRowItem> rowItems) {
        super(context, resource, rowItems);
        this.mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.help_support_list_item, parent, false);
        }

        // getItem reads from the list given to the constructor; position is the row's index in it.
        HelpSupportRowItem rowItem = getItem(position);

        // The views are looked up on every call and stored in shared fields, which therefore refer
        // only to the row bound most recently.
        itemTitle = (TextView) view.findViewById(R.id.item_title);
        itemDescription = (TextView) view.findViewById(R.id.item_description);

        itemTitle.setText(rowItem.getTitle());
        itemDescription.setText(rowItem.getDescription());

        return view;
    }
}
