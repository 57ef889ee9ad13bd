// Stand-in for the cross-promotion ad service: promotes nothing and shows nothing.
package us.renmeto;

import android.content.Context;

public final class CrossPromo {
    private CrossPromo() {
    }

    public static void promote(Context context, String packageName) {
    }
}
