/*
 * Applies the stored theme colour to the host activity's action bar and, where supported, to a
 * tinted status bar, and keeps both current while the fragment lives. onActivityCreated registers
 * a shared-preference listener and a receiver for "theme_color_changed", and onDestroy unregisters
 * both, so onActivityCreated must have run first. Preference changes toggle the status bar tint,
 * or restart the activity for solid action bar and base theme changes. A colour broadcast goes
 * through refreshTheme, which also updates the dialog library's shared colours and sends a
 * "REFRESH" broadcast. The static themeColor and baseTheme fields are shared by every instance and
 * read when the bars are coloured.
 */
package us.renmeto.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import us.renmeto.R;
import us.renmeto.utils.ThemeUtils;
import us.renmeto.utils.BuildUtils;

/**
 * Generic Fragment that automatically applies the user's personalized colour theme.
 */
public final class ThemeFragment extends Fragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Shared across all instances; it starts transparent until a colour broadcast or refreshTheme
     * sets it.
     */
    public static int themeColor = Color.TRANSPARENT;
    /**
     * A value of 1 means the light base theme, as isBaseThemeLight checks; any other value selects
     * the dark resources.
     */
    public static int baseTheme = 1;
    public final static int sdkVersion = Build.VERSION.SDK_INT;

    private AppCompatActivity activity;
    private ActionBar actionBar;
    private SystemBarTintManager tintManager;
    private String packageName;
    private ThemeChangeReceiver themeChangeReceiver = new ThemeChangeReceiver();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Setup runs only on the first call, so a repeated onActivityCreated does not register the
        // listener and the receiver twice.
        if (activity == null) {
            activity = (AppCompatActivity) getActivity();
            ThemeUtils.getPrefs().registerOnSharedPreferenceChangeListener(this);
            packageName = activity.getPackageName();
            actionBar = activity.getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The bars are coloured at once with the current static colour, before any broadcast
            // arrives.
            applyStatusAndActionBarColor(themeColor);

            final IntentFilter filter = new IntentFilter();
            filter.addAction("theme_color_changed");
            activity.registerReceiver(themeChangeReceiver, filter);
        }

        setHasOptionsMenu(true);
    }

    @Override
    public final void onDestroy() {
        activity.unregisterReceiver(themeChangeReceiver);
        ThemeUtils.getPrefs().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equalsIgnoreCase("theme_color")) {
            // Theme Color Changed
        } else if (key.equalsIgnoreCase("tinted_status_bar")) {
            // This key has no effect where tinting is unsupported. Otherwise the tint manager is
            // created once and reused by applyStatusAndActionBarColor.
            if (BuildUtils.supportsTintedStatusBar()) {
                if (tintManager == null) {
                    tintManager = new SystemBarTintManager(activity);
                }
                if (ThemeUtils.isTintedStatusBar()) {
                    tintManager.setStatusBarTintEnabled(true);
                } else {
                    tintManager.setStatusBarTintEnabled(false);
                }
            }
        } else if (key.equalsIgnoreCase("solid_action_bar")) {
            // Solid action bar and base theme changes need a fresh activity. Where recreate is
            // unavailable, the activity finishes and is restarted with its own intent.
            if (BuildUtils.supportsRecreate()) {
                activity.recreate();
            } else {
                Intent intent = activity.getIntent();
                activity.finish();
                startActivity(intent);
            }
        } else if (key.equalsIgnoreCase("base_theme")) {
            // The static base theme is updated before the restart so the next colouring pass picks
            // the matching light or dark resources.
            baseTheme = ThemeUtils.getBaseTheme();
            if (BuildUtils.supportsRecreate()) {
                activity.recreate();
            } else {
                Intent intent = activity.getIntent();
                activity.finish();
                startActivity(intent);
            }
        }
    }

    public final void refreshTheme() {
        themeColor = ThemeUtils.getThemeColor(activity);
        // Through the dialog library's singleton, positive, neutral and negative buttons get a
        // state list built from the colour, and widgets take the raw colour.
        com.afollestad.materialdialogs.internal.ThemeSingleton.get().positiveColor = com.afollestad.materialdialogs.util.DialogUtils.getActionTextStateList(activity, themeColor);
        com.afollestad.materialdialogs.internal.ThemeSingleton.get().neutralColor = com.afollestad.materialdialogs.util.DialogUtils.getActionTextStateList(activity, themeColor);
        com.afollestad.materialdialogs.internal.ThemeSingleton.get().negativeColor = com.afollestad.materialdialogs.util.DialogUtils.getActionTextStateList(activity, themeColor);
        com.afollestad.materialdialogs.internal.ThemeSingleton.get().widgetColor = themeColor;
        applyStatusAndActionBarColor(themeColor);
        final Intent intent = new Intent("REFRESH");
        intent.putExtra("pkgname", "");
        activity.sendBroadcast(intent);
    }

    private static boolean isBaseThemeLight() {
        return baseTheme == 1;
    }


    private void applyStatusAndActionBarColor(int color) {
        if (BuildUtils.supportsTintedStatusBar()) {
            if (tintManager == null) {
                tintManager = new SystemBarTintManager(activity);
            }
            if (ThemeUtils.isTintedStatusBar()) {
                tintManager.setStatusBarTintEnabled(true);
            } else {
                tintManager.setStatusBarTintEnabled(false);
            }

            // When the action bar is not solid, fixed light or dark resources chosen by the base
            // theme are used and the colour argument is ignored; only the solid style uses it.
            if (!ThemeUtils.isSolidActionBar()) {
                if (isBaseThemeLight()) {
                    tintManager.setStatusBarTintResource(R.color.status_bar_light);
                } else {
                    tintManager.setStatusBarTintResource(R.color.status_bar_dark);
                }
            } else {
                tintManager.setStatusBarTintColor(color);
            }
        }
        // The action bar background follows the same solid or light/dark rule whether or not
        // status bar tinting is supported.
        ActionBar bar = activity.getSupportActionBar();
        if (!ThemeUtils.isSolidActionBar()) {
            if (isBaseThemeLight()) {
                bar.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.action_bar_light));
            } else {
                bar.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.action_bar_dark));
            }
        } else {
            bar.setBackgroundDrawable(new ColorDrawable(color));
        }
    }

    private final class ThemeChangeReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if ("theme_color_changed".equals(intent.getAction())) {
                // The colour comes from the "color" extra and falls back to Color.GREEN if the
                // extra is absent.
                themeColor = intent.getIntExtra("color", Color.GREEN);
                refreshTheme();
            }
        }
    }
}
