/*
 * Shows a swipe-dismissable lock message as a system overlay window at the top center of the
 * screen while the service runs. Each start inflates the message layout, fills its text from
 * resources, wires touch handling and adds the view through WindowManager. The view and
 * WindowManager are kept in fields so onDestroy can take the window down. Swiping the message away
 * detaches it and stops the service, which leads to onDestroy.
 */
package com.hp.lhagent.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hp.dmapplib.utils.LogUtil;
import com.hp.lhagent.R;
import com.hp.lhagent.utils.SwipeToDismissListener;

public class LockOverlayService extends Service {
	/**
	 * Overlay most recently added by onStartCommand; each start replaces it with a fresh
	 * inflation.
	 */
	private View view;
	private WindowManager windowManager;
	private static final String TAG = LockOverlayService.class.getName();

	@Override
	public IBinder onBind(Intent intent) {
		// Started-only service; returning null refuses binding.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtil.d(TAG, "onStartCommand");

        LayoutInflater inflateService = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflateService.inflate(R.layout.lh_agent_display_notification, null);

        String lock_message = getResources().getString(R.string.device_locked_message);
        // When the resource string is empty the text view keeps the text from its layout.
        if (!TextUtils.isEmpty(lock_message)) {
            TextView admin_lock_message = (TextView) view.findViewById(R.id.admin_lock_message);
            admin_lock_message.setText(lock_message);
        }

        final RelativeLayout parent_layout = (RelativeLayout) view.findViewById(R.id.lock_parent_layout);
        final RelativeLayout lock_notification = (RelativeLayout) view.findViewById(R.id.lock_notification_message);

        // we just need to add a button click listener on the lock notification. This will prevent the click
        // events from being propagated down to the screen underneath this overlay.
        lock_notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtil.d(TAG, "received touch event");
            }
        });

        // A view holds a single touch listener, so the SwipeToDismissListener set just below
        // replaces this logging one.
        lock_notification.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                LogUtil.d(TAG, "got touch event: " + motionEvent.getActionMasked());
                return false;
            }
        });

        // swiping the notification away dismisses the overlay
        lock_notification.setOnTouchListener(new SwipeToDismissListener(lock_notification, null,
                new SwipeToDismissListener.DismissCallbacks() {

                    @Override
                    public void onDismiss(View view, Object token) {
                        // The message is detached from its layout first; stopSelf then leads to
                        // onDestroy, which removes the whole overlay window.
                        parent_layout.removeView(lock_notification);
                        // close this service
                        LockOverlayService.this.stopSelf();
                    }

                    @Override
                    public boolean isDismissable(Object token) {
                        // Returning true for every token lets any swipe dismiss the lock message.
                        return true;
                    }
                }));

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // Adding a TYPE_SYSTEM_ERROR window needs the SYSTEM_ALERT_WINDOW permission, or addView
        // throws. FLAG_NOT_FOCUSABLE keeps key input going to the window beneath. The x and y
        // offsets of 0 are measured from the top-center gravity.
        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,                  // width
                WindowManager.LayoutParams.WRAP_CONTENT,                  // height
                0,
                0,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,             // type
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED   |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.RGBA_8888);

        wmParams.gravity = Gravity.TOP  | Gravity.CENTER_HORIZONTAL; // make the view visible at the top center

		windowManager.addView(view, wmParams);

        // START_STICKY lets the system recreate a killed service and call onStartCommand again,
        // possibly with a null intent, which this method never reads, so the overlay is shown
        // again.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        LogUtil.d(TAG, "in OnDestroy");
        try {
            if(windowManager != null && view != null){
                // removeViewImmediate detaches at once and throws IllegalArgumentException when
                // the view is not attached, for example when addView threw after the view field
                // was set.
                windowManager.removeViewImmediate(view);
            }
        }
        catch (IllegalArgumentException e) {
            LogUtil.e(TAG, e.getMessage());
        }
        super.onDestroy();
    }
}
