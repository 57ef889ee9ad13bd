/*
 * Shared helpers for the Robolectric tests. APKs are built from a one-line manifest with the aapt
 * tool and registered in the shadow package manager. MainActivity is started with a launcher
 * intent, and the Backup and Restore tabs are found and read back as row titles. Both install and
 * open reset the app's static fields first, so state from earlier tests does not carry over.
 */
package us.renmeto.appbackup;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import us.lanlelin.settings.AppPreferences;
import us.renmeto.RatingPrompt;

/**
 * Test helpers: APKs made with aapt, apps installed on the Robolectric device, MainActivity
 * started as the launcher starts it, and the rows its tabs show.
 */
public final class Device {

    public static File makeApk(File dir, String pkg, String label, int code) throws Exception {
        // The manifest goes in a folder named after the package; the APK, e.g.
        // "com.example.maps-2.apk", goes beside it. The version name is the code plus ".0", so
        // code 2 gives "2.0".
        File src = new File(dir, pkg);
        src.mkdirs();
        try (FileWriter w = new FileWriter(new File(src, "AndroidManifest.xml"))) {
            w.write("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg
                    + "\" android:versionCode=\"" + code + "\" android:versionName=\"" + code + ".0\">"
                    + "<application android:label=\"" + label + "\"/></manifest>");
        }
        File apk = new File(dir, pkg + "-" + code + ".apk");
        // aapt must be on the PATH and the framework resources must exist at this fixed path;
        // aapt's output goes to the test's console.
        Process p = new ProcessBuilder("aapt", "package", "-f", "-M", src + "/AndroidManifest.xml", "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt failed for " + pkg);
        }
        return apk;
    }

    /** Clears the app's static state kept from an earlier test, as a new process would. */
    public static void freshProcess() {
        try {
            // Each entry is a class, a static field name and the value to store:
            // AppPreferences.instance goes back to null and RatingPrompt.launchesRequired to 1.
            for (Object[] f : new Object[][] {{AppPreferences.class, "instance", null},
                    {RatingPrompt.class, "launchesRequired", 1}}) {
                Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
                field.setAccessible(true);
                field.set(null, f[2]);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static PackageInfo install(File apk) {
        freshProcess();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The source directories point at the APK so that the app copies and shares the real file.
        PackageInfo pi = pm.getPackageArchiveInfo(apk.getPath(), 0);
        pi.applicationInfo.sourceDir = apk.getPath();
        pi.applicationInfo.publicSourceDir = apk.getPath();
        // Both install times come from the file's last-modified time, so a test can set an app's
        // date by setting that time before installing.
        pi.firstInstallTime = pi.lastUpdateTime = apk.lastModified();
        shadowOf(pm).installPackage(pi);
        return pi;
    }

    /** MainActivity started as the launcher starts it, its lists still loading. */
    public static MainActivity open() {
        freshProcess();
        // External storage is reported as mounted before the activity is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("us.renmeto.appbackup", MainActivity.class.getName());
        // setup() takes the activity through create, start, resume and visible before it is
        // returned.
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    public static MainActivity start() {
        MainActivity activity = open();
        // Both tabs load in the background; the wait ends once each list has an adapter.
        waitFor(() -> list(activity, 0).getAdapter() != null && list(activity, 1).getAdapter() != null);
        return activity;
    }

    /** The backup folder on this SDK, where backupEnabled stays off. */
    public static File backupDir() {
        // A folder named "Appbackup_restore" at the root of external storage.
        return new File(Environment.getExternalStorageDirectory(), "Appbackup_restore");
    }

    /** Idles the main looper while background tasks run, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // At most 400 rounds with 25 ms sleeps, about ten seconds plus idling time, before the
        // test fails.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** The tab fragment at index 0 (Backup) or 1 (Restore). */
    public static Fragment tab(MainActivity activity, int index) {
        List<Fragment> tabs = new ArrayList<>();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Only fragments whose view contains the app list count as tabs.
            if (f.getView() != null && f.getView().findViewById(R.id.appslist) != null) {
                tabs.add(f);
            }
        }
        // Tabs are ordered by simple class name, so indices 0 and 1 depend on the alphabetical
        // order of the two fragment classes.
        tabs.sort((a, b) -> a.getClass().getSimpleName().compareTo(b.getClass().getSimpleName()));
        return tabs.get(index);
    }

    public static ListView list(MainActivity activity, int index) {
        return (ListView) tab(activity, index).getView().findViewById(R.id.appslist);
    }

    /** The title of each row as the list shows it. */
    public static List<String> rows(MainActivity activity, int index) {
        ListView list = list(activity, index);
        List<String> rows = new ArrayList<>();
        // A list with no adapter yet gives an empty result instead of failing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.app_title)).getText().toString());
        }
        return rows;
    }
}
