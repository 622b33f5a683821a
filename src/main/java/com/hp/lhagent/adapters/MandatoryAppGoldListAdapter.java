/*
 * Lists the catalog apps that still need action, those with status NOT_INSTALLED or
 * UPDATE_AVAILABLE, showing title, optional description, icon and a store button. As in
 * AppGoldListAdapter, getView builds each row itself. It caches child views on an AppCatalogItem
 * kept as the view tag and refills it from the cursor on reuse. The status filter lives in the
 * loader returned by createLoader, not in the adapter, so the rows shown are those of whatever
 * cursor is supplied.
 */
package com.hp.lhagent.adapters;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.dmapplib.utils.LogUtil;
import com.hp.lhagent.R;
import com.hp.lhagent.manager.AppIconManager;
import com.hp.lhagent.model.lpolicy.AppCatalogItem;

import java.util.Collections;

public class MandatoryAppGoldListAdapter extends CursorAdapter
{
    private final static String TAG = MandatoryAppGoldListAdapter.class.getSimpleName();
    private LayoutInflater mInflater;
    // Statuses of apps that still need to be installed or updated
    private final static String selectionArgs[] = {AppCatalogItem.AppStatus.NOT_INSTALLED.name(),AppCatalogItem.AppStatus.UPDATE_AVAILABLE.name()};

    // Used to start activities from the adapter
    private Context mContext;

    private AppIconManager mIconManager;

    /**
     * Starts with a null cursor and flags 0, so nothing is requeried or observed automatically.
     * The inflater is fetched once for getView.
     */
    public MandatoryAppGoldListAdapter(Context context, AppIconManager iconmanager)
    {
        super(context, null, 0/*flags*/);
        mContext = context;
        mIconManager = iconmanager;

        mInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * getView is overridden and never calls newView or bindView.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        return null;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
    }

    /**
     * Moves the cursor to the requested row and fills the view only when the move succeeds.
     * Otherwise convertView is returned unchanged.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final Cursor cursor = getCursor();

        // Do nothing for invalid cursor
        if (true == cursor.moveToPosition(position))
        {
            // A holder with the four child views is created only for a newly inflated row.
            // Recycled rows reuse the one stored in their tag.
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.mandatory_app_gold_list_item, parent, false);

                final AppCatalogItem item = new AppCatalogItem();

                item.mAppTitleTextView = (TextView) convertView.findViewById(R.id.app_title);
                item.mAppDescriptionTextView = (TextView) convertView.findViewById(R.id.app_description);
                item.mAppIconImageView = (ImageView) convertView.findViewById(R.id.app_icon);
                item.mGooglePlayButton = (ImageButton) convertView.findViewById(R.id.google_play);

                convertView.setTag(item);
            }

            final AppCatalogItem item = (AppCatalogItem) convertView.getTag();

            // Fills the holder's data fields from the current cursor row, overwriting values left
            // from a previous row.
            item.restore(cursor);

            item.mAppTitleTextView.setText(item.mAppTitle.trim());

            // The description is hidden with GONE when it is null or blank after trimming; for
            // example, "   " becomes empty and hides the line.
            if ((null != item.mAppDescription) && (false == TextUtils.isEmpty(item.mAppDescription.trim())))
            {
                item.mAppDescriptionTextView.setText(item.mAppDescription.trim());
                item.mAppDescriptionTextView.setVisibility(View.VISIBLE);
            }
            else
            {
                item.mAppDescriptionTextView.setVisibility(View.GONE);
            }

            // The listener is replaced on each bind and reads the holder's mPackageName at click
            // time, so it opens the store page for the row currently shown.
            item.mGooglePlayButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    LogUtil.d(TAG, "Name # " + item.mPackageName);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + item.mPackageName));
                    mContext.startActivity(intent);

                }
            });

            mIconManager.loadPhoto(item, item.mPackageName);
        }

        return convertView;
    }

    public static Loader<Cursor> createLoader(Context context)
    {
        return new GoldListCursorLoader(context);
    }

    private static class GoldListCursorLoader extends CursorLoader
    {
        /**
         * Builds the selection with one placeholder per selectionArgs entry. With two statuses,
         * this gives "status IN ( ?,?)", bound to NOT_INSTALLED and UPDATE_AVAILABLE. Adding a
         * status to selectionArgs extends the placeholders to match. No sort order is given, and
         * the application context keeps the loader from holding the caller.
         */
        public GoldListCursorLoader(Context context)
        {
            super(context.getApplicationContext(), // Avoid leaks.
                    AppCatalogItem.CONTENT_URI,
                    AppCatalogItem.CONTENT_PROJECTION,
                    "status IN ( " +
                            TextUtils.join(",", Collections.nCopies(selectionArgs.length,"?")) + ")" ,  selectionArgs,
                    null);
        }
    }
}
