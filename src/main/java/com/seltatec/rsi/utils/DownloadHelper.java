/*
 * Queues downloads with the system DownloadManager and posts a notification that opens a
 * downloaded image. download saves into a subfolder of the public Downloads directory, with a
 * completion notification from the system. downloadInternal saves silently into the app's own
 * external files directory, through the DownloadManager held statically by BrowseActivity. Both
 * return the queue id, or -1 when the Uri is null.
 */
package com.seltatec.rsi.utils;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;

import com.seltatec.rsi.BrowseActivity;
import com.seltatec.rsi.Config;

import java.io.File;

public class DownloadHelper {
    public static long download(DownloadManager downloadManager, Uri uri, String fileName) {
        long id = -1L;
        if (uri != null) {
            DownloadManager.Request request = new DownloadManager.Request(uri);
            // The path is Downloads/Config.PUBLIC_DIR/fileName; allowing media scanning lets
            // gallery apps index the file once it arrives.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, Config.PUBLIC_DIR + File.separator + fileName);
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            id = downloadManager.enqueue(request);
        }
        return id;
    }

    public static long downloadInternal(Context context, Uri uri, String fileName) {
        long id = -1L;
        if (uri != null) {
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setDestinationInExternalFilesDir(context, null, fileName);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            // BrowseActivity.downloadManager must already be set before this is called.
            id = BrowseActivity.downloadManager.enqueue(request);
        }
        return id;
    }

    public static void sendCompleteNotification(Context context, String fileName, Uri file) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(file, "image/*");
        intent.putExtra(Intent.EXTRA_STREAM, file);
        // The fixed request code 101 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
        // replaces its extras with the newest file's.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 101, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setContentText("Download completed");
        mBuilder.setContentTitle(fileName);
        mBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
        mBuilder.setVibrate(new long[0]);
        mBuilder.setContentIntent(pendingIntent);

        // The fixed notification id 1 means a newer completion notice replaces the previous one.
        mNotificationManager.notify(1, mBuilder.build());
    }
}
