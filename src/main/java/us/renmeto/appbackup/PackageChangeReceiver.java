/*
 * Copies a newly installed app's APK into the backup location when the "auto" default preference
 * is true; package removals are received but ignored. The file is named from the app label and
 * versionName. It is written through the document-tree Uri when the platform supports it and one
 * is stored, and to the plain backup directory otherwise. Success shows a toast with the path; I/O
 * failures are only printed.
 */
package us.renmeto.appbackup;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.support.v4.provider.DocumentFile;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import us.lanlelin.settings.AppPreferences;
import us.renmeto.utils.BuildUtils;

public class PackageChangeReceiver extends BroadcastReceiver {
	/**
	 * Both fields are overwritten at the start of each install broadcast and read only within that
	 * same call.
	 */
	private boolean autoBackup = false;
	
	private SharedPreferences prefs;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Uri uri = intent.getData();
		// For package broadcasts the data Uri has the form package:<name>, so the scheme-specific
		// part is the package name.
		String packageName = uri.getEncodedSchemeSpecificPart();
		if (Intent.ACTION_PACKAGE_REMOVED.equalsIgnoreCase(action)) {

		} else if (Intent.ACTION_PACKAGE_ADDED.equalsIgnoreCase(action)) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
			autoBackup = prefs.getBoolean("auto", false);
			if (autoBackup) {
				String appName = getAppLabel(context, packageName);
				Log.e("new", "app installed '" + packageName);

				PackageManager pm = context.getPackageManager();
				PackageInfo pi = null;

				// If the package cannot be found, pi stays null and the install is silently not
				// backed up.
				try {
					pi = pm.getPackageInfo(packageName,
							PackageManager.GET_UNINSTALLED_PACKAGES);
				} catch (PackageManager.NameNotFoundException e) {
				}

				if (pi != null) {
					String srcDir = pi.applicationInfo.sourceDir;
					// For example, label "My App" with versionName "1.0/beta" becomes "My App
					// 1.0/beta.apk", which toFileName turns into "My App 1.0_beta.apk". A null
					// versionName is formatted as the text "null".
					String dstFile = toFileName(String.format("%s %s.apk", appName,
							pi.versionName));
					DocumentFile outFile = null;

					if (BuildUtils.hasDocumentTreeSupport() && AppPreferences.getInstance(context).getBackupUri(context) != null) {
						try {
							Uri backUpURI = AppPreferences.getInstance(context).getBackupUri(context);
							DocumentFile backupDir = DocumentFile
									.fromTreeUri(context, backUpURI);
							// Reuse an existing file with the same name, otherwise create it
							outFile = backupDir.findFile(dstFile);
							if (outFile == null) {
								outFile = backupDir.createFile(
										"application/vnd.android.package-archive", dstFile);
							}

							ContentResolver resolver = context
									.getContentResolver();
							// The "wt" mode below truncates the target, so a reused file from
							// findFile is fully replaced rather than partly overwritten.
							File apkFile = new File(srcDir);
							// A single transferFrom call copies the APK; the streams close either way,
							// and any failure is just logged.
							try (ParcelFileDescriptor pfd = resolver
									.openFileDescriptor(outFile.getUri(),
											"wt");
									FileInputStream fis = new FileInputStream(apkFile);
									FileOutputStream fos = new FileOutputStream(
											pfd.getFileDescriptor())) {
								FileChannel src = fis.getChannel();
								FileChannel dst = fos.getChannel();
								dst.transferFrom(src, 0, src.size());
							}
							// The toast shows the configured directory path joined with the file
							// name, not the document Uri that was actually written.
							Toast.makeText(context,
									String.format(
											"app has been saved as %s",
											AppPreferences.getInstance(context).getBackupDirectory(context)
													+ "/" + dstFile),
									Toast.LENGTH_SHORT).show();
						} catch (IOException | NullPointerException e) {
							e.printStackTrace();
						}

					} else {
						String backupDirectory = AppPreferences.getInstance(context).getBackupDirectory(context);
						File outFolder = new File(backupDirectory);
						File outPath = new File(outFolder, dstFile);
						File apkFile = new File(srcDir);
						try {
								File outPathParent = outPath.getParentFile();
								// createSuccess stays true when the parent already exists, so an
								// IOException is thrown only when mkdirs was tried and failed.
								boolean createSuccess = true;
								if (outPathParent != null) {
									if (!outPathParent.exists()) {
										createSuccess = outPathParent.mkdirs();
									}
									if (!createSuccess) {
										throw new IOException(
												"Cannot create dir "
														+ outPathParent
																.getAbsolutePath());
									}
								}
								// FileOutputStream truncates an existing file at outPath, so
								// reinstalling the same version overwrites the earlier backup.
								try (FileInputStream fis = new FileInputStream(apkFile);
										FileOutputStream fos = new FileOutputStream(outPath)) {
									FileChannel src  = fis.getChannel();
									FileChannel dst  = fos.getChannel();
									dst.transferFrom(src, 0, src.size());
								}
								Toast.makeText(context,String.format("app has been saved as %s",backupDirectory + "/" + dstFile),Toast.LENGTH_SHORT).show();
						} catch (IOException e) {
							e.printStackTrace();
						}

					}
				}
			}

		}
	}

	/**
	 * Replaces forward slashes, backslashes and NUL characters with underscores, so the label and
	 * version cannot add path segments to the file name.
	 */
	private static String toFileName(String name) {
		return name.replace('/', '_').replace('\\', '_').replace('\0', '_');
	}

	private static String getAppLabel(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		ApplicationInfo appInfo = null;
		try {
			appInfo = pm.getApplicationInfo(packageName,
					PackageManager.GET_UNINSTALLED_PACKAGES);
		} catch (PackageManager.NameNotFoundException e) {
		}
		// "(unknown)" is used as the label when the package lookup fails.
		String appName = "(unknown)";
		if (appInfo != null) {
			appName = (String) pm.getApplicationLabel(appInfo);
		}
		return appName;
	}
}
