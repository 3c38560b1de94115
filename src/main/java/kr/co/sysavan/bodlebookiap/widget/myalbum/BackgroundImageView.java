/*
 * A 175-unit square ImageView, scaled by the screen factor, inside a frame, filled from a URI by
 * the shared image loader.
 */
package kr.co.sysavan.bodlebookiap.widget.myalbum;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

import kr.co.sysavan.bodlebookiap.ScreenMetrics;
import kr.co.sysavan.bodlebookiap.ViewScaler;

public class BackgroundImageView extends FrameLayout {
	private ImageView imageView;
	private static final int DEFAULT_SIZE = 175;
	public BackgroundImageView(Context context) {
		super(context);

		imageView = new ImageView(context);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				DEFAULT_SIZE, DEFAULT_SIZE);
		imageView.setLayoutParams(lp);
		addView(imageView);
		
		ViewScaler.scaleView(ScreenMetrics.scaleFactor, imageView, true);
	}
	/**
	 * No display options are passed, so the loader's defaults apply.
	 */
	public void setBackgroundUri(String uri) {
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(uri, imageView);
	}
	public void setIconPadding(int[] padding) {
		imageView.setPadding(padding[0], padding[1], padding[2], padding[3]);
	}
	/**
	 * Both padding setters take left, top, right and bottom from indexes 0 to 3, so the array
	 * needs at least four entries. They pad the inner image, not this frame.
	 */
	public void setPadding(int[] padding) {
		imageView.setPadding(padding[0], padding[1], padding[2], padding[3]);
	}
	
}
