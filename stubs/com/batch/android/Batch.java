// Stand-in for the Batch promo-code unlock service: lifecycle calls do nothing; every code is refused.
package com.batch.android;

import android.app.Activity;
import android.content.Intent;

public final class Batch {
    private Batch() {
    }

    public static void onStart(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void onNewIntent(Activity activity, Intent intent) {
    }

    public static final class Unlock {
        private Unlock() {
        }

        public static void setUnlockListener(BatchUnlockListener listener) {
        }

        /**
         * Refuses every code at once, on the calling thread, whereas the Batch SDK checks codes
         * with its servers.
         */
        public static void redeemCode(String code, BatchCodeListener listener) {
            listener.onRedeemCodeFailed(code, FailReason.SERVICE_NOT_AVAILABLE,
                    new CodeErrorInfo(FailReason.SERVICE_NOT_AVAILABLE.toString()));
        }
    }
}
