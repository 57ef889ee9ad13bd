package us.lanlelin.loader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Forwards any received broadcast to the loader so it reloads the app list.
 */
public class InstalledAppsObserver extends BroadcastReceiver {
    private AppListLoader loader;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("ADP_InstalledAppsObserver", "+++ The observer has detected an application change! Notifying Loader... +++");        
        // loader is never assigned here, so it must be set before a broadcast arrives.
        loader.notifyContentChanged();
    }
}
