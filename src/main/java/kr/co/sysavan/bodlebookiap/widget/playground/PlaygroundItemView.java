/*
 * One playground app tile: icon, background, name, four badges, and a download button whose
 * rotation animations come from an AnimationCycler. reset puts the tile back to a blank
 * placeholder. setDownloadState shows or hides the download button, and start times are spread out
 * through a delay that every tile shares. The same image loader and memory-cached options are
 * shared by all tiles.
 */
package kr.co.sysavan.bodlebookiap.widget.playground;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Random;

import kr.co.sysavan.bodlebookiap.AnimationCycler;
import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.ScreenMetrics;
import kr.co.sysavan.bodlebookiap.ViewScaler;

public class PlaygroundItemView extends FrameLayout {
	private ImageView iconBgView;
	private ImageView iconView;
	private ImageView appDownButton;
	private ImageView appDownBgView;
	private TextView itemText;
	private View newBadge;
	private View eventBadge;
	private View bestBadge;
	private View readyBadge;
	
	/**
	 * This is static, so each setDownloadState(true) on any tile moves the next tile's start
	 * later.
	 */
	private static long retryDelayMillis = 100;
	private static com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().cacheInMemory(true).build();
	private static com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
	public PlaygroundItemView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.playground_item_view, this, true);
		
		iconBgView = findViewById(R.id.iv_pg_itemicon_bg);
		iconView = findViewById(R.id.iv_pg_itemicon);
		appDownButton = findViewById(R.id.iv_pg_appdown_btn);
		appDownBgView = findViewById(R.id.iv_pg_appdown_bg);
		itemText = findViewById(R.id.tv_pg_itemtext);
		
		newBadge = findViewById(R.id.iv_pg_app_new_btn);
		eventBadge = findViewById(R.id.iv_pg_app_event_btn);
		bestBadge = findViewById(R.id.iv_pg_app_best_btn);
		readyBadge = findViewById(R.id.iv_pg_app_ready_btn);
		
		// The three rotations play on the download button. The random value from 2000 to 3999 is
		// set per tile, so tiles do not pulse in step.
		animationCycler = new AnimationCycler(appDownButton);
		animationCycler.addAnimation(AnimationUtils.loadAnimation(context, R.anim.pg_appdown_rotate_1));
		animationCycler.addAnimation(AnimationUtils.loadAnimation(context, R.anim.pg_appdown_rotate_2));
		animationCycler.addAnimation(AnimationUtils.loadAnimation(context, R.anim.pg_appdown_rotate_3));
		animationCycler.setDelay(new Random().nextInt(2000) + 2000);
		ViewScaler.scaleView(ScreenMetrics.scaleFactor, this, false);
	}
	public void reset() {
		// This shows the empty-icon placeholder through the loader's drawable URI scheme.
		imageLoader.displayImage("drawable://"+R.drawable.pg_app_icon_empty, iconBgView);
		iconView.setVisibility(View.INVISIBLE);
		animationCycler.stop();
		
		setAppName("");
		setNewVisible(false);
		setEventVisible(false);
		setBestVisible(false);
		setReadyVisible(false);
		// This also stops the cycler and removes any pending start.
		setDownloadState(false);
	}
	public void setBestVisible(boolean vis) {
		bestBadge.setVisibility(vis ? View.VISIBLE : View.INVISIBLE);
	}
	public void setReadyVisible(boolean vis) {
		readyBadge.setVisibility(vis ? View.VISIBLE : View.INVISIBLE);
	}
	public void setEventVisible(boolean vis) {
		eventBadge.setVisibility(vis ? View.VISIBLE : View.INVISIBLE);
	}
	public void setIconVisible(boolean vis) {
		iconView.setVisibility(vis ? View.VISIBLE : View.INVISIBLE);
	}
	private AnimationCycler animationCycler;
	/**
	 * Passing false removes a pending start and stops the cycler, so a hidden button does not keep
	 * animating.
	 */
	public void setDownloadState(boolean flag) {
		appDownBgView.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
		appDownButton.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
		if (!flag) {
			removeCallbacks(hideAction);
			animationCycler.stop();
		}
		else {
			// staggers the animation start across items
			postDelayed(hideAction, retryDelayMillis);
			retryDelayMillis += 500;
			if (retryDelayMillis > 3000) {
				retryDelayMillis = 100;
			}
		}		
	}
	/**
	 * Starts the cycler once the staggered delay has passed.
	 */
	private Runnable hideAction = new Runnable() {

		@Override
		public void run() {
			animationCycler.start();
		}
	};
	public void setNewVisible(boolean vis) {
		newBadge.setVisibility(vis ? View.VISIBLE : View.INVISIBLE);
	}
	public void setAppName(String name) {
		itemText.setText(name);
	}
	public void setBackgroundImage(String iconBgUrl) {
		// A null URL falls back to the bundled download background drawable.
		if (iconBgUrl == null)
			iconBgUrl = "drawable://"+R.drawable.pg_app_appdown_bg;
		imageLoader.displayImage(iconBgUrl, iconBgView,
				imageOptions);		
	}
	public void setIconImage(String iconUrl) {
		// The icon is made visible before the load finishes, because reset hid it.
		iconView.setVisibility(View.VISIBLE);
		imageLoader.displayImage(iconUrl, iconView,
				imageOptions);
	}
}
