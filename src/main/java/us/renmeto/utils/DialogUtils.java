/*
 * Builds, without showing, a non-cancelable wait dialog with a determinate progress bar of maximum
 * 100; the caller must show and dismiss it.
 */
package us.renmeto.utils;

import android.support.v7.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;

import us.renmeto.appbackup.R;

public final class DialogUtils {
    public static MaterialDialog createWaitDialog(AppCompatActivity context, int msgId) {
        return new MaterialDialog.Builder(context)
                .title(R.string.please_wait)
                .content(msgId)
                .progress(false, 100)
                .cancelable(false)
                .build();
    }
}
