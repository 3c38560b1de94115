/*
 * Builds a store row with a full-width background strip and a dark-gray text label layered over it
 * in a RelativeLayout. The strip is loaded through Universal Image Loader. The constructor creates
 * both children, and setAlignedText later fills the label and pins it to the left or right edge by
 * rewriting its layout rules.
 */
package kr.co.sysavan.bodlebookiap.widget.store;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.ScreenMetrics;
import kr.co.sysavan.bodlebookiap.ThemeResources;
import kr.co.sysavan.bodlebookiap.ViewScaler;

public class AlignedTextView extends RelativeLayout {
    public static final int ALIGN_START = 0;
    public static final int ALIGN_END = 1;

    private TextView textView;

    public AlignedTextView(Context context) {
        super(context);
        ThemeResources res = ThemeResources.getInstance();
        res.applyBackgroundColor(this);

        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // -1 is MATCH_PARENT, so the strip spans the row's width. Its fixed height of 45 and the
        // label's 24 px text size are both handed to ViewScaler.scaleView with
        // ScreenMetrics.uiScale.
        RelativeLayout.LayoutParams params = new LayoutParams(-1, 45);
        imageView.setLayoutParams(params);
        ViewScaler.scaleView(ScreenMetrics.uiScale, imageView, true);
        addView(imageView);

        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.displayImage("drawable://" + R.drawable.menu_bg_middle_pad, imageView);

        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24);
        textView.setTextColor(Color.DKGRAY);
        ViewScaler.scaleView(ScreenMetrics.uiScale, textView, true);
        params = new LayoutParams(-2, -2);
        textView.setLayoutParams(params);
        addView(textView);
    }

    /**
     * Each branch clears the opposite parent-edge rule (subject 0) and its margin, so a row
     * realigned from start to end, or back, stays pinned to one edge only. The 80 margin scales
     * with uiScale; for example, uiScale 1.5 gives 120 px. An align value other than ALIGN_START
     * or ALIGN_END changes only the text and keeps the previous placement.
     */
    public void setAlignedText(String text, int align) {
        textView.setText(text);
        RelativeLayout.LayoutParams params = (LayoutParams) textView.getLayoutParams();
        if (align == ALIGN_START) {
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            params.leftMargin = (int)(80 * ScreenMetrics.uiScale);
            params.rightMargin = 0;
        } else if (align == ALIGN_END) {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            params.rightMargin = (int)(80 * ScreenMetrics.uiScale);
            params.leftMargin = 0;
        }
        textView.setLayoutParams(params);
    }
}
