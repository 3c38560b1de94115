/*
 * Downloads the file for one album item over HTTP into internal storage on a background task, then
 * reports the item back on the main thread. A single lazily created instance owns one OkHttpClient
 * that every download shares. download() starts a DownloadTask: its doInBackground fetches and
 * writes the file, and its onPostExecute hands the result to the caller's callback.
 */
package kr.co.sysavan.bodlebookiap;

import android.os.AsyncTask;

import java.io.IOException;

import kr.co.sysavan.sspatcher.FileHelper2;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

public class ContentDownloader {
    private static ContentDownloader instance;

    /**
     * Creates the instance on the first call. The second check, made under the class lock, keeps
     * two threads that both saw null from each creating one.
     */
    public static ContentDownloader getInstance() {
        if (null == instance) {
            synchronized (ContentDownloader.class){
                if (null == instance) {
                    instance = new ContentDownloader();
                }
            }
        }
        return instance;
    }

    private OkHttpClient httpClient;

    private ContentDownloader() {
        httpClient = new OkHttpClient();
    }

    private class DownloadTask extends AsyncTask<kr.co.sysavan.bodlebookiap.album.AlbumItem, Void, kr.co.sysavan.bodlebookiap.album.AlbumItem> {
        private DownloadCallback callback;
        private DownloadTask(DownloadCallback callback) {
            this.callback = callback;
        }

        @Override
        protected kr.co.sysavan.bodlebookiap.album.AlbumItem doInBackground(kr.co.sysavan.bodlebookiap.album.AlbumItem... args) {
            kr.co.sysavan.bodlebookiap.album.AlbumItem item = args[0];
            // FORCE_NETWORK bypasses any HTTP cache, so each call fetches the file from the
            // server. The request address is the value of getTitle().
            Request request = new Request.Builder().url(item.getTitle()).cacheControl(CacheControl.FORCE_NETWORK).build();
            try (Response response = httpClient.newCall(request).execute()) {
                // Any status other than 200 returns null, so the callback receives null instead of
                // the item, and the downloaded flag is left as it was.
                if (response.code() != 200) return null;
                // The target path is DataManager.relativeKey applied to the same address. writeAll
                // streams the whole body into it, and the sink is closed before the item is marked
                // downloaded.
                try (BufferedSink sink = Okio.buffer(Okio.sink(FileHelper2.getInternalFile(DataManager.relativeKey(item.getTitle()))))) {
                    sink.writeAll(response.body().source());
                }
                item.setDownloaded(true);
            } catch (IOException e) {
                e.printStackTrace();
                // On a network or write failure the item is still returned, flagged as not
                // downloaded.
                item.setDownloaded(false);
            }
            return item;
        }

        @Override
        public void onPostExecute(kr.co.sysavan.bodlebookiap.album.AlbumItem album) {
            // Runs on the main thread; a null callback just drops the result.
            if (null != callback)
                callback.onDownloaded(album);
        }
    }

    public interface DownloadCallback {
        void onDownloaded(kr.co.sysavan.bodlebookiap.album.AlbumItem item);
    }

    public void download(kr.co.sysavan.bodlebookiap.album.AlbumItem item, DownloadCallback callback) {
        new DownloadTask(callback).execute(item);
    }
}
