/*
 * Loads app icons into AppCatalogItem objects through a byte cache keyed by package name, a
 * main-thread handler and one background HandlerThread. loadPhoto shows a cached icon at once, or
 * records the view in mPendingRequests and posts MESSAGE_REQUEST_LOADING. On that message the main
 * thread starts the loader thread, which reads every stored catalog item and takes icon bytes from
 * storage, or downloads them while the network is up. It caches the bytes and posts
 * MESSAGE_PHOTOS_LOADED back, and the main thread then retries each pending view against the
 * cache. resume registers the connectivity receiver and pause unregisters it; stop also ends the
 * loader thread and empties the cache.
 */
package com.hp.lhagent.manager;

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

import com.hp.dmapplib.utils.LogUtil;
import com.hp.lhagent.R;
import com.hp.lhagent.model.lpolicy.AppCatalogItem;
import com.hp.lhagent.network.NetworkUtility;
import com.hp.lhagent.utils.MemoryUtils;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

class AppIconManagerImpl extends AppIconManager implements Handler.Callback {

    /**
     * Maintains the state of a particular photo.
     */
    private static class BitmapHolder {
        /**
         * Encoded icon bytes; this is the only data that counts toward the cache size, and null
         * marks a package whose download returned nothing.
         */
        private final byte[] mBytes;
        /**
         * Strong reference to the decoded bitmap, held only between decoding and display; callers
         * set it back to null afterwards.
         */
        private Bitmap mBitmap;
        /**
         * Soft reference that keeps the decoded bitmap until memory runs short, so it can be
         * reused without decoding again.
         */
        private Reference<Bitmap> mBitmapRef;
        /**
         * Volatile because refreshCache clears it on the main thread while
         * obtainPackageNamesToLoad reads it on the loader thread.
         */
        private volatile boolean mIsFresh;

        /**
         * Every new holder starts fresh whatever flag is passed in.
         */
        public BitmapHolder(byte[] bytes, boolean isIconFresh) {
            this.mBytes = bytes;
            this.mIsFresh = true;
        }
    }

    private static final int MESSAGE_REQUEST_LOADING = 1;

    private static final int MESSAGE_PHOTOS_LOADED = 2;

    /**
     * 640 MiB of total device memory; at or above this the full cache budget applies.
     */
    private static final int LARGE_RAM_THRESHOLD = 640 * 1024 * 1024;

    /**
     * Cache budget in bytes of encoded icon data, because sizeOf measures entries by byte length.
     */
    private static final int HOLDER_CACHE_SIZE = 2000000;

    private static final String LOADER_THREAD_NAME = "AppIconLoader";

    private final Context mContext;

    /**
     * An LRU cache for bitmap holders. The cache contains bytes for photos just
     * as they come from the database. Each holder has a soft reference to the
     * actual bitmap.
     */
    private final LruCache<Object, BitmapHolder> mBitmapHolderCache;

    /**
     * A map from a view to the package name of the icon it is waiting for.
     */
    private final ConcurrentHashMap<Object, String> mPendingRequests = new ConcurrentHashMap<Object, String>();

    /**
     * Pause flag for views that are not AppCatalogItem; it also stops both handler messages from
     * doing any work.
     */
    private boolean mIsPaused;

    private LoaderThread mLoaderThread;

    /**
     * True while a MESSAGE_REQUEST_LOADING is queued, so repeated requests merge into one message.
     */
    private boolean mLoadingRequested;

    /**
     * Handler(Callback) binds to the looper of the constructing thread, so this object must be
     * built on the main thread for the results to be delivered there.
     */
    private final Handler mMainThreadHandler = new Handler(this);

    private int mDefaultResId = R.drawable.goldlist_default_icon;

    private int mResIdNoPhoto = R.drawable.goldlist_default_icon;

    /**
     * Pause flag that isLoadingPaused uses for AppCatalogItem views; while it is set, the setImage
     * methods leave the item untouched.
     */
    private boolean mIsAppIconLoadingPaused = false;
    private boolean mIsNetworkAvailable = true;

