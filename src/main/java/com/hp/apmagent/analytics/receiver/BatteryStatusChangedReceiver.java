/*
 * Records a battery snapshot into the MobileBatteryItem store on each broadcast, but only on
 * Lollipop or later and only while battery info is enabled. It reads the sticky battery-changed
 * intent and BatteryManager properties. It then inserts a row only if the store is empty or the
 * health text differs from the newest row.
 */
package com.hp.apmagent.analytics.receiver;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import com.hp.apmagent.analytics.model.MobileBatteryItem;
import com.hp.apmagent.analytics.utils.APMUtils;

import java.util.Date;

public class BatteryStatusChangedReceiver extends BroadcastReceiver {
    Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        // saveBatteryStatus reads mContext, so it must be set before that method runs.
        mContext = context;
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP
                && APMUtils.isBatteryInfoEnabled(mContext)) {
            saveBatteryStatus();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void saveBatteryStatus() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver returns the current sticky battery intent without registering
        // anything.
        Intent batteryStatus = mContext.registerReceiver(null, ifilter);

        BatteryManager mBatteryManager = (BatteryManager) mContext.getSystemService(Context.BATTERY_SERVICE);
        MobileBatteryItem batteryItem = new MobileBatteryItem();
        batteryItem.eventdate = APMUtils.getDateTimeInISO8601(new Date().getTime());
        batteryItem.detected = "Detected";
        batteryItem.health = APMUtils.getBatteryHealth((Integer) batteryStatus.getExtras().get("health"));
        batteryItem.tech = batteryStatus.getExtras().get("technology").toString();
        batteryItem.designcap = (Integer) batteryStatus.getExtras().get("max_charging_current");
        // These property values are longs cast to int. Capacity is a percentage, and the two
        // currents are in microamperes.
        batteryItem.remaincap = (int) mBatteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        batteryItem.avgcurrent = (int) mBatteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE);
        batteryItem.current = (int) mBatteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
        batteryItem.voltage = ((Integer) batteryStatus.getExtras().get("voltage")).intValue();
        // The extra is in tenths of a degree Celsius, and integer division truncates, so 287
        // becomes 28.
        batteryItem.temperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10;

        // Descending _id order puts the newest row first for restoreLastContent.
        String sortOrder = "_id DESC";
        MobileBatteryItem mobileBatteryLastItem = MobileBatteryItem.restoreLastContent(mContext,
                MobileBatteryItem.class, MobileBatteryItem.CONTENT_URI, null, null, null, sortOrder);

        if (mobileBatteryLastItem == null) {
            //Table is empty insert the entry
            batteryItem.insert(mContext);
        } else {
            // Health is compared ignoring case, so an unchanged health adds no row even if the
            // other readings changed.
            if (!mobileBatteryLastItem.health.equalsIgnoreCase(batteryItem.health)) {
                batteryItem.insert(mContext);
            }
        }
    }
}
