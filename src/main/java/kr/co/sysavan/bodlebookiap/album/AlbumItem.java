/*
 * Builds one album entry from a book JSON object. It reads the book id and the cover and data
 * download descriptors, and points the cover path at an internal file. The entry counts as
 * downloaded when that file's length matches the cover's declared size. The checked flag starts
 * from DataManager's counter check on this item. Any exception while parsing is logged, and the
 * fields after the failing step keep their defaults.
 */
package kr.co.sysavan.bodlebookiap.album;

import java.io.File;

import kr.co.sysavan.bodlebookiap.DataManager;
import kr.co.sysavan.bodlebookiap.DataModels;
import kr.co.sysavan.sspatcher.FileHelper2;
import kr.co.sysavan.sspatcher.Logger;

import org.json.JSONObject;

public class AlbumItem {
    private static final String TAG = "AlbumItem";
    private DataModels.DownloadItem cover;
    public DataModels.DownloadItem data;
    public int bookId;
    private boolean downloaded = false;
    private boolean checked = false;

    public String getImagePath() {
        return cover.localPath;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getTitle() {
        return cover.url;
    }

    public AlbumItem(JSONObject book) {
        try {
            bookId = book.getInt("book_id");

            cover = DataModels.DownloadItem.fromJson(book.getJSONObject("book_img"));
            // 없을 수도 있다... 파일이 없으면 크기가 0일테니까...
            cover.localPath = FileHelper2.getInternalFile(cover.localPath).getAbsolutePath();
            // A missing file reports length 0, so a cover without a file counts as downloaded only
            // when its declared size is also 0.
            downloaded = new File(cover.localPath).length() == cover.size;

            data = DataModels.DownloadItem.fromJson(book.getJSONObject("book_data"));

            checked = DataManager.getInstance().isCounterReached(this);
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isDownloaded() {
        return downloaded;
    }
}
