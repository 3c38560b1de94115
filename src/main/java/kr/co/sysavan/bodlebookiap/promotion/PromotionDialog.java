/*
 * Shows a full-screen package upsell with the old and new package prices, a single-item price, and
 * buttons to buy the package, buy the single item or close. The constructor copies the prices and
 * the background resource from a PromotionItem. onCreate attaches whatever the buy listeners hold
 * at that moment, so they must be set before the first show; a null listener leaves its button
 * without a handler.
 */
package kr.co.sysavan.bodlebookiap.promotion;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.ScreenMetrics;
import kr.co.sysavan.bodlebookiap.ViewScaler;
import kr.co.sysavan.halib.CachedBitmapDrawable;
import kr.co.sysavan.halib.ImageManager;
import kr.co.sysavan.halib.SSImageView;

public class PromotionDialog extends Dialog {

    private int backgroundResId;
    private String beforePrice;
    private String afterPrice;
    private String singlePrice;

    private View.OnClickListener buyPackageListener = null;
    private View.OnClickListener buySingleListener = null;

    // <s> 태그가 있으면 <br>을 지우고 </s> 뒤의 내용만 남긴다.
    private String stripStrikeTag(String str) {

        // For example, <s>10,000</s><br>8,000 loses the <br> and then everything up to and
        // including </s>, leaving 8,000. Strings without <s> pass through unchanged.
        if (str.contains("<s>")) {
            String withoutBreaks = str.replace("<br>", "");
            return withoutBreaks.substring(withoutBreaks.indexOf("</s>") + 4);
        }

        return str;
    }

    private void updateAfterPrice() {
        // The stripped text is written back to the field, so afterPrice holds the plain price
        // after onCreate.
        afterPrice = stripStrikeTag(afterPrice);
        TextView tvAfterPrice = findViewById(R.id.tv_price_after);
        tvAfterPrice.setText(afterPrice);
    }

    private void updateBeforePrice() {
        TextView tvBeforePrice = findViewById(R.id.tv_price_before);
        tvBeforePrice.setText(beforePrice);

        ImageView iv = findViewById(R.id.iv_price_arrow_line);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iv.getLayoutParams();
        // Sizes the arrow line to the text at 25 pixels per character plus 30, so 12,000, with six
        // characters, gives 180.
        params.width = tvBeforePrice.getText().length() * 25 + 30;
        iv.setLayoutParams(params);
    }

    public PromotionDialog(Context context, PromotionItem item, String singlePrice) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        beforePrice = item.getBeforePrice();
        afterPrice = item.getAfterPrice();
        this.singlePrice = singlePrice;
        // The PromotionItem's count is the value onCreate loads as the background drawable
        // resource.
        backgroundResId = item.getCount();
    }

    public void setBuyPackageListener(View.OnClickListener l) {
        buyPackageListener = l;
    }

    public void setBuySingleListener(View.OnClickListener l) {
        buySingleListener = l;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.package_promotion_dialog);

        SSImageView imageView = findViewById(R.id.iv_dialog_background);
        Resources res = getContext().getResources();
        Drawable drawable = CachedBitmapDrawable.fromResource(ImageManager.getInstance(), res, backgroundResId, false, true);
        imageView.setImageDrawable(drawable);

        findViewById(R.id.btn_buy_pkg108).setOnClickListener(buyPackageListener);
        findViewById(R.id.btn_buy_single_item).setOnClickListener(buySingleListener);
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        TextView tvSinglePrice = findViewById(R.id.tv_price_single);
        tvSinglePrice.setText(singlePrice);

        // These run after setContentView because both helpers look up views in the inflated
        // layout.
        updateBeforePrice();
        updateAfterPrice();


        int base_width = 1162;
        int base_height = 1000;

        float xScale = ScreenMetrics.width / (float) base_width;
        float yScale = ScreenMetrics.height / (float) base_height;
		// Fits a 1162 by 1000 design box using the smaller factor. A 2324 by 1000 screen gives 2.0
		// and 1.0, so the body scales by 1.0.
		float scale = Math.min(xScale, yScale);
		ViewScaler.scaleView(scale, findViewById(R.id.rl_body), true);
    }

}
