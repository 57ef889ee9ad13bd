package us.renmeto.util;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import us.renmeto.imageloader.AbstractImageLoader;
import us.renmeto.loader.IconLoader;
import us.renmeto.util.cache.ImageCacheParams;

/**
 * The app's icon loader, the one the list adapters are given.
 */
public class ImageCache extends AbstractImageLoader implements IconLoader {

    /**
     * imageSize is accepted but unused: icons are shown at the size they are loaded at.
     */
    public ImageCache(Context context, int imageSize) {
        super(context);
    }

    public final void setLoadingImage(int resId) {
        setPlaceholder(resId);
    }

    public final void addImageCache(FragmentManager fragmentManager, ImageCacheParams params) {
        initCache(fragmentManager, params);
    }

    @Override
    public final void setPaused(boolean paused) {
        setPauseWork(paused);
    }

    @Override
    public final void loadIcon(String key, ImageView view) {
        loadImage(key, view);
    }

    @Override
    public final void reset() {
        resetMode();
    }
}
