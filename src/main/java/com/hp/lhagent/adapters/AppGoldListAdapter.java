/*
 * Shows app catalog rows from a cursor, one row per app, with title, publisher, an optional or
 * mandatory label, install state and icon. Rows are built in getView rather than through newView
 * and bindView. Each row's child views are looked up once, kept on an AppCatalogItem stored as the
 * view tag, and refilled from the cursor's current row whenever the view is reused. The adapter
 * starts with a null cursor, so rows appear only once a cursor is supplied, such as one from the
 * loader that createLoader builds. The install and update buttons open the store details page for
 * the row's package name.
 */
package com.hp.lhagent.adapters;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.dmapplib.utils.LogUtil;
import com.hp.lhagent.R;
import com.hp.lhagent.manager.AppIconManager;
import com.hp.lhagent.model.lpolicy.AppCatalogItem;

public class AppGoldListAdapter extends CursorAdapter
{
    private final static String TAG = AppGoldListAdapter.class.getSimpleName();
    private LayoutInflater mInflater;

    // Used to start activities from the adapter
    private Context mContext;

    private AppIconManager mIconManager;

    /**
     * Passes a null cursor and flags 0, so no auto-requery and no content observer are set up
     * here. The inflater is fetched once and reused by getView.
     */
    public AppGoldListAdapter(Context context, AppIconManager iconmanager)
    {
        super(context, null, 0/*flags*/);
        mContext = context;
        mIconManager = iconmanager;
        mInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The overridden getView builds and fills rows itself and never calls newView or bindView.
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
     * Moves the shared cursor to the requested row and fills the view only if the move succeeds.
     * If it fails, convertView is returned as passed in, which is null when nothing was recycled.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final Cursor cursor = getCursor();

        // Do nothing for invalid cursor
        if (true == cursor.moveToPosition(position))
        {
            // Only a freshly inflated row gets a new AppCatalogItem holding its child views. A
            // recycled row keeps the holder from its tag, so the findViewById lookups run once per
            // row view.
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.app_gold_list_item, parent, false);

                final AppCatalogItem item = new AppCatalogItem();
                item.mAppIconImageView = (ImageView) convertView.findViewById(R.id.app_icon);
                item.mAppTitleTextView = (TextView) convertView.findViewById(R.id.app_title);
                item.mAppPublisherTextView = (TextView) convertView.findViewById(R.id.app_publisher);
                item.mAppTypeTextView = (TextView) convertView.findViewById(R.id.app_type);
                item.mInstallButton = (Button) convertView.findViewById(R.id.install_button);
                item.mAppStatusImage = (ImageView) convertView.findViewById(R.id.app_status_image);
                item.mAppStatus = (TextView) convertView.findViewById(R.id.app_status);
                convertView.setTag(item);
            }

            final AppCatalogItem item = (AppCatalogItem) convertView.getTag();
            // Reads the current cursor row into the holder, filling mAppTitle, mAppPublisher,
            // mIsAppOptional, mStatus and mPackageName, which the lines below read.
            item.restore(cursor);

            item.mAppTitleTextView.setText(item.mAppTitle.trim());

            // The publisher line collapses to GONE when the value is null or only whitespace; for
            // example, "  " trims to empty.
            if ((null != item.mAppPublisher) && (false == item.mAppPublisher.trim().isEmpty()))
            {
                item.mAppPublisherTextView.setText(item.mAppPublisher.trim());
                item.mAppPublisherTextView.setVisibility(View.VISIBLE);
            }
            else
            {
                item.mAppPublisherTextView.setVisibility(View.GONE);
            }

            // parseBoolean is true only for "true" in any letter case. Values such as null, "yes"
            // or "1" all show the mandatory label.
            final boolean isAppOptional = Boolean.parseBoolean(item.mIsAppOptional);
            if (true == isAppOptional)
            {
                item.mAppTypeTextView.setText(R.string.optional_app_text);
            }
            else
            {
                item.mAppTypeTextView.setText(R.string.mandatory_app_text);
            }

            // A new listener is set on every bind. It captures this holder and reads mPackageName
            // at click time, so a recycled button opens the package of the row now shown.
            item.mInstallButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    LogUtil.d(TAG, "getView()::onClick() Name :: " + item.mPackageName);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + item.mPackageName));
                    mContext.startActivity(intent);

                }
            });

            // Status is compared case-insensitively with the enum names. NOT_INSTALLED and
            // UPDATE_AVAILABLE show the button with a matching label. INSTALLED and
            // ALREADY_INSTALLED make the button INVISIBLE, keeping its layout space, and show the
            // status image and text. Any other status leaves visibility as the recycled view had
            // it.
            if (item.mStatus.equalsIgnoreCase(AppCatalogItem.AppStatus.NOT_INSTALLED.name()))
            {
                item.mInstallButton.setText(mContext.getResources().getString(R.string.install_app));
                item.mInstallButton.setVisibility(View.VISIBLE);
                item.mAppStatusImage.setVisibility(View.GONE);
                item.mAppStatus.setVisibility(View.GONE);
            }
            else if (item.mStatus.equalsIgnoreCase(AppCatalogItem.AppStatus.INSTALLED.name()) || item.mStatus.equalsIgnoreCase(AppCatalogItem.AppStatus.ALREADY_INSTALLED.name())) 
            {
                item.mInstallButton.setVisibility(View.INVISIBLE);
                item.mAppStatusImage.setVisibility(View.VISIBLE);
                item.mAppStatus.setVisibility(View.VISIBLE);
            }
            else if (item.mStatus.equalsIgnoreCase(AppCatalogItem.AppStatus.UPDATE_AVAILABLE.name()))
            {
                item.mInstallButton.setText(mContext.getResources().getString(R.string.app_update_available));
                item.mInstallButton.setVisibility(View.VISIBLE);
                item.mAppStatusImage.setVisibility(View.GONE);
                item.mAppStatus.setVisibility(View.GONE);
            }
            // Icon loading is handed to the icon manager, keyed by the row's package name.
            mIconManager.loadPhoto(item, item.mPackageName);
        }

        return convertView;
    }

    /**
     * Static, so a loader can be created before any adapter exists. Each call logs and returns a
     * new loader.
     */
    public static Loader<Cursor> createLoader(Context context)
    {
        LogUtil.d(TAG, "Creating the loader to fetch data from db");
        return new OptionalAppsCursorLoader(context);
    }

    /**
     * Queries the catalog content URI with its projection and no selection, arguments or sort
     * order, so every catalog row is returned. The application context is passed so the loader
     * does not hold the caller's context.
     */
    private static class OptionalAppsCursorLoader extends CursorLoader
    {
        public OptionalAppsCursorLoader(Context context)
        {
            super(context.getApplicationContext(), // Avoid leaks.
                    AppCatalogItem.CONTENT_URI,
                    AppCatalogItem.CONTENT_PROJECTION,
                    null, null,
                    null);
        }
    }
}
