package us.renmeto.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import us.renmeto.R;
import us.renmeto.fragments.ThemeFragment;
import us.renmeto.utils.ThemeUtils;

/**
 * Activity in the user's base theme (light or dark) whose ThemeFragment applies the theme colour.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * The saved theme colour, used by the backup buttons, toasts, rows and the storage bar.
     */
    public static int themeColor;
    private static boolean darkTheme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.init(this);
        // Base theme 1 is light, any other value dark.
        int baseTheme = ThemeUtils.getBaseTheme();
        darkTheme = baseTheme != 1;
        setTheme(darkTheme ? R.style.Theme_AppCompat : R.style.Theme_AppCompat_Light_DarkActionBar);
        super.onCreate(savedInstanceState);
        themeColor = ThemeUtils.getThemeColor(this);
        ThemeFragment.themeColor = themeColor;
        ThemeFragment.baseTheme = baseTheme;
        // A recreated activity gets its ThemeFragment back from the saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(new ThemeFragment(), "theme").commit();
        }
    }

    public static boolean isDarkTheme() {
        return darkTheme;
    }
}
