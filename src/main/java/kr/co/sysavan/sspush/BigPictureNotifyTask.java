/*
 * Completes on PushSettings.handler the notification that showPush prepared before the image
 * download. With a bitmap, it wraps the saved builder in a BigPictureStyle, styled like showPush's
 * local-image path. Without one, it builds the plain builder. Either result goes through
 * PushNotifier.postNotification with the listener's id, context and target activity.
 */
package kr.co.sysavan.sspush;

import android.app.Notification;
import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import kr.co.sysavan.sspatcher.Logger;

class BigPictureNotifyTask implements Runnable {

    final BigPictureLoadTask loadTask;
    final Bitmap bitmap;

    BigPictureNotifyTask(BigPictureLoadTask loadTask, Bitmap bitmap) {
        this.loadTask = loadTask;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        final Notification notify;
        if (bitmap != null) {
            Logger.i(PushNotifier.TAG, "BigPicturePush Bitmap success");
            final NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle(loadTask.listener.builder);
            if (!TextUtils.isEmpty(loadTask.listener.message.title)) {
                bigPictureStyle.setBigContentTitle(loadTask.listener.message.title);
            }
            PushNotifier.applyStyledText(bigPictureStyle, loadTask.listener.message);
            bigPictureStyle.bigPicture(bitmap);
            notify = bigPictureStyle.build();
        } else {
            Logger.i(PushNotifier.TAG, "BigPicturePush Bitmap failed");
            // The builder already carries the title, text, icons and tap intent that showPush set,
            // so this fallback is a complete notification.
            notify = loadTask.listener.builder.build();
        }
        PushNotifier.postNotification(notify, loadTask.listener.notificationId, loadTask.listener.context, loadTask.listener.activityClassName, loadTask.listener.message);
    }

}
