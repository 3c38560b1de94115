/*
 * Shuts down the download executor after the last download, but only when the download step
 * created that pool itself.
 */
package kr.co.sysavan.sspatcher;

class ExecutorShutdownTask implements Runnable {
    final FileDownloadCallback callback;

    ExecutorShutdownTask(FileDownloadCallback cb) {
        callback = cb;
    }

    public void run() {
        if (callback.ownsExecutor) {
            callback.executor.shutdown();
        }
    }
}
