/*
 * Draws the banner row as two overlapping images on a solid background color. Their sizes come
 * from ScreenMetrics.scale and ThemeResources dimensions.
 */
package kr.co.sysavan.bodlebookiap.widget;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import kr.co.sysavan.bodlebookiap.ScreenMetrics;
import kr.co.sysavan.bodlebookiap.ThemeResources;

public class BannerLayout extends RelativeLayout {
    public BannerLayout(Context context) {
        super(context);
        ImageView background = new ImageView(context);
        // Width is 1024 design units scaled. With scale 0.5 and a bottom height of 200, the image
        // is 512 by 100 pixels.
        background.setLayoutParams(new LayoutParams((int) (1024 * ScreenMetrics.scale),
                (int) (ScreenMetrics.scale * ThemeResources.getInstance().getBottomHeight())));
        ThemeResources.getInstance().applyBackgroundColor(background);
        addView(background);

        ImageView pad = new ImageView(context);
        pad.setScaleType(ImageView.ScaleType.FIT_XY);
        // No layout rules are set, so the pad and the background both sit at the top-left, with
        // the pad drawn over the background.
        pad.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                (int) (ScreenMetrics.scale * ThemeResources.getInstance().getOffset())));
        ThemeResources.getInstance().loadBottomPad(pad);
        addView(pad);

        setBackgroundColor(Color.argb(0xFF, 200, 210, 35));
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }
}
