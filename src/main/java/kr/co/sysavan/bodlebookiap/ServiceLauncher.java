/*
 * Keeps one active DownloadTask in current, a queue of pending items, the tasks by book id and a
 * weak map from listener views to the item each follows. startDownload makes a task and runs
 * download on a single-thread executor. download streams the HTTP body into the item's file and
 * reports progress. When it finishes, it posts to the main-thread handler to clear current, mark
 * the item and start the next pending one. The cancelled flag and byte count are volatile because
 * the worker thread and its callers share them.
 */
package kr.co.sysavan.bodlebookiap;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kr.co.sysavan.bodlebookiap.album.AlbumItem;
import kr.co.sysavan.sspatcher.FileHelper;
import kr.co.sysavan.sspatcher.FileHelper2;
import kr.co.sysavan.sspatcher.HttpClientProvider;
import kr.co.sysavan.sspatcher.Logger;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the content packages of My Album's books into the language folder, one at a time. A
 * stopped download stays pending and is picked up again by queueItem(getNextItem()); a paused one
 * is dropped until the user taps it again. Attached views hear the progress.
 */
public class ServiceLauncher {
    private static final String TAG = "ServiceLauncher";

    public interface DownloadListener {
        enum DownloadState {
            Downloading, DownloadOk, DownloadFail, Stopped
        }

        void onDownloadStateChanged(AlbumItem item, DownloadState state, int value);
    }

    /** One book's package download; its request counts the bytes on disk. */
    public static class DownloadTask {
        public final DownloadRequest request;
        final AlbumItem item;
        /**
         * Set by stopItem; the worker checks it before each read and then ends without reporting a
         * result.
         */
        volatile boolean cancelled;

        DownloadTask(AlbumItem item) {
            this.item = item;
            this.request = new DownloadRequest(item);
        }
    }

    public static class DownloadRequest {
        private final File file;
        private volatile long downloadedSize;

        DownloadRequest(AlbumItem item) {
            // Starts from the size already on disk, so a partial file counts toward progress and
            // free-space checks.
            file = new File(FileHelper.getInstance().getExternalPath(BookConfig.language, item.data.localPath));
            downloadedSize = file.length();
        }

        public long getDownloadedSize() {
            return downloadedSize;
        }
    }

    private static ServiceLauncher instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so at most one body is streamed at a time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Map<Integer, DownloadTask> tasks = new HashMap<>();
    private final LinkedList<AlbumItem> pending = new LinkedList<>();
    /**
     * Weak keys let a view be garbage collected even without detachView; the value is the item
     * that view shows.
     */
    private final Map<DownloadListener, AlbumItem> views = new WeakHashMap<>();
    private DownloadTask current;
    private boolean downloadEnabled = true;

    public static ServiceLauncher getInstance() {
        if (instance == null) {
            instance = new ServiceLauncher();
        }
        return instance;
    }

    public void init(Application application) {
        FileHelper.getInstance().init(application);
    }

    public AlbumItem getCurrentItem() {
        return current == null ? null : current.item;
    }

    public AlbumItem getDownloadingItem() {
        return getCurrentItem();
    }

    public AlbumItem getNextItem() {
        return pending.peek();
    }

    public boolean isDownloadPending() {
        return !pending.isEmpty();
    }

    public void setDownloadEnabled(boolean enabled) {
        downloadEnabled = enabled;
    }

    public DownloadTask getTask(Integer bookId) {
        return tasks.get(bookId);
    }

    public void attachView(DownloadListener view, AlbumItem item) {
        views.put(view, item);
    }

    public void detachView(DownloadListener view) {
        views.remove(view);
    }

    /** Storage must be writable, with room for what is left of the package. */
    public boolean canStartDownload(AlbumItem item) {
        if (!downloadEnabled || !FileHelper2.isExternalWritable()) {
            return false;
        }
        File dir = new File(FileHelper.getInstance().getExternalPath(BookConfig.language, ""));
        long have = new DownloadRequest(item).getDownloadedSize();
        // Compares free space with the part still missing, e.g. a 50 MB package with 20 MB on disk
        // needs 30 MB free.
        return FileHelper2.getUsableSpace(dir) >= item.data.size - have;
    }

