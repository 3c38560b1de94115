/*
 * Image view that cycles through a set of drawable resource ids, showing the next image on each
 * tap and wrapping back to the first after the last.
 */
package kr.co.sysavan.bodlebookiap;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class ClickChangeImageView extends ImageView {
    private int imageIds[] = null;
    private int index = 0;

    public ClickChangeImageView(Context context) {
        this(context, null);
    }

    public ClickChangeImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClickChangeImageView(
        Context context,
        AttributeSet attrs,
        int defStyle) {
        super(context, attrs, defStyle);

        setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showNextImage();
            }

        });
    }

    public void showNextImage() {
        if (imageIds == null) {
            return ;
        }

        ++index;
        index %= imageIds.length;

        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage("drawable://" + imageIds[index], this);
    }

    public void setImages(int[] imageIds) {
        this.imageIds = imageIds;
        // Starting at the last index makes the showNextImage call wrap to index 0, so the first id
        // shows at once. For example, with three ids the index is 2, then (2 + 1) % 3 = 0.
        this.index = imageIds.length - 1;
        showNextImage();
    }

}
