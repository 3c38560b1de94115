/*
 * An album cell for song mode that inflates its layout straight into itself at 175 by 175. It
 * exposes setters for the cover URI, download progress, share band and an empty look. It keeps no
 * state of its own: callers drive each layer directly.
 */
package kr.co.sysavan.bodlebookiap.widget.myalbum;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.halib.SSImgProgressBar;

public class SongAlbumItemView extends RelativeLayout {
	private ImageView itemImage;
	private ImageView selectMark;
	private SSImgProgressBar progressBar;
	private ImageView shareGiftBand;
	private RelativeLayout downloadLayout;
	private ImageView shadowImage;
	

	public SongAlbumItemView(Context context) {
		this(context, null);
	}

	public SongAlbumItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SongAlbumItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// These params are given to this view itself; a parent that adds it with other params
		// replaces them.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(175, 175);
		setLayoutParams(lp);
		
		LayoutInflater.from(context).inflate(R.layout.album_item_song, this, true);

		itemImage = findViewById(R.id.iv_albumitem);
		selectMark = findViewById(R.id.iv_select_mark);
		progressBar = findViewById(R.id.pb_download);
		shareGiftBand = findViewById(R.id.iv_share_gift_band);
		downloadLayout = findViewById(R.id.rl_download);
		shadowImage = findViewById(R.id.iv_shadow);
		shadowImage.setImageDrawable(getResources().getDrawable(R.drawable.shadow_mybook));
	}
	/**
	 * This hides only the band and the download layer, leaving the mark, shadow and cover as they
	 * are.
	 */
	private void hideDownloadUi() {
		shareGiftBand.setVisibility(View.INVISIBLE);
		downloadLayout.setVisibility(View.INVISIBLE);
	}
	public void setDownloadLayoutVisible(boolean vis) {
		downloadLayout.setVisibility(vis ? View.VISIBLE : View.INVISIBLE);
	}

	public void setShareBandVisible(boolean vis) {
		shareGiftBand.setVisibility(vis ? View.VISIBLE : View.INVISIBLE);
	}
	/**
	 * alpha is a View alpha from 0 to 1, unlike AlbumItemView's 0..255 scale. Every overlay is
	 * hidden and the song-mode empty artwork is shown.
	 */
	public void setEmpty(float alpha) {
		selectMark.setVisibility(View.INVISIBLE);
		downloadLayout.setVisibility(View.INVISIBLE);
		setShareBandVisible(false);
		shadowImage.setVisibility(View.INVISIBLE);
		itemImage.setAlpha(alpha);
		itemImage.setImageDrawable(getResources().getDrawable(R.drawable.songalbum_empty));
	}
	/**
	 * This loads with the loader's default options, with no in-memory cache option set here.
	 */
	public void setIconImage(String uri) {
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(uri, itemImage);
	}
	/**
	 * The constructor sets no max, so progress values are read against whatever max is set here.
	 */
	public void setProgressMax(int max) {
		progressBar.setMax(max);
	}
	public void setShareBandResource(int resId) {
		shareGiftBand.setImageDrawable(getResources().getDrawable(resId));
	}
	public void setUpdateProgress(int progress) {
		progressBar.setProgress(progress);
	}

}
