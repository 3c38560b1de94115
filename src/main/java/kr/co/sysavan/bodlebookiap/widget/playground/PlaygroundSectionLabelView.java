/*
 * A themed frame that shows one section label image fetched by URL. The shared image loader is
 * looked up once, in the constructor, and used for every later setLabelImageUrl call.
 */
package kr.co.sysavan.bodlebookiap.widget.playground;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.ScreenMetrics;
import kr.co.sysavan.bodlebookiap.ThemeResources;
import kr.co.sysavan.bodlebookiap.ViewScaler;

public class PlaygroundSectionLabelView extends FrameLayout {
	private com.nostra13.universalimageloader.core.ImageLoader labelImageLoader;
	private ImageView labelImage;	
	public PlaygroundSectionLabelView(Context context) {
		super(context);
		
		LayoutInflater.from(context).inflate(R.layout.row_playground_section_label, this, true);

		labelImageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
		
		labelImage = findViewById(R.id.label_image);
		
		ThemeResources.getInstance().applyBackgroundColor(this);		
		ViewScaler.scaleView(ScreenMetrics.scaleFactor, this, false);
	}
	/**
	 * This loads with the loader's default display options, so no memory-cache option is set here.
	 */
	public void setLabelImageUrl(String url) {
		labelImageLoader.displayImage(url, labelImage);
	}
}
