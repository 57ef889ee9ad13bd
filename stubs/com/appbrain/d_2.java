// Stand-in for the AppBrain ad service: starting it does nothing, its exit offer shows nothing.
package com.appbrain;

import android.app.Activity;
import android.content.Context;
import android.widget.ListAdapter;

public class d_2 {
    private static d_2 instance;

    private d_2() {
    }

    public static synchronized d_2 a(Context context) {
        return a();
    }

    public static synchronized d_2 a() {
        if (instance == null) {
            instance = new d_2();
        }
        return instance;
    }

    public void b(Activity activity) {
    }

    public a_2 a(Context context, ListAdapter adapter) {
        return new a_2(adapter);
    }
}
