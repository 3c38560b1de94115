/*
 * Runs the file step of the patch flow: it deletes every path queued in deleteFiles, skips each
 * queued file whose local MD5 already equals the expected checksum, and starts an HTTP download
 * for the rest on either a private ThreadPool or the shared NetworkThreadExecutor. Skipped files
 * and finished downloads advance the same updatedCount in the manager's DiffList, and each is
 * followed by a progress update. The task checks the count once after starting the downloads, and
 * FileDownloadCallback repeats the check after each download; reaching the list size moves
 * PatchManager to StateEnd.
 */
package kr.co.sysavan.sspatcher;

import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

class DownloadListTask implements Runnable {
    final PatchManager manager;

    DownloadListTask(PatchManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        Logger.info(PatchManager.LOG_TAG, String.format(Locale.US, "download list cnt(%d)", manager.diffList.diffFiles.size()));

        for (String fileName : manager.diffList.deleteFiles) {
            Logger.info(PatchManager.LOG_TAG, String.format("remove file(%s)", fileName));
            FileHelper2.getInternalFile(fileName).delete();
        }

        manager.updateProgress(0, manager.diffList.diffFiles.size());
        if (manager.progressListener != null) {
            manager.progressListener.onProgress(0, manager.diffList.diffFiles.size());
        }

        // A private pool is used only when useThreadPool is set and the API level is at least 14;
        // ownsExecutor goes to every callback so that only such a pool is shut down at the end.
        boolean ownsExecutor = manager.useThreadPool && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

        ThreadPoolExecutor executor = ownsExecutor
                ? new ThreadPool()
                : NetworkThreadExecutor.getInstance();

        for (PatchManager.DiffFile f : manager.diffList.diffFiles) {
            boolean bDownloadFile = true;
            File localFile = FileHelper2.getInternalFile(f.localPath);
            String localChecksum = FileHelper2.computeMd5(localFile);
            if (!TextUtils.isEmpty(localChecksum)) {
                if (localChecksum.toLowerCase(Locale.US).equals(f.checksum.toLowerCase(Locale.US))) {
                    Logger.info(PatchManager.LOG_TAG, String.format("already downloaded(%s,%s,%s)", f.url, f.localPath, f.checksum));
                    bDownloadFile = false;
                    ++manager.diffList.updatedCount;
                    manager.updateProgress(manager.diffList.updatedCount, manager.diffList.diffFiles.size());
                    if (manager.progressListener != null) {
                        manager.progressListener.onProgress(manager.diffList.updatedCount, manager.diffList.diffFiles.size());
                    }
                } else if (f.replaceExisting) {
                    Logger.info(PatchManager.LOG_TAG, String.format("old file. delete(%s,%s,%s)", f.url, f.localPath, f.checksum));
                    localFile.delete();
                }
            }

            if (bDownloadFile) {
                final HttpDownloadTask task = new HttpDownloadTask(f.url);
                task.setListener(new FileDownloadCallback(this, f, task, ownsExecutor, executor));
                task.executeOnExecutor(executor);
            }
        }

        // Also ends the flow when nothing was queued: with an empty list, 0 >= 0 holds at once.
        if (manager.diffList.updatedCount >= manager.diffList.diffFiles.size()) {
            Logger.info(PatchManager.LOG_TAG, "download finish");
            manager.setState(PatchManager.PatchState.StateEnd);
        }
    }
}
