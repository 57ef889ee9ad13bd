package us.lanlelin.loader;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.AsyncTaskLoader;

import java.util.List;

import us.lanlelin.settings.AppPreferences;
import us.renmeto.appbackup.AppBackup;
import us.renmeto.model.AppInfo;

/**
 * Loads the installed apps off the UI thread and loads them again when a package or the locale
 * changes while the loader is started.
 */
public class AppListLoader extends AsyncTaskLoader<List<AppInfo>> {
    private List<AppInfo> apps;
    private InstalledAppsObserver appsObserver;
    private SystemLocaleObserver localeObserver;

    public AppListLoader(Context context) {
        super(context);
    }

    @Override
    public List<AppInfo> loadInBackground() {
        Context context = getContext();
        return AppBackup.loadInstalledApps(AppPreferences.getInstance(context).isShowSystemApps(), context);
    }

    /**
     * Called by the observers: loads again now when started, else at the next start.
     */
    public void notifyContentChanged() {
        onContentChanged();
    }

    @Override
    public void deliverResult(List<AppInfo> data) {
        apps = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (apps != null) {
            deliverResult(apps);
        }
        // The observers get this loader and stay registered until the loader is reset.
        if (appsObserver == null) {
            appsObserver = new InstalledAppsObserver(this);
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
            filter.addDataScheme("package");
            getContext().registerReceiver(appsObserver, filter);
            localeObserver = new SystemLocaleObserver(this);
            getContext().registerReceiver(localeObserver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        }
        if (takeContentChanged() || apps == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        apps = null;
        if (appsObserver != null) {
            getContext().unregisterReceiver(appsObserver);
            getContext().unregisterReceiver(localeObserver);
            appsObserver = null;
            localeObserver = null;
        }
    }
}
