/*
 * Handles the Feedback button of the rating dialog: it opens a chooser for sending an email whose
 * subject names the app and its package, marks the prompt as never to show again, then closes the
 * dialog and finishes the activity.
 */
package us.renmeto;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

final class FeedbackListener implements DialogInterface.OnClickListener {
    final Activity activity;
    final SharedPreferences.Editor editor;

    FeedbackListener(Activity activity,
                     SharedPreferences.Editor editor) {
        this.activity = activity;
        this.editor = editor;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_EMAIL,
                new String[]{"feedback@mail.example"});
        // AppRater.appName is set by showRateDialog before this listener is built.
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback for " + AppRater.appName + " package name: " + activity.getPackageName());
        sendIntent.setType("text/html");
        activity.startActivity(Intent
                .createChooser(sendIntent, "Send Feedback Using:-"));

        // Writing the flag through the shared editor stops showRateDialog from prompting again.
        if (editor != null) {
            editor.putBoolean("dontshowagain", true);
            editor.commit();
        }
        dialog.dismiss();
        activity.finish();
    }
}
