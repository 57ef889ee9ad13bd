/*
 * Hosts SettingsFragment and carries out its theme-colour actions. The colour chooser opens at the
 * saved position and saves the picked index, then passes the colour to applyThemeColor.
 * applyThemeColor stores the colour, sets the static themeColor inherited from BaseActivity, and
 * broadcasts "theme_color_changed" with the colour as the "color" extra for the open screens to
 * apply. showProVersionPrompt offers the Pro version through a dialog whose positive button opens
 * the store.
 */
package us.renmeto.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.afollestad.materialdialogs.MaterialDialog;

import us.renmeto.ColorPickerDialog;
import us.renmeto.R;
import us.renmeto.fragments.SettingsFragment;
import us.renmeto.utils.ThemeUtils;

/**
 * Hosts SettingsFragment and applies the theme colour chosen there.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SettingsFragment is added only on first creation. After a recreation the framework
        // fragment manager restores it, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    /**
     * Opens the colour chooser at the saved position; the pick and its position are saved.
     */
    public final void showColorChooser() {
        // The last argument sets the chooser's text colour to contrast with the base theme: light
        // text on the dark theme, dark text on the light one.
        new ColorPickerDialog().showColorPicker(this, ThemeUtils.getThemeColorPosition(),
                new ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int index, int color) {
                        ThemeUtils.setThemeColorPosition(index);
                        applyThemeColor(color);
                    }
                }, isDarkTheme() ? R.color.text_light : R.color.text_dark);
    }

    public final void showProVersionPrompt() {
        new MaterialDialog.Builder(this).title("Pro feature")
                .content("Theme colours come with the Pro version.")
                .positiveText("Go Pro").negativeText(R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // Opens the store entry whose id is this package name with "pro" appended,
                        // through the market: scheme.
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + getPackageName() + "pro")));
                    }
                }).show();
    }

    /**
     * Stores the colour and tells the open screens (ThemeFragment, both tabs) to apply it.
     */
    public final void applyThemeColor(int color) {
        ThemeUtils.setThemeColor(color);
        themeColor = color;
        sendBroadcast(new Intent("theme_color_changed").putExtra("color", color));
    }
}
