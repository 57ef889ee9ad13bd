/*
 * Keeps theme settings in the default SharedPreferences, loaded by init, and falls back to static
 * defaults whenever init has not run. Each getter reads its value under a fixed key and returns
 * the default when prefs is null or the key is missing. Setters write through putInt and do
 * nothing before init.
 */
package us.renmeto.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import us.renmeto.CompatUtils;

public final class ThemeUtils {

    private static SharedPreferences prefs;
    /**
     * Default for getThemeColor; init replaces Color.BLUE with the default theme colour resource.
     */
    public static int themeColor = Color.BLUE;
    public static int themeColorPosition = 3;
    public static void init(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        themeColor = ContextCompat.getColor(context, CompatUtils.ColorRes.defaultThemeColor);
    }

    public static SharedPreferences getPrefs(){
        return prefs;
    }

    public static boolean getBoolean(String key, Boolean defaultReturn) {
        if (prefs == null) {
            return defaultReturn;
        } else {
            return prefs.getBoolean(key, defaultReturn);
        }
    }

    private static void putInt(String key, int value) {
        if (prefs != null) {
            SharedPreferences.Editor sharedPrefsEditor = prefs.edit();
            sharedPrefsEditor.putInt(key, value);
            // commit writes synchronously and blocks until stored; its success result is ignored.
            sharedPrefsEditor.commit();
        }
    }

    private static int getInt(String key, int defaultReturn) {
        if (prefs == null) {
            return defaultReturn;
        } else {
            return prefs.getInt(key, defaultReturn);
        }
    }

    public static int getBaseTheme() {
        int theme;
        try {
            // Stored as a string; a missing key or no prefs gives "1", parsed to 1, while
            // non-numeric text gives 0.
            String t = prefs != null ? prefs.getString("base_theme", "1") : "1";
            theme = Integer.parseInt(t);
        } catch (NumberFormatException e) {
            theme = 0;
        }
        return theme;
    }

    public static boolean isSolidActionBar() {
        return getBoolean("solid_action_bar", true);
    }

    public static boolean isTintedStatusBar() {
        return getBoolean("tinted_status_bar", true);
    }

    public static int getThemeColor(Context context) {
        try {
            return getInt("theme_color_new", themeColor);
        } catch (Exception ignored) {
            return context.getResources().getColor(CompatUtils.ColorRes.fallbackThemeColor);
        }
    }

    public static void setThemeColor(int color) {
        putInt("theme_color_new", color);
    }

    public static int getThemeColorPosition() {
        return getInt("theme_color_position", themeColorPosition);
    }

    public static void setThemeColorPosition(int position) {
        putInt("theme_color_position", position);
    }
}
