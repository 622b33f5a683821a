package com.hp.lhagent.model.lpolicy;

import android.content.Context;

import com.hp.dmapplib.utils.LogUtil;

import java.util.ArrayList;

public class WiFiCatalog {

  private static final String TAG = WiFiCatalog.class.getSimpleName();

  public ArrayList<WiFiCatalogItem> mWiFiGoldList;

  public WiFiCatalog(ArrayList<WiFiCatalogItem> gold_list) {
    mWiFiGoldList = gold_list;
  }

  /*
   * Checks if input parsed is correct
   */
  public boolean isValid() {
    boolean result = false;

    // A null list is invalid, while an empty list is valid.
    result = (mWiFiGoldList != null);

    if (true == result) {
      // Verify is Wi-Fi details are correct
      for (WiFiCatalogItem gold_list_item : mWiFiGoldList) {
        if (false == gold_list_item.isValid()) {
          result = false;
          LogUtil.d(TAG, "Invalid WiFi setting in Gold List # "
              + (gold_list_item.mWLANProperties != null ? gold_list_item.mWLANProperties.mSSID : null));
          break;
        }
      }
    }
    return result;
  }

  /**
   * Expects mWiFiGoldList to be non-null, as isValid checks. Each item is inserted or updated on
   * its own.
   */
  public void save(final Context context) {

    // Populate the newly parsed WiFi Settings in the shared Pref settings
    for (WiFiCatalogItem gold_list_item : mWiFiGoldList) {
      gold_list_item.insertOrUpdateSetting(context);

    }
  }
}
