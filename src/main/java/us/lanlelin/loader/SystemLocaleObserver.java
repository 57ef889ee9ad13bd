package us.lanlelin.loader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Forwards locale-change broadcasts to the loader so labels are reloaded.
 */
public class SystemLocaleObserver extends BroadcastReceiver {
    private AppListLoader loader;
 
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("ADP_SystemLocaleObserver", "+++ The observer has detected a locale change! Notifying Loader... +++");        
        // loader is never assigned here, so it must be set before a broadcast arrives.
        loader.notifyContentChanged();
    }
}
