/*
 * Draws a system-level window with the device-locked message at the top of the screen, even over
 * the keyguard, and keeps it until the user swipes the message away or the service is stopped.
 * Each start inflates the layout, fills in the message text, attaches a swipe-to-dismiss listener
 * whose callback stops the service, then adds the view to the window manager. onDestroy takes the
 * view back off the window manager, so the overlay window lives only as long as the service.
 */
package com.hp.apmagent.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hp.apmagent.R;
import com.hp.apmagent.utils.SwipeToDismissListener;
import com.hp.dmapplib.utils.LogUtil;

/**
 * Floating lock message.
 * Shows an overlay view with the device locked message on top of the screen.
 * Swiping the message away removes the view and stops the service.
 */

public class LockOverlayService extends Service {

    private static final String TAG = LockOverlayService.class.getName();
    /**
     * Root of the overlay that is added to the window manager; kept so onDestroy can remove it,
     * and reassigned on every start command.
     */
    private View view;
    private WindowManager windowManager;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so no binder is returned.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.d(TAG, "onStartCommand");

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the window manager, not a view group, becomes its
        // container.
        view = inflater.inflate(R.layout.lh_agent_display_notification, null);

        /* setting admin lock message */
        final String lock_message = getResources().getString(R.string.device_locked_message);
        // When the resource string is empty, the text from the layout stays in place.
        if (!TextUtils.isEmpty(lock_message)) {
            TextView admin_lock_message = (TextView) view.findViewById(R.id.admin_lock_message);

            admin_lock_message.setText(lock_message);
        }
        final RelativeLayout parent_layout = (RelativeLayout) view.findViewById(R.id.lock_parent_layout);
        final RelativeLayout lock_notification = (RelativeLayout) view.findViewById(R.id.lock_notification_message);
        lock_notification.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LogUtil.d(TAG, "received touch event");
            }
        });
        lock_notification.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                LogUtil.d(TAG, "got touch event: " + event.getActionMasked());
                return false;
            }
        });

        // A swipe calls onDismiss, which drops the message view from its parent and stops the
        // service; stopping leads to onDestroy, which removes the whole overlay window.
        lock_notification.setOnTouchListener(new SwipeToDismissListener(lock_notification, null,
                new SwipeToDismissListener.DismissCallbacks() {

                    @Override
                    public void onDismiss(View view, Object token) {
                        parent_layout.removeView(lock_notification);
                        stopSelf();
                    }

                    @Override
                    public boolean isDismissable(Object token) {
                        return true;
                    }

                }));
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Sized to its content; TYPE_SYSTEM_ERROR places it above ordinary app windows and needs
        // the overlay permission, FLAG_SHOW_WHEN_LOCKED keeps it visible over the keyguard, and
        // FLAG_NOT_FOCUSABLE lets key input go to the windows behind it.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, LayoutParams.TYPE_SYSTEM_ERROR, LayoutParams.FLAG_NOT_FOCUSABLE
                |
                LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                |
                LayoutParams.FLAG_SHOW_WHEN_LOCKED, PixelFormat.RGBA_8888);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        windowManager.addView(view, params);

        // If the process is killed, the system recreates the service and calls this again with a
        // null intent, which does no harm here because the intent is never read.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        LogUtil.d(TAG, "in OnDestroy");
        try {
            if (windowManager != null && view != null) {
                // Detaches the view synchronously before the service goes away; an
                // IllegalArgumentException, thrown when the view is not attached, is only logged.
                windowManager.removeViewImmediate(view);
            }
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, e.getMessage());
        }
        super.onDestroy();
    }
}
