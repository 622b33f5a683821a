package com.hp.apmagent.model.lpolicy;

import android.content.Context;

import com.hp.dmapplib.utils.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Contains object of Gold Catalog
 */
public class WiFiCatalog {
    private static final String TAG = WiFiCatalog.class.getSimpleName();

    /**
     * Gold catalog item represents item present in Gold list
     */
    public ArrayList<WiFiCatalogItem> mWiFiGoldList;

    /**
     * Keeps the given list without copying it.
     */
    public WiFiCatalog(final ArrayList<WiFiCatalogItem> list) {
        mWiFiGoldList = list;
    }

    /**
     * Performs Basic validation check for Gold Catalog and its child items
     */
    public boolean isValid() {

        // A null list is invalid; an empty list is valid.
        boolean isValid = (mWiFiGoldList != null);

        if (true == isValid) {

            // Check each WiFi object in Gold list for its validity
            for (WiFiCatalogItem wifi : mWiFiGoldList) {
                if (false == wifi.isValid()) {
                    isValid = false;
                    LogUtil.d(TAG, "Invalid WiFi setting in Gold List # "
                            + (wifi.mWLANProperties != null ? wifi.mWLANProperties.mSSID : null));
                    break;
                }
            }

        }

        return isValid;
    }

    /**
     * Expects a non-null list, as isValid() checks. Items are written one at a time in list order,
     * each inserted or updated on its own.
     */
    public void save(final Context context) {
        // Insert or update each WiFi setting
        final Iterator<WiFiCatalogItem> iterator = mWiFiGoldList
                .iterator();
        while (iterator.hasNext()) {
            final WiFiCatalogItem item = iterator.next();
            item.insertOrUpdateSetting(context);
        }
    }
}
