package us.renmeto.loader;

import android.widget.ImageView;

/**
 * Loads the icons of the app list's rows.
 */
public interface IconLoader {

    /**
     * True pauses loading (the list is flinging), false resumes it.
     */
    void setPaused(boolean paused);

    /**
     * @param key The APK path or package name whose icon is shown in view.
     */
    void loadIcon(String key, ImageView view);

    /**
     * Goes back to loading icons from APK paths.
     */
    void reset();
}
