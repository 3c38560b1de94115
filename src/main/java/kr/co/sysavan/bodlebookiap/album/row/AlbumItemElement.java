/*
 * Wraps one album item for a row and configures a pooled AlbumItemView from it. It registers the
 * view with the download service, points the reused click listener at the item, loads the icon
 * from disk or starts fetching it, and picks a display state. The holder calls accept, which
 * dispatches to bindAlbumItem, which then calls bind with the next free view and listener.
 */
package kr.co.sysavan.bodlebookiap.album.row;

import kr.co.sysavan.bodlebookiap.ContentDownloader;
import kr.co.sysavan.bodlebookiap.ServiceLauncher;
import kr.co.sysavan.bodlebookiap.SessionState;
import kr.co.sysavan.bodlebookiap.album.AlbumItem;
import kr.co.sysavan.bodlebookiap.album.MyAlbumStore;
import kr.co.sysavan.bodlebookiap.widget.myalbum.AlbumItemView;

public class AlbumItemElement implements Element
{
    private AlbumItem item;

    public AlbumItemElement(AlbumItem item) {
        this.item = item;
    }

    @Override
    public void accept(RowAdapter.RowViewHolder holder) {
        holder.bindAlbumItem(this);
    }

    public void bind(AlbumItemView view, ServiceLauncher downloadManager, AlbumItemView.OnAlbumItemClickListener listener) {
        downloadManager.attachView(view, item);

        listener.setItem(item);
        view.setAlbumItemViewClickListener(listener);

        // Downloaded items load their icon straight from the local image path as a file URI; the
        // others hand the view to ContentDownloader to fill in.
        if (item.isDownloaded())
        {
            view.setIconImageUri("file://" + item.getImagePath());
        } else
        {
            ContentDownloader.getInstance().download(item, view);
        }

        int state;

        // An active session shows selection (selected or pending) and takes priority over checked or
        // download state.
        if (SessionState.getInstance().getActive()) {
            state = MyAlbumStore.isSelected(item.bookId) ? AlbumItemView.STATE_SELECTED : AlbumItemView.STATE_PENDING;
        } else if (item.isChecked()) {
            state = AlbumItemView.STATE_NORMAL;
        } else {
            view.setState(AlbumItemView.STATE_READY);

            long contentSize = item.data.size;
            ServiceLauncher.DownloadTask status = ServiceLauncher.getInstance().getTask(Integer.valueOf(item.bookId));
            if (status != null) {
                // Progress is downloaded bytes over item.data.size as a whole percent, e.g. 512 of
                // 2048 bytes gives 25.
                int percent = (int)(100.0f * ((float)status.request.getDownloadedSize() / (float)contentSize));
                view.setUpdateProgress(percent);
            }

            // Only the item that is currently downloading gets the downloading state
            if (downloadManager.getDownloadingItem() != item)
                return;

            state = AlbumItemView.STATE_DOWNLOADING;
        }

        view.setState(state);
    }
}
