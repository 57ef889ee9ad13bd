package us.renmeto.listeners;

import android.view.View;

import us.renmeto.model.AppInfo;

public interface AppListListener {
    /**
     * Binds the given app to the row view.
     *
     * @param rowContent
     * @param query
     */
    void bindItem(View rowContent,final AppInfo query);

    void reset();
}
