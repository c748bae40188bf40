/*
 * Two-level in-memory bitmap cache shared through the INSTANCE singleton. Level one is an LruCache
 * bounded by bytes. Bitmaps it evicts move into a level-two map of soft references capped at 100
 * entries, which the garbage collector may clear under memory pressure. get checks level one
 * first, then moves a surviving level-two hit back into level one.
 */
package com.zaldario.app.local;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.zaldario.app.custom.ZaldarioApplication;
import com.zaldario.app.util.LogUtil;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

public class ImageMemoryCache {

    private static final String TAG = ImageMemoryCache.class.getCanonicalName();

    public static final ImageMemoryCache INSTANCE = new ImageMemoryCache();
 
    private LruCache<String, Bitmap> mLruCache;
    private LinkedHashMap<String, SoftReference<Bitmap>> mSoftCache;
    private static final int SOFT_CACHE_SIZE = 100;

    private ImageMemoryCache() {

        Context context = ZaldarioApplication.getGlobalContext();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int memClass = activityManager.getMemoryClass();
        // One tenth of the app's memory class in bytes; a 64 MB class gives 1024*1024*64/10 =
        // 6,710,886 bytes.
        int cacheSize = 1024 * 1024 * memClass / 10;
        LogUtil.d(TAG, "System memory class:" + memClass + "MB   cacheSize:" + cacheSize + "B");

        mLruCache = new LruCache<String, Bitmap>(cacheSize) {

            @Override
            protected int sizeOf(String key, Bitmap value) {
                if (value != null) {
                    // Counts the bytes the bitmap holds; a 100×100 ARGB_8888 bitmap has 400 row
                    // bytes × 100 = 40,000.
                    return value.getRowBytes() * value.getHeight();
                }
                return 0;
            }

            private int getPixelSize(Bitmap.Config config) {
                int pixelSize = 4;
                switch (config) {
                    case ALPHA_8:
                        pixelSize = 1;
                        break;
                    case ARGB_4444:
                    case RGB_565:
                        pixelSize = 2;
                        break;
                    case ARGB_8888:
                        pixelSize = 4;
                        break;
                }

                return pixelSize;
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {

                // Only evictions move to level two, so entries replaced by put with the same key
                // or removed outright are dropped.
                if (evicted && oldValue!=null) {
                    mSoftCache.put(key, new SoftReference<Bitmap>(oldValue));
                    LogUtil.d(TAG, "Move image to L2 cache. key:" + key + " evicted:" + evicted + " newValue:"
                            + newValue);
                }
            }
        };

        // The true access-order flag makes reads and writes move an entry to the end, so
        // removeEldestEntry drops the least recently used entry once there are more than 100.
        mSoftCache = new LinkedHashMap<String, SoftReference<Bitmap>>(SOFT_CACHE_SIZE, 0.75f, true) {

            private static final long serialVersionUID = 6040103833179403725L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, SoftReference<Bitmap>> eldest) {

                return size() > SOFT_CACHE_SIZE;
            }
        };
    }

    public Bitmap get(String url) {
        Bitmap bitmap;
        synchronized (mLruCache) {
            bitmap = mLruCache.get(url);
            if (bitmap != null) {
                return bitmap;
            }
        }

        synchronized (mSoftCache) {
            SoftReference<Bitmap> bitmapReference = mSoftCache.get(url);
            if (bitmapReference != null) {
                bitmap = bitmapReference.get();
                if (bitmap != null) {
                    // This put can evict another level-one entry into mSoftCache, and it runs
                    // while this block holds the mSoftCache lock, just as put does.
                    mLruCache.put(url, bitmap);
                    mSoftCache.remove(url);
                    return bitmap;
                } else {
                    // A cleared reference is removed so that its stale key stops taking up one of
                    // the 100 places.
                    mSoftCache.remove(url);
                    return null;
                }
            }
        }

        return null;
    }

    public void put(String url, Bitmap bitmap) {
        if(bitmap!=null){
            // An eviction here writes mSoftCache through entryRemoved, so its lock is held, as in get.
            synchronized (mSoftCache) {
                LogUtil.d(TAG, "Put image to L1 cache. key:" + url);
                mLruCache.put(url, bitmap);
            }
        }
    }
}
