/*
 * Picks the storage root: below Honeycomb the primary external storage directory, otherwise the
 * SECONDARY_STORAGE environment variable, null when unset.
 */
package us.renmeto.appbackup;

import android.os.Environment;

import java.util.regex.Pattern;

import us.renmeto.utils.BuildUtils;

public final class StoragePaths {
    static final Pattern separatorPattern = Pattern.compile("/");

    public static String getStoragePath() {
        if (!BuildUtils.isHoneycombOrLater()) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return System.getenv("SECONDARY_STORAGE");
    }
}
