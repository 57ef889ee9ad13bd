package us.renmeto.utils;

import android.os.Build;

/**
 * Checks of the platform's SDK level that decide which code path runs.
 */
public final class BuildUtils {

    private static boolean atLeast(int level) {
        return Build.VERSION.SDK_INT >= level;
    }

    /**
     * The overflow menu exists from Honeycomb on; devices with a menu key hide it unless forced.
     */
    public static boolean needsMenuKeyOverride() {
        return atLeast(Build.VERSION_CODES.HONEYCOMB);
    }

    public static boolean hasHoneycomb() {
        return atLeast(Build.VERSION_CODES.HONEYCOMB);
    }

    public static boolean isHoneycombOrLater() {
        return hasHoneycomb();
    }

    public static boolean hasHoneycombMr1() {
        return atLeast(Build.VERSION_CODES.HONEYCOMB_MR1);
    }

    /**
     * AsyncTask.executeOnExecutor and Activity.recreate came with Honeycomb.
     */
    public static boolean hasExecutorSupport() {
        return hasHoneycomb();
    }

    public static boolean supportsRecreate() {
        return hasHoneycomb();
    }

    /**
     * The action bar SearchView came with Honeycomb; older devices use the inline search field.
     */
    public static boolean hasSearchViewSupport() {
        return hasHoneycomb();
    }

    public static boolean isSearchSupported() {
        return hasSearchViewSupport();
    }

    /**
     * A translucent status bar that can be tinted came with KitKat.
     */
    public static boolean supportsTintedStatusBar() {
        return atLeast(Build.VERSION_CODES.KITKAT);
    }

    /**
     * KitKat (API 19 and 20) blocks app writes to removable storage, so no move is suggested.
     */
    public static boolean isStorageSuggestionSkipped() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT || Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT_WATCH;
    }

    public static boolean isLollipopOrLater() {
        return atLeast(Build.VERSION_CODES.LOLLIPOP);
    }

    /**
     * Document trees (ACTION_OPEN_DOCUMENT_TREE) came with Lollipop.
     */
    public static boolean hasDocumentTreeSupport() {
        return isLollipopOrLater();
    }

    public static boolean hasDocumentAccess() {
        return hasDocumentTreeSupport();
    }
}
