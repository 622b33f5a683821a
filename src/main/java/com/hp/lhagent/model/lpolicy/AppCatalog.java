/*
 * Holds a parsed app gold list together with its mode string. isValid accepts the catalog only
 * when the mode is non-empty, the list exists and every item passes its own check.
 * prepareForUpdateEvent hands the context to each item in turn.
 */
package com.hp.lhagent.model.lpolicy;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.hp.dmapplib.utils.LogUtil;

import java.util.ArrayList;

public class AppCatalog {

  private static final String TAG = AppCatalog.class.getSimpleName();

  @Expose
  @SerializedName("mode")
  public String mMode;

  @Expose
  @SerializedName("apps")
  public ArrayList<AppCatalogItem> mGoldList;

  public static enum AppGoldListMode {
    TEST,
    APPLY;
  }

  /*
   * Checks if input parsed is correct
   */
  public boolean isValid() {
    boolean result = false;

    // An empty but non-null list passes, since the loop below has nothing to reject.
    result = !TextUtils.isEmpty(mMode) && mGoldList != null;

    if (true == result) {
      // Verify is App Profile details are correct
      for (AppCatalogItem app : mGoldList) {
        // Stops at the first invalid item, so only that one is logged.
        if (false == app.isValid()) {
          result = false;
          LogUtil.d(TAG, "Invalid app in Gold List # " + app);
          break;
        }
      }
    }
    return result;
  }

  /**
   * Prepare app information before sending to server for update
   * 
   * @param context
   */
  public void prepareForUpdateEvent(final Context context) {
    if (context == null) {
      throw new IllegalArgumentException("Context can not be null");
    }

    // Needs mGoldList to be non-null, which isValid confirms. Each item drops its title,
    // description, icon URL and type and records its package's last update time.
    for (AppCatalogItem app : mGoldList) {
      app.prepareForUpdateEvent(context);
    }
  }

}
