/*
 * Loads app icons for catalog items in the background and keeps their compressed bytes in a
 * memory-bounded LRU cache keyed by package name. loadPhoto sets the image at once on a fresh
 * cache hit; otherwise it records the item in a pending map and posts a loading request to the
 * main-thread handler. That handler starts a HandlerThread, which reads stored catalog items,
 * downloads missing icons while the network is up, caches their bytes and posts a loaded message
 * back. The main thread then applies cached bitmaps and drops satisfied items from the pending
 * map, starting another round for any that remain. pause, resume and stop gate this cycle and the
 * connectivity receiver.
 */
package com.hp.apmagent.manager;

import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.LruCache;

import com.hp.apmagent.R;
import com.hp.apmagent.model.lpolicy.AppCatalogItem;
import com.hp.apmagent.network.NetworkUtility;
import com.hp.apmagent.utils.MemoryUtils;
import com.hp.dmapplib.utils.LogUtil;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

class AppIconManagerImpl extends AppIconManager implements Handler.Callback {

	/**
	 * 640 * 1024 * 1024 = 671,088,640, which still fits in an int. Devices with at least this much
	 * total memory get the full holder cache, and smaller ones get half.
	 */
	private static final int LARGE_RAM_THRESHOLD = 640 * 1024 * 1024; // RAM>=640M
	/**
	 * Capacity in bytes of compressed icon data, because sizeOf counts mBytes; a device below the
	 * RAM threshold gets 0.5 * 2,000,000 = 1,000,000 bytes.
	 */
	private static final int HOLDER_CACHE_SIZE = 2000000; // 2M

	/**
	 * Type of message sent by the loader thread to indicate that some photos
	 * have been loaded.
	 */
	private static final int MESSAGE_PHOTOS_LOADED = 2;

	/**
	 * Type of message sent by the UI thread to request thread loading the
	 * photos.
	 */
	private static final int MESSAGE_REQUEST_LOADING = 1;

	/** Thread name to use for loader thread */
	private static final String LOADER_THREAD_NAME = "AppIconLoader";

	private final Context mContext;
	private final LruCache<Object, BitmapHolder> mBitmapHolderCache;

	/**
	 * A map from each item waiting for its icon to the package name whose
	 * icon it needs.
	 */
	private final ConcurrentHashMap<Object, String> mPendingRequests = new ConcurrentHashMap<Object, String>();

	/**
	 * Set by pause and stop and cleared by resume. While it is set, handleMessage neither starts
	 * the loader nor applies loaded images.
	 */
	private boolean mIsPaused;

	private LoaderThread mLoaderThread;
	/**
	 * Coalesces requests: it is set when MESSAGE_REQUEST_LOADING is queued and cleared when that
	 * message is handled, so repeated requestLoading calls before then post only one message.
	 */
	private boolean mLoadingRequested;
	/**
	 * Bound to the looper of the thread that builds the manager, so handleMessage runs there; the
	 * loader thread posts MESSAGE_PHOTOS_LOADED through it.
	 */
	private final Handler mMainThreadHandler = new Handler(this);

	/**
	 * Shown when no holder is cached yet, while mResIdNoPhoto is shown for a holder whose bytes
	 * are null.
	 */
	private int mDefaultResId = R.drawable.goldlist_default_icon;
	private int mResIdNoPhoto = R.drawable.goldlist_default_icon;

