package kr.co.sysavan.bodlebookiap.widget.store;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import c.b.a.c.d_2;

import kr.co.sysavan.bodlebookiap.ResourceIds;
import kr.co.sysavan.bodlebookiap.ScreenMetrics;
import kr.co.sysavan.bodlebookiap.ViewScaler;

/**
 * Store tile for a single item: one image from a local file plus a price label.
 */
public class SingleItemView extends FrameLayout {
    private static c.b.a.c.c_2 imageOptions = new c.b.a.c.c_2.b_2().e(true).a();
    private static d_2 imageLoader = d_2.m();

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

        LayoutInflater.from(context).inflate(ResourceIds.LayoutIds.store_item_single, this, true);
        this.storeImage = this.findViewById(ResourceIds.IdRes.store_item_single_image);
        this.priceText = this.findViewById(ResourceIds.IdRes.store_item_single_price);

        ViewScaler.scaleView(ScreenMetrics.uiScale, this, false);
    }

    public void setPriceText(String priceText) {
        this.priceText.setText(priceText);
    }

    public void setStoreImage(String path) {
        imageLoader.a("file://" + path, this.storeImage, imageOptions);
    }
}
