/*
 * Fills a list of help and support rows, each showing the title and description of a
 * HelpSupportRowItem, and reuses a recycled row view when one is given.
 */
package com.hp.lhagent.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.hp.lhagent.R;

import java.util.List;

public class HelpSupportListAdapter extends ArrayAdapter<HelpSupportRowItem>
{
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * These hold the child views of the row bound most recently. They are reassigned on every
     * getView call, so they mean something only during that call.
     */
    private TextView itemTitle;
    private TextView itemDescription;

    public HelpSupportListAdapter(Context context, int resourceId, List<HelpSupportRowItem> items)
    {
        super(context, resourceId, items);
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Inflates the row layout only when no view is recycled. Both text views are looked up again
     * on every call because no holder is kept.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = mInflater.inflate(R.layout.help_support_list_item, parent, false);
        }

        HelpSupportRowItem rowItem = getItem(position);

        itemTitle = (TextView) convertView.findViewById(R.id.item_title);
        itemDescription = (TextView) convertView.findViewById(R.id.item_description);

        itemTitle.setText(rowItem.getTitle());
        itemDescription.setText(rowItem.getDescription());

        return convertView;
    }
}