	/**
	 * Consulted instead of mIsPaused for AppCatalogItem viewers. resume clears it only after it
	 * has requested loading.
	 */
	private boolean mIsAppIconLoadingPaused = false;
	private boolean mIsNetworkAvailable = true;
	/**
	 * Registered in resume and unregistered in pause. When connectivity returns it restarts
	 * loading, so pending items whose downloads were skipped are retried.
	 */
	private BroadcastReceiver mNetworkStateChangeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			mIsNetworkAvailable = NetworkUtility.isNetworkAvailable(context
					.getApplicationContext());
			LogUtil.d(TAG, "Nework state changed # " + "mIsNetworkAvailable # "
					+ mIsNetworkAvailable);
			if (true == mIsNetworkAvailable) {
				requestLoading();
			}
		}
	};

	/**
	 * One cache entry per package. mBytes holds the compressed icon and is null when no icon could
	 * be fetched. mBitmap is a short-lived strong reference to the decoded image, while mBitmapRef
	 * lets that image be reclaimed and re-decoded from mBytes. mIsFresh is volatile because both
	 * threads write it.
	 */
	private static class BitmapHolder {
		private final byte[] mBytes;
		private Bitmap mBitmap;
		private Reference<Bitmap> mBitmapRef;
		private volatile boolean mIsFresh;

		public BitmapHolder(byte[] bytes, boolean isIconFresh) {
			mBytes = bytes;
			mIsFresh = true;
		}
	}

	public AppIconManagerImpl(Context context) {
		mContext = context;
		float cacheSizeAdjustment = (MemoryUtils.getTotalMemorySize() >= LARGE_RAM_THRESHOLD) ? 1.0f
				: 0.5f;
		final int holderCacheSize = (int) (cacheSizeAdjustment * HOLDER_CACHE_SIZE);
		// sizeOf weighs entries by byte length, so holders with null bytes weigh 0 and never push
		// other entries out.
		mBitmapHolderCache = new LruCache<Object, BitmapHolder>(
				holderCacheSize) {
			@Override
			protected int sizeOf(Object key, BitmapHolder value) {
				return value.mBytes != null ? value.mBytes.length : 0;
			}

			@Override
			protected void entryRemoved(boolean evicted, Object key,
					BitmapHolder oldValue, BitmapHolder newValue) {
			}
		};
	}

	@Override
	public void onTrimMemory(int level) {
		// TRIM_MEMORY_MODERATE and higher levels drop every cached icon and pending request; lower
		// levels keep them.
		if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
			clear();
		}
	}

	@Override
	public void loadPhoto(Object appViewer, String packageName) {
		// The viewer is cast to AppCatalogItem, so callers must pass one. An item with no package
		// name or no icon URL gets the default icon and leaves the pending map, since nothing can
		// be downloaded for it.
		if (appViewer != null) {
			if (true == TextUtils.isEmpty(packageName)
					|| true == TextUtils
							.isEmpty(((AppCatalogItem) appViewer).mAppIconUrl)) {
				setImageResource(appViewer, mDefaultResId);
				mPendingRequests.remove(appViewer);
			} else {
				loadPhotoByPackageName(appViewer, packageName);
			}
		}
	}

	private void loadPhotoByPackageName(Object appViewer, String packageName) {
		if (appViewer == null || TextUtils.isEmpty(packageName)) {
			return;
		}

		// Look up the bitmap in the cache.
		boolean loaded = loadCachedPhoto(appViewer, packageName);
		// A stale holder still shows its bitmap but returns false, so the viewer stays pending and
		// the loader fetches it again.
		if (true == loaded) {
			mPendingRequests.remove(appViewer);
			LogUtil.d(TAG, "Icon found in Cache # ");
		} else {
			mPendingRequests.put(appViewer, packageName);
			// While paused the request is still recorded, and resume finds the non-empty map and
			// starts loading.
			if (!isLoadingPaused(appViewer)) {
				requestLoading();
			}
		}
	}

	private boolean isLoadingPaused(Object appViewer) {
		boolean paused = mIsPaused;
		// Catalog items follow the app icon loading pause flag instead
		if (appViewer != null && true == (appViewer instanceof AppCatalogItem)) {
			paused = mIsAppIconLoadingPaused;
		}
		return paused;
	}

	private void setImageResource(Object appViewer, int resourceId) {
		// Does nothing while paused, and only AppCatalogItem viewers are updated.
		if (appViewer == null || isLoadingPaused(appViewer)) {
			return;
		}
		if (true == (appViewer instanceof AppCatalogItem)) {
			AppCatalogItem appview = (AppCatalogItem) appViewer;
			appview.setProfileImage(mContext.getResources(), resourceId);
		}
	}

	private void setImageDrawable(Object appViewer, Drawable drawable) {
		if (appViewer == null || isLoadingPaused(appViewer)) {
			return;
		}
		if (true == (appViewer instanceof AppCatalogItem)) {
			AppCatalogItem appview = (AppCatalogItem) appViewer;
			appview.setProfileImage(drawable);
		}
	}

	private void setImageBitmap(Object appViewer, Bitmap bitmap) {
		if (appViewer == null || bitmap == null || bitmap.isRecycled()
				|| isLoadingPaused(appViewer)) {
			return;
		}
		if (true == (appViewer instanceof AppCatalogItem)) {
			AppCatalogItem appview = (AppCatalogItem) appViewer;
			appview.setProfileImage(bitmap);
		}
	}

	@Override
	public void removePhoto(Object appViewer) {
		// Clearing the image is skipped while paused, but the pending entry is removed either way,
		// so processLoadedImages stops setting an icon on this viewer.
		setImageDrawable(appViewer, null);
		mPendingRequests.remove(appViewer);
	}

	@Override
	public void refreshCache() {
		// Marks every holder stale: its icon still displays, but obtainPackageNamesToLoad lists it
		// again until cacheBitmap replaces it. snapshot returns a copy, so the loop does not hold
		// the cache lock.
		for (BitmapHolder holder : mBitmapHolderCache.snapshot().values()) {
			holder.mIsFresh = false;
		}
	}

	private boolean loadCachedPhoto(Object appViewer, String packageName) {
		if (appViewer == null || TextUtils.isEmpty(packageName)) {
			return false;
		}
		// Three cases: no holder shows the default icon and returns false; null bytes show the
		// no-photo icon; bytes are decoded and shown. The last two return the holder's freshness.
		BitmapHolder holder = mBitmapHolderCache.get(packageName);
		if (holder == null) {
			setImageResource(appViewer, mDefaultResId);
			return false;
		} else if (holder.mBytes == null) {
			setImageResource(appViewer, mResIdNoPhoto);
			return holder.mIsFresh;
		} else {
			inflateBitmap(holder);
			setImageBitmap(appViewer, holder.mBitmap);
			// Drop the strong reference; the soft reference keeps the bitmap
			// cached while memory allows
			holder.mBitmap = null;
			return holder.mIsFresh;
		}
	}

	/**
	 * Reuses the soft-referenced bitmap if it is still alive and otherwise decodes mBytes again.
	 * On OutOfMemoryError mBitmap stays null, and setImageBitmap ignores a null bitmap.
	 */
	private static void inflateBitmap(BitmapHolder holder) {
		if (holder == null) {
			return;
		}
		byte[] bytes = holder.mBytes;
		if (bytes == null || bytes.length <= 0) {
			return;
		}
		Bitmap bitmap = null;
		if (holder.mBitmapRef != null) {
			holder.mBitmap = holder.mBitmapRef.get();
			bitmap = holder.mBitmap;
		}
		if (bitmap == null) {
			try {
				bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length,
						null);
				holder.mBitmap = bitmap;
				holder.mBitmapRef = new SoftReference<Bitmap>(bitmap);
			} catch (OutOfMemoryError e) {
				LogUtil.d(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Same as the second half of stop, but the loader thread keeps running.
	 */
	public void clear() {
		mPendingRequests.clear();
		mBitmapHolderCache.evictAll();
	}

	@Override
	public void pause() {
		mIsPaused = true;
		// Paired with the registration in resume.
		unregisterNetworkChangeReceiver();
		mIsAppIconLoadingPaused = true;
	}

	@Override
	public void stop() {
		mIsPaused = true;
		// Quitting ends the looper. The next MESSAGE_REQUEST_LOADING after resume creates a fresh
		// thread through ensureLoaderThread.
		if (mLoaderThread != null) {
			mLoaderThread.quit();
			mLoaderThread = null;
		}
		mPendingRequests.clear();
		mBitmapHolderCache.evictAll();
	}

	@Override
	public void resume() {
		mIsPaused = false;
		registerNetworkChangeReceiver();
		// Picks up requests recorded while paused.
		if (!mPendingRequests.isEmpty()) {
			requestLoading();
		}
		mIsAppIconLoadingPaused = false;
	}

	private void requestLoading() {
		LogUtil.d(TAG, "request Loading ## " + "mIsNetworkAvailable # " + mIsNetworkAvailable);
		if (!mLoadingRequested) {
			mLoadingRequested = true;
			mMainThreadHandler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean toHalt = false;
		switch (msg.what) {
		// Returning true marks both message types as handled. A request that arrives while paused
		// is dropped and relies on resume to post a new one.
		case MESSAGE_REQUEST_LOADING: {
			mLoadingRequested = false;
			if (!mIsPaused) {
				ensureLoaderThread();
				mLoaderThread.requestLoading();
			}
			toHalt = true;
			break;
		}

		case MESSAGE_PHOTOS_LOADED: {
			if (!mIsPaused) {
				processLoadedImages();
			}
			toHalt = true;
			break;
		}
		default:
			break;
		}
		return toHalt;
	}

	/**
	 * Checks if the thread is running and if not it creates a new thread and
	 * starts it.
	 */
	public void ensureLoaderThread() {
		if (mLoaderThread == null) {
			mLoaderThread = new LoaderThread();
			// start must come before the thread's requestLoading, whose getLooper call waits until
			// the new thread has prepared its looper.
			mLoaderThread.start();
		}
	}

	/**
	 * Goes over pending loading requests and displays loaded bitmaps, then
	 * softens the cache and requests more loading if requests remain.
	 */
	private void processLoadedImages() {
		// The ConcurrentHashMap iterator supports remove and tolerates the loader thread reading
		// the map at the same time.
		Iterator<Object> iterator = mPendingRequests.keySet().iterator();
		while (true == iterator.hasNext()) {
			Object appViewer = iterator.next();
			String packageName = mPendingRequests.get(appViewer);
			boolean loaded = loadCachedPhoto(appViewer, packageName);
			if (true == loaded) {
				iterator.remove();
			}
		}

		softenCache();

		// Retries only with network. Otherwise the remaining requests wait for the connectivity
		// receiver or for resume.
		if ((!mPendingRequests.isEmpty()) && (true == mIsNetworkAvailable)) {
			requestLoading();
		}
	}

	/**
	 * Drops the strong references to the cached bitmaps so that only their
	 * SoftReferences remain, allowing them to be garbage-collected if needed.
	 */
	private void softenCache() {
		for (BitmapHolder holder : mBitmapHolderCache.snapshot().values()) {
			holder.mBitmap = null;
		}
	}

	/**
	 * Stores the supplied bitmap in cache.
	 */
	void cacheBitmap(Object packageName, byte[] bytes, boolean isAppPresent) {
		// Runs on the loader thread. put replaces any stale holder, and the strong bitmap left by
		// inflateBitmap lasts until softenCache runs on the main thread.
		if (packageName == null) {
			return;
		}
		final BitmapHolder holder = new BitmapHolder(bytes, isAppPresent);
		holder.mIsFresh = true;
		inflateBitmap(holder);
		mBitmapHolderCache.put(packageName, holder);
	}

	/**
	 * Lists each pending package that has no fresh holder, duplicates included. For example,
	 * pending {A→"x", B→"x", C→"y"} with a fresh holder for "y" gives ["x","x"].
	 */
	private void obtainPackageNamesToLoad(ArrayList<String> outList) {
		if (outList == null) {
			return;
		}
		outList.clear();
		// Runs on the loader thread, so it reads the concurrent map while the main thread may be
		// changing it.
		Iterator<String> iterator = mPendingRequests.values().iterator();
		while (true == iterator.hasNext()) {
			String packageName = iterator.next();
			BitmapHolder holder = mBitmapHolderCache.get(packageName);
			if (holder == null || !holder.mIsFresh) {
				outList.add(packageName);
			}
		}
	}

	/**
	 * The thread that loads icons from the database in the background,
	 * downloading missing ones when the network is available. After each
	 * requested icon is handled, it sends a MESSAGE_PHOTOS_LOADED message to
	 * the UI thread.
	 */
	private class LoaderThread extends HandlerThread implements Handler.Callback {
		private static final int MESSAGE_LOAD_PHOTOS = 1;

		private Handler mLoaderThreadHandler;

		public LoaderThread() {
			super(LOADER_THREAD_NAME);
		}

		public void ensureHandler() {
			if (mLoaderThreadHandler == null) {
				mLoaderThreadHandler = new Handler(getLooper(), this);
			}
		}

		public void requestLoading() {
			ensureHandler();
			mLoaderThreadHandler.sendEmptyMessage(MESSAGE_LOAD_PHOTOS);
		}

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_LOAD_PHOTOS:
				loadPhotosInBackground();
				break;
			default:
				break;
			}
			return true;
		}

		/**
		 * Obtains the list of packages to look up in the database, and then
		 * calls {@link #loadPhotos} to actually query the database.
		 */
		private void loadPhotosInBackground() {
			ArrayList<String> packageNames = new ArrayList<String>();
			obtainPackageNamesToLoad(packageNames);
			loadPhotos(packageNames);
		}

		/**
		 * Loads icons from the database, downloading missing ones, and then
		 * sends a message to the handler to process them on the main thread.
		 */
		private void loadPhotos(ArrayList<String> packageNames) {
			// Restores every stored item and keeps those whose package is wanted. Each match posts
			// its own MESSAGE_PHOTOS_LOADED, so icons appear one by one.
			ArrayList<AppCatalogItem> items = AppCatalogItem
					.restoreAll(mContext);
			for (AppCatalogItem item : items) {
				if (packageNames.contains(item.mPackageName)) {
					if (item.mAppIconData == null) {

						LogUtil.d(TAG, "Icon not found in DB # for "
								+ item.mPackageName);

						// With no network nothing is cached, so the item stays pending until
						// connectivity returns.
						if (true == mIsNetworkAvailable) {
							byte[] appIconData = NetworkUtility.downloadAppIcon(mContext, item.mAppIconUrl);
							if (appIconData != null) {
								item.mAppIconData = appIconData;
								// Saving the downloaded bytes means the next restoreAll finds the
								// icon without a download.
								item.insertOrUpdateSetting(mContext);
								LogUtil.d(TAG,
										"Icon downloaded from server # for "
												+ item.mPackageName);
							} else {
								// A failed download caches fresh null bytes, so the viewer shows
								// the no-photo icon and is not requested again until refreshCache.
								cacheBitmap(item.mPackageName, null, true);
							}
						}
					} else {
						LogUtil.d(TAG,
								"Icon found in DB # for " + item.mPackageName);
					}

					if (item.mAppIconData != null) {
						cacheBitmap(item.mPackageName, item.mAppIconData, true);
					}
					mMainThreadHandler.sendEmptyMessage(MESSAGE_PHOTOS_LOADED);
				}
			}
		}
	}

	/**
	 * Called from resume, so the receiver is only registered while the manager is active.
	 */
	private void registerNetworkChangeReceiver() {
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		mContext.registerReceiver(mNetworkStateChangeReceiver, filter);
	}

	private void unregisterNetworkChangeReceiver() {
		mContext.unregisterReceiver(mNetworkStateChangeReceiver);
	}
}
