// The start command: installs the .apk files of the folder given as -Dapks on the Robolectric
// device, starts MainActivity as the launcher does, prints what the screen shows and saves a PNG.
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import us.renmeto.appbackup.MainActivity;
import us.renmeto.appbackup.R;
import us.renmeto.fragments.NavigationDrawerFragment;

/**
 * Runs under Robolectric on a 360 by 640 dp xhdpi screen, which is 720 by 1280 pixels at the 2.0
 * xhdpi density. NATIVE graphics mode makes drawing the decor view produce real pixels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Installs the archives, launches the app and waits until both lists have adapters. It then
     * prints the action bar title, the tab titles, the drawer items and every row of each list,
     * and finally renders the window into target/screen.png.
     */
    @Test
    public void start() throws Exception {
        PackageManager pm = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager();
        // Without -Dapks nothing is installed. File.listFiles returns null for a missing folder or
        // a plain file, and the loop treats that null as no files.
        String folder = System.getProperty("apks", "");
        File[] files = folder.isEmpty() ? new File[0] : new File(folder).listFiles();
        for (File apk : files == null ? new File[0] : files) {
            // Every file in the folder is parsed, and getPackageArchiveInfo gives null for
            // anything that is not a readable package. Only files that end in .apk and parse are
            // installed.
            PackageInfo pi = pm.getPackageArchiveInfo(apk.getPath(), 0);
            if (apk.getName().endsWith(".apk") && pi != null) {
                // Points the installed package at the archive on disk, so its source paths lead to
                // a real file.
                pi.applicationInfo.sourceDir = apk.getPath();
                pi.applicationInfo.publicSourceDir = apk.getPath();
                pi.firstInstallTime = pi.lastUpdateTime = System.currentTimeMillis();
                shadowOf(pm).installPackage(pi);
                System.out.println("installed " + apk);
            }
        }
        // Marks external storage as mounted before launch, so the app finds storage available from
        // its first check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Uses the explicit MAIN/LAUNCHER intent a home screen sends, so the activity sees the
        // same launch intent.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("us.renmeto.appbackup", MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Polls at most 200 times at 50 ms, about 10 seconds. Each round idles the main looper so
        // that loader results posted there get delivered. If the lists never load, the run goes on
        // after the limit and prints whatever is there.
        for (int i = 0; i < 200 && !listsLoaded(activity); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A further half second and idle lets work posted after the lists load finish before the
        // screen is read.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Action bar: " + activity.getSupportActionBar().getTitle());
        android.support.v4.view.ViewPager pager = activity.findViewById(R.id.pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            System.out.println("Tab " + i + ": " + pager.getAdapter().getPageTitle(i));
        }
        // The drawer fragment is found by its container id; its adapter field holds the drawer
        // items.
        NavigationDrawerFragment drawer = (NavigationDrawerFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        for (int i = 0; i < drawer.adapter.getCount(); i++) {
            System.out.println("Drawer: " + drawer.adapter.getItem(i));
        }
        // Fragments with no view, or whose view has no app list, are skipped.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.getView() == null || f.getView().findViewById(R.id.appslist) == null) {
                continue;
            }
            ListView list = f.getView().findViewById(R.id.appslist);
            System.out.println(f.getClass().getSimpleName() + " rows:");
            // A list without an adapter prints only its header. Each getView call gets a null
            // convertView, so every row is inflated fresh.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                System.out.println("  " + ((TextView) row.findViewById(R.id.app_title)).getText()
                        + " | " + ((TextView) row.findViewById(R.id.app_subtitle)).getText());
            }
        }
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if the target
        // folder does not exist. PNG is lossless, so the quality argument of 100 has no effect.
        File png = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png);
    }

    /**
     * Counts the fragments whose app list has an adapter. The result is true only when exactly two
     * do, so one loaded list, or a third one, keeps the poll running to its limit.
     */
    private static boolean listsLoaded(MainActivity activity) {
        int loaded = 0;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            View list = f.getView() == null ? null : f.getView().findViewById(R.id.appslist);
            if (list != null && ((ListView) list).getAdapter() != null) {
                loaded++;
            }
        }
        return loaded == 2;
    }
}
