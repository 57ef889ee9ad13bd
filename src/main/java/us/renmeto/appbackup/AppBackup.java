/*
 * Finds installed apps and APK backups, and copies installed APKs into the backup directory,
 * keeping both lists in shared static fields. loadInstalledApps first rebuilds the backup list
 * from the backup folder, then builds the installed list and flags each installed app and backup
 * that share a package name and version code. Later edits go to those same lists in place, so
 * callers holding the returned references see them. scheduleAutoBackup sets a repeating alarm that
 * starts AutoBackupService, and startApkCopy runs ApkCopyTask, which stops its service when the
 * copy loop ends.
 */
package us.renmeto.appbackup;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import us.lanlelin.settings.AppPreferences;
import us.renmeto.model.AppInfo;
import us.renmeto.utils.BuildUtils;

/**
 * Only static members, so the two lists and flags are shared by every caller in the process.
 */
public final class AppBackup {
    /**
     * setupBackup sets this true only below Lollipop when a storage path exists, and false when
     * none exists; on Lollipop and later it keeps its earlier value.
     */
    public static boolean backupEnabled = false;
    /**
     * Comes from StoragePaths.getStoragePath and is null when that finds nothing.
     */
    public static String storagePath;
    /**
     * Null until loadInstalledApps first finishes; addInstalledApp and removeInstalledApp do
     * nothing while it is null.
     */
    private static List<AppInfo> installedApps;
    /**
     * Backup entries: replaced by the folder scan on each loadInstalledApps call, grown by
     * addBackedUpApp, and shrunk by deleteBackup and deselectAppAt.
     */
    private static List<AppInfo> selectedApps;

    public static void setupBackup(Context context) {
        // Nothing is configured on KitKat (API 19 and 20)
        boolean isKitKat = Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT || Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT_WATCH;
        if (!isKitKat) {
            storagePath = StoragePaths.getStoragePath();
            if (storagePath != null) {
                // Below Lollipop the flag is turned on; on Lollipop and later only the directory
                // is stored and the flag is left as it was.
                if (!BuildUtils.isLollipopOrLater()) {
                    backupEnabled = true;
                    AppPreferences.getInstance(context);
                    AppPreferences.setExternalDirectory(storagePath, context);
                } else {
                    AppPreferences.getInstance(context);
                    AppPreferences.setExternalDirectory(storagePath, context);
                }
            } else {
                // A null path turns backup off, but the preference keeps any directory stored
                // earlier.
                backupEnabled = false;
            }
        }
    }

