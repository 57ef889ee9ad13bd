/*
 * Robolectric tests of the Backup tab (index 0 of MainActivity): each test builds APKs with Device
 * under its own temporary folder and installs them in the shadow package manager. It then starts
 * MainActivity and acts on it through clicks, menu items, dialogs and preferences. Results are
 * read back as row titles, files in the backup folder, started intents and toasts. Background work
 * is awaited with Device.waitFor, which idles the main looper until a condition holds. Static app
 * state is reset by Device.install and Device.start, so each test starts from a clean process
 * state.
 */
package us.renmeto.appbackup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import us.lanlelin.backup.AppListFragment;
import us.lanlelin.settings.AppPreferences;

/** Jobs 2 to 7: the Backup tab, driven through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class BackupTabTest {
    /**
     * A fresh folder for each test, removed afterwards; the built APKs and the document tree of
     * the second backup test live here.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds the APK without installing it, so a caller can install it another way, as the system
     * app below is installed with FLAG_SYSTEM.
     */
    private File apk(String pkg, String label, int code) throws Exception {
        return Device.makeApk(tmp.getRoot(), pkg, label, code);
    }

    /** An APK made and installed on the device. */
    private File installed(String pkg, String label, int code) throws Exception {
        // Device.install also resets the app's static state before registering the package.
        File apk = apk(pkg, label, code);
        Device.install(apk);
        return apk;
    }

    /**
     * Asks the adapter for a freshly bound view at the position where the title appears in
     * Device.rows, so the view reflects the adapter's current data rather than a recycled
     * on-screen row.
     */
    private static View row(MainActivity activity, String title) {
        ListView list = Device.list(activity, 0);
        return list.getAdapter().getView(Device.rows(activity, 0).indexOf(title), null, list);
    }

    private static int titleColor(MainActivity activity, String title) {
        // Marked rows are drawn in MainActivity.themeColor; the tests use this colour to tell
        // backed-up apps from the rest.
        return ((TextView) row(activity, title).findViewById(R.id.app_title)).getCurrentTextColor();
    }

    /** Clicks the item of the latest popup list (row menu, action mode overflow) with this title. */
    private static void popupClick(String title) {
        // The content of the most recent popup window is taken to be a ListView of menu items;
        // each item's text is compared with the title.
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(items.getAdapter().getItem(i).toString())) {
                // The loop has no break, so every item whose text matches is clicked.
                items.performItemClick(null, i, i);
            }
        }
    }

    /** Waits for the backup's failure dialog. */
    private static MaterialDialog failureDialog() {
        // Only a showing MaterialDialog titled "Unable to save" ends the wait; the progress dialog
        // shown during the backup does not match.
        Device.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing()
                && "Unable to save".equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText()));
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void reload(MainActivity activity) {
        // Waits until the list has rows again, so the caller sees the reloaded data.
        shadowOf(activity).clickMenuItem(R.id.reload);
        Device.waitFor(() -> !Device.rows(activity, 0).isEmpty());
    }

    @Test
    public void listShowsUserAppsWithSizeDateIconAndMarkAndReloads() throws Exception {
        // Maps and Notes are installed, but only Notes gets a same-named copy in the backup
        // folder, so only Notes should be marked.
        File maps = installed("com.example.maps", "Maps", 2);
        File notes = installed("com.example.notes", "Notes", 3);
        Device.backupDir().mkdirs();
        Files.copy(notes.toPath(), new File(Device.backupDir(), "Notes 3.0.apk").toPath());
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        File sys = apk("com.example.sys", "Sys", 1);
        // The system app goes straight to the shadow package manager with FLAG_SYSTEM set. It
        // should therefore be hidden unless show_system_apps is on.
        PackageInfo pi = pm.getPackageArchiveInfo(sys.getPath(), 0);
        pi.applicationInfo.publicSourceDir = sys.getPath();
        pi.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        shadowOf(pm).installPackage(pi);
        // The storage is registered as 1000 total blocks, 300 free and 250 available. The tab
        // should report 1000 × 4096 = 4,096,000 bytes in total and 250 × 4096 = 1,024,000
        // available, so it reads available blocks, not free ones.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 300, 250);
        MainActivity activity = Device.start();

        List<String> rows = Device.rows(activity, 0);
        assertTrue(rows.containsAll(Arrays.asList("Maps V2.0", "Notes V3.0")));
        assertFalse(rows.contains("Sys V1.0"));
        View row = row(activity, "Maps V2.0");
        // The subtitle is the formatted APK size, three spaces, then the APK's last-modified date
        // as MM-dd-yyyy.
        assertEquals(Formatter.formatFileSize(activity, maps.length()) + "   "
                + new SimpleDateFormat("MM-dd-yyyy", Locale.US).format(new Date(maps.lastModified())),
                ((TextView) row.findViewById(R.id.app_subtitle)).getText().toString());
        ImageView icon = row.findViewById(R.id.app_icon);
        // The icon is loaded in the background, so the test waits until the placeholder is
        // replaced by a BitmapDrawable.
        Device.waitFor(() -> icon.getDrawable().getClass() == BitmapDrawable.class);
        // The default icon is adaptive: its bitmap keeps the transparent corners.
        assertTrue(((BitmapDrawable) icon.getDrawable()).getBitmap().hasAlpha());
        assertEquals(MainActivity.themeColor, titleColor(activity, "Notes V3.0"));
        assertNotEquals(MainActivity.themeColor, titleColor(activity, "Maps V2.0"));
        View tab = Device.tab(activity, 0).getView();
        assertEquals(Formatter.formatFileSize(activity, 1000 * 4096L), ((TextView) tab.findViewById(R.id.tot1)).getText());
        assertEquals(Formatter.formatFileSize(activity, 250 * 4096L), ((TextView) tab.findViewById(R.id.avail1)).getText());

        // The receiver count is taken before the refresh and the reload, so any receiver they
        // register would show up in the final comparison.
        int receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
        AppPreferences.getInstance(activity).putBoolean("show_system_apps", true);
        ((AppListFragment) Device.tab(activity, 0)).onRefresh(); // swipe down
        Device.waitFor(() -> Device.rows(activity, 0).contains("Sys V1.0"));
        AppPreferences.getInstance(activity).putBoolean("show_system_apps", false);
        // The reload must pick up the preference change made just before it, so Sys drops out
        // again while user apps stay.
        reload(activity);
        assertFalse(Device.rows(activity, 0).contains("Sys V1.0"));
        assertTrue(Device.rows(activity, 0).contains("Maps V2.0"));
        // Reloading registers no further receivers.
        assertEquals(receivers, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
    }

    @Test
    public void backupCopiesSelectedAppsAndNamesTheFailedOne() throws Exception {
        // Broken's APK is deleted after installing, so the app stays listed but its source file
        // can't be copied.
        File maps = installed("com.example.maps", "Maps", 2);
        File notes = installed("com.example.notes", "Notes", 3);
        File broken = installed("com.example.broken", "Broken", 1);
        broken.delete();
        Device.backupDir().mkdirs();
        // Maps already has its backup, so it counts as backed up before anything runs.
        Files.copy(maps.toPath(), new File(Device.backupDir(), "Maps 2.0.apk").toPath());
        // A longer file of the same name is replaced by the APK's bytes.
        Files.write(new File(Device.backupDir(), "Notes 3.0.apk").toPath(), new byte[5000]);
        MainActivity activity = Device.start();
        View tab = Device.tab(activity, 0).getView();
        ListView list = Device.list(activity, 0);

        // With nothing selected, the backup button only shows a toast.
        tab.findViewById(R.id.bkp).performClick();
        assertEquals("Select an app first", ShadowToast.getTextOfLatestToast());
        // Check button: partial (all but the backed-up Maps), all, none.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ActionBarContextView bar = activity.findViewById(R.id.action_context_bar);
        String[] titles = new String[3];
        for (int i = 0; i < 3; i++) {
            // The rows are the three installed apps plus this app, four in all. The check button
            // cycles through all but the backed-up Maps (3), then all four, then none (0).
            tab.findViewById(R.id.check1).performClick();
            // A condition that is already true makes waitFor idle the main looper once, so the
            // title update is applied before it is read.
            Device.waitFor(() -> true);
            titles[i] = bar.getTitle().toString();
        }
        assertArrayEquals(new String[] {"3 selected", "4 selected", "0 selected"}, titles);
        // Action mode is still active, so a plain click adds Notes and the long click adds Broken.
        list.performItemClick(null, Device.rows(activity, 0).indexOf("Notes V3.0"), 0);
        list.getOnItemLongClickListener().onItemLongClick(list, null, Device.rows(activity, 0).indexOf("Broken V1.0"), 0);
        assertEquals("2 selected", bar.getTitle().toString());

        tab.findViewById(R.id.bkp).performClick();
        // The failure list names apps in the form "Name vX.Y", lowercase v, unlike the row titles.
        String failures = failureDialog().getContentView().getText().toString();
        boolean progressShown = false;
        // Every dialog shown so far is searched, because the "Saving apps…" progress dialog is no
        // longer the latest one.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            progressShown |= "Saving apps…".equals(((MaterialDialog) d).getContentView().getText().toString());
        }
        assertTrue(progressShown);
        assertTrue(failures.contains("Broken v1.0"));
        assertFalse(failures.contains("Notes"));
        // The 5000-byte file of the same name was overwritten, not appended to or skipped: its
        // bytes now equal the APK's.
        assertArrayEquals(Files.readAllBytes(notes.toPath()), Files.readAllBytes(new File(Device.backupDir(), "Notes 3.0.apk").toPath()));
        assertFalse(new File(Device.backupDir(), "Broken 1.0.apk").exists());
        assertEquals(MainActivity.themeColor, titleColor(activity, "Notes V3.0"));
        assertNotEquals(MainActivity.themeColor, titleColor(activity, "Broken V1.0"));
        // The new backup also appears in the Restore tab, index 1.
        assertTrue(Device.rows(activity, 1).contains("Notes V3.0"));

        // Through a chosen document tree, a longer file of the same name is replaced as well.
        File tree = tmp.newFolder("tree");
        Files.write(new File(tree, "Notes 3.0.apk").toPath(), new byte[5000]);
        // The test content provider serves the temporary folder as a document tree, and the backup
        // URI is pointed at it. Later backups then go through DocumentsContract instead of the
        // backup folder.
        Robolectric.setupContentProvider(AutoBackupTest.Tree.class, AutoBackupTest.Tree.AUTHORITY);
        AppPreferences.setBackupUri(DocumentsContract.buildTreeDocumentUri(AutoBackupTest.Tree.AUTHORITY, tree.getPath()), activity);
        // The earlier dialog must be closed first; otherwise the next failureDialog() wait would
        // return at once on it.
        failureDialog().dismiss();
        list.getOnItemLongClickListener().onItemLongClick(list, null, Device.rows(activity, 0).indexOf("Notes V3.0"), 0);
        tab.findViewById(R.id.bkp).performClick();
        // The wait here only marks that the second backup has finished and its result dialog is
        // showing.
        failureDialog();
        assertArrayEquals(Files.readAllBytes(notes.toPath()), Files.readAllBytes(new File(tree, "Notes 3.0.apk").toPath()));
    }

    @Test
    public void searchFiltersByNameAndClearedShowsAll() throws Exception {
        installed("com.example.maps", "Maps", 2);
        installed("com.example.notes", "Notes", 3);
        MainActivity activity = Device.start();
        List<String> all = Device.rows(activity, 0);
        MenuItem search = ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        SearchView field = (SearchView) search.getActionView();

        // Matching is case-insensitive: "MA" finds Maps.
        field.setQuery("MA", false);
        Device.waitFor(() -> Device.rows(activity, 0).equals(Arrays.asList("Maps V2.0")));
        // Each query matches against the whole list, not the rows left by the last one.
        field.setQuery("otes", false);
        Device.waitFor(() -> Device.rows(activity, 0).equals(Arrays.asList("Notes V3.0")));
        // An empty query restores every row, including this app's own.
        field.setQuery("", false);
        Device.waitFor(() -> Device.rows(activity, 0).equals(all));
    }

    @Test
    public void eachSortItemOrdersSavesAndIsReappliedAfterReload() throws Exception {
        // Name order Ant Bee Cat Dog; size order (longer package names) Bee Dog Ant Cat;
        // date order Ant Cat Dog Bee; Bee and Dog backed up (marked).
        String[][] apps = {{"Ant", "p.k1j2h3g4f5d6s7a8p9o0", "1"}, {"Bee", "p.b", "4"},
            {"Cat", "p.q1w2e3r4t5y6u7i8o9p0a1s2d3f4", "2"}, {"Dog", "p.a1s2d3f4g5h6", "3"}};
        Device.backupDir().mkdirs();
        for (String[] a : apps) {
            File f = apk(a[1], a[0], 1);
            // Dates are a[2] × 400 days after the epoch: Ant at 400 days, Cat 800, Dog 1200, Bee
            // 1600.
            f.setLastModified(Long.parseLong(a[2]) * 86400000L * 400);
            Device.install(f);
            if (a[0].equals("Bee") || a[0].equals("Dog")) {
                Files.copy(f.toPath(), new File(Device.backupDir(), a[0] + " 1.0.apk").toPath());
            }
        }
        MainActivity activity = Device.start();
        // Each entry holds a menu item id, the value it must store under "sortby1" and the
        // expected name order.
        Object[][] items = {{R.id.sortbyname, 1, "Ant Bee Cat Dog"}, {R.id.sortbynamed, 5, "Dog Cat Bee Ant"},
            {R.id.sortbystatus, 2, "Bee Dog Ant Cat"}, {R.id.sortbystatusd, 6, "Cat Ant Dog Bee"},
            {R.id.sortbyinstalltime, 3, "Ant Cat Dog Bee"}, {R.id.sortbyinstalltimed, 4, "Bee Dog Cat Ant"},
            {R.id.sortbyinstalled, 7, "Dog Bee Cat Ant"}, {R.id.sortbynotinstalled, 8, "Ant Cat Bee Dog"}};
        for (Object[] item : items) {
            shadowOf(activity).clickMenuItem((Integer) item[0]);
            assertEquals(item[2], names(activity));
            assertEquals(item[1], activity.getPreferences(0).getInt("sortby1", 0));
            // After a reload, the saved sort is applied again to the new list.
            reload(activity);
            assertEquals(item[2], names(activity));
        }
    }

    /** The Backup tab's rows without this app itself, as "Ant Bee ...". */
    private static String names(MainActivity activity) {
        List<String> names = new ArrayList<>();
        for (String row : Device.rows(activity, 0)) {
            if (!row.startsWith("App Backup")) {
                // Each row title is expected to contain " V"; everything before it is the name,
                // e.g. "Bee V1.0" gives "Bee".
                names.add(row.substring(0, row.indexOf(" V")));
            }
        }
        return String.join(" ", names);
    }

    @Test
    public void rowMenuStartsEachIntentForTheApp() throws Exception {
        installed("com.example.maps", "Maps", 2);
        ComponentName main = new ComponentName("com.example.maps", "com.example.maps.Main");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Only Maps gets a launcher activity; Notes has none, for the error case below.
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, launcher);
        installed("com.example.notes", "Notes", 3);
        MainActivity activity = Device.start();
        View more = row(activity, "Maps V2.0").findViewById(R.id.app_action);

        String[] items = {"Launch", "View", "Uninstall", "Share", "Details"};
        Intent[] started = new Intent[items.length];
        for (int i = 0; i < items.length; i++) {
            // The row menu is reopened before each item, since picking an item closes the popup.
            more.performClick();
            popupClick(items[i]);
            started[i] = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(main, started[0].getComponent());
        assertEquals(Intent.ACTION_VIEW, started[1].getAction());
        assertEquals(Uri.parse("market://details?id=com.example.maps"), started[1].getData());
        assertEquals(Intent.ACTION_DELETE, started[2].getAction());
        assertEquals(Uri.parse("package:com.example.maps"), started[2].getData());
        // Share starts a wrapper intent; the ACTION_SEND intent with the text is carried in its
        // EXTRA_INTENT.
        Intent share = started[3].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Name : Maps\nLink : market://details?id=com.example.maps", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started[4].getAction());
        assertEquals(Uri.parse("package:com.example.maps"), started[4].getData());
        // An app with no launch activity that nothing can start: the error message.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        row(activity, "Notes V3.0").findViewById(R.id.app_action).performClick();
        popupClick("Launch");
        assertEquals("Unable to launch the app", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uninstallAndShareSelectedApps() throws Exception {
        File maps = installed("com.example.maps", "Maps", 2);
        File notes = installed("com.example.notes", "Notes", 3);
        // Zip is installed but never selected, so it must appear in neither the uninstall intents
        // nor the shared files.
        installed("com.example.zip", "Zip", 1);
        MainActivity activity = Device.start();
        View tab = Device.tab(activity, 0).getView();
        ListView list = Device.list(activity, 0);

        tab.findViewById(R.id.delete).performClick();
        assertEquals("Select an app first", ShadowToast.getTextOfLatestToast());
        list.getOnItemLongClickListener().onItemLongClick(list, null, Device.rows(activity, 0).indexOf("Maps V2.0"), 0);
        list.performItemClick(null, Device.rows(activity, 0).indexOf("Notes V3.0"), 0);
        tab.findViewById(R.id.delete).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        tab.findViewById(R.id.delete).performClick();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Uninstall Apps", confirm.getTitleView().getText());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // Accepting starts one ACTION_DELETE intent per selected app; the loop drains every
        // started intent.
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        List<Uri> deleted = new ArrayList<>();
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertEquals(Intent.ACTION_DELETE, i.getAction());
            deleted.add(i.getData());
        }
        assertEquals(2, deleted.size());
        assertTrue(deleted.containsAll(Arrays.asList(Uri.parse("package:com.example.maps"), Uri.parse("package:com.example.notes"))));

        ViewGroup bar = activity.findViewById(R.id.action_context_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ActionMenuView) {
                ((ActionMenuView) bar.getChildAt(i)).getMenu().performIdentifierAction(R.string.share, 0);
            }
        }
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        List<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The shared streams are file URIs of the installed APKs, Maps and Notes; the order is
        // ignored.
        assertEquals(new HashSet<>(Arrays.asList(Uri.fromFile(maps), Uri.fromFile(notes))), new HashSet<>(files));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    /** The failure path: no APK can be written; the dialog names each app and offers mail or a reload. */
    @Test
    public void backupIntoAnUnwritableFolderNamesEveryAppThenReportsOrReloads() throws Exception {
        installed("com.example.maps", "Maps", 2);
        installed("com.example.notes", "Notes", 3);
        // A plain file sits where the backup folder should be, so the folder can't be created and
        // every copy fails.
        Device.backupDir().getParentFile().mkdirs();
        Device.backupDir().createNewFile();
        MainActivity activity = Device.start();
        ListView list = Device.list(activity, 0);
        // Plain clicks outside action mode select the rows here.
        list.performItemClick(null, Device.rows(activity, 0).indexOf("Maps V2.0"), 0);
        list.performItemClick(null, Device.rows(activity, 0).indexOf("Notes V3.0"), 0);

        Device.tab(activity, 0).getView().findViewById(R.id.bkp).performClick();
        MaterialDialog failed = failureDialog();
        assertTrue(failed.getContentView().getText().toString().contains("Maps v2.0\nNotes v3.0\n"));
        assertNotEquals(MainActivity.themeColor, titleColor(activity, "Maps V2.0"));
        assertNotEquals(MainActivity.themeColor, titleColor(activity, "Notes V3.0"));
        // The positive button starts a wrapper intent; its EXTRA_INTENT is an ACTION_SEND carrying
        // the same failure list as the dialog.
        failed.getActionButton(DialogAction.POSITIVE).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Maps v2.0\nNotes v3.0\n", mail.getStringExtra(Intent.EXTRA_TEXT));
        // The negative button clears the list at once and reloads it in the background, so the
        // rows are empty first and filled later.
        failed.getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(Device.rows(activity, 0).isEmpty());
        Device.waitFor(() -> Device.rows(activity, 0).contains("Maps V2.0"));
    }
}
