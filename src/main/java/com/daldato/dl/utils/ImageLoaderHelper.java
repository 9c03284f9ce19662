package com.daldato.dl.utils;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The image loader of the ads, set up on first use.
 */
public class ImageLoaderHelper {
    public static ImageLoader getInstance(Context context) {
        ImageLoader loader = ImageLoader.getInstance();
        // Locked so two threads cannot both init the global loader.
        synchronized (ImageLoaderHelper.class) {
            if (!loader.isInited()) {
                // Application context, so the global loader keeps no Activity alive.
                loader.init(new ImageLoaderConfiguration.Builder(context.getApplicationContext()).build());
            }
        }
        return loader;
    }

    /** Cached in memory and on disk, so a prefetched image shows at once. */
    public static DisplayImageOptions getDefaultOptions() {
        return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
    }
}
