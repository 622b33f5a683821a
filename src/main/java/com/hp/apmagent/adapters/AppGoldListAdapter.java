/*
 * Shows a cursor of app catalog records as list rows, each with a title, an optional publisher, an
 * optional or mandatory label, an install state and an icon. getView does all inflating and
 * binding itself, which is why newView and bindView are left empty. A row view is inflated once
 * and carries an AppCatalogItem holder in its tag; on every bind the holder is refreshed from the
 * cursor row and then drives the widgets. The cursor comes from the loader made by createLoader,
 * which asks AppCatalogItem.CONTENT_URI for every row.
 */
package com.hp.apmagent.adapters;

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

import com.hp.apmagent.R;
import com.hp.apmagent.manager.AppIconManager;
import com.hp.apmagent.model.lpolicy.AppCatalogItem;
import com.hp.dmapplib.utils.LogUtil;

/**
 * Class for inflating the views for the items in the Applist(gold app list) with the name, icon, publisher, type(optional/mandatory) and install state
 */
@Deprecated
public class AppGoldListAdapter extends CursorAdapter {
    private static final String TAG = AppGoldListAdapter.class.getSimpleName();

    private Context mContext;
    private LayoutInflater mInflater;
    private AppIconManager mIconManager;

    public AppGoldListAdapter(Context context, AppIconManager iconmanager) {
        // Starts with no cursor and flags 0, so no content observer is registered; rows appear
        // only once a cursor, such as the one loaded by createLoader's loader, is swapped in.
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
     * Populates the list item for the app record at the given position
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        final Cursor cursor = getCursor();
        // If the cursor cannot reach this position, nothing is bound and the passed convertView is
        // returned as is.
        if (true == cursor.moveToPosition(position)) {
            // The holder is created only when a fresh view is inflated; a recycled view keeps its
            // tagged holder, so the findViewById lookups run once per view.
            if (view == null) {
                view = mInflater.inflate(R.layout.app_gold_list_item, parent, false);
                final AppCatalogItem holder = new AppCatalogItem();
                holder.mAppIconImageView = (ImageView) view.findViewById(R.id.app_icon);
                holder.mAppTitleTextView = (TextView) view.findViewById(R.id.app_title);
                holder.mAppPublisherTextView = (TextView) view.findViewById(R.id.app_publisher);
                holder.mAppTypeTextView = (TextView) view.findViewById(R.id.app_type);
                holder.mInstallButton = (Button) view.findViewById(R.id.install_button);
                holder.mAppStatusImage = (ImageView) view.findViewById(R.id.app_status_image);
                holder.mAppStatus = (TextView) view.findViewById(R.id.app_status);
                view.setTag(holder);
            }

            final AppCatalogItem item = (AppCatalogItem) view.getTag();
            // restore gets the cursor already positioned on this row by moveToPosition above; the
            // fields read below (title, publisher, optional flag, status, package name) are then
            // taken from the holder.
            item.restore(cursor);

            // app title - always available
            item.mAppTitleTextView.setText(item.mAppTitle.trim());

            // publisher name
            if (null == item.mAppPublisher || true == item.mAppPublisher.trim().isEmpty()) {
                item.mAppPublisherTextView.setVisibility(View.GONE);
            } else {
                item.mAppPublisherTextView.setText(item.mAppPublisher.trim());
                item.mAppPublisherTextView.setVisibility(View.VISIBLE);
            }

            // parseBoolean gives true only for "true" in any case, so "TRUE" shows the optional
            // label while null, "yes" or "1" show the mandatory one.
            final boolean optional = Boolean.parseBoolean(item.mIsAppOptional);
            // app type
            if (true == optional) {
                item.mAppTypeTextView.setText(R.string.optional_app_text);
            } else {
                item.mAppTypeTextView.setText(R.string.mandatory_app_text);
            }

            // listener for clicking the install button - opens the app's page in the market application
            item.mInstallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener captures the holder, which restore refills whenever the view is
                    // rebound, and a new listener replaces the old one on each bind, so a tap
                    // always uses the package of the row now shown.
                    LogUtil.d(TAG, "getView()::onClick() Name :: " + item.mPackageName);

                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + item.mPackageName));

                    mContext.startActivity(intent);
                }
            });
            // The three status checks are independent and compare case-insensitively with the enum
            // names; a status matching none of them changes no visibility, so the row keeps the
            // states from its last bind.
            if (item.mStatus.equalsIgnoreCase(AppCatalogItem.AppStatus.NOT_INSTALLED.name())) {
                item.mInstallButton.setText(mContext.getResources().getString(R.string.install_app));
                item.mInstallButton.setVisibility(View.VISIBLE);
                item.mAppStatusImage.setVisibility(View.GONE);
                item.mAppStatus.setVisibility(View.GONE);
            }
            if (item.mStatus.equalsIgnoreCase(AppCatalogItem.AppStatus.INSTALLED.name())
                    || item.mStatus.equalsIgnoreCase(AppCatalogItem.AppStatus.ALREADY_INSTALLED.name())) {
                // INVISIBLE rather than GONE keeps the button's space in the layout, so the status
                // image and text stay where they are.
                item.mInstallButton.setVisibility(View.INVISIBLE);
                item.mAppStatusImage.setVisibility(View.VISIBLE);
                item.mAppStatus.setVisibility(View.VISIBLE);
            }
            if (item.mStatus.equalsIgnoreCase(AppCatalogItem.AppStatus.UPDATE_AVAILABLE.name())) {
                item.mInstallButton.setText(mContext.getResources().getString(R.string.app_update_available));
                item.mInstallButton.setVisibility(View.VISIBLE);
                item.mAppStatusImage.setVisibility(View.GONE);
                item.mAppStatus.setVisibility(View.GONE);
            }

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
        LogUtil.d(TAG, "Creating the loader to fetch data from db");
        // Each call returns a new loader; the caller owns it and passes its cursor to this
        // adapter.
        return new OptionalAppsCursorLoader(context);
    }

    /**
     * Background task to communicate with and obtain information from the database
     */
    private static class OptionalAppsCursorLoader extends CursorLoader {
        public OptionalAppsCursorLoader(final Context context) {
            // The application context keeps the loader from holding the caller's context; null
            // selection, arguments and sort order fetch every catalog row in the provider's
            // default order.
            super(context.getApplicationContext(), AppCatalogItem.CONTENT_URI,
                    AppCatalogItem.CONTENT_PROJECTION, null, null, null);
        }
    }
}
