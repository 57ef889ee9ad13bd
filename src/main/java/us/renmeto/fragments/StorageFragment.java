/*
 * Shows used and free space for the data partition or for external storage in two text views and a
 * theme-tinted progress bar, and builds a bitmap cache sized to the screen density. Subclasses
 * must set activity and the three view fields before calling these methods, since each method
 * dereferences them directly. updateDataStorage and updateExternalStorage both pass a path to
 * updateStorageUsage, which reads StatFs figures and renders them.
 */
package us.renmeto.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import us.renmeto.R;
import us.renmeto.activities.BaseActivity;
import us.renmeto.util.ImageCache;
import us.renmeto.util.cache.ImageCacheParams;

public class StorageFragment extends Fragment {
    public AppCompatActivity activity;
    protected TextView availableSizeText, totalSizeText;
    protected ProgressBar progressBar;


    protected final ImageCache createBitmapCache() {
        // The memory cache size is in kilobytes: with a 256 MB heap limit, 0.05 × 268435456 / 1024
        // rounds to 13107.
        ImageCacheParams cacheParams = new ImageCacheParams(activity, "cache");
        // Set a memory cache of 5 percent of the app's available memory.
        cacheParams.memoryCacheSize = Math.round(0.05f * Runtime.getRuntime().maxMemory() / 1024);
        float density;
        int iconSizeDp = 30;
        {
            Activity host = activity;
            DisplayMetrics metrics = new DisplayMetrics();
            host.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            density = metrics.density;
        }
        // Converts 30 dp to pixels and rounds up: density 2.625 gives 78.75 and so 79 px, and
        // density 2.0 gives exactly 60.
        int iconSizePx = (int) Math.ceil(density * iconSizeDp);
        ImageCache imageCache = new ImageCache(activity, iconSizePx);
        imageCache.setLoadingImage(R.drawable.image_placeholder);
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        imageCache.addImageCache(fragmentManager, cacheParams);
        return imageCache;
    }

    @TargetApi (Build.VERSION_CODES.JELLY_BEAN_MR2) private void updateStorageUsage(String
            path) {
        StatFs fs = new StatFs(path);

        long total, free;
        // Before API 18, StatFs reports only block counts and sizes. The values are held in longs,
        // so the multiplication is done in 64 bits and does not overflow on large volumes.
        if (Build.VERSION.SDK_INT < Build
                .VERSION_CODES.JELLY_BEAN_MR2) {
            long blockCount = fs.getBlockCount();
            long blockSize = fs.getBlockSize();
            long freeBlocks = fs.getAvailableBlocks();

            total = blockCount * blockSize;
            free = freeBlocks * blockSize;
        } else {
            free = fs.getAvailableBytes();
            total = fs.getTotalBytes();
        }

        Context context = activity;
        totalSizeText.setText(Formatter.formatFileSize(context, total));
        availableSizeText.setText(Formatter.formatFileSize(context, free));

        long percent;
        // Used space is scaled by 100 before dividing, so integer division yields a whole percent:
        // 32 GB total with 8 GB free gives 2400 / 32 = 75. A volume that reports zero total makes
        // the long division throw, and the catch turns that into 0 percent.
        long scaledUsed = (total - free) * 100L;
        try {
            percent = scaledUsed / total;
        } catch (ArithmeticException e) {
            percent = 0;
        }

        // Tint the progress drawable with the theme color.
        Drawable drawable = progressBar.getProgressDrawable();
        // MULTIPLY blends BaseActivity's static theme colour into the progress drawable's existing
        // colours.
        drawable.setColorFilter(new PorterDuffColorFilter(BaseActivity.themeColor, PorterDuff.Mode
                .MULTIPLY));


        Log.e("new", "progress " + percent);

        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBar.setProgress((int) percent);
        progressBar.invalidate();
    }

    /**
     * Update information for the data storage.
     */
    protected final void updateDataStorage() {
        updateStorageUsage(Environment.getDataDirectory().getPath());
    }

    protected static boolean isExternalStorageMounted() {
        // Only the fully mounted state counts, so read-only or removed storage makes
        // updateExternalStorage show "unknown".
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Update information for the external storage. The external storage state is verified before
     * updating information.
     */
    protected final void updateExternalStorage() {
        if (isExternalStorageMounted()) {
            updateStorageUsage(Environment.getExternalStorageDirectory().getPath());
        } else {
            totalSizeText.setText("unknown");
            availableSizeText.setText("unknown");
            progressBar.setProgress(0);
            progressBar.invalidate();
        }
    }
}
