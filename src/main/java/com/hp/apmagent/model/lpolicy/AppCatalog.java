package com.hp.apmagent.model.lpolicy;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.hp.dmapplib.utils.LogUtil;

import java.util.ArrayList;

/**
 * Contains gold list of apps parsed from json
 */

@Deprecated
public class AppCatalog {
    private static final String TAG = AppCatalog.class.getSimpleName();

    /**
     * Represents mode of operation of gold list object. It can be in mode
     * i.e. TEST or APPLY
     */
    public enum AppGoldListMode {
        TEST, APPLY
    }

    /**
     * Gold list mode
     */
    @SerializedName("mode")
    @Expose
    public String mMode;

    @SerializedName("apps")
    @Expose
    public ArrayList<AppCatalogItem> mGoldList;

    /**
     * Checks validity of gold list object
     *
     * @return true if object contains valid data, otherwise false
     */
    public boolean isValid() {
        // A catalog is valid only with a non-empty mode and a non-null app list; an empty list
        // with a mode still counts as valid.
        boolean isValid = (!TextUtils.isEmpty(mMode)
                && mGoldList != null);

        if (true == isValid) {
            // Check each app object in Gold list for its validity
            for (AppCatalogItem app : mGoldList) {
                // One invalid app fails the whole catalog, and the scan stops at the first one
                // found.
                if (false == app.isValid()) {
                    isValid = false;
                    LogUtil.d(TAG, "Invalid app in Gold List # " + app);
                    break;
                }
            }
        }

        return isValid;
    }

    public void prepareForUpdateEvent(Context context) {
        if (context == null) {
            throw new IllegalArgumentException(
                    "Context can not be null");
        }

        // Iterates mGoldList directly, so it must be non-null; isValid() confirms that beforehand.
        for (AppCatalogItem app : mGoldList) {
            app.prepareForUpdateEvent(context);
        }
    }
}
