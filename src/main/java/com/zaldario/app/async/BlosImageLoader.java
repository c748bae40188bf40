/*
 * Wraps the Universal Image Loader singleton so it is configured with this app's caches before
 * first use. Both getters run initImageLoder on their first call and keep returning the cached
 * instance after that. The two clear methods do nothing until one of the getters has run.
 */
package com.zaldario.app.async;

import android.graphics.Bitmap;

import com.zaldario.app.custom.ZaldarioApplication;
import com.zaldario.app.util.LogUtil;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

public class BlosImageLoader {
    
    private static ImageLoader mImageLoader = null;
    /**
     * Subfolder of the app's own cache directory, used as the disk cache location.
     */
    private static final String IMG_CACHE = File.separator + "ZaldaRio" + File.separator + "images";

    private BlosImageLoader() {
    }
    
    private static void initImageLoder(){
        if (!ImageLoader.getInstance().isInited()) {
            LogUtil.d("init image loader.");
            File cacheDir = StorageUtils.getOwnCacheDirectory(
                    ZaldarioApplication.getGlobalContext(), IMG_CACHE);
            // RGB_565 stores 2 bytes per pixel instead of 4. Images are cached in memory and on
            // disk, EXIF orientation is honoured, and images are scaled to the exact target size.
            DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                    .bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
                    .cacheOnDisk(true).considerExifParams(true)
                    .imageScaleType(ImageScaleType.EXACTLY).build();
            // The memory cache is an LRU of 1024 * 1024 * 10 = 10,485,760 bytes that keeps one
            // size per image. The loader runs two threads and uses a disk cache with no size
            // limit.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                    ZaldarioApplication.getGlobalContext())
                    .memoryCache(new LruMemoryCache(1024 * 1024 * 10))
                    .memoryCacheSize(1024 * 1024 * 10)
                    .denyCacheImageMultipleSizesInMemory()
                    .threadPoolSize(2)
                    .diskCache(new UnlimitedDiscCache(cacheDir))
                    .defaultDisplayImageOptions(defaultOptions).build();
            ImageLoader.getInstance().init(config);
        } else {
            // If the loader was already initialised elsewhere, its configuration is kept and only
            // its memory cache is cleared.
            ImageLoader.getInstance().clearMemoryCache();
        }
    }

    public static ImageLoader getImageLoader() {
        if (null == mImageLoader) {
            initImageLoder();
            mImageLoader = ImageLoader.getInstance();
        }
        return mImageLoader;
    }
    
    /**
     * Behaves the same as getImageLoader; callers display images through the returned loader.
     */
    public static ImageLoader displayImage() {
        if (null == mImageLoader) {
            initImageLoder();
            mImageLoader = ImageLoader.getInstance();
        }
        return mImageLoader;
    }
    
    public static void clearMemory() {
        if (mImageLoader != null) {
            mImageLoader.clearMemoryCache();
            LogUtil.d("release image loader.");
        }
    }

    public static void clearDiscCache() {
        if (mImageLoader != null) {
            mImageLoader.clearDiskCache();
            LogUtil.d("release image loader.");
        }
    }
}
