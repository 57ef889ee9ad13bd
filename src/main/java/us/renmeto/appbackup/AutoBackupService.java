package us.renmeto.appbackup;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by the alarm that AppBackup.scheduleAutoBackup sets: copies every installed APK into the
 * backup folder; ApkCopyTask stops the service when it is done.
 */
public class AutoBackupService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppBackup.startApkCopy(this);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
