/*
 * Finishes a web big-picture push as a background job. When the download reported success with
 * HTTP 200, it decodes the fetched bytes into a bitmap and caches them for later pushes with the
 * same image URL. It then hands the bitmap, which may be null, to a BigPictureNotifyTask on
 * PushSettings.handler.
 */
package kr.co.sysavan.sspush;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import kr.co.sysavan.sspatcher.BackgroundTask;
import kr.co.sysavan.sspatcher.FileHelper2;
import kr.co.sysavan.sspatcher.Logger;

class BigPictureLoadTask extends BackgroundTask.Job {

    final ImageDownloadListener listener;
    final Boolean succeeded;
    final int resultCode;

    BigPictureLoadTask(ImageDownloadListener listener, Boolean succeeded, int resultCode) {
        super();
        this.listener = listener;
        this.succeeded = succeeded;
        this.resultCode = resultCode;
    }

    @Override
    protected void runTask() {
        Bitmap bigPicture = null;

        // Any other outcome leaves bigPicture null. The notification is still posted, only without
        // the picture.
        if (succeeded && (resultCode == 200)) {
            final byte[] downloadedBytes = listener.downloader.getResponseBytes();
            try {
                bigPicture = BitmapFactory.decodeByteArray(downloadedBytes, 0, downloadedBytes.length);
                // The bytes are cached only when they decode to a picture.
                if (bigPicture != null) {
                    FileHelper2.writeBytes(listener.cacheFile, downloadedBytes);
                }
            } catch (final Throwable e) {
                Logger.e(PushNotifier.TAG, "", e);
            }
        }

        PushSettings.handler.post(new BigPictureNotifyTask(this, bigPicture));
    }

}
