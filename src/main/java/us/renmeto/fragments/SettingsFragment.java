/*
 * Builds the settings screen from an XML preference resource and reacts to four of its entries by
 * key. Changing the base theme or clicking the tinted status bar entry restarts the host activity
 * with a fade so the new theme takes effect. The theme colour entry opens either a colour chooser
 * or a pro-version prompt, and the solid action bar entry reapplies the stored colour. The host
 * activity must be a SettingsActivity, because click handling casts to it.
 */
package us.renmeto.fragments;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v4.preference.PreferenceFragment;

import us.renmeto.R;
import us.renmeto.activities.SettingsActivity;
import us.renmeto.utils.ThemeUtils;

/**
 * Settings screen that handles the theme related preferences.
 */
public final class SettingsFragment extends PreferenceFragment implements
        Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    private Preference themeColorPreference;
    private CheckBoxPreference solidActionBarPreference;
    private ListPreference baseThemePreference;
    private CheckBoxPreference tintedStatusBarPreference;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keys looked up below must exist in this resource with matching types: a missing key
        // gives null and the listener calls then fail, and a different type fails the cast.
        addPreferencesFromResource(R.xml.preferences);
        getActivity().setTitle(R.string.settings);
        PreferenceScreen root = getPreferenceScreen();
        this.baseThemePreference = (ListPreference) root.findPreference("base_theme");
        baseThemePreference.setOnPreferenceChangeListener(this);

        // Colours section
        this.themeColorPreference = root.findPreference("theme_color");
        this.solidActionBarPreference = (CheckBoxPreference) root.findPreference("solid_action_bar");
        this.tintedStatusBarPreference = (CheckBoxPreference) root
                .findPreference("tinted_status_bar");

        themeColorPreference.setOnPreferenceClickListener(this);
        solidActionBarPreference.setOnPreferenceClickListener(this);
        tintedStatusBarPreference.setOnPreferenceClickListener(this);
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == baseThemePreference) {
            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            // Finishing and then starting the same intent recreates the screen, and the transition
            // override around both steps makes the swap fade instead of using the default
            // animation.
            getActivity().finish();
            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            startActivity(getActivity().getIntent());
        }
        return true;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        if (preference == themeColorPreference) {
            final Boolean defaultValue = false;

            // The colour chooser is offered only when the stored "proversion" flag is true; an
            // absent flag counts as false.
            if (ThemeUtils.getBoolean("proversion", defaultValue)) {
                ((SettingsActivity) getActivity()).showColorChooser();
            } else {
                ((SettingsActivity) getActivity()).showProVersionPrompt();
            }
            return true;
        } else if (preference == solidActionBarPreference) {
            ((SettingsActivity) getActivity()).applyThemeColor(ThemeUtils.getThemeColor(getActivity()));
            return true;
        } else if (preference == tintedStatusBarPreference) {
            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            getActivity().finish();
            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            startActivity(getActivity().getIntent());
            return true;
        }
        // Any other preference returns false and is left to default handling.
        return false;
    }
}
