/*
 * A FrameLayout that shows one album entry: cover image, shade, select mark, download progress,
 * share band and shadow. The integer state picked through setState decides which layers show.
 * Download callbacks move it between STATE_DOWNLOADING and STATE_NORMAL and feed the progress bar.
 * Touches give pressed feedback only in the normal, downloading and ready states. A release
 * becomes a click that goes to one OnAlbumItemClickListener.
 */
package kr.co.sysavan.bodlebookiap.widget.myalbum;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import kr.co.sysavan.bodlebookiap.BookConfig;
import kr.co.sysavan.bodlebookiap.BookConfig.BookMode;
import kr.co.sysavan.bodlebookiap.ContentDownloader.DownloadCallback;
import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.ScreenMetrics;
import kr.co.sysavan.bodlebookiap.ServiceLauncher.DownloadListener;
import kr.co.sysavan.bodlebookiap.ViewScaler;
import kr.co.sysavan.bodlebookiap.album.AlbumItem;
import kr.co.sysavan.halib.SSImgProgressBar;

public class AlbumItemView extends FrameLayout implements DownloadListener, OnClickListener,
		DownloadCallback {
	/**
	 * These values are only compared in setState and onTouchEvent; any other value is shown like
	 * STATE_NORMAL.
	 */
	public static final int STATE_NORMAL = 0;
	public static final int STATE_SELECTED = 1;
	public static final int STATE_PENDING = 2;
	public static final int STATE_DOWNLOADING = 3;
	public static final int STATE_READY = 4;
	public static final int STATE_EMPTY = 5;

	private ImageView itemImage;
	private ImageView shadeImage;
	private ImageView selectMark;
	private SSImgProgressBar progressBar;
	private ImageView shareGiftBand;
	private RelativeLayout downloadLayout;
	private ImageView shadowImage;
	private OnAlbumItemClickListener clickListener;
	private View spinner;
	/**
	 * This is the last value passed to setState; it starts at 0 (STATE_NORMAL) until setState is
	 * called.
	 */
	private int state;
	/**
	 * These options are shared by every instance, so all covers load through the loader's memory
	 * cache.
	 */
	private static com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
			.cacheInMemory(true).build();
	private static com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();

	private static final int DEFAULT_ITEM_SIZE = 175;
	/**
	 * This is computed once, at class initialization, from the mode current then; a later mode
	 * switch does not change it.
	 */
	private static final int DEFAULT_ITEM_HEIGHT = (BookConfig.currentMode == BookMode.SongMode ? 175
			: 214);

	public AlbumItemView(Context context) {
		this(context, null, 0, DEFAULT_ITEM_SIZE, DEFAULT_ITEM_HEIGHT);
	}

	public AlbumItemView(Context context, int width, int height) {
		this(context, null, 0, width, height);
	}

	public AlbumItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0, DEFAULT_ITEM_SIZE, DEFAULT_ITEM_HEIGHT);
	}

	public AlbumItemView(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, DEFAULT_ITEM_SIZE, DEFAULT_ITEM_HEIGHT);
	}

	/**
	 * Children are inflated into an inner wrapLayout of the requested size rather than into this
	 * view. In non-song mode the shadow is raised to 206, and the cover, shade and download layers
	 * to 178, before one scale pass resizes the whole subtree by ScreenMetrics.scaleFactor.
	 */
	public AlbumItemView(Context context, AttributeSet attrs, int defStyle,
			int width, int height) {
		super(context, attrs, defStyle);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width,
				height);
		FrameLayout wrapLayout = new FrameLayout(context);
		wrapLayout.setLayoutParams(lp);

		LayoutInflater.from(context).inflate(R.layout.album_item, wrapLayout,
				true);

		itemImage = wrapLayout.findViewById(R.id.iv_albumitem);
		shadeImage = wrapLayout.findViewById(R.id.iv_icon_shade);
		selectMark = wrapLayout.findViewById(R.id.iv_select_mark);
		progressBar = (SSImgProgressBar) wrapLayout
				.findViewById(R.id.pb_download);
		progressBar.setMax(100);
		shareGiftBand = (ImageView) wrapLayout
				.findViewById(R.id.iv_share_gift_band);
		downloadLayout = (RelativeLayout) wrapLayout
				.findViewById(R.id.rl_download);
		shadowImage = wrapLayout.findViewById(R.id.iv_shadow);
		shadowImage.setImageDrawable(getResources().getDrawable(
				R.drawable.shadow_mybook));
		spinner = wrapLayout.findViewById(R.id.pb_spin);
		// The super call is needed because the public setOnClickListener override throws.
		super.setOnClickListener(this);

		if (BookConfig.currentMode != BookMode.SongMode) {
			RelativeLayout.LayoutParams _lp = (android.widget.RelativeLayout.LayoutParams) shadowImage
					.getLayoutParams();
			_lp.height = 206;
			shadowImage.setLayoutParams(_lp);
			_lp = (android.widget.RelativeLayout.LayoutParams) itemImage
					.getLayoutParams();
			_lp.height = 178;
			itemImage.setLayoutParams(_lp);
			_lp = (android.widget.RelativeLayout.LayoutParams) shadeImage
					.getLayoutParams();
			_lp.height = 178;
			shadeImage.setLayoutParams(_lp);
			_lp = (android.widget.RelativeLayout.LayoutParams) downloadLayout
					.getLayoutParams();
			_lp.height = 178;
			downloadLayout.setLayoutParams(_lp);
		}

		addView(wrapLayout);

		ViewScaler.scaleView(ScreenMetrics.scaleFactor, wrapLayout, true);
	}

	@Override
	public void onDownloaded(AlbumItem mi) {
		setIconImageUri("file://" + mi.getImagePath());
	}

	@Override
	public void onDownloadStateChanged(AlbumItem ai, DownloadListener.DownloadState state, int value) {
		switch (state) {
		case Downloading:
			// The check keeps each progress tick from re-running setState, which would reset every
			// layer; value goes on a bar whose max is 100.
			if (this.state != STATE_DOWNLOADING) {
				setState(STATE_DOWNLOADING);
			}
			setUpdateProgress(value);
			break;
		case DownloadOk:
			setState(STATE_NORMAL);
			break;
		default:
			break;
		}
	}

	/**
	 * The shade and the download layer always switch together.
	 */
	public void setDownloadLayoutVisible(boolean vis) {
		shadeImage.setVisibility(vis ? View.VISIBLE : View.INVISIBLE);
		downloadLayout.setVisibility(vis ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * The shade and the select mark are opposite: showing the mark hides the shade, and hiding the
	 * mark brings the shade back.
	 */
	public void setSelectMarkVisible(boolean vis) {
		shadeImage.setVisibility(vis ? View.INVISIBLE : View.VISIBLE);
		selectMark.setVisibility(vis ? View.VISIBLE : View.INVISIBLE);
	}

	public void setShareBandVisible(boolean vis) {
		shareGiftBand.setVisibility(vis ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void onClick(View v) {
		itemImage.clearColorFilter();
		if (clickListener != null) {
			clickListener.onAlbumItemViewClick(this);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Selected, pending and empty items get the default View touch handling with no tint.
		switch (state) {
		case STATE_NORMAL:
		case STATE_DOWNLOADING:
		case STATE_READY:
			break;
		default:
			return super.onTouchEvent(event);
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Consuming ACTION_DOWN keeps the later events of the gesture coming here; the white
			// tint is the pressed look.
			itemImage.setColorFilter(Color.argb(180, 255, 255, 255));
			return true;
		case MotionEvent.ACTION_CANCEL:
			itemImage.clearColorFilter();
			return true;
		case MotionEvent.ACTION_UP:
			// performClick reaches onClick, which clears the tint and notifies the listener; this
			// case then falls through to return false.
			performClick();
		}
		return false;
	}

	public interface OnAlbumItemClickListener {
		public void setItem(AlbumItem ai);

		public void onAlbumItemViewClick(AlbumItemView albumItemView);
	}

	public void setAlbumItemViewClickListener(OnAlbumItemClickListener listener) {
		this.clickListener = listener;
	}

	/**
	 * Maps 0..255 onto View alpha 0..1; for example, 128 gives about 0.502.
	 */
	public void setIconAlpha(int alpha) {
		itemImage.setAlpha(alpha / 255f);
	}

	public void setIconImageUri(String uri) {
		imageLoader.displayImage(uri, itemImage, imageOptions);
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		throw new UnsupportedOperationException(
				"call setAlbumItemViewClickListener(AlbumItemView.OnAlbumItemClickListener listener) instead");
	}

	public void setShareBandResource(int resId) {
		shareGiftBand.setImageDrawable(getResources().getDrawable(resId));
	}

	/**
	 * Every layer is first reset to a common base: full alpha, no band, shadow shown, spinner
	 * hidden, no mark (so the shade shows) and enabled. Each case then changes only what differs
	 * from that base.
	 */
	public void setState(int state) {
		this.state = state;
		setIconAlpha(255);
		setShareBandVisible(false);
		shadowImage.setVisibility(View.VISIBLE);
		spinner.setVisibility(View.INVISIBLE);
		setSelectMarkVisible(false);
		setEnabled(true);
		switch (state) {
		// The mark hides the shade, and the break then hides the download layer.
		case STATE_SELECTED:
			setSelectMarkVisible(true);
			break;
		case STATE_DOWNLOADING:
			setDownloadLayoutVisible(true);
			spinner.setVisibility(View.VISIBLE);
			return;
		case STATE_PENDING:
			// This keeps the shade shown with no mark, and the break then hides the download
			// layer.
			setSelectMarkVisible(false);
			break;
		case STATE_NORMAL:
		default:
			// This hides both the shade and the download layer, so only the cover and shadow stay.
			setDownloadLayoutVisible(false);
			return;
		case STATE_READY:
			// This matches downloading, but the spinner stays hidden.
			setDownloadLayoutVisible(true);
			spinner.setVisibility(View.INVISIBLE);
			return;
		// The item is disabled, so touches and clicks do nothing; all overlays go, and the mode's
		// empty artwork replaces the cover.
		case STATE_EMPTY:
			setEnabled(false);
			setDownloadLayoutVisible(false);
			shadeImage.setVisibility(View.INVISIBLE);
			shadowImage.setVisibility(View.INVISIBLE);
			itemImage.setImageDrawable(getResources().getDrawable(
					BookConfig.currentMode == BookMode.SongMode ? R.drawable.songalbum_empty
							: R.drawable.talealbum_empty));
			return;
		}
		downloadLayout.setVisibility(View.INVISIBLE);
	}

	public void setUpdateProgress(int progress) {
		progressBar.setProgress(progress);
	}
}
