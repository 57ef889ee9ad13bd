/*
 * Robolectric tests of automatic backup on install, of the scheduled backup service, of reloading
 * the open list on package and locale changes, of AppBackup's public calls, and of backups into a
 * document tree. Apps are built with Device.makeApk in a temporary folder and installed with
 * Device.install. broadcast delivers intents the way the system would. Tree serves a document tree
 * from plain folders, and its latch can hold queries back to imitate slow storage.
 */
package us.renmeto.appbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.support.v7.app.AlertDialog;

import dalvik.system.CloseGuard;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import us.lanlelin.settings.AppPreferences;
import us.renmeto.model.AppInfo;

@RunWith(RobolectricTestRunner.class)
public class AutoBackupTest {
    /**
     * The APKs and chosen folders are made here and deleted after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Installs the app, then sends ACTION_PACKAGE_ADDED with a package: data URI, as the system
     * announces a new install.
     */
    private void installAndAnnounce(String pkg, String label, int code) throws Exception {
        Device.install(Device.makeApk(tmp.getRoot(), pkg, label, code));
        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
    }

    /**
     * Delivers as the host does: to the registered receivers and to those the manifest declares
     * for the intent (Robolectric registers the manifest's receivers by action alone, so an intent
     * with data never reaches them through sendBroadcast).
     */
    private void broadcast(Intent intent) throws Exception {
        app.sendBroadcast(intent);
        // Manifest receivers matching the intent are made by class name through a public
        // no-argument constructor and called directly. Their work is then flushed by the idle
        // below.
        for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance()).onReceive(app, intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newInstallIsBackedUpWhenAutoIsOn() throws Exception {
        // "auto" in the default preferences turns on backup of each newly installed app.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto", true).commit();
        installAndAnnounce("com.example.notes", "Notes", 3);

        // The expected copy is named from the label and the version, "Notes 3.0.apk", and sits in
        // the backup folder.
        File copy = new File(Device.backupDir(), "Notes 3.0.apk");
        assertTrue(copy.isFile());
        assertEquals("app has been saved as " + copy.getPath(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scheduledBackupCopiesEveryAppAndStops() throws Exception {
        Device.install(Device.makeApk(tmp.getRoot(), "com.example.notes", "Notes", 3));
        Device.install(Device.makeApk(tmp.getRoot(), "com.example.maps", "Maps", 7));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Asks for a backup every 3 days. The alarm must repeat every 3 × INTERVAL_DAY, which is
        // 259,200,000 ms, as an RTC_WAKEUP alarm.
        AppBackup.scheduleAutoBackup(3, app);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(3 * AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // The alarm's PendingIntent carries the intent that starts the service, and the service is
        // built from it as the alarm would start it.
        Intent start = shadowOf(alarm.operation).getSavedIntent();
        AutoBackupService service = Robolectric.buildService(AutoBackupService.class, start).create().startCommand(0, 1).get();
        // Copying runs off the main thread, so the test polls until the service stops itself. Only
        // then are both copies checked.
        Device.waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(new File(Device.backupDir(), "Notes 3.0.apk").isFile());
        assertTrue(new File(Device.backupDir(), "Maps 7.0.apk").isFile());

        // Cancelling must leave no alarm scheduled.
        AppBackup.cancelAutoBackup(app);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void packageOrLocaleChangeReloadsOpenList() throws Exception {
        MainActivity activity = Device.start();
        // Installed behind the list's back: only the loader's observers make it load again.
        Device.install(Device.makeApk(tmp.getRoot(), "com.example.notes", "Notes", 3));
        // Only PACKAGE_CHANGED reaches the app here. The loader's package observer marks its
        // content changed and reloads, and the row "Notes V3.0" appears.
        broadcast(new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.parse("package:com.example.notes")));
        Device.waitFor(() -> Device.rows(activity, 0).contains("Notes V3.0"));

        Device.install(Device.makeApk(tmp.getRoot(), "com.example.maps", "Maps", 7));
        // A locale change takes the other observer, and it also picks up the app installed just
        // before.
        broadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        Device.waitFor(() -> Device.rows(activity, 0).contains("Maps V7.0"));
    }

    @Test
    public void publicCallsDoWhatTheirCommentsSay() throws Exception {
        Device.install(Device.makeApk(tmp.getRoot(), "com.example.notes", "Notes", 3));
        MainActivity activity = Device.start();
        // Job 20: from Lollipop on, setupBackup leaves the move to removable storage off.
        assertFalse(AppBackup.backupEnabled);
        // The Restore tab, index 1, is empty before anything is backed up.
        assertTrue(Device.rows(activity, 1).isEmpty());

        File chosen = tmp.newFolder("chosen");
        // With the chosen folder set, addBackedUpApp copies Notes there and moves the app's APK
        // path to the copy.
        AppPreferences.setBackupDirectory(chosen.getPath(), activity);
        AppInfo notes = AppBackup.getInstalledApps().stream().filter(a -> a.getName().equals("Notes")).findFirst().get();
        AppBackup.addBackedUpApp(notes, activity);
        assertEquals(chosen.getPath() + "/Notes 3.0.apk", notes.getApkPath());
        File moved = tmp.newFolder("moved");
        // Moving the selected backups to a new folder updates the path again. Idling the looper
        // lets the Restore tab show the moved app.
        AppBackup.backupSelected(moved.getPath(), activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(moved.getPath() + "/Notes 3.0.apk", notes.getApkPath());
        assertEquals(List.of("Notes V3.0"), Device.rows(activity, 1));

        // Both error dialogs offer to mail a report that carries the failing path as its text.
        AppBackup.showMoveFailedDialog("/a/Notes 3.0.apk", activity);
        assertReportMailed(activity, "Unable to Move Apps", "/a/Notes 3.0.apk");
        AppBackup.showPathErrorDialog("/b", activity);
        assertReportMailed(activity, "Unable to Set Backup Path", "/b");
    }

    /**
     * Clicks the positive button of the latest dialog. The started intent wraps the mail in
     * EXTRA_INTENT, which is where an ACTION_SEND with this subject and text is expected.
     */
    private static void assertReportMailed(MainActivity activity, String subject, String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(subject, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(text, mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void autoBackupFollowsTheSettingAndTheChosenTree() throws Exception {
        installAndAnnounce("com.example.notes", "Notes", 3);
        // With auto backup off, an install writes nothing and does not even create the backup
        // folder.
        assertFalse(Device.backupDir().exists());

        // This activity is never set up; it only serves as the context for setBackupUri.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        File tree = tmp.newFolder("tree");
        // The tree URI's document id is the folder path, so Tree maps every document id straight
        // to a file.
        Robolectric.setupContentProvider(Tree.class, Tree.AUTHORITY);
        AppPreferences.setBackupUri(DocumentsContract.buildTreeDocumentUri(Tree.AUTHORITY, tree.getPath()), activity);
        AppPreferences.setBackupDirectory(tree.getPath(), app);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto", true).commit();
        installAndAnnounce("com.example.maps", "Maps", 7);
        assertTrue(new File(tree, "Maps 7.0.apk").isFile());
        // The backup asked the tree for a new document of the APK MIME type, and Tree recorded it.
        assertEquals("application/vnd.android.package-archive", Tree.createdType);

        // Built without an intent, the service still copies Notes, which was installed while auto
        // backup was off.
        AutoBackupService service = Robolectric.buildService(AutoBackupService.class).create().startCommand(0, 1).get();
        Device.waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(new File(tree, "Notes 3.0.apk").isFile());
        // The Restore tab reads the tree too. Sort items picked on both tabs before the tree has
        // answered are applied once the lists have loaded.
        Tree.answer = new CountDownLatch(1);
        // With the latch at one, every Tree query blocks. So both sort choices are made before
        // either list has loaded: one through the menu on tab 0 and one directly on tab 1's
        // fragment.
        MainActivity main = Device.open();
        shadowOf(main).clickMenuItem(R.id.sortbynamed);
        assertTrue(Device.tab(main, 1).onOptionsItemSelected(new RoboMenuItem(R.id.sortbynamed)));
        // Releasing the latch lets the queries answer and both lists load.
        Tree.answer.countDown();
        Device.waitFor(() -> Device.list(main, 0).getAdapter() != null && Device.list(main, 1).getAdapter() != null);
        // Both tabs must show the sort picked before loading: Notes, Maps, App Backup, in reverse
        // alphabetical order.
        assertEquals(List.of("Notes V3.0", "Maps V7.0", "App Backup V1.0"), Device.rows(main, 0));
        assertEquals(List.of("Notes V3.0", "Maps V7.0", "App Backup V1.0"), Device.rows(main, 1));
    }

    /**
     * A document tree served from plain folders under the external storage documents authority.
     * A plain provider: Robolectric queries providers in the pre-O form, which DocumentsProvider
     * refuses.
     */
    public static class Tree extends ContentProvider {
        /**
         * The platform's external storage documents authority.
         */
        static final String AUTHORITY = "com.android.externalstorage.documents";
        /** Queries wait until the test lets the tree answer, as slow storage does. */
        static CountDownLatch answer = new CountDownLatch(0);
        static String createdType;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The latch starts at count zero, so queries answer at once unless a test replaces it.
            // The result of await is not checked, so after 10 seconds the query goes on
            // regardless.
            try {
                answer.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // A URI ending in "/children" lists the folder's files. Any other URI gives one row
            // for the document itself, with MIME_TYPE_DIR for folders and octet-stream for files.
            File doc = new File(DocumentsContract.getDocumentId(uri));
            MatrixCursor c = new MatrixCursor(projection);
            for (File f : uri.getPath().endsWith("/children") ? doc.listFiles() : new File[] {doc}) {
                c.newRow().add(Document.COLUMN_DOCUMENT_ID, f.getPath()).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                        .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
            }
            return c;
        }

        /**
         * createDocument: keeps the MIME type asked for; the file itself is made when first
         * opened for writing.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Reads the parent URI from the "uri" extra and names the child from the display name.
            // It returns the new document URI under "uri", with the child's file path as its
            // document id.
            Uri parent = extras.getParcelable("uri");
            createdType = extras.getString(Document.COLUMN_MIME_TYPE);
            File f = new File(DocumentsContract.getDocumentId(parent), extras.getString(Document.COLUMN_DISPLAY_NAME));
            Bundle out = new Bundle();
            out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(parent, f.getPath()));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // CloseGuard is disabled so that the descriptor, which is never closed, raises no leak
            // report.
            CloseGuard.setEnabled(false);
            // The caller's stream closes the file; closing the descriptor too needs reflective
            // access to java.io that Java 17 refuses here.
            return new ParcelFileDescriptor(ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)),
                    ParcelFileDescriptor.parseMode(mode))) {
                @Override
                public void close() {
                }
            };
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * The tests do not use these: getType gives no type, insert gives no URI, and delete and
         * update change nothing.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
