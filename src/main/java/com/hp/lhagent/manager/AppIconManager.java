package com.hp.lhagent.manager;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;

public abstract class AppIconManager implements ComponentCallbacks2{
	
	/** Tag for the logcat output */
	static final String TAG = AppIconManager.class.getSimpleName();

	/** Turns on additional log messages for debug builds */
	static final boolean DEBUG = false;

	/** Bitmap width used by Image Loader */
	public static int sBitmapWidth = 0;
	
	/** Bitmap height used by Image Loader */
	public static int sBitmapHeight = 0;

	/**
	 * Creates a new instance of an AppIconManager. AppIconManager must be paired with a {@link Activity}
	 * such that it can pause in onPause and resume onResume.
	 * @param context
	 * @return AppIconManager
	 */
	public static AppIconManager createInstance(Context context) {
		// A null context is rejected here rather than failing later inside the implementation.
		if (context == null) {
			throw new IllegalArgumentException("Invalid arguments, context is null");
		}
		// Only the application context is passed on, so the manager does not keep a given Activity
		// alive.
		Context appContext = context.getApplicationContext();
		return new AppIconManagerImpl(appContext);
	}
	
	/**
	 * Pauses the app icon reading operations. An Activity must invoke this method in their {@link Activity#onPause()} or {@link Fragment#onPause()}.
	 */
	public abstract void pause();

	/**
	 * Resumes the app icon reading operations. An {@link Activity} must
	 * invoke this method in their {@link Activity#onResume()} or
	 * {@link Fragment#onResume()}.
	 * <p>
	 * This method should be called after an {@link Activity#onPause()}
	 * or invoked to initially start the app icon reading queue.
	 */
	public abstract void resume();

	/**
	 * Stops operations and clean the internal resources of ImageWorker.
	 */
	public abstract void stop();

	/**
	 * Load an image specified by the data parameter. {@link AppIconManager#pause()} and {@link AppIconManager#resume()} 
	 * need to be invoked in this component onPause and onResume respectively.
	 * 
	 * @param data The application source object. Must not be null. This data will be used by the application to read the icon for display.
	 *             Please note, the value must be unique per component
	 * @param imageView Identifies the view to bind the image. Must not be null.
	 *            
	 */
	public abstract void loadPhoto(Object data, String imageView);
	
	/**
	 * Remove the specified ImageView or a KEY if present.
	 * @param uniqueKey The application object posted into the ImageWorker. 
	 * 			        Must not be null.
	 */
	public abstract void removePhoto(Object uniqueKey);

	/**
	 * Refresh the cache
	 */
	public abstract void refreshCache();

	/**
	 * The ComponentCallbacks2 hooks do nothing at this level. Subclasses override the ones they
	 * need.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	public void onLowMemory() {
	}

	/**
	 * The trim level is ignored here. An override can use it to shrink the icon cache under memory
	 * pressure.
	 */
	@Override
	public void onTrimMemory(int level) {
	}
}
