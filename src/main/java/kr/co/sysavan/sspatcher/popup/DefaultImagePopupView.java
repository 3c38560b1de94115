/*
 * Shows a bitmap as a transparent popup that fits the default display. It keeps the bitmap's
 * aspect ratio, shrinks the fitted size to 95%, and can lay invisible tap areas over the image.
 * The constructor computes scale before building the view, because setupView and addClickArea both
 * multiply bitmap pixels by scale and SCALE_RATIO.
 */
package kr.co.sysavan.sspatcher.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import kr.co.sysavan.sspatcher.Logger;

@SuppressLint("ViewConstructor")
public class DefaultImagePopupView
        extends RelativeLayout {

    private static final String TAG = "DefaultImagePopupView";

    /**
     * Margin factor applied after fitting, so the popup stays a little smaller than the fitted
     * size.
     */
    private static final float SCALE_RATIO = 0.95F;

    /**
     * Display-to-bitmap fit factor; it stays 1 when the display could not be read.
     */
    protected float scale;

    public DefaultImagePopupView(Context context, Bitmap bitmap) {
        super(context);

        scale = calculateScale(bitmap);

        setupView(bitmap);
    }

    /**
     * Takes the smaller of the width and height ratios so both sides fit. For example, a 1080x1920
     * display and a 540x1200 bitmap give ratios of 2.0 and 1.6, so the scale is 1.6. Any exception
     * is logged and leaves the scale at 1.
     */
    private float calculateScale(Bitmap bitmap) {
        float scale = 1F;

        try {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display sDisplay = wm.getDefaultDisplay();
            float widthScale;
            float heightScale;
            // Older releases use the Display's own size getters; newer ones fill a Point.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
                widthScale = ((float)sDisplay.getWidth()) / bitmap.getWidth();
                heightScale = ((float)sDisplay.getHeight()) / bitmap.getHeight();
            } else {
                Point size = new Point();
                sDisplay.getSize(size);
                widthScale = ((float)size.x) / bitmap.getWidth();
                heightScale = ((float)size.y) / bitmap.getHeight();
            }
            scale = Math.min(widthScale, heightScale);
        } catch(Exception e) {
            Logger.error(TAG, e.toString());
        }
        return scale;
    }

    private void setupView(Bitmap bitmap) {
        this.setBackgroundColor(Color.TRANSPARENT);

        ImageView imageView = new ImageView(getContext());
        imageView.setImageBitmap(bitmap);
        // FIT_XY stretches the bitmap to the view, and the view's size already keeps the bitmap's
        // ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // With the example scale of 1.6, this gives 540*1.6*0.95 = 820 by 1200*1.6*0.95 = 1824
        // pixels after truncation.
        setLayoutParams(new LayoutParams((int)(bitmap.getWidth()*scale*SCALE_RATIO),
                                        (int)(bitmap.getHeight()*scale*SCALE_RATIO)));
    }

    /**
     * Rect is in bitmap pixels; the area is scaled by scale and SCALE_RATIO, as the view itself
     * is. The caller's Rect stays as it is, so a popup shown again gets the same areas.
     */
    public void addClickArea(Rect rect, OnClickListener listener) {

        View view = new View(getContext());
        view.setOnClickListener(listener);

        RelativeLayout.LayoutParams params;

        float viewScale = scale * SCALE_RATIO;
        // For example, with a viewScale of 1.52 the bitmap rect 100,200,300,400 becomes
        // 152,304,456,608, which is a 304 by 304 view at left and top margins of 152 and 304.
        Rect area = new Rect((int)(rect.left*viewScale), (int)(rect.top*viewScale), (int)(rect.right*viewScale), (int)(rect.bottom*viewScale));
        params = new LayoutParams(area.width(), area.height());
        params.leftMargin = area.left;
        params.topMargin = area.top;
        addView(view, params);
    }
}
