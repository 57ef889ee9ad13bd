package us.renmeto.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * A memory cache of icon drawables over a disk cache of PNG files, one file per key.
 */
public final class ImageCache {

    private static ImageCache instance;

    private final LruCache<String, BitmapDrawable> memoryCache;
    private final File diskCacheDir;
    private volatile boolean diskOpen = false;

    private ImageCache(CacheParams params) {
        diskCacheDir = params.diskCacheDir;
        memoryCache = new LruCache<String, BitmapDrawable>(params.memoryCacheSize) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                return Math.max(1, value.getBitmap().getByteCount() / 1024);
            }
        };
    }

    /**
     * One cache serves the whole process, so a recreated activity finds the icons it had; the
     * params of the first call size it. The FragmentManager is not needed to keep it.
     */
    public static synchronized ImageCache getInstance(FragmentManager fm, CacheParams params) {
        if (instance == null) {
            instance = new ImageCache(params);
        }
        return instance;
    }

    public BitmapDrawable getBitmapFromMemCache(String key) {
        return memoryCache.get(key);
    }

    /**
     * Null while the disk side is closed or when the key has no file.
     */
    public Bitmap getBitmapFromDiskCache(String key) {
        File file = fileFor(key);
        return diskOpen && file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    /**
     * A file is written once, to a temporary name first, so a reader never sees half of it.
     */
    public void addBitmapToCache(String key, BitmapDrawable value) {
        memoryCache.put(key, value);
        File file = fileFor(key);
        if (!diskOpen || file.exists()) {
            return;
        }
        try {
            File temp = File.createTempFile("icon", null, diskCacheDir);
            FileOutputStream out = new FileOutputStream(temp);
            try {
                value.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            if (!temp.renameTo(file)) {
                temp.delete();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the disk side, making its folder if needed.
     */
    public void resume() {
        diskOpen = diskCacheDir != null && (diskCacheDir.isDirectory() || diskCacheDir.mkdirs());
    }

    /**
     * Closes the disk side until resume. Files are complete once written: nothing to flush.
     */
    public void pause() {
        diskOpen = false;
    }

    /**
     * Also empties the memory cache.
     */
    public void stop() {
        pause();
        memoryCache.evictAll();
    }

    /**
     * Also drops this cache, so the next getInstance makes a new one.
     */
    public void close() {
        stop();
        synchronized (ImageCache.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    private File fileFor(String key) {
        String name;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            name = new BigInteger(1, digest).toString(16);
        } catch (Exception e) {
            name = String.valueOf(key.hashCode());
        }
        return new File(diskCacheDir, name + ".png");
    }

    public static class CacheParams {
        /**
         * In kilobytes.
         */
        public int memoryCacheSize;
        public File diskCacheDir;
    }
}
