/*
 * Logs each broadcast it receives and calls notifyContentChanged on the AppListLoader given to its
 * constructor, reacting the same way to any intent action.
 */
package us.lanlelin.loader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SystemLocaleObserver extends BroadcastReceiver {
    private AppListLoader loader;

    public SystemLocaleObserver(AppListLoader loader) {
        this.loader = loader;
    }
 
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("ADP_SystemLocaleObserver", "+++ The observer has detected a locale change! Notifying Loader... +++");        
        loader.notifyContentChanged();
    }
}
