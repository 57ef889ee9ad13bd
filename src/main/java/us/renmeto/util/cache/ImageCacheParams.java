package us.renmeto.util.cache;

import android.content.Context;

import java.io.File;

import us.renmeto.imageloader.ImageCache;

/**
 * Cache parameters whose disk cache is the folder uniqueName in the app's cache directory.
 */
public class ImageCacheParams extends ImageCache.CacheParams {

    public ImageCacheParams(Context context, String uniqueName) {
        diskCacheDir = new File(context.getCacheDir(), uniqueName);
    }
}
