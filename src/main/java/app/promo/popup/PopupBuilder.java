/*
 * Builds a popup view from a drawable image and caller content placed side by side in a
 * RelativeLayout, sized for a screen width measured against a 2048-pixel design. The scale is
 * fixed in the constructor, while wrapPopup measures the screen again for the margin. The content
 * view must already carry RelativeLayout.LayoutParams with a pixel width and height, since they
 * are cast and summed.
 */
package app.promo.popup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class PopupBuilder {

    /** The design width, in pixels, that the popup image is drawn for */
    private static final int DESIGN_WIDTH = 2048;

    private float scale;
    private Context context;

    public PopupBuilder(Context context) {
        this.context = context;

        // For a 1080-pixel screen, the scale is 1080 / 2048 = 0.52734375.
        this.scale = getScreenWidth() / (float) DESIGN_WIDTH;
    }

    private ImageView createPopupImage() {
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.popup_r);

        // decodeResource already scales the bitmap for screen density; with the scale above, a 400
        // by 600 bitmap becomes 210 by 316 after (int) truncation.
        RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(
                (int) (bm.getWidth() * scale),
                (int) (bm.getHeight() * scale));

        imageLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

        ImageView popupImage = new ImageView(context);
        popupImage.setImageBitmap(bm);
        popupImage.setLayoutParams(imageLayoutParams);

        return popupImage;
    }

    private RelativeLayout wrapPopup(View popupContent, ImageView popupImage) {

        RelativeLayout popup = new RelativeLayout(context);

        RelativeLayout.LayoutParams popupContentParams = (RelativeLayout.LayoutParams) popupContent.getLayoutParams();
        RelativeLayout.LayoutParams popupImageParams = (RelativeLayout.LayoutParams) popupImage.getLayoutParams();

        // The content overlaps the image by 25 pixels
        popupContentParams.leftMargin = popupImageParams.width - 25;

        RelativeLayout.LayoutParams popupParams =
                new RelativeLayout.LayoutParams(popupContentParams.width + popupImageParams.width, popupContentParams.height);

        // 35 percent of the leftover width goes on the left. With 600-pixel content and a
        // 210-pixel image the popup is 810 wide, which leaves 270 on a 1080 screen, so the margin
        // is 94.
        popupParams.leftMargin = (int)(0.35f * (getScreenWidth() - popupParams.width));

        popupParams.addRule(RelativeLayout.CENTER_VERTICAL);

        popup.addView(popupImage, popupImageParams);
        popup.addView(popupContent, popupContentParams);
        popup.setLayoutParams(popupParams);

        return popup;
    }

    private int getScreenWidth() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        int screenWidth;

        Display display = wm.getDefaultDisplay();

        // Both branches give the width of the default display in pixels.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            screenWidth = display.getWidth();
        } else {
            Point size = new Point();
            display.getSize(size);

            screenWidth = size.x;
        }

        return screenWidth;
    }

    /**
     * Build a popup from the specified view
     * @param popupContent the view that the popup will hold
     * @return the view that wraps the popup's view
     */
    public View createPopup(View popupContent) {

        // assemble popup
        return wrapPopup(popupContent, createPopupImage());
    }

}
