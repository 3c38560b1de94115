/*
 * Adapter delegate for album rows. Each holder wraps an ItemsRowView, and binding an ElementGroup
 * clears the row and lets each element call back the holder method for its type, which configures
 * a view and appends it. Album and gift slots draw from fixed pools of five AlbumItemViews and
 * five click listeners, built once per holder and handed out by indexes that bindGroup resets. The
 * three buttons and the image view are created on first use and then kept. Select mode is a static
 * flag read from SessionState on each bind and shared by all holders.
 */
package kr.co.sysavan.bodlebookiap.album.row;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.EventBus;

import kr.co.sysavan.bodlebookiap.ClickChangeImageView;
import kr.co.sysavan.bodlebookiap.DataManager;
import kr.co.sysavan.bodlebookiap.Prefs;
import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.ServiceLauncher;
import kr.co.sysavan.bodlebookiap.SessionState;
import kr.co.sysavan.bodlebookiap.album.AlbumItem;
import kr.co.sysavan.bodlebookiap.album.AlbumPlayer;
import kr.co.sysavan.bodlebookiap.album.MyAlbumStore;
import kr.co.sysavan.bodlebookiap.widget.AdapterDelegate;
import kr.co.sysavan.bodlebookiap.widget.ItemsRowView;
import kr.co.sysavan.bodlebookiap.widget.ListItem;
import kr.co.sysavan.bodlebookiap.widget.myalbum.AddSongsButton;
import kr.co.sysavan.bodlebookiap.widget.myalbum.AlbumItemView;
import kr.co.sysavan.bodlebookiap.widget.myalbum.BackgroundImageView;
import kr.co.sysavan.bodlebookiap.widget.myalbum.PlaySongButton;
import kr.co.sysavan.bodlebookiap.widget.myalbum.SelectSongsButton;
import kr.co.sysavan.sspatcher.PatchManager.NetworkType;

public class RowAdapter implements AdapterDelegate {
    /**
     * Size of each holder's view and listener pools; it matches ElementGroup's five-element cap,
     * so one bind never runs past the arrays.
     */
    private static final int MAX_ITEMS = 5;

    @Override
    public RowAdapter.RowViewHolder createViewHolder(ViewGroup parent, int viewType) {
        ItemsRowView rowView = new ItemsRowView(parent.getContext());

        return new RowViewHolder(rowView);
    }

    @Override
    public void recycleViewHolder(RecyclerView.ViewHolder holder) {
        // The cast means only RowViewHolder instances made by createViewHolder may be passed here.
        RowAdapter.RowViewHolder rowViewHolder = (RowAdapter.RowViewHolder) holder;

        rowViewHolder.recycle();
    }

    @Override
    public void bindViewHolder(ListItem data, RecyclerView.ViewHolder holder) {
        RowAdapter.RowViewHolder rowViewHolder = (RowAdapter.RowViewHolder) holder;
        // Data bound through this delegate must be an ElementGroup; any other ListItem type fails
        // the cast.
        ElementGroup elementGroup = (ElementGroup) data;

        rowViewHolder.bindGroup(elementGroup);
    }

    public static class RowViewHolder extends RecyclerView.ViewHolder {
        /**
         * Shared by all holders and passed to AlbumItemElement.bind to attach views and report the
         * current download.
         */
        private static ServiceLauncher downloadManager = ServiceLauncher.getInstance();

        /**
         * Static, so the value read in the latest bindGroup applies to every holder's buttons
         * until the next bind.
         */
        private static boolean selectMode;
        private ItemsRowView rowView;
        private AddSongsButton albumInfoView;
        private PlaySongButton albumTitleView;
        private SelectSongsButton albumCoverView;

        private ClickChangeImageView clickImageView;

        /**
         * Next free slot in albumItemViews; bindAlbumItem, bindAlpha and bindGiftItem advance it,
         * and bindGroup resets it to 0.
         */
        private int itemIndex;
        private AlbumItemView[] albumItemViews;
        private AlbumItemClickListener[] clickListeners;

        private int frameIndex;
        private BackgroundImageView[] frames;

