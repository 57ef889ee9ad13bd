/*
 * Handles the Rate Now button: stores "dontshowagain" as true and opens the store page for
 * AppRater.packageName, which showRateDialog sets before building this listener, then closes the
 * dialog and finishes the activity.
 */
package us.renmeto;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;

final class RateNowListener implements
        DialogInterface.OnClickListener {
    final SharedPreferences.Editor editor;
    final Activity activity;

    RateNowListener(SharedPreferences.Editor editor,
                    Activity activity) {
        this.editor = editor;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        editor.putBoolean("dontshowagain", true);
        editor.commit();
        //Try to start market; without a store app, open its web page
        AppRater.openStorePage(activity, AppRater.packageName);
        dialog.dismiss();
        activity.finish();
    }
}
