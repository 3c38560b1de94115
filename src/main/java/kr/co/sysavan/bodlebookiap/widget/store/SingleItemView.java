/*
 * Wraps the store_item_single layout as a card for one product, showing a store image and a price
 * label. The constructor inflates the layout into itself, finds both views and passes the tree to
 * ViewScaler.scaleView with ScreenMetrics.uiScale. setPriceText and setStoreImage fill the card
 * afterwards.
 */
package kr.co.sysavan.bodlebookiap.widget.store;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.ScreenMetrics;
import kr.co.sysavan.bodlebookiap.ViewScaler;

public class SingleItemView extends FrameLayout {
    /**
     * The options are shared by all instances and enable memory caching of decoded images.
     */
    private static com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().cacheInMemory(true).build();
    private static ImageLoader imageLoader = ImageLoader.getInstance();

    private ImageView storeImage;
    private TextView priceText;

    public SingleItemView(Context context) {
        this(context, null);
    }

    public SingleItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SingleItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.store_item_single, this, true);
        this.storeImage = this.findViewById(R.id.store_item_single_image);
        this.priceText = this.findViewById(R.id.store_item_single_price);

        ViewScaler.scaleView(ScreenMetrics.uiScale, this, false);
    }

    public void setPriceText(String priceText) {
        this.priceText.setText(priceText);
    }

    public void setStoreImage(String path) {
        imageLoader.displayImage("file://" + path, this.storeImage, imageOptions);
    }
}
