/*
 * Drives MainActivity's Restore tab under Robolectric: how backup APKs are listed, sorted,
 * searched, installed, shared and deleted, and how package broadcasts update both tabs. Each test
 * first builds APKs and either installs them or copies them into the backup folder. Only then does
 * it call Device.start, so the first scan sees the finished folder. The static helpers read rows
 * through Device.list and Device.rows, using tab index 0 for installed apps and 1 for Restore.
 * Started intents are drained from the activity's shadow, and REFRESH_APPS broadcasts are counted
 * to know when a package event has been handled.
 */
package us.renmeto.appbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import us.lanlelin.settings.AppPreferences;
import us.renmeto.model.AppInfo;

/** Jobs 8 to 11: the Restore tab, its buttons and row menu, and package events while open. */
@RunWith(RobolectricTestRunner.class)
public class RestoreTest {
    /**
     * Each test gets fresh folders for the APKs it builds. Both backup and install call newFolder
     * on every use, so two built APKs never share a folder.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Makes an APK and puts a copy of it into the backup folder as "<label> <code>.0.apk". */
    private File backup(String pkg, String label, int code) throws Exception {
        // The folder comes from AppPreferences for the application context, which is where the
        // Restore tab is expected to find backups. mkdirs lets the first backup of a test create
        // it.
        File dir = new File(AppPreferences.getBackupDirectory(RuntimeEnvironment.getApplication()));
        dir.mkdirs();
        // For label "Beta" and code 1 the copy is named "Beta 1.0.apk". The row title still comes
        // from the archive itself: the scan test renames this file to copy.APK and the row still
        // reads "Beta V1.0".
        File copy = new File(dir, label + " " + code + ".0.apk");
        // Files.copy without a replace option throws FileAlreadyExistsException if the target
        // exists. Each test therefore backs up every label and code pair at most once.
        Files.copy(Device.makeApk(tmp.newFolder(), pkg, label, code).toPath(), copy.toPath());
        return copy;
    }

    private void install(String pkg, String label, int code) throws Exception {
        // The installed app is a separate build from its backup, with the same package, label and
        // version code, so matching has to rely on those values rather than on the same file.
        Device.install(Device.makeApk(tmp.newFolder(), pkg, label, code));
    }

    private static AppInfo item(MainActivity activity, int tab, int row) {
        // Adapter items are AppInfo on both tabs, so one helper serves rows of installed apps and
        // of backups.
        return (AppInfo) Device.list(activity, tab).getAdapter().getItem(row);
    }

    /** Whether the row titled "Name Vversion" of the tab is marked (backed up / installed). */
    private static boolean marked(MainActivity activity, int tab, String title) {
        // indexOf returns the first row with that title only. The assert carries the title as its
        // message, so a missing row names itself instead of failing on a bad index.
        int row = Device.rows(activity, tab).indexOf(title);
        assertTrue(title, row >= 0);
        return item(activity, tab, row).isBackedUp();
    }