    /**
     * For day 7 the period is 7 × 86,400,000 = 604,800,000 ms, and the first run comes one full
     * period from now, not at once.
     */
    public static void scheduleAutoBackup(int day, Context context) {
        // The int is widened by the long constant before multiplying, so large day counts do not
        // overflow int.
        long period = AlarmManager.INTERVAL_DAY * day;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 and the same component Intent make this equal to the PendingIntent in
        // cancelAutoBackup, and AlarmManager replaces an alarm set with an equal PendingIntent, so
        // calling again reschedules rather than adding a second alarm.
        PendingIntent pi = PendingIntent.getService(context, 0, new Intent(context, AutoBackupService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + period, period, pi);
    }

    /**
     * Cancels only if it builds a PendingIntent equal to the one scheduleAutoBackup used, so its
     * request code and Intent must stay in step.
     */
    public static void cancelAutoBackup(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(PendingIntent.getService(context, 0, new Intent(context, AutoBackupService.class), PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Reads every installed package, keeps user apps unless includeSysApps is true, and fills each
     * AppInfo from the package data and its APK file.
     */
    @SuppressLint({"NewApi"})
    public static List<AppInfo> loadInstalledApps(boolean includeSysApps, Context mcontext) {
        PackageManager mpm = mcontext.getPackageManager();
        List<PackageInfo> packages = mpm.getInstalledPackages(0);
        List<AppInfo> apps = new ArrayList<AppInfo>(packages.size());
        int apiVer = Build.VERSION.SDK_INT;
        Iterator<PackageInfo> iterator = packages.iterator();
        long start = new Date().getTime();
        System.out.println("Start: " + start);
        // The backup scan runs before the loop so that each installed app can be matched against
        // it; any entries added earlier through addBackedUpApp are dropped by this reassignment.
        selectedApps = scanBackupFolder(mcontext, mpm);
        while (iterator.hasNext()) {
            PackageInfo mpi = iterator.next();
            ApplicationInfo aInfo = mpi.applicationInfo;
            // An app with the system flag set is kept only when includeSysApps is true.
            if (includeSysApps || (aInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                AppInfo newInfo = new AppInfo();
                newInfo.setName(mpi.applicationInfo.loadLabel(mpm).toString());
                newInfo.setPackageName(mpi.packageName);
                newInfo.setVersionName(mpi.versionName);
                newInfo.setVersionCode(mpi.versionCode);
                newInfo.setApkPath(mpi.applicationInfo.publicSourceDir);
                newInfo.setBackedUp(false);
                // Mark the app and its backup when a backup of the same version exists
                try {
                    if (!(selectedApps == null || selectedApps.size() == 0)) {
                        Iterator<AppInfo> backupIterator = selectedApps.iterator();
                        while (true) {
                            if (!backupIterator.hasNext()) {
                                break;
                            }
                            AppInfo appInfo = backupIterator.next();
                            // A backup of com.example at version code 12 does not match an
                            // installed version code 13, so both stay not backed up; package names
                            // are compared ignoring case.
                            if (appInfo.getPackageName().equalsIgnoreCase(newInfo.getPackageName()) && appInfo.getVersionCode() == newInfo.getVersionCode()) {
                                appInfo.setBackedUp(true);
                                newInfo.setBackedUp(true);
                                break;
                            }
                        }
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                // lastUpdateTime exists from Gingerbread on; before that the APK file's
                // modification time is used instead.
                if (apiVer > Build.VERSION_CODES.FROYO) {
                    newInfo.setUpdateTime(mpi.lastUpdateTime);
                    // The text is a zero-padded month, day and four-digit year joined by hyphens.
                    newInfo.setDateText(new SimpleDateFormat("MM-dd-yyyy", Locale.US).format(new Date(newInfo.getUpdateTime())));
                } else {
                    newInfo.setUpdateTime(new File(newInfo.getApkPath()).lastModified());
                    newInfo.setDateText(new SimpleDateFormat("MM-dd-yyyy").format(new Date(newInfo.getUpdateTime())));
                }
                // The size is the APK file only; File.length gives 0 when the file cannot be read.
                newInfo.setSize((double) new File(newInfo.getApkPath()).length());
                newInfo.setSizeText(Formatter.formatFileSize(mcontext, new File(newInfo.getApkPath()).length()));
                CharSequence description = mpi.applicationInfo.loadDescription(mpm);
                // A missing description becomes an empty string, so the description is never null.
                String desc = description == null ? "" : description.toString();
                newInfo.setDescription(desc);
                Log.e("new", "app loaded " + newInfo.getName());
                newInfo.setSelected(false);
                apps.add(newInfo);
            }
        }
        // The start and end times give the scan's duration in milliseconds on standard output.
        long end = new Date().getTime();
        System.out.println("End: " + end);
        System.out.println("For - Elapsed time in milliseconds for for: " + (end - start));
        // Assigned once complete: the tabs' receivers add to and show this list on the main thread.
        installedApps = apps;
        return installedApps;
    }

    /**
     * Builds an AppInfo for each parseable APK in the backup directory, using the granted document
     * tree on Lollipop and later when one is stored, and the plain file system otherwise.
     */
    private static List<AppInfo> scanBackupFolder(Context mContext, PackageManager mpm) {
        List<AppInfo> result = new ArrayList<AppInfo>();
        AppPreferences.getInstance(mContext);
        String backuppath = AppPreferences.getBackupDirectory(mContext);
        System.out.println(backuppath);
        // This branch is taken only on Lollipop and later with a stored tree Uri; otherwise the
        // file scan below runs.
        if (BuildUtils.isLollipopOrLater()) {
            AppPreferences.getInstance(mContext);
            if (AppPreferences.getBackupUri(mContext) != null) {
                String externalStorageAuthority = "com.android.externalstorage.documents";
                AppPreferences.getInstance(mContext);
                Uri uri = AppPreferences.getBackupUri(mContext);
                // Only trees from the external storage documents provider are listed; a Uri from
                // another authority returns an empty list.
                if (externalStorageAuthority.equals(uri.getAuthority())) {
                    DocumentFile df = DocumentFile.fromTreeUri(mContext, uri);
                    if (df.isDirectory()) {
                        for (DocumentFile ff : Arrays.asList(df.listFiles())) {
                            if (ff.getName() != null) {
                                System.out.println(ff.getName());
                                if (ff.getName().toLowerCase().endsWith(".apk")) {
                                    AppInfo ai = new AppInfo();
                                    // getPackageArchiveInfo needs a file path, so the path is
                                    // built from the backup directory setting and the document's
                                    // name; an entry loads only if that path reaches the same
                                    // file.
                                    ai.setApkPath(backuppath + File.separator + ff.getName());
                                    System.out.println(ai.getApkPath());
                                    PackageInfo p = mpm.getPackageArchiveInfo(ai.getApkPath(), 0);
                                    if (p == null) {
                                        System.out.println(ff.getName() + " null");
                                    }
                                    // Files that do not parse as a package give null and are left
                                    // out of the result.
                                    if (p != null) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                                            // loadLabel reads the label from the resources at
                                            // these paths, so they are pointed at the archive.
                                            p.applicationInfo.sourceDir = ai.getApkPath();
                                            p.applicationInfo.publicSourceDir = ai.getApkPath();
                                        }
                                        ai.setPackageName(p.packageName);
                                        ai.setName(p.applicationInfo.loadLabel(mpm).toString());
                                        ai.setVersionName(p.versionName);
                                        ai.setVersionCode(p.versionCode);
                                        ai.setSize((double) new File(ai.getApkPath()).length());
                                        ai.setSizeText(Formatter.formatFileSize(mContext, new File(ai.getApkPath()).length()));
                                        ai.setUpdateTime(new File(ai.getApkPath()).lastModified());
                                        ai.setDateText(new SimpleDateFormat("MM-dd-yyyy").format(new Date(ai.getUpdateTime())));
                                        Log.e("new", "app loaded " + ai.getName());
                                        ai.setSelected(false);
                                        ai.setBackedUp(false);
                                        result.add(ai);
                                    }
                                }
                            }
                        }
                        // Both returns end the scan on this branch, so a stored tree Uri never
                        // falls back to the file-system listing.
                        return result;
                    }
                }
                return result;
            }
        }
        // Used below Lollipop and on Lollipop and later when no tree Uri is stored; a missing
        // folder gives an empty list.
        File backupFolder = new File(backuppath);
        if (backupFolder.exists()) {
            File[] files = backupFolder.listFiles();
            // listFiles returns null when the path is not a directory or cannot be read.
            if (files != null) {
                for (File f : files) {
                    // The extension check ignores case, so "Notes.APK" is included; subdirectories
                    // are skipped.
                    if (!f.isDirectory() && f.getName().toLowerCase().endsWith(".apk")) {
                        AppInfo ai = new AppInfo();
                        ai.setApkPath(backuppath + "/" + f.getName());
                        PackageInfo p = mpm.getPackageArchiveInfo(ai.getApkPath(), 0);
                        if (p != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                                p.applicationInfo.sourceDir = ai.getApkPath();
                                p.applicationInfo.publicSourceDir = ai.getApkPath();
                            }
                            ai.setPackageName(p.packageName);
                            ai.setName(p.applicationInfo.loadLabel(mpm).toString());
                            ai.setVersionName(p.versionName);
                            ai.setVersionCode(p.versionCode);
                            ai.setSize((double) new File(ai.getApkPath()).length());
                            ai.setSizeText(Formatter.formatFileSize(mContext, new File(ai.getApkPath()).length()));
                            ai.setUpdateTime(new File(ai.getApkPath()).lastModified());
                            ai.setDateText(new SimpleDateFormat("MM-dd-yyyy").format(new Date(ai.getUpdateTime())));
                            Log.e("new", "app loaded " + ai.getName());
                            ai.setSelected(false);
                            ai.setBackedUp(false);
                            result.add(ai);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the shared list itself, not a copy, or null before loadInstalledApps has run.
     */
    public static List<AppInfo> getInstalledApps() {
        return installedApps;
    }

    /**
     * Returns the shared backup list itself; changes made through it alter AppBackup's state.
     */
    public static List<AppInfo> getSelectedApps() {
        return selectedApps;
    }

    /**
     * Removes every entry whose package name matches pkg ignoring case, not only the first.
     */
    public static void removeInstalledApp(String pkg) {
        if (installedApps != null) {
            for (int i = 0; i < installedApps.size(); i++) {
                if (installedApps.get(i).getPackageName().equalsIgnoreCase(pkg)) {
                    // Removing at i shifts the next element into i, so i is checked again.
                    installedApps.remove(i--);
                }
            }
        }
    }

    /**
     * Records an app as backed up by adding it to the backup list with the path the copy writes
     * to; an app already marked backed up is only deselected.
     */
    public static void addBackedUpApp(AppInfo app, Context context) {
        app.setSelected(false);
        if (!app.isBackedUp()) {
            System.out.println(app.getName());
            app.setBackedUp(true);
            AppPreferences.getInstance(context);
            String backupDir = AppPreferences.getBackupDirectory(context);
            // For name "Notes" and version name "1.2" the path is "<backup dir>/Notes 1.2.apk",
            // the same name pattern copyApks writes.
            app.setApkPath(backupDir + "/" + app.getName() + " " + app.getVersionName() + ".apk");
            System.out.println(backupDir + "/" + app.getName() + " " + app.getVersionName() + ".apk");
            // The list is created on first use so adding works before any folder scan.
            if (selectedApps == null) {
                selectedApps = new ArrayList<AppInfo>();
            }
            selectedApps.add(app);
        }
    }

    /**
     * Uses List.remove(Object), so only the first equal entry goes, and only the in-memory list
     * changes; no file is touched here.
     */
    public static void deleteBackup(AppInfo app) {
        if (selectedApps != null) {
            selectedApps.remove(app);
        }
    }

    /**
     * Requires the backup list to be set, since the loop reads it directly; each entry's path is
     * moved under dir before the broadcast.
     */
    public static void backupSelected(String dir, Context context) {
        for (AppInfo ai : selectedApps) {
            ai.setApkPath(dir + "/" + ai.getName() + " " + ai.getVersionName() + ".apk");
            System.out.println(ai.getApkPath());
        }
        // The broadcast carries an empty package name, and its receivers do the work that follows.
        Intent intent = new Intent(".BACKUP");
        intent.putExtra("pkgname", "");
        context.sendBroadcast(intent);
    }

    /**
     * Shows the failed paths with a button that opens a mail chooser carrying them as the body;
     * mContext must be able to show a dialog window, such as an Activity.
     */
    public static void showMoveFailedDialog(String path, Context mContext) {
        String message = "Failed to Move Following " + " Backup Apps:-\n" + path + "\n\nPossible Causes are:-\n1.Check your sdcard has space to save apps or it is inserted and mounted\n";
        AlertDialog movefailalert = new AlertDialog.Builder(mContext).create();
        movefailalert.setTitle("Unable to Move");
        movefailalert.setMessage(message);
        movefailalert.setCancelable(true);
        // The anonymous listener can only capture final locals, hence these copies.
        final String finalpath = path;
        final Context context = mContext;
        movefailalert.setButton(DialogInterface.BUTTON_POSITIVE, "Report to Dev", new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int i) {
                Intent emailIntent = new Intent("android.intent.action.SEND");
                emailIntent.putExtra("android.intent.extra.EMAIL", new String[]{"developer@example.com"});
                emailIntent.putExtra("android.intent.extra.SUBJECT", "Unable to Move Apps");
                emailIntent.putExtra("android.intent.extra.TEXT", finalpath);
                emailIntent.setType("text/html");
                context.startActivity(Intent.createChooser(emailIntent, "Send Mail"));
            }
        });
        movefailalert.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        movefailalert.show();
    }

    /**
     * path does not appear in the message; it is only sent as the mail body when the report button
     * is pressed.
     */
    public static void showPathErrorDialog(String path, Context mContext) {
        String message = "This Folder doesnt provide write access to App:-\n" + "\nPossible Causes are:-\n1.If u have kitkat and selected a external storage Folder then please selecta internal storage folder as app cant write to external sdcard in kitkat\n2.If u mounted your phone on pc via media storage then please unplug it to allow app write access ";
        AlertDialog pathfailalert = new AlertDialog.Builder(mContext).create();
        pathfailalert.setTitle("Unable to Set Backup Path");
        pathfailalert.setMessage(message);
        pathfailalert.setCancelable(true);
        final String finalAddress = path;
        final Context context = mContext;
        pathfailalert.setButton(DialogInterface.BUTTON_POSITIVE, "Report to Dev", new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int i) {
                Intent emailIntent = new Intent("android.intent.action.SEND");
                emailIntent.putExtra("android.intent.extra.EMAIL", new String[]{"developer@example.com"});
                emailIntent.putExtra("android.intent.extra.SUBJECT", "Unable to Set Backup Path");
                emailIntent.putExtra("android.intent.extra.TEXT", finalAddress);
                emailIntent.setType("text/html");
                context.startActivity(Intent.createChooser(emailIntent, "Send Mail"));
            }
        });
        pathfailalert.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        pathfailalert.show();
    }

    /**
     * List.remove(int) throws IndexOutOfBoundsException when pos is outside the list.
     */
    public static void deselectAppAt(int pos) {
        if (selectedApps != null) {
            selectedApps.remove(pos);
        }
    }

    /**
     * From Honeycomb on, execute runs AsyncTasks one at a time, so the thread pool executor lets
     * this copy run alongside other tasks; earlier versions run them in parallel with plain
     * execute.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void startApkCopy(Service mService) {
        if (BuildUtils.isHoneycombOrLater()) {
            new ApkCopyTask(mService).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            new ApkCopyTask(mService).execute(new Void[0]);
        }
    }

    /**
     * Appends one newly installed package to the installed list, filled and matched against
     * backups in the same way as loadInstalledApps.
     */
    public static void addInstalledApp(String pkgname, Context context) {
        PackageInfo p = null;
        if (installedApps != null) {
            PackageManager mpm = context.getPackageManager();
            ApplicationInfo aInfo = null;
            try {
                // A missing package leaves aInfo null and the add is skipped.
                aInfo = mpm.getApplicationInfo(pkgname, PackageManager.GET_UNINSTALLED_PACKAGES);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (aInfo != null) {
                AppInfo appInfo = new AppInfo();
                try {
                    // A second lookup gives the version and path data; if it fails, p stays null
                    // and nothing is added.
                    p = mpm.getPackageInfo(pkgname, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                if (p != null) {
                    appInfo.setPackageName(p.packageName);
                    appInfo.setApkPath(p.applicationInfo.publicSourceDir);
                    appInfo.setSize((double) new File(appInfo.getApkPath()).length());
                    appInfo.setSizeText(Formatter.formatFileSize(context, new File(appInfo.getApkPath()).length()));
                    appInfo.setName(p.applicationInfo.loadLabel(mpm).toString());
                    appInfo.setVersionName(p.versionName);
                    appInfo.setVersionCode(p.versionCode);
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                        appInfo.setUpdateTime(p.lastUpdateTime);
                        appInfo.setDateText(new SimpleDateFormat("MM-dd-yyyy").format(new Date(p.lastUpdateTime)));
                    } else {
                        appInfo.setUpdateTime(new File(appInfo.getApkPath()).lastModified());
                        appInfo.setDateText(new SimpleDateFormat("MM-dd-yyyy").format(new Date(appInfo.getUpdateTime())));
                    }
                    Log.e("new", "app loaded " + appInfo.getName());
                    appInfo.setSelected(false);
                    appInfo.setBackedUp(false);
                    try {
                        // Same match as in loadInstalledApps: package name ignoring case and equal
                        // version code flag both the new app and its backup.
                        if (!(selectedApps == null || selectedApps.size() == 0)) {
                            Iterator<AppInfo> iterator = selectedApps.iterator();
                            while (true) {
                                if (!iterator.hasNext()) {
                                    break;
                                }
                                AppInfo ai = iterator.next();
                                if (ai.getPackageName().equalsIgnoreCase(appInfo.getPackageName()) && ai.getVersionCode() == appInfo.getVersionCode()) {
                                    ai.setBackedUp(true);
                                    appInfo.setBackedUp(true);
                                    break;
                                }
                            }
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    appInfo.markNew();
                    // Appended at the end, so list order is load order followed by later installs.
                    installedApps.add(appInfo);
                }
            }
        }
    }

    /**
     * Copies every installed APK on a worker thread, then stops the Service that started it.
     */
    public static final class ApkCopyTask extends AsyncTask<Void, Void, Void> {
        String backupDir;
        /**
         * Counts failed copies; no code shown here reads it.
         */
        int failCount;
        /**
         * The Service that started the task; it supplies the package manager, preferences and
         * content resolver, and is stopped when the copy ends.
         */
        Service service;

        public ApkCopyTask(Service service) {
            this.service = service;
        }

        protected final void onPreExecute() {
        }

        /**
         * Runs on the AsyncTask worker thread, so file copying stays off the main thread.
         */
        protected final Void doInBackground(Void... arg) {
            return copyApks();
        }

        /**
         * failCount counts the packages whose copy failed, on either path.
         */
        private Void copyApks() {
            // Both counters are reset so each run starts at zero failures.
            backupDir = "";
            failCount = 0;
            PackageManager pm = service.getPackageManager();
            // System apps are copied too; there is no flag filter here, unlike loadInstalledApps.
            for (PackageInfo pack : pm.getInstalledPackages(0)) {
                File apkFile = new File(pack.applicationInfo.publicSourceDir);
                // Label "Notes" with version name "1.2" gives "Notes 1.2.apk"; a null version name
                // prints as "null".
                String destFileName = String.format("%s %s.apk", pack.applicationInfo.loadLabel(pm).toString(), pack.versionName);
                if (BuildUtils.isLollipopOrLater()) {
                    AppPreferences.getInstance(service);
                    if (AppPreferences.getBackupUri(service) != null) {
                        // Write through the granted document tree; a failure is counted and the app skipped
                        try {
                            AppPreferences.getInstance(service);
                            Uri ut = AppPreferences.getBackupUri(service);
                            DocumentFile df = DocumentFile.fromTreeUri(service, ut);
                            // An existing document with the same name is reused, so a new copy
                            // overwrites the old backup rather than adding a duplicate.
                            DocumentFile destDocument = df.findFile(destFileName);
                            if (destDocument == null) {
                                destDocument = df.createFile("application/vnd.android.package-archive", destFileName);
                            }
                            // Mode "wt" truncates the document, so a shorter new APK leaves no
                            // bytes from the older copy; try-with-resources closes the streams and
                            // then the descriptor.
                            try (ParcelFileDescriptor desc = service.getContentResolver().openFileDescriptor(destDocument.getUri(), "wt");
                                    FileInputStream fileInputStream = new FileInputStream(apkFile);
                                    FileOutputStream fileOutputStream = new FileOutputStream(desc.getFileDescriptor())) {
                                // Asks for the source's full size starting at offset 0 of the
                                // destination.
                                fileOutputStream.getChannel().transferFrom(fileInputStream.getChannel(), 0, fileInputStream.getChannel().size());
                            }
                            AppPreferences.getInstance(service);
                            final String msg = String.format("app has been saved as %s", AppPreferences.getBackupDirectory(service) + "/" + destFileName);
                            // Toasts need a thread with a looper
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    Toast.makeText(service, msg, Toast.LENGTH_SHORT).show();
                                }
                            });
                            // A successful copy skips the file-system path below, so each package
                            // is written only once.
                            continue;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.failCount++;
                            continue;
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                            this.failCount++;
                            continue;
                        }
                    }
                }
                AppPreferences.getInstance(service);
                String backupPath = AppPreferences.getBackupDirectory(service);
                System.out.println(backupPath);
                // Reached below Lollipop, or when no tree Uri is stored; the file name is the same
                // as on the tree path.
                File destFile = new File(new File(backupPath), destFileName);
                try {
                    File pDir = destFile.getParentFile();
                    // Missing parent directories are created first; failure to create them counts
                    // as a failed copy.
                    if (pDir != null && !pDir.exists() && !pDir.mkdirs()) {
                        throw new IOException("Cannot create dir " + pDir.getAbsolutePath());
                    }
                    try (FileInputStream fileInputStream = new FileInputStream(apkFile);
                            FileOutputStream fileOutputStream = new FileOutputStream(destFile)) {
                        fileOutputStream.getChannel().transferFrom(fileInputStream.getChannel(), 0, fileInputStream.getChannel().size());
                    }
                } catch (IOException e) {
                    // A failed copy is counted and the loop moves on to the next package.
                    this.failCount++;
                } catch (NullPointerException e) {
                    this.failCount++;
                }
            }
            return null;
        }

        protected final void onProgressUpdate(Void... values) {
        }

        /**
         * Runs on the main thread after doInBackground returns, so the service stays alive for the
         * whole copy.
         */
        protected final void onPostExecute(Void result) {
            service.stopSelf();
        }
    }
}
