/*
 * Logs each broadcast it receives and calls notifyContentChanged on the AppListLoader given to its
 * constructor, whatever the intent's action.
 */
package us.lanlelin.loader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InstalledAppsObserver extends BroadcastReceiver {
    private AppListLoader loader;

    public InstalledAppsObserver(AppListLoader loader) {
        this.loader = loader;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("ADP_InstalledAppsObserver", "+++ The observer has detected an application change! Notifying Loader... +++");        
        loader.notifyContentChanged();
    }
}
