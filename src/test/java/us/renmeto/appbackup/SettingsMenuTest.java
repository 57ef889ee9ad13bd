/*
 * Launches MainActivity and SettingsActivity with Robolectric controllers to check settings
 * toggles, the theme choices and their restarts, the Pro gate on the colour picker, the unlock
 * dialog, menu and drawer links, back-press dialogs and the interstitial ad. Every test starts
 * from Device.freshProcess. The start helper keeps the MainActivity controller in main, so
 * main.get() and loaded() follow the activity when a setting recreates it. Pro state and settings
 * are written straight into default shared preferences through prefs and setPro, and the
 * activities are expected to read them on their next action.
 */
package us.renmeto.appbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionBarContainer;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import us.lanlelin.settings.AppPreferences;
import us.renmeto.activities.SettingsActivity;

/** Jobs 14 to 19: settings, theme colour, Pro unlock, links, back press and ads, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest {
    private ActivityController<MainActivity> main;

    /**
     * Default shared preferences of the application. The settings keys and "proversion" are read
     * here.
     */
    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    public static void setPro() {
        // commit writes synchronously, so the next tap already sees Pro unlocked.
        prefs().edit().putBoolean("proversion", true).commit();
    }

    @Before
    public void setUp() throws Exception {
        Device.freshProcess();
    }

    /** Starts MainActivity as the launcher does; main.get() follows its recreations. */
    private MainActivity start() {
        // External storage is reported as mounted before launch.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClass(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        return loaded();
    }

    private MainActivity loaded() {
        // Ready once both tab lists have adapters. main.get() is read on every poll, so a
        // recreated activity is the one waited for.
        Device.waitFor(() -> Device.list(main.get(), 0).getAdapter() != null && Device.list(main.get(), 1).getAdapter() != null);
        return main.get();
    }

    private static PreferenceFragment settingsOf(SettingsActivity s) {
        // The settings screen is a framework PreferenceFragment placed at android.R.id.content, so
        // it is looked up through getFragmentManager, not the support manager.
        return (PreferenceFragment) s.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void drawer(MainActivity a, int position) {
        // The drawer fragment's root view is its ListView. The tests use position 4 for settings,
        // 6 for feedback mail, and 1, 2, 3 and 5 for store links.
        ListView list = (ListView) a.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        list.performItemClick(null, position, position);
    }

    @Test
    public void settingsFromMenuAndDrawerRestartInTheChosenTheme() {
        MainActivity a = start();
        // Both the drawer entry and the menu item start SettingsActivity. The menu's intent is
        // kept to build the settings screen and to compare its restarts.
        drawer(a, 4);
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        shadowOf(a).clickMenuItem(R.id.setting);
        Intent intent = shadowOf(a).getNextStartedActivity();
        ActivityController<SettingsActivity> sc = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        PreferenceFragment f = settingsOf(sc.get());
        // Each of these checkboxes starts false and reads true in default preferences after one
        // click.
        for (String key : new String[]{"auto", "show_system_apps", "actionmode_click", "suggest"}) {
            f.findPreference(key).performClick(f.getPreferenceScreen());
            assertTrue(key, prefs().getBoolean(key, false));
        }
        // AppPreferences reads the same show_system_apps key just set.
        assertTrue(AppPreferences.getInstance(a).isShowSystemApps());
        MainActivity before = loaded();
        assertTrue(light(before) && light(sc.get()));

        // The base theme list opens an AlertDialog once the main looper idles.
        f.findPreference("base_theme").performClick(f.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
        SettingsActivity s = sc.get();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Dark
        Device.waitFor(s::isFinishing);
        // Picking index 1, Dark, stores the string "0". The settings screen then finishes and
        // starts itself again with the same intent.
        assertEquals("0", prefs().getString("base_theme", null));
        assertEquals(intent, shadowOf(s).getNextStartedActivity());
        sc.pause().stop().destroy(); // the finished screen goes
        // MainActivity was recreated, so main.get() is a new instance, and it now resolves a dark
        // theme.
        assertNotSame(before, main.get());
        assertFalse(light(loaded()));
        ActivityController<SettingsActivity> dark = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        assertFalse(light(dark.get()));

        settingsOf(dark.get()).findPreference("solid_action_bar").performClick(settingsOf(dark.get()).getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
        // After the solid action bar setting is toggled, the action bar's background is no longer
        // a plain ColorDrawable.
        assertFalse(actionBarBackground(loaded()) instanceof ColorDrawable);
        // Both activities take a landscape configuration change, so the next toggle runs on the
        // recreated settings screen.
        Configuration land = new Configuration(dark.get().getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        dark.configurationChange(land);
        main.configurationChange(land);
        s = dark.get();
        settingsOf(s).findPreference("tinted_status_bar").performClick(settingsOf(s).getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
        // After tinted_status_bar is toggled, the tint view is hidden and the settings screen
        // restarts itself again.
        assertEquals(View.GONE, statusBarTint(loaded()).getVisibility());
        assertTrue(s.isFinishing());
        assertEquals(intent, shadowOf(s).getNextStartedActivity());
        dark.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    private static boolean light(Activity a) {
        TypedValue value = new TypedValue();
        a.getTheme().resolveAttribute(R.attr.isLightTheme, value, true);
        // resolveAttribute with true follows references. A nonzero isLightTheme value means a
        // light theme.
        return value.data != 0;
    }

    @Test
    public void themeColourNeedsProThenRecoloursBarsAndButtons() {
        start();
        // Built without an intent, since this test only needs the fragment.
        ActivityController<SettingsActivity> sc = Robolectric.buildActivity(SettingsActivity.class).setup();
        PreferenceFragment f = settingsOf(sc.get());
        MainActivity a = loaded();
        f.findPreference("theme_color").performClick(f.getPreferenceScreen());
        MaterialDialog prompt = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Pro feature", prompt.getTitleView().getText());
        // Without Pro the prompt appears instead, and no colour picker fragment is added.
        assertNull(sc.get().getSupportFragmentManager().findFragmentByTag("COLOR_SELECTOR"));
        prompt.getActionButton(DialogAction.POSITIVE).performClick();
        // The prompt's positive button opens the Pro app's store page.
        assertEquals("market://details?id=us.renmeto.appbackuppro", shadowOf(sc.get()).getNextStartedActivity().getDataString());

        setPro();
        f.findPreference("theme_color").performClick(f.getPreferenceScreen());
        // With Pro, the picker is added under the tag "COLOR_SELECTOR". The wait lets that
        // transaction complete.
        Device.waitFor(() -> sc.get().getSupportFragmentManager().findFragmentByTag("COLOR_SELECTOR") != null);
        ViewGroup grid = ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.grid);
        // Visibility 0 is View.VISIBLE: before any pick, the first child of grid cell 3 is shown.
        assertEquals(0, ((ViewGroup) grid.getChildAt(3)).getChildAt(0).getVisibility());
        grid.getChildAt(5).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The expected colour is entry 5 of picker_colors. Both the colour and its position 5 are
        // saved.
        int color = a.getResources().obtainTypedArray(R.array.picker_colors).getColor(5, 0);
        assertEquals(color, prefs().getInt("theme_color_new", 0));
        assertEquals(5, prefs().getInt("theme_color_position", -1));
        for (int tab = 0; tab < 2; tab++) {
            // The bkp button on both tabs takes the chosen colour, as do the status bar tint and
            // the action bar.
            assertEquals(color, ((Button) Device.tab(a, tab).getView().findViewById(R.id.bkp)).getCurrentTextColor());
        }
        assertEquals(color, ((ColorDrawable) statusBarTint(a).getBackground()).getColor());
        assertEquals(color, ((ColorDrawable) actionBarBackground(a)).getColor());
    }

    /** The view SystemBarTintManager adds over the status bar. */
    private static View statusBarTint(Activity a) {
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        // Taken as the decor view's last child, where the tint view is expected to sit.
        return decor.getChildAt(decor.getChildCount() - 1);
    }

    private static Drawable actionBarBackground(Activity a) {
        try {
            // The container's private mBackground field is read by reflection. Any reflection
            // failure becomes an AssertionError so the test fails with the cause.
            Field bg = ActionBarContainer.class.getDeclaredField("mBackground");
            bg.setAccessible(true);
            return (Drawable) bg.get(a.findViewById(R.id.action_bar_container));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void unlockProSendsTheCodeAndShowsTheRefusal() {
        MainActivity a = start();
        shadowOf(a).clickMenuItem(R.id.unlock_pro);
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The code field opens empty. Submitting it shows a refusal dialog with a nonempty message
        // and leaves Pro off.
        assertEquals("", ((EditText) d.getCustomView().findViewById(R.id.backuptext)).getText().toString());
        d.getActionButton(DialogAction.POSITIVE).performClick();
        MaterialDialog refusal = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Unable to unlock Pro features", refusal.getTitleView().getText());
        assertTrue(refusal.getContentView().getText().length() > 0);
        assertFalse(prefs().getBoolean("proversion", false));

        setPro();
        shadowOf(a).clickMenuItem(R.id.unlock_pro);
        // Once Pro is set, the menu item shows only a toast.
        assertEquals("You already have all Pro features unlocked", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuAndDrawerLinksStartTheirIntents() {
        MainActivity a = start();
        // menu[i] is the data URI expected for ids[i]. Rate and the free app item both open the
        // same store page.
        String[] menu = {"market://details?id=us.renmeto.appbackup", "market://search?q=sampledev",
                "market://details?id=us.renmeto.appbackuppro", "market://details?id=us.renmeto.appbackup"};
        int[] ids = {R.id.rate, R.id.more, R.id.gopro, R.id.freeapp};
        for (int i = 0; i < ids.length; i++) {
            shadowOf(a).clickMenuItem(ids[i]);
            Intent intent = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(menu[i], intent.getDataString());
        }
        // With no store app, only a browser, Rate opens the store's web page.
        String web = "https://play.google.com/store/apps/details?id=us.renmeto.appbackup";
        // Only the web URL gets a resolving activity.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
        // With activity checking on, starting an intent that no activity resolves fails, so Rate
        // falls back to the web page. The check is turned off again so the drawer links below
        // start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(a).clickMenuItem(R.id.rate);
        assertEquals(web, shadowOf(a).getNextStartedActivity().getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        String[] links = {"market://details?id=us.renmeto.app2sdappmgr", "market://details?id=us.renmeto.materialtaskiller",
                "market://details?id=us.renmeto.appshare", "market://search?q=Sampledev"};
        // Position 4 is skipped because it opens settings, which the first test covers.
        int[] positions = {1, 2, 3, 5};
        for (int i = 0; i < links.length; i++) {
            drawer(a, positions[i]);
            assertEquals(links[i], shadowOf(a).getNextStartedActivity().getDataString());
        }
        drawer(a, 6);
        // Feedback starts a chooser; the ACTION_SEND intent and its address list are read from its
        // EXTRA_INTENT.
        Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("feedback@sampledev.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // Quit is left out: its System.exit(0) would end the test JVM.
    }

    @Test
    public void backGoesToTheExitOfferThenToTheRateDialog() {
        MainActivity a = start();
        // Without Pro, back neither finishes the activity nor leaves a dialog for ShadowDialog to
        // find.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());

        setPro();
        // With Pro, back shows the rate dialog and keeps the activity open.
        a.onBackPressed();
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        assertFalse(a.isFinishing());
        // The negative button stores dontshowagain in "apprateri" and then finishes the activity.
        rate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.getSharedPreferences("apprateri", 0).getBoolean("dontshowagain", false));
        assertTrue(a.isFinishing());
    }

    @Test
    public void adsOnlyWithoutProAndTheInterstitialWhereRatingPromptSaysSo() throws Exception {
        // The private interstitialAd field is read by reflection to see whether an ad was created.
        Field ad = MainActivity.class.getDeclaredField("interstitialAd");
        ad.setAccessible(true);
        MainActivity a = start();
        // The first launch creates the interstitial and records the first-launch date in "popup1".
        assertNotNull(ad.get(a));
        assertTrue(a.getSharedPreferences("popup1", 0).contains("date_firstlaunch"));
        main.pause().stop().destroy();

        a = start(); // second launch: RatingPrompt now wants three
        // launch_count reads 1 after the second launch.
        assertNull(ad.get(a));
        assertEquals(1, a.getSharedPreferences("popup1", 0).getLong("launch_count", 0));
        main.pause().stop().destroy();

        setPro();
        a = start();
        // With Pro there is still no interstitial, and launch_count stays at 1.
        assertNull(ad.get(a));
        assertEquals(1, a.getSharedPreferences("popup1", 0).getLong("launch_count", 0));
    }
}
