/*
 * Declares the operations an image loader offers (load, remove, pause, resume, refresh cache,
 * stop) and leaves them abstract. createInstance is the factory, and it always builds an
 * AppIconManagerImpl. The ComponentCallbacks2 methods are empty here, so memory and configuration
 * events do nothing unless a subclass overrides them. sBitmapWidth and sBitmapHeight are public
 * mutable statics starting at 0 and shared by all instances.
 */
package com.hp.apmagent.manager;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;

public abstract class AppIconManager implements ComponentCallbacks2 {

    static final String TAG = AppIconManager.class.getSimpleName();

    static final boolean DEBUG = false;

    public static int sBitmapWidth = 0;
    public static int sBitmapHeight = 0;

    public static AppIconManager createInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Invalid arguments, context is null");
        }
        // Keeping the application context rather than the one passed means the manager does not
        // hold a passed Activity alive.
        Context appInstance = context.getApplicationContext();
        return new AppIconManagerImpl(appInstance);
    }

    public abstract void stop();

    public abstract void removePhoto(Object imageObj);

    public abstract void pause();

    public abstract void resume();

    public abstract void refreshCache();

    @Override
    public void onTrimMemory(int level) {
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    public abstract void loadPhoto(Object imageView, String photoUri);
}
