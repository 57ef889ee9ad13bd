/*
 * Shows a rating prompt once the "proversion" flag is set, unless the user opted out earlier, and
 * can send the user to the app's store page, or a web page when no store app opens it. The three
 * button listeners share one editor of the "apprateri" preferences and read the static name fields
 * set here.
 */
package us.renmeto;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import us.renmeto.utils.ThemeUtils;

public final class AppRater {
    /**
     * Filled by showRateDialog before the dialog appears; the listeners read them, so they hold
     * nothing until that method has run.
     */
    static String appName;
    static String packageName;

    /**
     * Opens the store page of the package; without a store app, its web page.
     */
    public static void openStorePage(Activity activity, String packageName) {
        try {
            // With no activity for the market: URI, startActivity throws ActivityNotFoundException
            // and the https page is opened instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Returns true only when the dialog was shown; false when the flag is unset or "dontshowagain"
     * is already true.
     */
    public static boolean showRateDialog(Activity activity) {
        Boolean appPurchased = ThemeUtils.getBoolean("proversion",false);
        if(appPurchased) {
            packageName = activity.getPackageName();
            appName = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
            SharedPreferences prefs = activity.getSharedPreferences("apprateri", Context.MODE_PRIVATE);
            if (prefs.getBoolean("dontshowagain", false)) {
                return false;
            }
            final SharedPreferences.Editor editor = prefs.edit();
            new Dialog(activity);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage("If you enjoy using " + appName + ", please take a moment to rate our app and don't forget to Google+ us!")
                    .setTitle("Rate " + appName)
                    .setIcon(activity.getApplicationInfo().icon)
                    .setCancelable(false)
                    .setPositiveButton("Rate Now",
                            new RateNowListener(editor, activity))
                    .setNeutralButton("Feedback",
                            new FeedbackListener(activity, editor))
                    .setNegativeButton("NEVER",
                            new RateNeverListener(editor, activity));

            builder.create().show();
            editor.commit();
            return true;
        }
        return false;
    }
}
