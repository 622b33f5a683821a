/*
 * Gathers the subscriber id and carrier name of each active SIM subscription, and turns integer
 * codes from ConnectivityManager and NetworkStats.Bucket into short text labels. getSubscriberList
 * goes through each active subscription, maps its SIM slot back to a subscription id, and calls
 * TelephonyManager.getSubscriberId(int) by reflection. Each result is wrapped in the inner
 * SubscriberInfo holder. The four label mappers share no state and can be called in any order. For
 * unknown codes, the network-type and state mappers return null, while the metered and roaming
 * mappers return an empty string, so callers must handle both.
 */
package com.hp.apmagent.analytics.impl;

import android.annotation.TargetApi;
import android.content.Context;
import android.app.usage.NetworkStats;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.hp.dmapplib.utils.LogUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for subscriber and network state information.
 */

public class NetworkUtils {

    private static final String TAG = NetworkUtils.class.getSimpleName();

    /**
     * @return the subscriber id and carrier name of every active subscription, or null if some exception
     * occurs while collecting them
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public List<SubscriberInfo> getSubscriberList(Context context, TelephonyManager telephonyManager) {
        // Starts as null and is reset to null in both outer catch blocks, so any failure outside
        // the per-subscription try returns null rather than a partial list.
        List<SubscriberInfo> subscriberInfoList = null;
        try {
            SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
            subscriberInfoList = new ArrayList<>();

            // If this call yields null, the size() call below throws, and the outer catch makes
            // the whole result null.
            List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();

            for (int i = 0; i < subscriptionInfoList.size(); i++) {
                int slotNum = subscriptionInfoList.get(i).getSimSlotIndex();
                // This lookup sits outside the inner try. If no active subscription is found for
                // the slot, the chained call throws a NullPointerException, and the outer catch
                // then discards every entry collected so far.
                int subscriptionId = SubscriptionManager.from(context).getActiveSubscriptionInfoForSimSlotIndex(slotNum).getSubscriptionId();
                // Failures inside this block only skip the current subscription; the loop goes on
                // with the next one.
                try {
                    // getSubscriberId(int) is not public API, so it is called by reflection
                    Class<?> c = Class.forName("android.telephony.TelephonyManager");
                    Method m = c.getMethod("getSubscriberId", int.class);
                    // invoke returns Object; the cast on the next line throws ClassCastException
                    // for a non-String result, which the inner catch absorbs.
                    Object telephonyObject = m.invoke(telephonyManager, subscriptionId);

                    // A null carrier name makes toString() throw, so that subscription is skipped.
                    // A null subscriber id is stored as-is.
                    subscriberInfoList.add(new SubscriberInfo((String) telephonyObject, subscriptionInfoList.get(i).getCarrierName().toString()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (NoSuchMethodError err) {
            err.printStackTrace();
            LogUtil.e(TAG, "Error while collecting subscriberInfoList NoSuchMethodError");
            err.printStackTrace();
            subscriberInfoList = null;
        } catch (Exception e) {
            LogUtil.e(TAG, "Error while collecting subscriberInfoList ");
            e.printStackTrace();
            subscriberInfoList = null;
        }
        return subscriberInfoList;
    }


    /**
     * Maps only TYPE_MOBILE and TYPE_WIFI. For example, TYPE_WIFI gives "WiFi", while any other
     * connectivity type gives null.
     */
    public String getNetworkType(int value) {
        String state;
        switch (value) {
            case ConnectivityManager.TYPE_MOBILE:
                state = "Mobile";
                break;
            case ConnectivityManager.TYPE_WIFI:
                state = "WiFi";
                break;
            default:
                state = null;
                break;
        }
        return state;

    }


    /**
     * Unknown metered codes give "" instead of null, unlike getNetworkType. For example,
     * METERED_YES gives "MYes".
     */
    public String getMeteredState(int value) {
        String state;
        switch (value) {
            case NetworkStats.Bucket.METERED_NO:
                state = "MNo";
                break;
            case NetworkStats.Bucket.METERED_ALL:
                state = "MAll";
                break;
            case NetworkStats.Bucket.METERED_YES:
                state = "MYes";
                break;
            default:
                state = "";
                break;
        }
        return state;
    }


    /**
     * Uses the same scheme as getMeteredState: the three roaming constants map to "RNo", "RAll"
     * and "RYes", and anything else gives "".
     */
    public String getRoamingState(int value) {
        String state;
        switch (value) {
            case NetworkStats.Bucket.ROAMING_NO:
                state = "RNo";
                break;
            case NetworkStats.Bucket.ROAMING_ALL:
                state = "RAll";
                break;
            case NetworkStats.Bucket.ROAMING_YES:
                state = "RYes";
                break;
            default:
                state = "";
                break;
        }
        return state;
    }


    /**
     * Only foreground, all and default states are mapped. NetworkStats.Bucket.STATE_BACKGROUND,
     * like any unlisted value, falls through to null.
     */
    public String getState(int value) {
        String state;
        switch (value) {
            case NetworkStats.Bucket.STATE_FOREGROUND:
                state = "SFground";
                break;
            case NetworkStats.Bucket.STATE_ALL:
                state = "SAll";
                break;
            case NetworkStats.Bucket.STATE_DEFAULT:
                state = "SDef";
                break;
            default:
                state = null;
                break;
        }

        return state;

    }


    /**
     * Non-static inner class, so each instance needs an enclosing NetworkUtils. It keeps both
     * values exactly as passed, including a null subscriber id.
     */
    public class SubscriberInfo {

        String subscriberId;
        String carrierName;

        public SubscriberInfo(String subscriberId, String carrierName) {
            this.subscriberId = subscriberId;
            this.carrierName = carrierName;
        }

        public String getSubscriberId() {
            return subscriberId;
        }

        public String getCarrierName() {
            return carrierName;
        }
    }
}
