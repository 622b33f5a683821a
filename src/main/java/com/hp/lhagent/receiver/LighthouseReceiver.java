/*
 * Routes broadcasts to LighthouseManagerService through WakefulIntentService.processRequest,
 * depending on device state. When the device is enrolled or anti-theft mode is on, every action is
 * forwarded, with package install, removal and replacement renamed to a software inventory
 * request. Otherwise, if an anti-theft check is wanted, only connectivity changes pass through,
 * and everything else is dropped.
 */
package com.hp.lhagent.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.hp.dmapplib.utils.LogUtil;
import com.hp.lhagent.service.LighthouseManagerService;
import com.hp.lhagent.service.WakefulIntentService;
import com.hp.lhagent.utils.LighthouseUtils;

public class LighthouseReceiver extends BroadcastReceiver {

	private static final String TAG = LighthouseReceiver.class.getSimpleName();

	@Override
	public void onReceive(final Context context, Intent intent) {
		LogUtil.d(TAG, "Into onReceive with action : " + intent.getAction());
		final String action = intent.getAction();
		// if our device is enrolled, or in antitheftmode, then accept all
		// actions. If not, only accept select ones.
		if (LighthouseUtils.isEnrolledOrAntiTheftModeOn(context)) {
			String actionString = action;
			// An app update also sends removed and added broadcasts with EXTRA_REPLACING true.
			// Those keep their own action names, so the single PACKAGE_REPLACED broadcast is the
			// one that triggers the inventory.
			if ((action.equalsIgnoreCase(Intent.ACTION_PACKAGE_ADDED)
					|| action.equalsIgnoreCase(Intent.ACTION_PACKAGE_REMOVED))
					&& !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
				actionString = "sendSoftwareInventory";
			} else if (action.equalsIgnoreCase(Intent.ACTION_PACKAGE_REPLACED)) {
				actionString = "sendSoftwareInventory";
			}

			WakefulIntentService.processRequest(context, LighthouseManagerService.class, actionString, intent);

		} else if (LighthouseUtils.getShouldCheckAntiTheft(context)) {

			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				WakefulIntentService.processRequest(context, LighthouseManagerService.class, action);

			}
		}
	}
}
