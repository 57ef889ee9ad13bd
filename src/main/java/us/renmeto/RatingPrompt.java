/*
 * Decides whether to show a rating prompt by counting calls and recording the first-launch time in
 * the "popup1" SharedPreferences. Each call increments the stored launch count, and the count is
 * reset to 0 whenever the prompt is due. The static threshold fields are shared process-wide, and
 * the else branch raises the threshold once a first launch is on record.
 */
package us.renmeto;

import android.content.Context;
import android.content.SharedPreferences;

public final class RatingPrompt {
    private static int daysToWait = 0;
    private static int launchesRequired = 1;

    public static boolean shouldShowPrompt(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("popup1", Context.MODE_PRIVATE);
        if (sharedPreferences.getBoolean("dontshowagain", false)) {
            return false;
        }
        SharedPreferences.Editor edit = sharedPreferences.edit();
        // Every call that gets past the opt-out flag increments and stores the count, whether or
        // not the prompt ends up showing.
        Long launchCount = Long.valueOf(sharedPreferences.getLong("launch_count", 0) + 1);
        edit.putLong("launch_count", launchCount.longValue());
        Long firstLaunch = Long.valueOf(sharedPreferences.getLong("date_firstlaunch", 0));
        // A stored value of 0 means no first launch yet. On that first call the threshold is still
        // 1 and the wait is 0, so the count of 1 makes the prompt show immediately.
        if (firstLaunch.longValue() == 0) {
            firstLaunch = Long.valueOf(System.currentTimeMillis());
            edit.putLong("date_firstlaunch", firstLaunch.longValue());
        } else {
            // Once a first launch is recorded, require three launches and no waiting period
            daysToWait = 0;
            launchesRequired = 3;
        }
        boolean showPrompt = launchCount.longValue() >= launchesRequired && System.currentTimeMillis() >= firstLaunch.longValue() + daysToWait * 24 * 60 * 60 * 1000;
        if (showPrompt) {
            // Resetting the count means three more calls are needed before the next prompt: the
            // counts go 1, 2 and 3, and the third call shows it.
            edit.putLong("launch_count", 0);
        }
        // commit writes synchronously, so the new count and timestamp are stored before the result
        // is returned.
        edit.commit();
        return showPrompt;
    }
}
