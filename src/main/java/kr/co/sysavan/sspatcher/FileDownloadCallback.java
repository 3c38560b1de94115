/*
 * Handles the end of one file download started by DownloadListTask: on a successful 200 response
 * it writes the body to the file's internal path, then deletes the file again when its MD5 differs
 * from the expected checksum. Every result, failed or killed ones included, then counts one more
 * updated file and reports progress, so the flow still finishes when downloads fail. The result
 * that brings the count to the list size posts the executor shutdown to the main handler and moves
 * PatchManager to StateEnd.
 */
package kr.co.sysavan.sspatcher;

import java.io.File;
import java.util.concurrent.ThreadPoolExecutor;

class FileDownloadCallback implements HttpDownloadTask.ResultListener {
    final DownloadListTask task;
    final PatchManager.DiffFile diffFile;
    final HttpDownloadTask download;
    final boolean ownsExecutor;
    final ThreadPoolExecutor executor;

    FileDownloadCallback(
            DownloadListTask t,
            PatchManager.DiffFile d,
            HttpDownloadTask ht,
            boolean own,
            ThreadPoolExecutor e
    ) {
        task = t;
        diffFile = d;
        download = ht;
        ownsExecutor = own;
        executor = e;
    }

    @Override
    public void onResult(final int statuscode, final Boolean result, Boolean killed) {
        Logger.info(PatchManager.LOG_TAG, "Result: " + statuscode + " " + String.valueOf(result) + " " + String.valueOf(killed) + " " + String.format("download file (%s,%s,%s)", diffFile.url, diffFile.localPath, diffFile.checksum));
        if (result && statuscode == 200) {
            File file = FileHelper2.getInternalFile(diffFile.localPath);
            FileHelper2.writeBytes(file, download.getResponseBytes());
            String localChecksum = FileHelper2.computeMd5(file);
            // A null checksum counts as a mismatch, so the written file is kept only when its MD5
            // matches, ignoring case.
            if (localChecksum == null || !localChecksum.equalsIgnoreCase(diffFile.checksum)) {
                Logger.info(PatchManager.LOG_TAG, String.format("download file but old. delete it (%s,%s,%s)", diffFile.url, diffFile.localPath, diffFile.checksum));
                file.delete();
            }
        }
        ++task.manager.diffList.updatedCount;
        task.manager.updateProgress(task.manager.diffList.updatedCount, task.manager.diffList.diffFiles.size());
        if (task.manager.progressListener != null) {
            task.manager.progressListener.onProgress(task.manager.diffList.updatedCount, task.manager.diffList.diffFiles.size());
        }
        if (task.manager.diffList.updatedCount >= task.manager.diffList.diffFiles.size()) {
            task.manager.mainHandler.post(new ExecutorShutdownTask(this));
            Logger.info(PatchManager.LOG_TAG, "download finish");
            task.manager.setState(PatchManager.PatchState.StateEnd);
        }
    }
}