    private BroadcastReceiver mNetworkStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Updated on each connectivity broadcast; the loader thread reads it before it
            // downloads and processLoadedImages reads it before it requests another pass.
            mIsNetworkAvailable = NetworkUtility.isNetworkAvailable(context.getApplicationContext());
            LogUtil.d(AppIconManager.TAG, "Nework state changed # mIsNetworkAvailable # " + mIsNetworkAvailable);
            // Once the network returns, this retries requests that were left pending while it was
            // down.
            if(true == mIsNetworkAvailable) {
                requestLoading();
            }
        }
    };

    /**
     * Constructor.
     *
     * @param context Content context
     */
    public AppIconManagerImpl(Context context) {
        mContext = context;

        // With at least 640 MiB of total memory the budget is 2,000,000 bytes; with less it is
        // (int)(2,000,000 × 0.5) = 1,000,000.
        float cacheSizeAdjustment = (MemoryUtils.getTotalMemorySize() >= LARGE_RAM_THRESHOLD) ? 1.0f
                : 0.5f;
        final int holderCacheSize = (int) (HOLDER_CACHE_SIZE * cacheSizeAdjustment);

        mBitmapHolderCache = new LruCache<Object, BitmapHolder>(holderCacheSize) {
            @Override
            protected int sizeOf(Object key, BitmapHolder value) {
                // A 5,000-byte PNG counts as 5,000; a holder with null bytes counts as 0, so
                // cached failed downloads never take up budget.
                return value.mBytes != null ? value.mBytes.length : 0;
            }

            @Override
            protected void entryRemoved(boolean evicted, Object key, BitmapHolder oldValue,
                    BitmapHolder newValue) {
                // Do nothing
            }
        };
    }

    /*
     * (non-Javadoc)
     * @see android.content.ComponentCallbacks2#onTrimMemory(int)
     */
    @Override
    public void onTrimMemory(int level) {
        // Only TRIM_MEMORY_MODERATE and the levels above it clear the cache. Pending views are
        // dropped as well and get no icon until loadPhoto is called again.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            clear();
        }
    }

    /**
     * Load photo into the supplied view. <p/>
     *
     * @param view view to load the image into
     * @param packageName the package name of the app
     */
    @Override
    public void loadPhoto(Object view, String packageName) {
        if (view != null) {
            // With no package name or icon URL there is nothing to fetch, so the default icon is
            // set and any earlier pending request is dropped so a later load cannot overwrite it.
            if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(((AppCatalogItem) view).mAppIconUrl)) {
                setImageResource(view, mDefaultResId);
                mPendingRequests.remove(view);
            } else {
                loadPhotoByPackageName(view, packageName);
            }
        }
    }

    private void loadPhotoByPackageName(Object view, String packageName) {
        if (view != null && false == TextUtils.isEmpty(packageName)) {
            // A cached icon may be shown here and still count as not loaded when its holder is
            // stale, so the view stays pending and is fetched again.
            final boolean loaded = loadCachedPhoto(view, packageName);
            if (true == loaded) {
                mPendingRequests.remove(view);
                LogUtil.d(TAG, "Icon found in Cache # ");
            } else {
                mPendingRequests.put(view, packageName);
                // While paused the request stays in mPendingRequests; resume posts a loading
                // request when the map is not empty.
                if (false == isLoadingPaused(view)) {
                    requestLoading();
                }
            }
        }
    }

    /**
     * Returns whether loading is paused for the given view. App catalog items
     * use their own pause flag.
     */
    private boolean isLoadingPaused(Object view) {
        // AppCatalogItem views follow mIsAppIconLoadingPaused; any other non-null view follows
        // mIsPaused.
        boolean isLoadingPaused = mIsPaused;
        if ((null != view) && (true == (view instanceof AppCatalogItem))) {
            isLoadingPaused = mIsAppIconLoadingPaused;
        }

        return isLoadingPaused;
    }

    private void setImageResource(Object view, int resId) {
        if (view != null && false == isLoadingPaused(view)) {
            if (true == (view instanceof AppCatalogItem)) {
                final AppCatalogItem appview = (AppCatalogItem) view;
                appview.setProfileImage(mContext.getResources(), resId);
            }
        }
    }

    private void setImageDrawable(Object view, Drawable drawable) {
        if (view != null && false == isLoadingPaused(view)) {
            if (true == (view instanceof AppCatalogItem)) {
                final AppCatalogItem appview = (AppCatalogItem) view;
                appview.setProfileImage(drawable);
            }
        }
    }

    private void setImageBitmap(Object view, Bitmap bitmap) {
        if (view != null && bitmap != null && false == bitmap.isRecycled() && false == isLoadingPaused(view)) {
            if (true == (view instanceof AppCatalogItem)) {
                final AppCatalogItem appview = (AppCatalogItem) view;
                appview.setProfileImage(bitmap);
            }
        }
    }

    /**
     * Remove photo from the supplied view. This also cancels current pending
     * load request inside this photo manager.
     */
    @Override
    public void removePhoto(Object view) {
        // Clears the item's icon and cancels its request, so later MESSAGE_PHOTOS_LOADED passes
        // skip this view.
        setImageDrawable(view, null);
        mPendingRequests.remove(view);
    }

    /**
     * Marks all cached photos for reloading. We can continue using cache but
     * should also make sure the photos are synchronized with the DB every time
     * we load them.
     */
    @Override
    public void refreshCache() {
        // The images stay usable, but loadCachedPhoto now returns false for each of them, so their
        // views stay pending and the loader reads their bytes again.
        for (BitmapHolder holder : mBitmapHolderCache.snapshot().values()) {
            holder.mIsFresh = false;
        }
    }

    /**
     * Checks if the photo is present in cache. If so, sets the photo on view.
     *
     * @return false if the photo needs to be (re)loaded from the provider.
     */
    private boolean loadCachedPhoto(Object view, String packageName) {
        boolean isloaded = false;
        if (view != null && false == TextUtils.isEmpty(packageName)) {
            // No holder means nothing is cached yet: the default icon is shown and false is
            // returned, so the caller keeps the request pending.
            final BitmapHolder holder = mBitmapHolderCache.get(packageName);
            if (holder == null) {
                setImageResource(view, mDefaultResId);
            } else if (holder.mBytes == null) {
                setImageResource(view, mResIdNoPhoto);
                isloaded = holder.mIsFresh;
            } else {
                // Decodes or recovers the bitmap, shows it, then drops the strong reference so
                // only the soft reference keeps it alive.
                inflateBitmap(holder);
                setImageBitmap(view, holder.mBitmap);
                holder.mBitmap = null;
                isloaded = holder.mIsFresh;
            }
        }

        return isloaded;
    }

    /**
     * Decodes bitmap stored in the holder to a software bitmap.
     */
    private static void inflateBitmap(BitmapHolder holder) {
        if (holder != null) {
            final byte[] bytes = holder.mBytes;
            // Empty or null bytes leave mBitmap as it is, and setImageBitmap ignores a null
            // bitmap.
            if (bytes != null && bytes.length > 0) {
                Bitmap holderBitmap = null;

                // Reuses the softly held bitmap if the collector has not cleared it yet.
                if (holder.mBitmapRef != null) {
                    holder.mBitmap = (Bitmap) holder.mBitmapRef.get();
                    holderBitmap = holder.mBitmap;
                }

                if (holderBitmap == null) {
                    try {
                        // decodeByteArray returns null for bytes it cannot decode; the soft
                        // reference then holds null and the next call tries to decode again.
                        holder.mBitmap = BitmapFactory.decodeByteArray(bytes, 0,
                                bytes.length, null);
                        holder.mBitmapRef = new SoftReference<Bitmap>(
                                holder.mBitmap);
                    } catch (OutOfMemoryError e) {
                        // On OutOfMemoryError no new bitmap is assigned, so this pass shows
                        // nothing for the holder.
                        LogUtil.d(TAG, e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Clears all the resources used by this instance.
     */
    public void clear() {
        mPendingRequests.clear();
        mBitmapHolderCache.evictAll();
    }

    @Override
    public void pause() {
        // Only pause unregisters the connectivity receiver; stop leaves it registered.
        mIsPaused = true;
        unregisterNetworkChangeReceiver();
        mIsAppIconLoadingPaused = true;
    }

    @Override
    public void stop() {
        mIsPaused = true;

        if (mLoaderThread != null) {
            // Quitting the looper discards queued MESSAGE_LOAD_PHOTOS messages; the next
            // MESSAGE_REQUEST_LOADING makes a new thread through ensureLoaderThread.
            mLoaderThread.quit();
            mLoaderThread = null;
        }

        mPendingRequests.clear();
        mBitmapHolderCache.evictAll();
    }

    @Override
    public void resume() {
        // Registers the receiver on each resume, so calls to resume and pause are expected to
        // alternate.
        mIsPaused = false;

        registerNetworkChangeReceiver();

        if (false == mPendingRequests.isEmpty()) {
            requestLoading();
        }

        mIsAppIconLoadingPaused = false;
    }

    private void requestLoading() {
        LogUtil.d(TAG, "request Loading ## mIsNetworkAvailable # " + mIsNetworkAvailable);
        // Cleared in handleMessage once the message is handled, so a request made after that posts
        // a new message.
        if (false == mLoadingRequested) {
            mLoadingRequested = true;
            mMainThreadHandler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
        }
    }

    /* (non-Javadoc)
     * @see android.os.Handler.Callback#handleMessage(android.os.Message)
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean result = false;

        switch (msg.what) {
            case MESSAGE_REQUEST_LOADING: {
                mLoadingRequested = false;
                if (false == mIsPaused) {
                    // The thread is created only on demand; after the loader thread has quit, this
                    // makes a new one.
                    ensureLoaderThread();
                    mLoaderThread.requestLoading();
                }

                result = true;
            }
                break;

            case MESSAGE_PHOTOS_LOADED: {
                if (false == mIsPaused) {
                    // While paused, loaded bytes stay in the cache and requests stay pending until
                    // a later message arrives.
                    processLoadedImages();
                }

                result = true;
            }
                break;
        }

        return result;
    }

    /**
     * Starts a background thread to process icon loading.
     */
    public void ensureLoaderThread() {
        if (mLoaderThread == null) {
            mLoaderThread = new LoaderThread();
            mLoaderThread.start();
        }
    }

    /**
     * Goes over pending loading requests and displays loaded photos. If some of
     * the photos still haven't been loaded, sends another request for image
     * loading.
     */
    private void processLoadedImages() {
        // ConcurrentHashMap iterators are weakly consistent and support remove, so the loader
        // thread and loadPhoto can change the map during this loop.
        for (Iterator<Object> iterator = mPendingRequests.keySet().iterator(); true == iterator
                .hasNext();) {
            final Object view = iterator.next();
            final String packageName = mPendingRequests.get(view);
            final boolean loaded = loadCachedPhoto(view, packageName);
            if (true == loaded) {
                iterator.remove();
            }
        }

        // Runs after every pass, so each decoded bitmap stays reachable only through its soft
        // reference.
        softenCache();

        // Without network no further pass is queued; the connectivity receiver starts one when the
        // connection returns.
        if (false == mPendingRequests.isEmpty() && true == mIsNetworkAvailable) {
            requestLoading();
        }
    }

    /**
     * Stores the supplied bitmap in cache.
     */
    void cacheBitmap(Object key, byte[] bytes, boolean isAppPresent) {
        if (key != null) {
            final BitmapHolder holder = new BitmapHolder(bytes, isAppPresent);
            holder.mIsFresh = true;
            inflateBitmap(holder);
            mBitmapHolderCache.put(key, holder);
        }
    }

    /**
     * Populates a list of package names whose icons need to be loaded.
     */
    private void obtainPackageNamesToLoad(ArrayList<String> packageNames) {
        if (packageNames != null) {
            // If two views wait for the same package, the name appears twice; loadPhotos only
            // tests membership with contains, so this does no harm.
            packageNames.clear();

            for (Iterator<String> iterator = mPendingRequests.values().iterator(); true == iterator.hasNext();) {
                final String packageName = iterator.next();

                final BitmapHolder holder = mBitmapHolderCache.get(packageName);
                // Missing holders are loaded, and so are holders that refreshCache marked stale.
                if (holder == null || false == holder.mIsFresh) {
                    packageNames.add(packageName);
                }
            }
        }
    }

    /**
     * Drops the strong bitmap references from the cache entries so that they
     * can be garbage collected. The bytes stay in the cache.
     */
    private void softenCache() {
        for (BitmapHolder holder : mBitmapHolderCache.snapshot().values()) {
            holder.mBitmap = null;
        }
    }

    private class LoaderThread extends HandlerThread implements Handler.Callback {
        private static final int MESSAGE_LOAD_PHOTOS = 1;

        private Handler mLoaderThreadHandler;

        public LoaderThread() {
            super(LOADER_THREAD_NAME);
        }

        /**
         * Sets up a handler for a thread.
         */
        public void ensureHandler() {
            if (mLoaderThreadHandler == null) {
                // HandlerThread.getLooper blocks until the thread has prepared its looper, which
                // needs the thread to be started first, as ensureLoaderThread does.
                mLoaderThreadHandler = new Handler(getLooper(), this);
            }
        }

        /**
         * Requests the loader thread to load the next batch of photo.
         */
        public void requestLoading() {
            ensureHandler();
            mLoaderThreadHandler.sendEmptyMessage(MESSAGE_LOAD_PHOTOS);
        }

        /*
         * (non-Javadoc)
         * @see android.os.Handler.Callback#handleMessage(android.os.Message)
         */
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_LOAD_PHOTOS:
                    loadPhotosInBackground();
                    break;
            }
            return true;
        }

        /**
         * Collects the package names still to load and loads their icons.
         */
        private void loadPhotosInBackground() {
            final ArrayList<String> packageNames = new ArrayList<String>();

            obtainPackageNamesToLoad(packageNames);

            loadPhotos(packageNames);
        }

        private void loadPhotos(ArrayList<String> packageNames) {
            // Reads every stored catalog item on each pass and handles only those whose package is
            // in the list.
            ArrayList<AppCatalogItem> itemList = AppCatalogItem.restoreAll(mContext);
            for (AppCatalogItem app : itemList) {
                if(true == packageNames.contains(app.mPackageName)) {
                    if (null == app.mAppIconData) {
                        LogUtil.d(TAG, "Icon not found in DB # for " + app.mPackageName);

                        /**
                         * Download the icon only when the network is available
                         */
                        if (true == mIsNetworkAvailable) {
                            // Runs on the loader thread, so the download does not block the main
                            // thread.
                            final byte[] data = NetworkUtility.downloadAppIcon(mContext, app.mAppIconUrl);
                            if (null != data) {
                                app.mAppIconData = data;
                                // Saves the downloaded bytes, so later passes find the icon in
                                // storage without using the network.
                                app.insertOrUpdateSetting(mContext);
                                LogUtil.d(TAG, "Icon downloaded from server # for " + app.mPackageName);
                            } else {
                                // Caches a fresh null-bytes holder so the view gets the no-photo
                                // icon and this package is not downloaded again until refreshCache
                                // marks it stale.
                                cacheBitmap(app.mPackageName, null, true);
                            }
                        }
                    } else {
                        LogUtil.d(TAG, "Icon found in DB # for " + app.mPackageName);
                    }

                    if (null != app.mAppIconData) {
                        cacheBitmap(app.mPackageName, app.mAppIconData, true);
                    }

                    // Posted once for each matching item after its bytes are cached, so views are
                    // updated as icons arrive rather than only at the end.
                    mMainThreadHandler.sendEmptyMessage(MESSAGE_PHOTOS_LOADED);

                }
            }
        }
    }

    private void registerNetworkChangeReceiver() {
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Android sends a sticky CONNECTIVITY_ACTION broadcast right after registration, so
        // mIsNetworkAvailable is refreshed on each resume.
        mContext.registerReceiver(mNetworkStateChangeReceiver, intentFilter);
    }

    private void unregisterNetworkChangeReceiver() {
        mContext.unregisterReceiver(mNetworkStateChangeReceiver);
    }
}
