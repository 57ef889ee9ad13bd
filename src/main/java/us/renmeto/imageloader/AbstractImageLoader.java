package us.renmeto.imageloader;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import us.renmeto.utils.BuildUtils;

/**
 * Loads app icons off the UI thread into ImageViews, trying a memory cache, then a disk cache,
 * then the package manager. Each view's current drawable records which task owns it, so stale
 * results are dropped.
 */
public abstract class AbstractImageLoader {

    PackageManager packageManager;
    protected Resources resources;
    private Bitmap placeholder;
    private ImageCache cacheManager;
    private ImageCache.CacheParams cacheParams;
    private boolean fadeIn = false;
    private boolean exitTasksEarly = false;
    protected boolean pauseWork = false;
    private final Object pauseWorkLock = new Object();
    private static final int SOURCE_PACKAGE = 0x01;
    private int sourceMode = SOURCE_PACKAGE;

    protected AbstractImageLoader(Context context) {
        this.resources = context.getResources();
        this.packageManager = context.getPackageManager();
    }

    /**
     * @param data      The APK path or package name whose icon is loaded.
     * @param imageView The ImageView to bind the loaded image to.
     */
    public final void loadImage(String data, ImageView imageView) {
        // A null key returns before touching the view, so the view keeps whatever image it had.
        if (data == null) {
            return;
        }
        BitmapDrawable value = null;

        if (cacheManager != null) {
            value = cacheManager.getBitmapFromMemCache(data);
        }

        // A memory hit replaces any AsyncDrawable on the view, which detaches a running task; that
        // task's result is then discarded in onPostExecute.
        if (value != null) {
            // Bitmap found in memory cache
            imageView.setImageDrawable(value);
        } else {
            IconLoadTask iconLoadTask = getBitmapTask(imageView);
            boolean startTask = true;
            if (iconLoadTask != null) {
                final String bitmapData = iconLoadTask.key;
                // Only a task for a different key is cancelled; a task already loading the same
                // key keeps running and no second task starts.
                if (bitmapData==null||!bitmapData.equals(data)) {
                    iconLoadTask.cancel();
                } else {
                    // The same work is already in progress.
                    startTask = false;
                }
            }
            if (startTask) {
                final IconLoadTask task = new IconLoadTask(data, imageView);
                final AsyncDrawable asyncDrawable =
                        new AsyncDrawable(resources, placeholder, task);
                // Set before executing so getAttachedImageView already finds this task on the view
                // when the work runs. The placeholder is null if setPlaceholder was never called.
                imageView.setImageDrawable(asyncDrawable);
                task.executeOnExecutor(BackgroundTask.TASK_EXECUTOR);
            }
        }
    }

    public final void resetMode() {
        this.sourceMode = SOURCE_PACKAGE;
    }

    /**
     * Set placeholder bitmap that shows when the the background thread is running.
     *
     * @param resId
     */
    public final void setPlaceholder(int resId) {
        placeholder = BitmapFactory.decodeResource(resources, resId);
        // setHasAlpha needs API 12; older versions keep the flag the decoder set.
        if (BuildUtils.hasHoneycombMr1()) {
            placeholder.setHasAlpha(true);
        }
    }


    /**
     * Initializes the caching
     *
     * @param fragmentManager
     * @param cacheParams     The edited cache parameters, initialized with defaults
     */
    public final void initCache(FragmentManager fragmentManager, ImageCache.CacheParams cacheParams) {
        this.cacheParams = cacheParams;
        // Create the cache manager
        cacheManager = ImageCache.getInstance(fragmentManager, this.cacheParams);
        // The cache is resumed on a background task, not on the caller's thread.
        new CacheTask().execute(CacheTask.ACTION_RESUME_WORK);
    }

