/*
 * Manages background decoding of image files and a memory cache of the results. loadMain appends
 * ImageData entries to a shared concurrent queue and queues a mode on a single low-priority
 * LoadingThread, starting or waking it. For each non-GET_LIST mode, the thread drains the queue,
 * takes each bitmap from the cache or decodes it from the file path held in its name, and hands it
 * to the first registered listener whose key object equals the entry's object. The thread pauses
 * after each fresh decode for a time scaled by the bitmap's byte size, and onDestroy clears the
 * shared state and stops the thread.
 */
package com.galdador.android.acernote.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import com.galdador.android.acernote.NoteUtil;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BitmapManager {
    private static final String TAG = "BitmapManager";
    private static final boolean DEBUG = false ;

    /**
     * Bit flags for the mode passed to loadMain; only GET_LIST is tested in this file, and it
     * decides both queue position and whether any bitmaps load.
     */
    public static final int BUILD_THUMB = 1 << 1;
    public static final int GET_LIST = 1 << 0;
    public static final int LOAD_THUMBFILE = 1 << 2;
    public static final int DEFUALT = 0;

    /**
     * Modes for evictCache; any value other than DELETE_ALL is handled like DELETE_GIVEN_NAME.
     */
    public static final int DELETE_ALL = 0;
    public static final int DELETE_GIVEN_NAME = 1;

    /**
     * Pacing inputs for the loading thread: prepareBaseParameter turns the reference image size
     * into mBaseParaLoading, and run turns each bitmap's byte count into a sleep in milliseconds.
     */
    private static final int RES_MEMORY_BYTES = 4;
    private static final int LOADING_REST_MAX_INTERVAL = 200;
    private static final int LOADING_REST_MIN_INTERVAL = 1;
    private static final float PARAMETER_INTERVAL_RATIO = 0.4f;
    private static final int BASE_PARAMETER_LOADING = 10000;
    /**
     * Stays at BASE_PARAMETER_LOADING unless the reference resource reports positive bounds.
     */
    private long mBaseParaLoading = BASE_PARAMETER_LOADING;

    private Context mContext;
    private LoadingThread mBitmapLoadingThread;
    /**
     * Filled from the caller's thread and polled by the loading thread, which is why a concurrent
     * queue is used.
     */
    private ConcurrentLinkedQueue<ImageData> mLoadingQueue;

    private BitmapCacheManager mBitmapCacheManager;
    /**
     * Listener pairs searched in order by the loading thread; when several share an equal key
     * object, only the first receives bitmaps.
     */
    private ArrayList<CallbackInfo> mCallbackInfo = new ArrayList<CallbackInfo>();

    private Handler mHandler;
    private static class CallbackInfo {
        public Object mObject;
        public Callback mCallBack;
    }

    protected interface Callback {
        void onGetBitmap(ImageData bd);
    }

    /**
     * No thread is created here; the first loadMain call creates and starts it.
     */
    public BitmapManager(Context context) {
        mContext = context;
        mBitmapLoadingThread = null;
        mLoadingQueue = new ConcurrentLinkedQueue<ImageData>();
        mBitmapCacheManager = new BitmapCacheManager();
        mCallbackInfo.clear();
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * Has effect only once loadMain has created the thread; before that the call is dropped and
     * the thread starts with a factor of 1.
     */
    public void setIntervalFactor(int nFactor) {
        if (mBitmapLoadingThread != null) {
            mBitmapLoadingThread.setIntervalFactor(nFactor);
        }
    }

    /**
     * Entries are queued before the mode, so a woken thread already sees them; the thread is
     * created lazily and reused for later calls.
     */
    protected void loadMain(int mode, ArrayList<ImageData> loadingQueue) {
        if (mLoadingQueue != null && loadingQueue != null) {
            mLoadingQueue.addAll(loadingQueue);
        }
        if (mBitmapLoadingThread == null) {
            mBitmapLoadingThread = new LoadingThread(mContext);
        }
        // Locking on the thread object matches the thread's own synchronized wait, so notify can
        // wake it and the transaction list is not changed mid-removal.
        synchronized (mBitmapLoadingThread) {
            // GET_LIST transactions jump to the front of the queue
            if ((mode & GET_LIST) > 0) {
                mBitmapLoadingThread.mLoadingTransactionQueue.add(0, mode);
            } else {
                mBitmapLoadingThread.mLoadingTransactionQueue.add(mode);
            }
            if (mBitmapLoadingThread.getState() == Thread.State.WAITING
            || mBitmapLoadingThread.getState() == Thread.State.TIMED_WAITING) {
                // A waiting thread is woken, a new one is started, and a thread in any other state
                // simply finds the mode on its next pass.
                mBitmapLoadingThread.notify();
            } else if (mBitmapLoadingThread.getState() == Thread.State.NEW) {
                mBitmapLoadingThread.start();
            }
        }
    }

    /**
     * Drops still-queued entries whose names equal any name in cancelQueue; entries already polled
     * by the thread are not affected, and mode is not used.
     */
    protected void cancelMain(int mode, ArrayList<ImageData> cancelQueue) {
        if (mLoadingQueue != null && cancelQueue != null) {
            for (ImageData queuedImageData : mLoadingQueue) {
                for (ImageData canceledImageData : cancelQueue) {
                    if (queuedImageData.getName().equals(canceledImageData.getName())) {
                        mLoadingQueue.remove(queuedImageData);
                    }

                }
            }
        }
    }

    /**
     * The cache insert runs later on the handler's thread, so the entry may not be in the cache
     * when this returns; without a handler an Error is thrown at once.
     */
    public void addBitmapToMemoryCache(final ImageData imgData) {
        if (mHandler == null) {
            throw new Error(
                    "Need handler object to arrange new entry into memory cache (Call setHandler(Handler handler)).");
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mBitmapCacheManager != null) {
                        mBitmapCacheManager.addImageDataToMemoryCache(imgData.getName(), imgData);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public boolean contains(String name) {
        return mBitmapCacheManager != null ? mBitmapCacheManager.contains(name) : false;
    }

    /**
     * Returns null when the key is not cached or after onDestroy has released the cache.
     */
    public ImageData getImageDataByKey(String key) {
        ImageData imgData = null;
        if (mBitmapCacheManager != null) {
            imgData = mBitmapCacheManager.getImageDataFromMemCache(key);
        }
        return imgData;
    }

    /**
     * Consumes removeQueue from its end, leaving the caller's list empty, and skips null entries;
     * type is not read.
     */
    protected void removeBitmap(int type, ArrayList<ImageData> removeQueue) {
        if (removeQueue != null && mBitmapCacheManager != null) {
            while (removeQueue.size() > 0) {
                ImageData iData = removeQueue.remove(removeQueue.size() - 1);
                if (iData != null) {
                    mBitmapCacheManager.removeImageDataFromMemoryCache(iData.getName());
                }
            }
        }
    }

    /**
     * Duplicate objects are allowed; each call adds another pair to the end of the list.
     */
    protected void setManagerListener(Object object, Callback callback) {
        CallbackInfo info = new CallbackInfo();
        info.mCallBack = callback;
        info.mObject = object;
        mCallbackInfo.add(info);
    }

    /**
     * Removes only the first pair whose object equals the argument; object must not be null.
     */
    protected void removeManagerListener(Object object) {
        for (int i = 0; mCallbackInfo != null && i < mCallbackInfo.size(); i++) {
            Object o = mCallbackInfo.get(i).mObject;
            if (object.equals(o)) {
                mCallbackInfo.remove(i);
                break;
            }
        }
    }

    private void removeManagerListener() {
        while (mCallbackInfo != null && !mCallbackInfo.isEmpty()) {
            mCallbackInfo.remove(mCallbackInfo.size() - 1);
        }
    }

    /**
     * The string is used directly as a file path; a null path, or a file the decoder cannot read,
     * gives a null bitmap.
     */
    public Bitmap loadImageResource(Context context, String sdcard) {
        Bitmap result = null;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        if (sdcard != null) {
            result = BitmapFactory.decodeFile(sdcard, opt);
        }
        return result;
    }

    /**
     * For example, evictCache(DELETE_GIVEN_NAME, list) removes each named entry and empties the
     * list, while DELETE_ALL ignores the list.
     */
    public void evictCache(int mode, ArrayList<ImageData> removingQueue) {
        switch (mode) {
            case DELETE_ALL:
                if (mBitmapCacheManager != null)
                    mBitmapCacheManager.clearCache();
                break;
            case DELETE_GIVEN_NAME:
            default:
                removeBitmap(LOAD_THUMBFILE, removingQueue);
                break;
        }
    }

    /**
     * Nulling mLoadingQueue ends the thread's inner drain loop, and stopLoading both sets the stop
     * flag and interrupts any wait or sleep.
     */
    public void onDestroy() {
        if (mLoadingQueue != null) {
            mLoadingQueue.clear();
            mLoadingQueue = null;
        }

        if (mBitmapCacheManager != null) {
            mBitmapCacheManager.clearCache();
            mBitmapCacheManager = null;
        }

        removeManagerListener();

        if (mBitmapLoadingThread != null) {
            mBitmapLoadingThread.stopLoading();
        }
        mContext = null;

        Log.d(TAG, "BitmapManager onDestroy!");
    }

    /**
     * A worker that processes queued mode values one at a time and sleeps on its own monitor when
     * none are left.
     */
    class LoadingThread extends Thread {
        private Context mContext;
        private int mIntervalFactor = 1;
        private boolean mStopThread = false;
        private int mLoadingMode = DEFUALT;
        /**
         * Modes queued by loadMain; GET_LIST modes are inserted at index 0 and removed here from
         * index 0.
         */
        private ArrayList<Integer> mLoadingTransactionQueue = null;

        public LoadingThread(Context context) {
            mContext = context;
            setPriority(MIN_PRIORITY);
            mLoadingTransactionQueue =  new ArrayList<Integer>();
        }

        public synchronized void setIntervalFactor(int nFactor) { // Interface
            mIntervalFactor = nFactor;
        }

        /**
         * The interrupt ends a pending wait or sleep so the loop can see the flag.
         */
        public synchronized void stopLoading() { // Interface
            mStopThread = true;
            interrupt();
        }

        public boolean isStopped() {
            return mStopThread;
        }

        /**
         * Reads only the bounds of a background resource. For example, 1000 by 800 gives 4 times
         * 800000 bytes, 3200000, divided by 200, so mBaseParaLoading is 16000.
         */
        private void prepareBaseParameter() {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(mContext.getResources(), NoteUtil.getPageTypeNormalBackgroundResId(1), opts);

            if (opts.outWidth > 0 && opts.outHeight > 0) {
                long pixels = RES_MEMORY_BYTES * opts.outWidth * opts.outHeight;
                mBaseParaLoading = (long)(pixels / LOADING_REST_MAX_INTERVAL);
            }
            Log.d(TAG, "mBaseParaLoading:" + mBaseParaLoading);
            return;
        }

        @Override
        public void run() {
            Bitmap bitmap = null;
            ImageData imgData = null;
            ImageData cachedData = null;
            int imgByte = 0;
            int loadingSleep = 0;
            boolean doSleep = false;

            prepareBaseParameter();

            // Runs until stopLoading; an empty list loops straight back to this check.
            while (!isStopped() && mLoadingTransactionQueue != null) {
                if (mLoadingTransactionQueue.isEmpty()) {
                    continue;
                }
                try {
                    // Taken under the monitor because loadMain inserts into the same list while
                    // holding it.
                    synchronized (this) {
                        mLoadingMode = mLoadingTransactionQueue.remove(0);
                    }
                    // Bitmaps are only loaded for transactions without the GET_LIST flag
                    if ((mLoadingMode & GET_LIST) == 0) {
                        while (mLoadingQueue != null && mLoadingQueue.size() > 0) {
                            imgData = mLoadingQueue.poll();
                            loadingSleep = 0;
                            doSleep = false;

                            // A cache hit reuses the stored bitmap and skips both decoding and the
                            // sleep; newly decoded bitmaps are not put into the cache here.
                            cachedData = mBitmapCacheManager.getImageDataFromMemCache(imgData.getName());

                            if (cachedData == null) {
                                bitmap = loadImageResource(mContext, imgData.getName());
                                imgData.setBitmap(bitmap);
                                if (bitmap != null) {
                                    imgByte = bitmap.getByteCount();

                                    // With mBaseParaLoading 16000 and a 1600000-byte bitmap,
                                    // loadingSleep is 100; then 200 / 100 = 2, times 0.4 is 0.8,
                                    // whose root 0.894 gives 89 ms. The quotient is raised to at
                                    // least 1, and above 200 the integer division yields 0, so the
                                    // sleep becomes 0.
                                    loadingSleep = (int) (imgByte / mBaseParaLoading);
                                    if (loadingSleep == 0) {
                                        loadingSleep = 1;
                                    }
                                    loadingSleep = (int) (loadingSleep * Math.sqrt(PARAMETER_INTERVAL_RATIO
                                            * (int) (LOADING_REST_MAX_INTERVAL / loadingSleep)));
                                    doSleep = true;
                                }
                            } else {
                                bitmap = cachedData.getBitmap();
                                imgData.setBitmap(bitmap);
                            }

                            // The callback runs on this loading thread, not the UI thread, and
                            // also receives entries whose decode produced a null bitmap.
                            if (imgData.getObject() != null) {
                                for (int i = 0; mCallbackInfo != null && i < mCallbackInfo.size(); i++) {
                                    Callback cb = mCallbackInfo.get(i).mCallBack;
                                    Object o = mCallbackInfo.get(i).mObject;

                                    if (imgData.getObject().equals(o)) {
                                        if (bitmap != null && bitmap.isRecycled()) {
                                            Log.e(TAG, "X! bitmap.is recycled!");
                                        }
                                        if (imgData.getName() == null) {
                                            Log.e(TAG, "check name is NULL issue!");
                                        }
                                        if (cb != null) {
                                            cb.onGetBitmap(imgData);
                                        }
                                        break;
                                    }
                                }
                            }

                            // The sleep is mIntervalFactor times the computed time; an interrupt
                            // only cuts the sleep short, and the stop flag ends the outer loop.
                            if (doSleep) {
                                try {
                                    Thread.sleep(mIntervalFactor * loadingSleep);
                                } catch (InterruptedException e) {
                                    Log.i(TAG, "Stopping sleep for: " + e);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Waits only when no mode is pending, so a mode queued during loading is handled
                // right away instead of being missed.
                synchronized (this) {
                    try {
                        if (!isStopped() && mLoadingTransactionQueue != null
                                && mLoadingTransactionQueue.isEmpty()) {
                            wait();
                        }
                    } catch (InterruptedException e) {
                        Log.i(TAG, "Stopping LoadingThread for: " + e);
                    }
                }
            }
            Log.i(TAG, "LoadingThread is stopped...");
        }

        public void destroyObjects() {
            mContext = null;

            if (mLoadingTransactionQueue != null) {
                mLoadingTransactionQueue.clear();
                mLoadingTransactionQueue = null;
            }
        }
    }
}
