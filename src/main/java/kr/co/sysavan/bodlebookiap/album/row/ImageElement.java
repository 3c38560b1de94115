/*
 * Sets up the row's illustration view. It picks a list of illustration drawables, phone ones for
 * scale 1 and pad ones otherwise, and sizes the view to a 175 dp square widened by the scale
 * factor.
 */
package kr.co.sysavan.bodlebookiap.album.row;

import android.widget.LinearLayout;

import kr.co.sysavan.bodlebookiap.BookConfig;
import kr.co.sysavan.bodlebookiap.ClickChangeImageView;
import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.ScreenMetrics;

public class ImageElement implements Element {
    private int scale;

    public ImageElement(int scale) {
        this.scale = scale;
    }

    public void bind(ClickChangeImageView imageView) {
        int[] imageIds;
        int[] padImageIds;
        // When BookConfig.pendingUrl equals "en" in any case, a shorter list of illustrations is
        // used.
        if ("en".equalsIgnoreCase(BookConfig.pendingUrl)) {
            imageIds = new int[]{
                    R.drawable.talealbum_illust5_phone,
                    R.drawable.talealbum_illust6_phone
            };
            padImageIds = new int[]{
                    R.drawable.talealbum_illust4_pad,
                    R.drawable.talealbum_illust5_pad
            };
        } else {
            imageIds = new int[]{
                    R.drawable.talealbum_illust1_phone,
                    R.drawable.talealbum_illust2_phone,
                    R.drawable.talealbum_illust3_phone,
                    R.drawable.talealbum_illust4_phone,
                    R.drawable.talealbum_illust5_phone,
                    R.drawable.talealbum_illust6_phone
            };
            padImageIds = new int[]{
                    R.drawable.talealbum_illust1_pad,
                    R.drawable.talealbum_illust2_pad,
                    R.drawable.talealbum_illust3_pad,
                    R.drawable.talealbum_illust4_pad,
                    R.drawable.talealbum_illust5_pad
            };
        }

        // A single-width view uses the phone illustrations, wider ones the pad illustrations
        imageView.setImages(scale == 1 ? imageIds : padImageIds);

        float density = ScreenMetrics.density;
        // Width rounds the dp size to pixels before multiplying, e.g. density 2.0 and scale 2 give
        // 350 * 2 = 700 px wide by 350 px high.
        int viewWidth = (int) (density * 175.0F) * scale;
        int viewHeight = (int) (density * 175.0F);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(viewWidth, viewHeight));
    }

    /**
     * bindImage calls bind only the first time a holder builds its image view, so a later element
     * with another scale does not resize it.
     */
    @Override
    public void accept(RowAdapter.RowViewHolder holder) {
        holder.bindImage(this);
    }
}