    /**
     * Returns null for a null view, a view showing any other drawable, or a task already
     * garbage-collected.
     */
    private static IconLoadTask getBitmapTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getLoaderTask();
            }
        }
        return null;
    }

    /**
     * Pause any ongoing background work. This can be used as a temporary
     * measure to improve performance. For example background work could
     * be paused when a ListView or GridView is being scrolled using a
     * {@link android.widget.AbsListView.OnScrollListener} to keep
     * scrolling smooth.
     * <p/>
     * If work is paused, be sure setPauseWork(false) is called again
     * before your fragment or activity is destroyed (for example during
     * {@link android.app.Activity#onPause()}), or there is a risk the
     * background thread will never finish.
     */
    public final void setPauseWork(boolean pauseWork) {
        synchronized (pauseWorkLock) {
            this.pauseWork = pauseWork;
            // Waiters are only woken on unpause; pausing needs no wake-up because decodeBitmap
            // re-checks pauseWork under the same lock.
            if (!this.pauseWork) {
                pauseWorkLock.notifyAll();
            }
        }
    }

    /*
    * CacheMethods
     */

    protected void onResume(){
        if (cacheManager != null) {
            cacheManager.resume();
        }
    }
    protected void onPause(){
        if (cacheManager != null) {
            cacheManager.pause();
        }
    }
    protected void onStop(){
        if (cacheManager != null) {
            cacheManager.stop();
        }
    }
    protected void onDestroy(){
        if (cacheManager != null) {
            cacheManager.close();
            // Cleared so later loads skip both caches instead of using a closed one.
            cacheManager = null;
        }
    }

    /*
    * Worker tasks
     */

    protected final class CacheTask extends BackgroundTask {
        static final int ACTION_PAUSE = 0x00;
        static final int ACTION_RESUME_WORK = 0x01;
        static final int ACTION_STOP = 0x02;
        static final int ACTION_DESTROY = 0x03;
        @Override
        protected final Object doInBackground(Object[] params) {
            // params[0] must be a boxed Integer; null throws NullPointerException and any other
            // type ClassCastException. Unknown actions match no case and do nothing.
            final int action = (int) params[0];
            switch (action) {
                case ACTION_PAUSE:
                    onPause();
                    break;
                case ACTION_RESUME_WORK:
                    onResume();
                    break;
                case ACTION_STOP:
                    onStop();
                    break;
                case ACTION_DESTROY:
                    onDestroy();
                    break;
            }
            return null;
        }
    }
    private final class IconLoadTask extends BackgroundTask {
        private String key;
        /**
         * Weak, so a pending task does not keep a discarded view alive.
         */
        private final WeakReference<ImageView> imageViewRef;

        public IconLoadTask(String data, ImageView imageView) {
            key = data;
            imageViewRef = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return decodeBitmap();
        }

        @Override
        protected final void onPostExecute(Object result) {
            // result could be null if the task is cancelled
            BitmapDrawable value = (BitmapDrawable) result;
            // A cancelled task, the early-exit flag, or a view since rebound to another task all
            // drop the result.
            if (isCancelled() || exitTasksEarly) {
                value = null;
            }
            ImageView imageView = getAttachedImageView();
            if (value != null && imageView != null) {
                if (fadeIn) {
                    final TransitionDrawable transitionDrawable =
                            new TransitionDrawable(new Drawable[]{
                                    new ColorDrawable(android.R.color.transparent),
                                    value});
                    imageView.setImageDrawable(transitionDrawable);
                    // Fades in from transparent over 200 ms.
                    transitionDrawable.startTransition(200);
                } else {
                    imageView.setImageDrawable(value);
                }
            }
        }

        @Override
        protected final void onCancelled(Object result) {
            super.onCancelled(result);
            // Wakes tasks blocked in decodeBitmap so a cancelled one can leave the pause loop; the
            // others re-check pauseWork and wait again.
            synchronized (pauseWorkLock) {
                pauseWorkLock.notifyAll();
            }
        }
        /**
         * The worker thread that loads the images in
         * the background.
         */
        private BitmapDrawable decodeBitmap() {
            // Wait here if work is paused and the task is not cancelled
            synchronized (pauseWorkLock) {
                while (pauseWork && !isCancelled()) {
                    try {
                        // An interrupt is only logged; the loop re-checks its condition and keeps
                        // waiting while paused.
                        pauseWorkLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            Bitmap bitmap = null;
            // Read once, as onDestroy may clear the field while this runs.
            final ImageCache cache = cacheManager;
            // Each stage re-checks cancellation and view ownership so no disk or package work is
            // done for a view that has moved on.
            if (cache != null && !isCancelled() && getAttachedImageView() != null &&
                    !exitTasksEarly) {
                bitmap = cache.getBitmapFromDiskCache(key);
            }

            if (bitmap == null && !isCancelled() && getAttachedImageView() != null &&
                    !exitTasksEarly) {

                if (sourceMode == SOURCE_PACKAGE) {
                    PackageInfo packageInfo = packageManager.getPackageArchiveInfo(key, 0);
                    if (packageInfo != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                            // getPackageArchiveInfo leaves these paths unset for an uninstalled
                            // archive; without them loadIcon cannot read the archive's resources.
                            packageInfo.applicationInfo.sourceDir = key;
                            packageInfo.applicationInfo.publicSourceDir = key;
                        }
                        try {
                            final Drawable drawable = packageInfo.applicationInfo.loadIcon(packageManager);
                            if (drawable instanceof BitmapDrawable) {
                                bitmap = ((BitmapDrawable) drawable).getBitmap();
                            } else {
                                // Non-bitmap icons are drawn at their intrinsic size. A drawable
                                // without one reports -1, createBitmap throws, the catch below
                                // absorbs it and bitmap stays null. ARGB_8888 keeps transparent areas.
                                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(bitmap);
                                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                                drawable.draw(canvas);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } catch (OutOfMemoryError o) {
                            o.printStackTrace();
                        }
                    }
                } else {
                    try {
                        // In this mode key is an installed package name; an unknown name is logged
                        // and yields no image.
                        final Drawable drawable = packageManager.getApplicationIcon(key);
                        if (drawable instanceof BitmapDrawable) {
                            BitmapDrawable bitmapDrawable = (BitmapDrawable) packageManager.getApplicationIcon(key);
                            bitmap = bitmapDrawable.getBitmap();
                        } else {
                            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bitmap);
                            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                            drawable.draw(canvas);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }

            BitmapDrawable value = null;
            if (bitmap != null) {
                // Marks the bitmap as having alpha.
                if (BuildUtils.hasHoneycombMr1()) {
                    bitmap.setHasAlpha(true);
                }
                if(BuildUtils.hasHoneycomb()){
                    // Running on Honeycomb or newer, so wrap in a standard BitmapDrawable
                    value = new BitmapDrawable(resources, bitmap);
                }else {
                    // Before Honeycomb the bitmap goes in a RecyclingBitmapDrawable so its display
                    // and cache use can be counted before recycling.
                    value = new RecyclingBitmapDrawable(resources, bitmap);
                }
                // Add final bitmap to cache
                if (cache != null) {
                    // Stored under the same key loadImage uses for the memory lookup.
                    cache.addBitmapToCache(key, value);
                }
            }
            return value;
        }
        /**
         * Returns the ImageView associated with this task as long as the ImageView's task still
         * points to this task as well. Returns null otherwise.
         */
        private ImageView getAttachedImageView() {
            final ImageView imageView = imageViewRef.get();
            // A collected view gives a null task here, which never equals this, so null is
            // returned.
            final IconLoadTask iconLoadTask = getBitmapTask(imageView);
            if (this == iconLoadTask) {
                return imageView;
            }
            return null;
        }
    }

    /**
     * Shows the placeholder while holding only a weak reference to its task, so the drawable does
     * not keep the task alive.
     */
    private static final class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<IconLoadTask> loaderTask;
        public AsyncDrawable(Resources res, Bitmap bitmap, IconLoadTask imageLoaderTask) {
            super(res, bitmap);
            loaderTask = new WeakReference<IconLoadTask>(imageLoaderTask);
        }
        public final IconLoadTask getLoaderTask() {
            return loaderTask.get();
        }
    }
}
