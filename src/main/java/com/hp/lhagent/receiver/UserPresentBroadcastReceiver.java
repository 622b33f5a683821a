/*
 * Forwards every broadcast it receives to LighthouseManagerService through
 * WakefulIntentService.processRequest, using the intent's action string unchanged as the request
 * name.
 */
package com.hp.lhagent.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.hp.dmapplib.utils.LogUtil;
import com.hp.lhagent.service.LighthouseManagerService;
import com.hp.lhagent.service.WakefulIntentService;

public class UserPresentBroadcastReceiver extends BroadcastReceiver {

	private final String TAG = UserPresentBroadcastReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtil.d(TAG, "in OnReceive(). Action: " + intent.getAction().toString());
		WakefulIntentService.processRequest(context, LighthouseManagerService.class, intent.getAction());
	}
}
