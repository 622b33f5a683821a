package com.hp.apmagent.adapters;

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

import com.hp.apmagent.R;
import com.hp.apmagent.manager.AppIconManager;
import com.hp.apmagent.model.lpolicy.AppCatalogItem;
import com.hp.dmapplib.utils.LogUtil;

import java.util.Collections;

/**
 * Class for inflating the views for the items in the Applist(gold app list) with the name, icon and description
 */
public class MandatoryAppGoldListAdapter extends CursorAdapter {
    private static final String TAG = MandatoryAppGoldListAdapter.class.getSimpleName();

    /* Retrieve all 'not installed' or 'update available' app records from db */

    private static final String[] selectionArgs = {
            AppCatalogItem.AppStatus.NOT_INSTALLED.name(),
            AppCatalogItem.AppStatus.UPDATE_AVAILABLE.name()};

    private Context mContext;
    private LayoutInflater mInflater;
    private AppIconManager mIconManager;

    public MandatoryAppGoldListAdapter(Context context, AppIconManager iconmanager) {
        // No cursor at construction and flags 0: no content observer or auto-requery is
        // registered, and rows appear only after a cursor is supplied.
        super(context, null, 0);

        mContext = context;
        mIconManager = iconmanager;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Not used; the views are created and populated in getView.
     * @see android.widget.ListAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        return null;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {

    }

    /**
     * Populates data for mandatory apps
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        final Cursor cursor = getCursor();
        // If the position cannot be reached, convertView is returned without any binding.
        if (true == cursor.moveToPosition(position)) {
            if (view == null) {
                view = mInflater.inflate(R.layout.mandatory_app_gold_list_item, parent, false);
                // The holder is stored as the view tag so recycled rows skip the findViewById
                // lookups. Only the four views this layout uses are looked up.
                final AppCatalogItem holder = new AppCatalogItem();
                holder.mAppTitleTextView = (TextView) view.findViewById(R.id.app_title);
                holder.mAppDescriptionTextView = (TextView) view.findViewById(R.id.app_description);
                holder.mAppIconImageView = (ImageView) view.findViewById(R.id.app_icon);
                holder.mGooglePlayButton = (ImageButton) view.findViewById(R.id.google_play);
                view.setTag(holder);
            }

            final AppCatalogItem item = (AppCatalogItem) view.getTag();
            // This must follow moveToPosition, since the holder is read from the current row.
            item.restore(cursor);

            // application title - always available
            item.mAppTitleTextView.setText(item.mAppTitle.trim());

            // application description - because this information isnt always available
            if (null == item.mAppDescription || true == TextUtils.isEmpty(item.mAppDescription.trim())) {
                // A description that is null or only whitespace hides the view instead of showing
                // an empty line.
                item.mAppDescriptionTextView.setVisibility(View.GONE);
            } else {
                item.mAppDescriptionTextView.setText(item.mAppDescription.trim());
                item.mAppDescriptionTextView.setVisibility(View.VISIBLE);
            }

            // listener for clicking the google play button - opens the app's page in the market application
            item.mGooglePlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    LogUtil.d(TAG, "Name # " + item.mPackageName);
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + item.mPackageName));

                    mContext.startActivity(intent);
                }
            });

            // loads the app icon
            mIconManager.loadPhoto(item, item.mPackageName);
        }
        return view;
    }

    /**
     * Instantiate a new cursor loader for the bound custom cursor loader
     * @return The newly created loader
     */
    public static Loader<Cursor> createLoader(final Context context) {
        return new GoldListCursorLoader(context);
    }

    /**
     * Background task to communicate with and obtain information from the database
     */
    private static class GoldListCursorLoader extends CursorLoader {
        public GoldListCursorLoader(final Context context) {
            // One "?" is generated per entry in selectionArgs. With two statuses this gives
            // "status IN ( ?,?)", so adding a status to the array needs no other change. The
            // application context keeps the loader from holding on to the caller.
            super(context.getApplicationContext(), AppCatalogItem.CONTENT_URI,
                    AppCatalogItem.CONTENT_PROJECTION, "status" + " IN ( " +
                    TextUtils.join(",", Collections.nCopies(selectionArgs.length, "?")) + ")",
                    selectionArgs, null);
        }
    }
}
