package us.renmeto.utils;

import android.content.Context;
import android.widget.Toast;

import us.renmeto.activities.BaseActivity;

/**
 * Provide global access for Toast operations
 */
public final class MessageUtils {

    /**
     * Show a message using Toast with specific string resource id
     *
     * @param context
     * @param strId
     */
    public static void showToast(Context context, int strId) {
        final Toast toast= Toast.makeText(context, strId, Toast.LENGTH_LONG);
        // Reads BaseActivity.themeColor at call time, so each toast uses the current theme colour;
        // a toast without a custom view (targets 30 and up) keeps the system look.
        if (toast.getView() != null) {
            toast.getView().setBackgroundColor(BaseActivity.themeColor);
        }
        toast.show();
    }

}
