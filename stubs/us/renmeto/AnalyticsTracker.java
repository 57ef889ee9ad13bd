// Stand-in for the analytics service: starting it does nothing and nothing is tracked.
package us.renmeto;

import android.content.Context;

public final class AnalyticsTracker {
    private AnalyticsTracker() {
    }

    public static void init(Context context) {
    }
}