        public RowViewHolder(View itemView) {
            super(itemView);

            frameIndex = 0;
            frames = new BackgroundImageView[2];

            itemIndex = 0;
            albumItemViews = new AlbumItemView[MAX_ITEMS];
            listenerIndex = 0;
            clickListeners = new AlbumItemClickListener[MAX_ITEMS];

            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            itemView.setLayoutParams(params);
            rowView = (ItemsRowView) itemView;

            downloadManager = ServiceLauncher.getInstance();

            Context context = itemView.getContext();
            // The pools are filled once here, so binding never allocates album views or listeners.
            for (int i = 0; i < MAX_ITEMS; i++) {
                albumItemViews[i] = new AlbumItemView(context);
                clickListeners[i] = new AlbumItemClickListener();
            }

            frames[0] = new BackgroundImageView(context);
            frames[1] = new BackgroundImageView(context);
        }

        private AlbumItemView nextAlbumItemView() {
            return albumItemViews[itemIndex++];
        }

        /**
         * Next free slot in clickListeners. Only bindAlbumItem advances it, so album items get
         * listeners 0, 1, 2 in row order while alpha and gift slots take none.
         */
        private int listenerIndex;

        private AlbumItemClickListener nextClickListener() {
            return clickListeners[listenerIndex++];
        }

        private BackgroundImageView nextFrame() {
            return frames[frameIndex++];
        }

        /**
         * Calls detachView on every pooled view, whether or not the last bind used it, before the
         * holder is reused for other rows.
         */
        public void recycle() {
            for (AlbumItemView itemView : albumItemViews) {
                ServiceLauncher.getInstance().detachView(itemView);
            }

        }

        public void bindInfoView(ClickListenerItem clickListenerItem) {
            if (albumInfoView == null) {
                albumInfoView = new AddSongsButton(rowView.getContext());
            }
            albumInfoView.setSelectMode(selectMode);
            // Once every item is bought the button gets its disabled icon; otherwise the icon is
            // left as it is.
            if (DataManager.getInstance().isAllBought())
                albumInfoView.setDisabledIcon();
            clickListenerItem.bind(albumInfoView);
            rowView.addItem(albumInfoView);
        }

        public void bindAlbumItem(AlbumItemElement albumItem) {
            AlbumItemView albumItemView = nextAlbumItemView();
            // Each album item takes the next pooled listener, which bind points at that item.
            albumItem.bind(albumItemView, downloadManager, nextClickListener());
            rowView.addItem(albumItemView);
        }

        public void bindGroup(ElementGroup elementGroup) {
            if (elementGroup == null)
                return;

            // Items are cleared before the indexes restart at 0, so the same pooled views can be
            // added again for the new group.
            rowView.clearItems();

            itemIndex = frameIndex = listenerIndex = 0;

            // Read before dispatch so every button bound in this row shows the same mode.
            selectMode = SessionState.getInstance().getActive();

            elementGroup.accept(this);
        }

        public void bindImage(ImageElement imageElement) {
            // The image view is built and sized only on the first image bind; later binds add the
            // same view again without calling imageElement.bind.
            if (clickImageView == null) {
                clickImageView = new ClickChangeImageView(rowView.getContext());
                imageElement.bind(clickImageView);
            }

            rowView.addItem(clickImageView);
        }

        public void bindAlpha(AlphaElement alphaElement) {
            AlbumItemView albumItemView = nextAlbumItemView();
            // The empty state marks a placeholder slot that only shows a faded icon.
            albumItemView.setState(AlbumItemView.STATE_EMPTY);
            albumItemView.setIconAlpha(alphaElement.getAlpha());
            rowView.addItem(albumItemView);
        }

        public void bindTitle(ClickElement clickElement) {
            // Like the other buttons, it is created once per holder, and each bind refreshes only
            // its mode and listener.
            if (albumTitleView == null) {
                albumTitleView = new PlaySongButton(rowView.getContext());
            }

            albumTitleView.setSelectMode(selectMode);
            clickElement.bind(albumTitleView);
            rowView.addItem(albumTitleView);
        }

