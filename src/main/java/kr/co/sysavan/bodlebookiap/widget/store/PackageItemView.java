/*
 * Wraps the store_item_package layout as a card for a package product: a store image, a price
 * label and two optional ribbon overlays, one for a promotion and one for a discount. The
 * constructor inflates the layout into itself, looks up each child view and passes the whole tree
 * to ViewScaler.scaleView with ScreenMetrics.uiScale. Callers then fill the card through the
 * setters, in any order.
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

public class PackageItemView extends FrameLayout {
    /**
     * The options are shared by every instance and enable the memory cache, so repeated displays
     * of the same path can be served from memory.
     */
    private static com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().cacheInMemory(true).build();
    private static ImageLoader imageLoader = ImageLoader.getInstance();

    private ImageView storeImage;
    private TextView priceButton;
    private ImageView promotionRibbon;
    private TextView promotionText;
    private ImageView offRibbon;
    private TextView offText;

    public PackageItemView(Context context) {
        this(context, null);
    }

    public PackageItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PackageItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.store_item_package, this, true);
        storeImage = findViewById(R.id.iv_storeitem);
        priceButton = findViewById(R.id.tv_price_button);
        promotionRibbon = findViewById(R.id.iv_ribbon_promotion);
        promotionText = findViewById(R.id.tv_ribbon_promotion);
        offRibbon = findViewById(R.id.iv_ribbon_off);
        offText = findViewById(R.id.tv_ribbon_off);

        ViewScaler.scaleView(ScreenMetrics.uiScale, this, false);
    }

    /**
     * A hidden ribbon uses INVISIBLE, so it keeps its layout space. Its text is written only when
     * showing, so a hidden ribbon keeps whatever text it last had. setPromotionRibbon follows the
     * same rule.
     */
    public void setOffRibbon(boolean visible, String percentage) {
        offRibbon.setVisibility(visible ? VISIBLE : INVISIBLE);
        offText.setVisibility(visible ? VISIBLE : INVISIBLE);
        if (visible) {
            offText.setText(percentage);
        }
    }

    public void setPromotionRibbon(boolean visible, String text) {
        promotionRibbon.setVisibility(visible ? VISIBLE : INVISIBLE);
        promotionText.setVisibility(visible ? VISIBLE : INVISIBLE);
        if (visible) {
            promotionText.setText(text);
        }
    }

    public void setPriceText(String priceText) {
        priceButton.setText(priceText);
    }

    public void setStoreImage(String path) {
        imageLoader.displayImage(path, storeImage, imageOptions);
    }
}
