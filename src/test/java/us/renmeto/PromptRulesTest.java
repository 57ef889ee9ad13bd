/*
 * Checks under Robolectric the rules behind the rating prompt, the rating dialog and the colour
 * chooser. It covers which launches show the prompt, which app each rating button starts and that
 * every button opts out, and that the chooser marks the saved position and saves the pick, even
 * across a recreation. Tests that need the Pro path call SettingsMenuTest.setPro first, and the
 * stored colour is read back through SettingsMenuTest.prefs.
 */
package us.renmeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import us.renmeto.activities.SettingsActivity;
import us.renmeto.appbackup.R;
import us.renmeto.appbackup.Device;
import us.renmeto.appbackup.SettingsMenuTest;

/** The rules the Pro, rating and colour jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PromptRulesTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts from the state Device.freshProcess sets up.
        Device.freshProcess();
    }

    /**
     * Runs everything queued on the main looper, so work posted by a click finishes before the
     * assertions read its effect. That includes dismissing dialogs and starting activities.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ratingPromptShowsOnTheFirstLaunchThenEveryThirdUntilOptedOut() {
        Context context = RuntimeEnvironment.getApplication();
        // Each call counts as one launch. The expected pattern is true on calls 1 and 4, the first
        // launch and then every third one.
        boolean[] shown = new boolean[5];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = RatingPrompt.shouldShowPrompt(context);
        }
        assertEquals("[true, false, false, true, false]", java.util.Arrays.toString(shown));
        // Sets "dontshowagain" in the "popup1" preferences. After that, calls 6 and 7 both return
        // false, though call 7 would have been shown in the one-in-three cycle.
        context.getSharedPreferences("popup1", 0).edit().putBoolean("dontshowagain", true).commit();
        assertFalse(RatingPrompt.shouldShowPrompt(context));
        assertFalse(RatingPrompt.shouldShowPrompt(context));
    }

    @Test
    public void appRaterShowsForProUntilAnyButtonOptsOut() {
        SettingsActivity free = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Without Pro, the dialog is refused and none is shown.
        assertFalse(AppRater.showRateDialog(free));
        assertNull(ShadowDialog.getLatestDialog());
        SettingsMenuTest.setPro();
        String web = "https://play.google.com/store/apps/details?id=us.renmeto.appbackup";
        // Entries pair by index with buttons. Positive starts the market: URI, neutral starts a
        // chooser, negative starts nothing, and the final positive falls back to the web page. The
        // check at 861 compares the data string in rounds 0 and 3 (i % 3 == 0) and the action
        // otherwise, and null when nothing was started.
        String[] started = {"market://details?id=us.renmeto.appbackup", Intent.ACTION_CHOOSER, null, web};
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE,
                DialogInterface.BUTTON_POSITIVE};
        // The last Rate Now finds no store app, only a browser.
        shadowOf(free.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
        for (int i = 0; i < buttons.length; i++) {
            // Only in round 3 does Robolectric check that a started intent resolves. The market:
            // intent then finds no handler, and only the web intent registered above resolves.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(i == 3);
            // Clearing "apprateri" undoes the previous round's opt-out, so the dialog shows again
            // for each button.
            free.getSharedPreferences("apprateri", 0).edit().clear().commit();
            SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            assertTrue(AppRater.showRateDialog(activity));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(buttons[i]).performClick();
            idle();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(started[i], intent == null ? null : i % 3 == 0 ? intent.getDataString() : intent.getAction());
            // Every button both finishes the activity and stores the opt-out, so a further call
            // returns false.
            assertTrue(activity.isFinishing());
            assertTrue(activity.getSharedPreferences("apprateri", 0).getBoolean("dontshowagain", false));
            assertFalse(AppRater.showRateDialog(activity));
        }
    }

    @Test
    public void colourChooserOpensAtTheSavedPositionAndSavesThePick() {
        SettingsMenuTest.setPro();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        int[] colors = activity.getResources().getIntArray(R.array.picker_colors);
        int position = 3; // the default
        // Two picks: 12 on the activity as it is, then 0 after a recreation. Each pick becomes the
        // marked position of the next round.
        for (int pick : new int[]{12, 0}) {
            activity.showColorChooser();
            idle();
            if (pick == 0) {
                // The screen turns while the chooser is open; the pick still counts.
                activity = controller.recreate().get();
                idle();
            }
            MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            ViewGroup grid = dialog.getCustomView().findViewById(R.id.grid);
            // Only the saved position shows the first child of its cell: 3 in the first round, 12
            // in the second.
            for (int i = 0; i < grid.getChildCount(); i++) {
                assertEquals(i == position ? View.VISIBLE : View.GONE, ((ViewGroup) grid.getChildAt(i)).getChildAt(0).getVisibility());
            }
            grid.getChildAt(pick).performClick();
            idle();
            assertFalse(dialog.isShowing());
            // The colour at the picked index is both saved under "theme_color_new" and set in the
            // static themeColor.
            assertEquals(colors[pick], SettingsMenuTest.prefs().getInt("theme_color_new", 0));
            assertEquals(colors[pick], SettingsActivity.themeColor);
            position = pick;
        }
        activity.showColorChooser();
        idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The chooser's positive action opens the store page, and the dialog stays open
        // afterwards.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("market://details?id=us.renmeto.appbackup", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(dialog.isShowing());
        // With no store app, only a browser, the button opens the store's web page.
        String web = "https://play.google.com/store/apps/details?id=us.renmeto.appbackup";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
        // With resolution checked, the market: intent has no handler, so the click ends on the web
        // URI registered just above.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
