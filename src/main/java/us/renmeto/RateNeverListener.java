/*
 * Handles the NEVER button: stores "dontshowagain" as true when an editor was given, so
 * showRateDialog returns false from then on, then closes the dialog and finishes the activity.
 */
package us.renmeto;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;

final class RateNeverListener implements
        DialogInterface.OnClickListener {
    final SharedPreferences.Editor editor;
    final Activity activity;

    RateNeverListener(SharedPreferences.Editor editor,
                      Activity activity) {
        this.editor = editor;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (editor != null) {
            editor.putBoolean("dontshowagain", true);
            editor.commit();
        }
        dialog.dismiss();
        activity.finish();
    }

}
