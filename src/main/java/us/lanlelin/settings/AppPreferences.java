/*
 * Reads and writes app settings in two SharedPreferences stores. The default store is reached
 * through a lazily built single instance with typed boolean getters. A private file named "backup"
 * is reached through static methods that take a Context on each call. The backup directory getter
 * falls back to a path built from AppBackup's storage settings when nothing has been saved. Writes
 * use commit, so they finish on the calling thread before returning.
 */
package us.lanlelin.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

import us.renmeto.appbackup.AppBackup;
import us.renmeto.common.BasePreferences;

@SuppressWarnings("deprecation")
public final class AppPreferences extends BasePreferences {
	
	/**
	 * Created by the first getInstance call and kept for the life of the process.
	 */
	private static AppPreferences instance;
	
	private SharedPreferences preferences;
	
	/**
	 * Each key is paired with the default returned when the store has no value for it.
	 */
	private final String showSystemAppsKey = "show_system_apps";
	private final Boolean showSystemApps = false;

	private final String actionModeClickKey = "actionmode_click";
	private final Boolean actionModeClick = false;

	private final String overrideKey = "override";
	private final Boolean override = false;

	private final String autoKey = "auto";
	private final Boolean auto = true;

	private final String suggestKey = "suggest";
	private final Boolean suggest = false;

	private final String hideWarningKey = "hide_warning";
	private final Boolean hideWarning = false;

	private final String showStorageKey = "show_storage";
	private final Boolean showStorage = true;

	private final String firstLaunchKey = "first_launch";
	private final Boolean firstLaunch = true;

	/**
	 * These names hold the same literal strings the static methods below spell out inline;
	 * changing one side without the other makes them read and write different keys.
	 */
	protected final String backupPrefName = "backup";

	protected final String defaultFolderName = "Appbackup_restore";
	protected final String newBackupKey = "new_backup";
	protected final String externalKey = "external";
	protected final String newBackupUriKey = "new_backup_uri";

	private AppPreferences(Context context) {
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
    /**
     * The Context of the first call decides which default store is used; later Contexts are
     * ignored.
     */
    public static AppPreferences getInstance(Context context) {
    	if(instance == null) {
    		instance = new AppPreferences(context);
    	}
        return instance;
    }

    /**
     * A saved "new_backup" value wins. Otherwise, with backup enabled, storagePath "/sdcard/" and
     * "/sdcard" both give "/sdcard/Appbackup_restore", as a separator is added only when missing;
     * with backup disabled, the folder goes under the external storage directory.
     */
    public static String getBackupDirectory(Context context) {
		SharedPreferences preferences_backup = context.getSharedPreferences("backup",
				Activity.MODE_PRIVATE);
		return preferences_backup.getString("new_backup", AppBackup.backupEnabled ? AppBackup.storagePath
				.endsWith(File.separator) ? AppBackup.storagePath + "Appbackup_restore" : AppBackup.storagePath
                        + File.separator + "Appbackup_restore" : Environment.getExternalStorageDirectory() + File.separator + "Appbackup_restore");
	}

    /**
     * Returns null when no URI string has been saved, otherwise the parsed saved string.
     */
    public static Uri getBackupUri(Context context){
        SharedPreferences preferences_backup = context.getSharedPreferences("backup",
                Activity.MODE_PRIVATE);
        String uri = preferences_backup.getString("new_backup_uri", null);
        if (uri != null) {
            return Uri.parse(uri);
        }
        return null;
    }

	public static void setBackupDirectory(String directory,Context context) {
		SharedPreferences preferences_backup = context.getSharedPreferences("backup",
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences_backup.edit();
		editor.putString("new_backup", directory);
		editor.commit();
	}

	public static void setExternalDirectory(String directory,Context context) {
		SharedPreferences preferences_backup = context.getSharedPreferences("backup",
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences_backup.edit();
		editor.putString("external", directory);
		editor.commit();
	}

	/**
	 * uri must not be null, as its toString is called.
	 */
	public static void setBackupUri(Uri uri, Activity activity) {
		SharedPreferences preferences_backup = activity.getSharedPreferences("backup", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences_backup.edit();
		editor.putString("new_backup_uri", uri.toString());
		editor.commit();
	}

	/**
	 * Does nothing when preferences is null; commit's success result is not checked.
	 */
	public final void putBoolean(String key, Boolean value) {
		if(preferences != null) {
        	SharedPreferences.Editor editor = preferences.edit();
        	editor.putBoolean(key, value);
        	editor.commit();
    	}
	}
	
	/**
	 * defValue is unboxed on return, so it must not be null.
	 */
	public final boolean getBoolean(String key, Boolean defValue) {
        if (preferences == null) {
            return defValue;
        } else {
            return preferences.getBoolean(key, defValue);
        }
    }

    public final boolean isShowSystemApps() {
        return getBoolean(showSystemAppsKey, showSystemApps);
   	}
    
    public final boolean isActionModeClick() {
        return getBoolean(actionModeClickKey, actionModeClick);
   	}

	public final boolean isSuggest() {
		return getBoolean(suggestKey, suggest);
	}
}