        public void bindCoverWithLongClick(ClickLongClickElement clickLongClickElement) {
            if (albumCoverView == null) {
                albumCoverView = new SelectSongsButton(rowView.getContext());
            }

            albumCoverView.setSelectMode(selectMode);
            clickLongClickElement.bindClick(albumCoverView);
            clickLongClickElement.bindLongClick(albumCoverView);
            rowView.addItem(albumCoverView);
        }

        public void bindGiftItem(GiftItemElement giftItemElement) {
            AlbumItemView albumItemView = nextAlbumItemView();
            giftItemElement.bind(albumItemView);
            rowView.addItem(albumItemView);
        }

        private static class AlbumItemClickListener
                implements AlbumItemView.OnAlbumItemClickListener {
            /**
             * Set on each bind through setItem; it is null until then, and clicks do nothing in
             * that case.
             */
            private AlbumItem item;

            @Override
            public void setItem(AlbumItem item) {
                this.item = item;
            }

            @Override
            public void onAlbumItemViewClick(final AlbumItemView view) {
                if (item == null) {
                    return;
                }

                // During a session a tap toggles selection, and isSelected holds the new state.
                // For example, an unselected book becomes selected, shows STATE_SELECTED and is
                // added to MyAlbumStore.
                if (SessionState.getInstance().getActive()) {
                    int bookId = item.bookId;
                    boolean isSelected = !MyAlbumStore.isSelected(bookId);
                    view.setState(isSelected ? AlbumItemView.STATE_SELECTED : AlbumItemView.STATE_PENDING);
                    if (isSelected) {
                        MyAlbumStore.select(bookId);
                    } else {
                        MyAlbumStore.deselect(bookId);
                    }
                } else {
                    // Outside a session, a tap on an unchecked item controls downloading, while a
                    // tap on a checked item falls through to single playback.
                    if (!item.isChecked()) {
                        final ServiceLauncher launcher = ServiceLauncher.getInstance();
                        AlbumItem downloadingItem = launcher.getDownloadingItem();
                        // Any running download is paused first, even before the 3G prompt, so
                        // cancelling that prompt leaves the earlier download paused.
                        if (downloadingItem != null) {
                            launcher.pauseDownload(downloadingItem);
                        }

                        int state;
                        // Tapping the downloading item only pauses it and shows the ready state.
                        if (downloadingItem == item) {
                            Toast.makeText(view.getContext(), R.string.download_data_hold,
                                    Toast.LENGTH_SHORT).show();
                            state = AlbumItemView.STATE_READY;
                        } else {
                            // Ask before downloading over a 3G connection
                            if (Prefs.getNetworkType() == NetworkType.ThreeG) {
                                // The dialog does not block, so the method returns at once. The
                                // confirm handler later checks canStartDownload, starts the
                                // download and sets the view's state itself.
                                new AlertDialog.Builder(view.getContext())
                                        .setMessage(R.string.threeg_download_alert)
                                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (launcher.canStartDownload(item)) {
                                                    launcher.startDownload(item);
                                                    Toast.makeText(view.getContext(), R.string.download_data, Toast.LENGTH_SHORT).show();
                                                    view.setState(AlbumItemView.STATE_DOWNLOADING);
                                                }
                                            }
                                        })
                                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                                return;
                            }

                            // When canStartDownload refuses, the view keeps its current state and
                            // no toast is shown.
                            if (!launcher.canStartDownload(item))
                                return;
                            launcher.startDownload(item);
                            Toast.makeText(view.getContext(), R.string.download_data, Toast.LENGTH_SHORT).show();
                            state = AlbumItemView.STATE_DOWNLOADING;
                        }
                        view.setState(state);
                        return;
                    }

                    // Checked items are played alone by posting a SinglePlayEvent on the default
                    // EventBus for a subscriber to handle.
                    AlbumPlayer.SinglePlayEvent singlePlayEvent =
                            new AlbumPlayer.SinglePlayEvent(view.getContext(), item);
                    EventBus.getDefault().post(singlePlayEvent);
                }
            }
        }
    }
}
