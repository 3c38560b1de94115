/*
 * Carries everything showPush had prepared across the asynchronous image download: the downloader
 * whose response bytes are read later, the cache file to fill, the notification builder, message,
 * id, context and target activity. When the download reports back, onResult starts a
 * BigPictureLoadTask on PushSettings.executor, passing the success flag and HTTP status.
 */
package kr.co.sysavan.sspush;

import android.content.Context;

import androidx.core.app.NotificationCompat;

import java.io.File;

import kr.co.sysavan.sspatcher.HttpDownloadTask;

final class ImageDownloadListener implements HttpDownloadTask.ResultListener
{

    final HttpDownloadTask downloader;
    final File cacheFile;
    final NotificationCompat.Builder builder;
    final PushMessage message;
    final int notificationId;
    final Context context;
    final String activityClassName;

    ImageDownloadListener(HttpDownloadTask downloader, File cacheFile, NotificationCompat.Builder builder, PushMessage message, int notificationId, Context context, String activityClassName)
    {
        this.downloader = downloader;
        this.cacheFile = cacheFile;
        this.builder = builder;
        this.message = message;
        this.notificationId = notificationId;
        this.context = context;
        this.activityClassName = activityClassName;
    }

    @Override
    public void onResult(int resultCode, Boolean result, Boolean resultIsFinal) {
        final BigPictureLoadTask task = new BigPictureLoadTask(this, result, resultCode);
        task.executeOnExecutor(PushSettings.executor, new Void[0]);
    }

}
