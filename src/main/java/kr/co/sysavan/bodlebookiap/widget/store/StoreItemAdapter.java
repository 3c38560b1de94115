/*
 * Supplies the horizontal thumbnail list of AlbumItem entries and tracks the selected position,
 * which PreviewItemDecoration reads to place its icon. Downloaded items load their image from
 * local storage. Other items go to ContentDownloader with a per-position ReloadCallback, which
 * rebinds the row once the download reports back. Clicks notify the SelectionListener and move the
 * selection. setItems must receive a non-null list before binding, since it also sizes the
 * callback array.
 */
package kr.co.sysavan.bodlebookiap.widget.store;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import com.nostra13.universalimageloader.core.ImageLoader;

import kr.co.sysavan.bodlebookiap.BookConfig;
import kr.co.sysavan.bodlebookiap.ContentDownloader;
import kr.co.sysavan.bodlebookiap.ScreenMetrics;
import kr.co.sysavan.bodlebookiap.ViewScaler;
import kr.co.sysavan.bodlebookiap.album.AlbumItem;

public class StoreItemAdapter extends RecyclerView.Adapter<StoreItemAdapter.ItemViewHolder> {
    /**
     * There is one slot per item position. setItems replaces the whole array, so callbacks created
     * for an older list no longer match any slot.
     */
    private ContentDownloader.DownloadCallback[] callbacks;
    private List<AlbumItem> items;

    public interface SelectionListener {
        void onItemSelected(AlbumItem item);
    }
    private SelectionListener listener;

    private int selectedPosition = 0;

    private class ReloadCallback implements ContentDownloader.DownloadCallback {
        private int position;
        private ReloadCallback(int pos) {
            position = pos;
        }
        @Override
        public void onDownloaded(AlbumItem item) {
            // A callback from before the last setItems no longer owns its slot.
            if (position >= callbacks.length || callbacks[position] != this) {
                return;
            }
            // Clearing the slot first means that if this position is bound again while its item
            // still isn't downloaded, a new callback is made.
            callbacks[position] = null;
            StoreItemAdapter.this.notifyItemChanged(position);
        }
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public ItemClickListener clickListener;

        public ItemViewHolder(View v) {
            super(v);
            RelativeLayout layout = (RelativeLayout)v;
            this.imageView = new ImageView(v.getContext());
            this.imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            // Thumbnails are 249 square in song mode and 203 wide by 249 high otherwise. The
            // layout is then passed to ViewScaler.scaleView with previewScale.
            int w = BookConfig.currentMode == BookConfig.BookMode.SongMode ? 249 : 203;
            layout.addView(this.imageView, new RelativeLayout.LayoutParams(w, 249));
            ViewScaler.scaleView(ScreenMetrics.previewScale, layout, true);
        }
    }

    private class ItemClickListener implements View.OnClickListener {
        private ItemViewHolder holder;
        public AlbumItem item;

        private ItemClickListener(ItemViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onClick(View view) {
            // The listener receives the item bound to this holder at click time. The selection
            // then moves to the holder's current adapter position, and that row is redrawn.
            if (listener != null) {
                listener.onItemSelected(this.item);
            }
            selectedPosition = this.holder.getAdapterPosition();
            StoreItemAdapter.this.notifyItemChanged(selectedPosition);
        }
    }

    @Override
    public int getItemCount() {
        return this.items == null ? 0 : items.size();
    }

    public void setItems(List<AlbumItem> items) {
        this.items = items;
        this.callbacks = new ContentDownloader.DownloadCallback[this.items.size()];

        this.notifyDataSetChanged();
    }

    public void setSelectionListener(SelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder vh, int position) {
        AlbumItem item = items.get(position);
        vh.clickListener.item = item;

        if (item.isDownloaded()) {
            ImageLoader.getInstance().displayImage("file://" + item.getImagePath(), vh.imageView);
        } else {
            // The same callback object is reused for repeated binds of a position until it fires.
            if (callbacks[position] == null) {
                callbacks[position] = new ReloadCallback(position);
            }
            ContentDownloader.getInstance().download(item, callbacks[position]);
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vh.imageView.getLayoutParams();
        // Only the last item gets a trailing margin of 27 scaled; for example, previewScale 0.8
        // gives 21 px. Every other bind writes 0, so a recycled holder drops a margin left over
        // from the last position.
        int rightMargin = 0;
        if (position == this.getItemCount() - 1) {
            params.rightMargin = 27;
            rightMargin = (int)(params.rightMargin * ScreenMetrics.previewScale);
        }
        params.rightMargin = rightMargin;
        vh.imageView.setLayoutParams(params);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RelativeLayout layout = new RelativeLayout(parent.getContext());
        ItemViewHolder vh = new ItemViewHolder(layout);
        // The click listener is attached once per holder, and onBindViewHolder swaps its item on
        // every bind.
        vh.clickListener = new ItemClickListener(vh);
        layout.setOnClickListener(vh.clickListener);
        return vh;
    }

    /**
     * Only stores the position and notifies nothing, so the icon moves on the list's next redraw.
     */
    public void setSelected(int position) {
        this.selectedPosition = position;
    }

    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    public AlbumItem getItem(int position) {
        if (position >= 0 && position < this.items.size()) {
            return this.items.get(position);
        }

        return null;
    }
}
