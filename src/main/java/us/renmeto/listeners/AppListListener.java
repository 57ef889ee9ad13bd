package us.renmeto.listeners;

import android.view.View;

import us.renmeto.model.AppInfo;

public interface AppListListener {
    /**
     * Called when the row's action button is clicked.
     *
     * @param rowContent
     * @param query
     */
    void onActionClick(View rowContent,final AppInfo query);

    void onSelectionChanged();
}
