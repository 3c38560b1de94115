/*
 * Shows a shared or gifted song in a pooled AlbumItemView. It looks up the album item by the
 * gift's id, loads its icon from disk or starts fetching it, and fixes the state to normal. It
 * then overlays a share band chosen from the gift type and the current book mode. The holder
 * reaches bind through bindGiftItem.
 */
package kr.co.sysavan.bodlebookiap.album.row;

import kr.co.sysavan.bodlebookiap.BookConfig;
import kr.co.sysavan.bodlebookiap.BookConfig.BookMode;
import kr.co.sysavan.bodlebookiap.ContentDownloader;
import kr.co.sysavan.bodlebookiap.DataManager;
import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.album.AlbumItem;
import kr.co.sysavan.bodlebookiap.sharegift.ShareGiftManager.GiftEvent;
import kr.co.sysavan.bodlebookiap.sharegift.ShareGiftManager.GiftType;
import kr.co.sysavan.bodlebookiap.widget.myalbum.AlbumItemView;

public class GiftItemElement implements Element
{
    private GiftEvent gift;
    private AlbumItemView.OnAlbumItemClickListener listener;

    public GiftItemElement(GiftEvent gift, AlbumItemView.OnAlbumItemClickListener listener) {
        this.gift = gift;
        this.listener = listener;
    }

    @Override
    public void accept(RowAdapter.RowViewHolder holder) {
        holder.bindGiftItem(this);
    }

    public void bind(AlbumItemView albumItemView) {
        albumItemView.setAlbumItemViewClickListener(listener);

        DataManager dataManager = DataManager.getInstance();
        // The gift's albumItemId must name an item DataManager knows, because the result is used
        // without a check.
        AlbumItem albumItem = dataManager.findSong(gift.albumItemId);
        if (albumItem.isDownloaded()) {
            String image = albumItem.getImagePath();
            albumItemView.setIconImageUri("file://" + image);

        } else {
            ContentDownloader.getInstance().download(albumItem, albumItemView);
        }

        // Gift items always show the normal state, like checked songs.
        albumItemView.setState(AlbumItemView.STATE_NORMAL);

        // Zero stays for any gift type other than KakaoLink and TextShare, and the band is still
        // made visible. Song mode picks the song artwork; any other mode picks the story artwork.
        int resId = 0;
        GiftType giftType = gift.type;
        if (giftType == GiftType.KakaoLink) {
            resId = BookConfig.currentMode == BookMode.SongMode ?
                    R.drawable.kakaotalk_gift_song : R.drawable.kakaotalk_gift_story;
        } else if (giftType == GiftType.TextShare) {
            resId = BookConfig.currentMode == BookMode.SongMode ?
                    R.drawable.share_gift_song : R.drawable.share_gift_story;
        }

        albumItemView.setShareBandResource(resId);
        albumItemView.setShareBandVisible(true);
    }
}