    /** The first letter of each Restore row's label, in list order. */
    private static String order(MainActivity activity) {
        // For rows Beta, Gamma, Alpha this yields "BGA". The sort test relies on these one-letter
        // codes, so its labels must begin with distinct letters.
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < Device.list(activity, 1).getAdapter().getCount(); i++) {
            order.append(item(activity, 1, i).getName().charAt(0));
        }
        return order.toString();
    }

    /** The activities started since the last call, oldest first. */
    private static List<Intent> started(MainActivity activity) {
        List<Intent> intents = new ArrayList<>();
        // Robolectric hands out the most recently started intent first, so inserting each at the
        // front rebuilds start order. Draining until null also means the next call sees only later
        // starts.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            intents.add(0, i);
        }
        return intents;
    }

    /** The first view of the type under v; of ActionMenuItemViews, the one of the item id. */
    private static <T extends View> T find(View v, Class<T> type, int itemId) {
        // An itemId of 0 accepts any view of the type. A nonzero id casts to ActionMenuItemView,
        // so it may only be used with that type.
        if (type.isInstance(v) && (itemId == 0 || ((ActionMenuItemView) v).getItemData().getItemId() == itemId)) {
            return type.cast(v);
        }
        // The ViewGroup test sits in the loop condition, so leaf views end the loop at once. The
        // search is depth-first and returns the first match in child order.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type, itemId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void tapActionModeItem(MainActivity activity, int itemId) {
        // Yields a NullPointerException if no visible action item has that id, for example when
        // the action mode is not active.
        find(activity.getWindow().getDecorView(), ActionMenuItemView.class, itemId).performClick();
        Device.waitFor(() -> true);
    }

    /** Types the query into the action bar's SearchView with the Restore tab shown. */
    private static void search(MainActivity activity, String query) {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // With the drawer closed and the pager on Restore, the options menu is rebuilt so the
        // toolbar's menu reflects that state before the search item is looked up.
        activity.invalidateOptionsMenu();
        Device.waitFor(() -> true);
        // With itemId 0, find returns the first Toolbar in the decor view.
        MenuItem item = find(activity.getWindow().getDecorView(), Toolbar.class, 0).getMenu().findItem(R.id.action_search);
        // The search item must be expanded before its SearchView takes the query. Passing false to
        // setQuery filters as typed without submitting.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, false);
    }

    /** Taps the row's menu button, then the menu entry at the given index. */
    private static void rowMenu(MainActivity activity, int row, int entry) {
        ListView list = Device.list(activity, 1);
        // A fresh row view is built from the adapter and its menu button clicked, which opens a
        // popup. The latest popup window's content is the entry list. The Job 10 test shows the
        // entries: 0 installs, 1 deletes, 2 shares the file, 3 shares a link, 4 opens the store
        // page.
        list.getAdapter().getView(row, null, list).findViewById(R.id.app_action).performClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(null, entry, entry);
        Device.waitFor(() -> true);
    }

    private static long refreshes() {
        // The shadow records every broadcast sent. This count only grows, so any rise marks a new
        // reload.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "REFRESH_APPS".equals(i.getAction())).count();
    }

    /** Sends a package broadcast as the host does, then waits for the reload it starts. */
    private static void packageEvent(String action, String pkg) {
        // Taking the count before sending keeps a refresh from an earlier event from ending this
        // wait.
        long before = refreshes();
        // The data URI has the form "package:com.example.beta", as the system's package broadcasts
        // use.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
        Device.waitFor(() -> refreshes() > before);
    }

    // Job 8
    @Test
    public void restoreTabListsBackupApksMarkingInstalledOnes() throws Exception {
        install("com.example.alpha", "Alpha", 2);
        backup("com.example.alpha", "Alpha", 2);
        File beta = backup("com.example.beta", "Beta", 1);
        // A file without the APK extension in the backup folder; the expected rows show it is not
        // listed.
        new File(beta.getParent(), "notes.txt").createNewFile();
        MainActivity activity = Device.start();

        assertEquals(List.of("Beta V1.0", "Alpha V2.0"), Device.rows(activity, 1));
        ListView list = Device.list(activity, 1);
        TextView subtitle = list.getAdapter().getView(0, null, list).findViewById(R.id.app_subtitle);
        // Row 0 is Beta. Its subtitle begins with the backup file's formatted size followed by
        // three spaces.
        assertTrue(subtitle.getText().toString().startsWith(Formatter.formatFileSize(activity, beta.length()) + "   "));
        assertFalse(marked(activity, 1, "Beta V1.0"));
        assertTrue(marked(activity, 1, "Alpha V2.0"));

        search(activity, "alp");
        // The lower-case query "alp" keeps "Alpha", so the filter ignores case.
        Device.waitFor(() -> Device.rows(activity, 1).equals(List.of("Alpha V2.0")));
    }

    // Job 8: the backup scan reads the label and version from the archive, takes ".APK" in any
    // case, and skips folders and files it cannot parse.
    @Test
    public void backupScanSkipsFoldersAndUnparsableFiles() throws Exception {
        File beta = backup("com.example.beta", "Beta", 1);
        File dir = beta.getParentFile();
        // The upper-case extension is still scanned, and the title comes from the archive, not
        // from the new name.
        assertTrue(beta.renameTo(new File(dir, "copy.APK")));
        // A directory whose name ends in .apk.
        assertTrue(new File(dir, "folder.apk").mkdir());
        // Plain text bytes under an .apk name, which cannot be read as an archive.
        Files.write(new File(dir, "broken.apk").toPath(), "not a zip".getBytes());
        MainActivity activity = Device.start();
        assertEquals(List.of("Beta V1.0"), Device.rows(activity, 1));
    }

    // Job 8: each of the eight sort items orders by its comparator, saves its code and is applied
    // again after a reload.
    @Test
    public void sortItemsOrderSaveAndReapplyAfterReload() throws Exception {
        install("com.example.alpha", "Alpha", 2);
        // Times are milliseconds since the epoch. Beta (1e12) is oldest, Alpha (2e12) next and
        // Gamma (3e12) newest.
        backup("com.example.alpha", "Alpha", 2).setLastModified(2_000_000_000_000L);
        // The long labels enlarge the built archives, which gives the size order stated below.
        backup("com.example.beta", "Beta 0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ", 1)
                .setLastModified(1_000_000_000_000L);
        backup("com.example.gamma", "Gamma 0123456789abcdefghijklmnopqrstuvwxyz", 5).setLastModified(3_000_000_000_000L);
        MainActivity activity = Device.start();
        Fragment tab = Device.tab(activity, 1);
        // Sizes: Alpha < Gamma < Beta; dates: Beta < Alpha < Gamma; only Alpha is installed.
        assertEquals("BGA", order(activity));
        int[] items = {R.id.sortbyname, R.id.sortbystatus, R.id.sortbystatusd, R.id.sortbyinstalltime,
                R.id.sortbyinstalltimed, R.id.sortbyinstalled, R.id.sortbynotinstalled, R.id.sortbynamed};
        // orders[i] and codes[i] belong to items[i]. For example, sortbystatus gives "AGB", which
        // is ascending size (Alpha < Gamma < Beta). sortbyinstalltime gives "BAG", which is
        // ascending date. sortbynamed gives "GBA" and saves code 5.
        String[] orders = {"ABG", "AGB", "BGA", "BAG", "GAB", "ABG", "BGA", "GBA"};
        int[] codes = {1, 2, 6, 3, 4, 7, 8, 5};
        for (int i = 0; i < items.length; i++) {
            assertTrue(tab.onOptionsItemSelected(new RoboMenuItem(items[i])));
            assertEquals(orders[i], order(activity));
            // The code is read from the activity's own preferences, under key "sortby2".
            assertEquals(codes[i], activity.getPreferences(0).getInt("sortby2", 0));
        }
        // The last item chosen was sortbynamed. A reload that still shows "GBA" proves the saved
        // code is applied again, not the default "BGA".
        tab.onOptionsItemSelected(new RoboMenuItem(R.id.reload));
        Device.waitFor(() -> order(activity).equals("GBA"));
    }

    // Job 9
    @Test
    public void restoreButtonsInstallShareAndDeleteSelectedBackups() throws Exception {
        install("com.example.alpha", "Alpha", 2);
        File alpha = backup("com.example.alpha", "Alpha", 2);
        File beta = backup("com.example.beta", "Beta", 1);
        File gamma = backup("com.example.gamma", "Gamma", 5);
        MainActivity activity = Device.start();
        View tab = Device.tab(activity, 1).getView();
        // With nothing selected, the button only shows a toast and starts no activity.
        tab.findViewById(R.id.bkp).performClick();
        assertEquals("Select an app first", ShadowToast.getTextOfLatestToast());
        assertTrue(started(activity).isEmpty());

        // Rows: Beta, Gamma, Alpha. A long press starts the action mode; a tap adds to the selection.
        ListView list = Device.list(activity, 1);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        list.performItemClick(null, 2, 2);
        tab.findViewById(R.id.bkp).performClick();
        // One ACTION_VIEW intent per selected backup, in row order: Beta (row 0) before Alpha (row
        // 2). The unselected Gamma starts nothing.
        List<Intent> installs = started(activity);
        assertEquals(2, installs.size());
        assertEquals(Intent.ACTION_VIEW, installs.get(0).getAction());
        assertEquals("application/vnd.android.package-archive", installs.get(0).getType());
        assertEquals(Uri.fromFile(beta), installs.get(0).getData());
        assertEquals(Uri.fromFile(alpha), installs.get(1).getData());

        tapActionModeItem(activity, R.string.share);
        Intent share = started(activity).get(0);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // Share sends the same selection as one ACTION_SEND_MULTIPLE, in the same order.
        assertEquals(List.of(Uri.fromFile(beta), Uri.fromFile(alpha)), share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        // Before the delete, the installed Alpha shows as backed up on tab 0. The final assertion
        // checks that this mark clears.
        assertTrue(marked(activity, 0, "Alpha V2.0"));
        tapActionModeItem(activity, R.string.delete);
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete the selected backup files?", confirm.getContentView().getText().toString());
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        Device.waitFor(() -> true);
        // Only the selected files are removed; Gamma's file and its row stay.
        assertFalse(beta.exists() || alpha.exists());
        assertTrue(gamma.exists());
        assertEquals(List.of("Gamma V5.0"), Device.rows(activity, 1));
        assertFalse(marked(activity, 0, "Alpha V2.0"));
    }

    // Job 9: the delete loop over adjacent selected rows; a file already gone stays listed.
    @Test
    public void deleteLoopRemovesEachDeletedRowOnceAndKeepsMissingFiles() throws Exception {
        File alpha = backup("com.example.alpha", "Alpha", 1);
        File beta = backup("com.example.beta", "Beta", 1);
        File delta = backup("com.example.delta", "Delta", 1);
        File gamma = backup("com.example.gamma", "Gamma", 1);
        MainActivity activity = Device.start();
        ListView list = Device.list(activity, 1);
        // The rows here are Alpha, Beta, Delta, Gamma. Tapping rows 1 to 3 selects the last three,
        // leaving Alpha unselected.
        for (int row = 1; row <= 3; row++) {
            list.performItemClick(null, row, row);
        }
        // Gamma's file is gone before the delete runs. Its row must survive, while its neighbours
        // Beta and Delta are each removed once.
        assertTrue(gamma.delete());
        Device.tab(activity, 1).getView().findViewById(R.id.delete).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Device.waitFor(() -> true);
        // Alpha was not selected and Gamma's file was already gone, so only these two rows remain.
        assertEquals(List.of("Alpha V1.0", "Gamma V1.0"), Device.rows(activity, 1));
        assertTrue(alpha.exists());
        assertFalse(beta.exists() || delta.exists());
    }

    // Job 10
    @Test
    public void restoreRowMenuInstallsSharesSearchesAndDeletes() throws Exception {
        install("com.example.alpha", "Alpha", 2);
        File alpha = backup("com.example.alpha", "Alpha", 2);
        MainActivity activity = Device.start();

        // Entry 0 installs the single backup with an ACTION_VIEW intent for its file.
        rowMenu(activity, 0, 0);
        Intent install = started(activity).get(0);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(alpha), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());

        rowMenu(activity, 0, 2);
        // Entries 2 and 3 start a chooser, so the send intent is read from its EXTRA_INTENT.
        Intent shareApp = started(activity).get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shareApp.getAction());
        assertEquals("apk/*", shareApp.getType());
        assertEquals(Uri.parse("file://" + alpha.getPath()), shareApp.getParcelableExtra(Intent.EXTRA_STREAM));

        rowMenu(activity, 0, 3);
        Intent shareLink = started(activity).get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Name : Alpha\nLink : market://details?id=com.example.alpha",
                shareLink.getStringExtra(Intent.EXTRA_TEXT));

        rowMenu(activity, 0, 4);
        assertEquals(Uri.parse("market://details?id=com.example.alpha"), started(activity).get(0).getData());

        // Delete is checked last because it removes the only row. The file is gone right after the
        // tap, with no confirmation dialog, unlike the button's delete.
        rowMenu(activity, 0, 1);
        assertFalse(alpha.exists());
        assertEquals(0, Device.list(activity, 1).getCount());
        assertFalse(marked(activity, 0, "Alpha V2.0"));
    }

    // Job 11
    @Test
    public void installedAndRemovedAppsUpdateBothTabs() throws Exception {
        backup("com.example.beta", "Beta", 1);
        MainActivity activity = Device.start();
        // The receiver count after start is the baseline for the check at the end that events add
        // no receivers.
        int receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
        assertFalse(Device.rows(activity, 0).contains("Beta V1.0"));

        install("com.example.beta", "Beta", 1);
        // The package is installed before the broadcast, so the reload it triggers finds the app.
        // Both tabs then mark Beta.
        packageEvent(Intent.ACTION_PACKAGE_ADDED, "com.example.beta");
        assertTrue(marked(activity, 0, "Beta V1.0"));
        assertTrue(marked(activity, 1, "Beta V1.0"));

        // Removing the package from the shadow package manager before the broadcast lets the
        // reload see the app gone.
        shadowOf(activity.getPackageManager()).removePackage("com.example.beta");
        packageEvent(Intent.ACTION_PACKAGE_REMOVED, "com.example.beta");
        assertFalse(Device.rows(activity, 0).contains("Beta V1.0"));
        assertFalse(marked(activity, 1, "Beta V1.0"));
        // The tabs' receivers are not registered again on each event.
        assertEquals(receivers, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
    }

    // Job 11: an app and a backup match on package and version alike.
    @Test
    public void installedAppMatchesOnlyTheBackupOfItsVersion() throws Exception {
        install("com.example.delta", "Delta", 1);
        // Two backups of one package. Only the one whose version matches the installed app is
        // marked.
        backup("com.example.delta", "Delta", 1);
        backup("com.example.delta", "Delta", 2);
        MainActivity activity = Device.start();
        assertTrue(marked(activity, 1, "Delta V1.0"));
        assertFalse(marked(activity, 1, "Delta V2.0"));

        install("com.example.delta", "Delta", 2);
        packageEvent(Intent.ACTION_PACKAGE_ADDED, "com.example.delta");
        // After the update to version 2, the installed tab lists Delta once, under its new
        // version. The marks on Restore move to that version's backup.
        assertEquals(1, Device.rows(activity, 0).stream().filter(r -> r.startsWith("Delta")).count());
        assertTrue(marked(activity, 0, "Delta V2.0"));
        assertFalse(marked(activity, 1, "Delta V1.0"));
        assertTrue(marked(activity, 1, "Delta V2.0"));
    }

    // Job 11: apps installed two at a time, announced while the list reloads, as a store updates them.
    @Test
    public void appsInstalledInARowAreListedOnceEach() throws Exception {
        List<File> apks = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            // Twelve distinct packages, all built at version 1 and installed only inside the loop
            // below, after the activity has started.
            apks.add(Device.makeApk(tmp.getRoot(), "com.example.app" + i, "App" + i, 1));
        }
        MainActivity activity = Device.start();
        for (int i = 0; i < apks.size(); i++) {
            Device.install(apks.get(i));
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.app" + i)));
            // Frames run only after odd indexes, so apps 0 and 1, 2 and 3, and so on are announced
            // two at a time.
            if (i % 2 == 0) {
                continue;
            }
            // Frames are drawn on the main thread while the loader's thread fills the list.
            for (int frame = 0; frame < 10; frame++) {
                // Each pass runs main-looper work due within 17 ms, about one frame. It then
                // sleeps 5 ms so the loader's thread can progress between frames, ten times per
                // pair.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
                Thread.sleep(5);
            }
        }
        // Each app listed once when the reloads are done; a crash on the main thread ends the wait.
        Device.waitFor(() -> {
            // The rows are re-read on every poll, since reloads may still be replacing the list.
            List<String> rows = Device.rows(activity, 0);
            // The wait continues while any of the twelve titles is missing or appears more than
            // once.
            return IntStream.range(0, apks.size()).allMatch(i -> Collections.frequency(rows, "App" + i + " V1.0") == 1);
        });
    }
}