    public void startDownload(AlbumItem item) {
        // Starting a different item stops the running one, which stopItem puts at the front of
        // pending; starting the running item again changes nothing.
        if (current != null && current.item != item) {
            stopItem(current.item);
        }
        pending.remove(item);
        // After stopItem, current is null, so only a repeat start of the running item returns
        // here.
        if (current != null) {
            return;
        }
        final DownloadTask task = new DownloadTask(item);
        // Keyed by bookId, so a new task for the same book replaces the old entry.
        tasks.put(item.bookId, task);
        current = task;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(task);
            }
        });
    }

    /** Starts the item when downloads are on and it can start; false when it does not. */
    public boolean queueItem(AlbumItem item) {
        if (item == null || !canStartDownload(item)) {
            return false;
        }
        startDownload(item);
        return true;
    }

    /** Stops the download and keeps it pending, to go on later. */
    public void stopItem(AlbumItem item) {
        if (current != null && current.item == item) {
            current.cancelled = true;
            current = null;
            // addFirst puts the stopped item ahead of the others, so getNextItem returns it next.
            if (!pending.contains(item)) {
                pending.addFirst(item);
            }
            notifyState(item, DownloadListener.DownloadState.Stopped, 0);
        }
    }

    /** Stops the download for good; the user starts it again. */
    public void pauseDownload(AlbumItem item) {
        // stopItem may queue the item again, and removing it afterwards keeps it out; for an item
        // that is not running, only the queue entry goes.
        stopItem(item);
        pending.remove(item);
    }

    public void resumeItem(AlbumItem item) {
        if (item != null && canStartDownload(item)) {
            startDownload(item);
        }
    }

    private void notifyState(final AlbumItem item, final DownloadListener.DownloadState state, final int value) {
        Runnable notify = new Runnable() {
            @Override
            public void run() {
                // Iterates a copy so a listener may attach or detach inside the callback; only
                // views following this same item instance are told.
                for (Map.Entry<DownloadListener, AlbumItem> entry : new HashMap<>(views).entrySet()) {
                    if (entry.getValue() == item) {
                        entry.getKey().onDownloadStateChanged(item, state, value);
                    }
                }
            }
        };
        // Main-thread calls run at once and worker calls are posted, so listeners always run on
        // the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notify.run();
        } else {
            handler.post(notify);
        }
    }

    private int percent(DownloadTask task) {
        long size = task.item.data.size;
        // Multiplies before dividing in long arithmetic, e.g. 3,500,000 of 7,000,000 bytes gives
        // 50; a size of 0 or less gives 0.
        return size <= 0 ? 0 : (int) (100 * task.request.downloadedSize / size);
    }

    /** Goes on from the bytes already on disk when the server answers a range request. */
    private void download(final DownloadTask task) {
        AlbumItem item = task.item;
        File file = task.request.file;
        file.getParentFile().mkdirs();
        long have = file.length();
        // A file larger than the package cannot be a partial copy, so it is deleted and the
        // download starts over.
        if (have > item.data.size) {
            file.delete();
            have = 0;
        }
        boolean ok = false;
        Request.Builder builder = new Request.Builder().url(item.data.url);
        if (have > 0) {
            // Open-ended range from the first missing byte, e.g. 4096 bytes on disk asks for
            // "bytes=4096-".
            builder.addHeader("Range", "bytes=" + have + "-");
        }
        try (Response response = HttpClientProvider.getClient().newCall(builder.build()).execute()) {
            if (response.isSuccessful()) {
                // 206 means the server honoured the range, so the body is appended; any other
                // success code is the whole file, which overwrites the old one with the count
                // reset to 0.
                boolean append = response.code() == 206;
                task.request.downloadedSize = append ? have : 0;
                try (InputStream in = response.body().byteStream();
                     OutputStream out = new FileOutputStream(file, append)) {
                    byte[] buffer = new byte[16 * 1024];
                    int lastPercent = -1;
                    int n;
                    while (!task.cancelled && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        task.request.downloadedSize += n;
                        // Listeners hear only when the whole percent changes, not on every buffer.
                        if (percent(task) != lastPercent) {
                            lastPercent = percent(task);
                            notifyState(item, DownloadListener.DownloadState.Downloading, lastPercent);
                        }
                    }
                }
                // Success needs the read loop to end uncancelled and DataManager.isCounterReached
                // to accept the item; HTTP errors and IOExceptions leave ok false.
                ok = !task.cancelled && DataManager.getInstance().isCounterReached(item);
            }
        } catch (IOException e) {
            Logger.error(TAG, "download " + item.data.url, e);
        }
        // A cancelled task reports nothing more, because stopItem already sent Stopped and cleared
        // current.
        if (task.cancelled) {
            return;
        }
        final boolean downloaded = ok;
        handler.post(new Runnable() {
            @Override
            public void run() {
                tasks.remove(task.item.bookId);
                // current may already hold a newer task, so only this task's own slot is cleared.
                if (current == task) {
                    current = null;
                }
                task.item.setChecked(downloaded);
                notifyState(task.item, downloaded ? DownloadListener.DownloadState.DownloadOk
                        : DownloadListener.DownloadState.DownloadFail, 100);
                // Each finish, success or failure, tries the next pending item; queueItem leaves
                // it queued when downloads are off or storage is short.
                AlbumItem next = getNextItem();
                if (next != null) {
                    queueItem(next);
                }
            }
        });
    }
}
