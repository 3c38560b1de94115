/*
 * Full-screen translucent dialog that previews one store item as a swipeable row of local images,
 * with a dot for each page. onCreate builds file URLs from the item's preview entries and shows
 * either the buy controls or the free download button. It then fills the pager and scales the
 * layout to the screen. Tapping either button closes the dialog and posts an ItemClickEvent for
 * the item on the default EventBus; the close button and the back key only close it.
 */
package kr.co.sysavan.bodlebookiap;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

import kr.co.sysavan.bodlebookiap.product.RowEvents.ItemClickEvent;
import kr.co.sysavan.bodlebookiap.product.StoreItem;
import kr.co.sysavan.sspatcher.FileHelper;

public class PreviewDialog extends Dialog {
    Context context = null;
    ViewPager viewPager = null;
    View buyButton = null;
    View freeDownloadButton = null;
    RelativeLayout priceLayout = null;
    LinearLayout pageIndicator = null;
    StoreItem product = null;

    /**
     * Filled in onCreate before initPreview runs, which sizes the indicator array from it.
     */
    ArrayList<String> previewUrls = new ArrayList<>();

    public PreviewDialog(Context context, StoreItem item) {
        super(context,
                android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        this.context = context;
        this.product = item;
    }

    /**
     * All three controls are hidden first; then either the free button alone or the buy button
     * with its price area is shown.
     */
    private void updatePriceButtons() {
        buyButton.setVisibility(View.INVISIBLE);
        freeDownloadButton.setVisibility(View.INVISIBLE);
        priceLayout.setVisibility(View.INVISIBLE);

        if (this.product.free) {
            freeDownloadButton.setVisibility(View.VISIBLE);
        } else {
            buyButton.setVisibility(View.VISIBLE);
            priceLayout.setVisibility(View.VISIBLE);
        }
    }

    void dismissDialog() {
        this.dismiss();
    }

    /**
     * Relies on previewUrls and viewPager having been set by onCreate. The two movie views are
     * hidden, so only images are previewed. Each URL gets a 34 by 34 pixel indicator with 6 pixel
     * side margins and one page in the adapter, so indicator i matches page i.
     */
    protected void initPreview() {

        View videoView = findViewById(R.id.sv_movie);
        videoView.setVisibility(View.INVISIBLE);

        videoView = findViewById(R.id.rl_movie_first);
        videoView.setVisibility(View.INVISIBLE);

        ImagePagerAdapter imageAdapter = new ImagePagerAdapter();

        pageIndicator = findViewById(R.id.ll_page_indicator);

        final ImageView[] indicators = new ImageView[previewUrls.size()];
        Context context = getContext();
        for (int i = 0; i < indicators.length; i++) {
            ImageView indicator = new ImageView(context);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(34, 34);
            layoutParams.leftMargin = 6;
            layoutParams.rightMargin = 6;
            indicator.setLayoutParams(layoutParams);

            indicator.setScaleType(ImageView.ScaleType.FIT_XY);
            indicator.setImageResource(R.drawable.preview_circle);
            indicator.setSelected(false);
            indicators[i] = indicator;
            pageIndicator.addView(indicator);
            imageAdapter.addImage(previewUrls.get(i));
        }

        // With no preview images, no indicator exists and the pager stays empty.
        if (indicators.length > 0) {
            indicators[0].setSelected(true);
        }

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Every indicator is deselected before the one for the selected page is marked, so
            // exactly one shows as selected.
            @Override
            public void onPageSelected(int position) {
                for (ImageView s : indicators) {
                    s.setSelected(false);
                }
                indicators[position].setSelected(true);
            }

        });

        viewPager.setAdapter(imageAdapter);
        viewPager.setVisibility(View.VISIBLE);
    }

    /** Called when the dialog is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.talepreview_dialog);
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });
        // A transparent window background lets the translucent theme show behind the layout.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));

        viewPager = findViewById(R.id.vp_preview);
        buyButton = findViewById(R.id.btn_buy);
        freeDownloadButton = findViewById(R.id.btn_freedownload);

        for (DataModels.DownloadItem item : product.previewElements) {
            previewUrls.add("file://" + FileHelper.getInstance().getInternalPath(item.localPath));
        }

        priceLayout = findViewById(R.id.rl_price_layouts);

        // Shared by both buttons: the dialog closes first, then the event carries the tapped
        // view's context and the previewed item.
        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissDialog();
                ItemClickEvent event = new ItemClickEvent(v.getContext(), product);
                event.setCheckPrefer(false);
                EventBus.getDefault().post(event);
            }
        };

        buyButton.setOnClickListener(clickListener);
        freeDownloadButton.setOnClickListener(clickListener);

        updatePriceButtons();
        initPreview();

        // The scale is the smaller of width/600 and height/600, so a 600-unit layout fits both
        // sides; 1920x1080 gives 3.2 and 1.8, so 1.8 is used.
        float vw = (float) ScreenMetrics.screenWidth / 600.0f;
        float wh = (float) ScreenMetrics.screenHeight / 600.0f;

        ViewScaler.scaleView(Math.min(vw, wh), this.getWindow().getDecorView()
                .findViewById(android.R.id.content), true);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is consumed here, so it only closes the dialog.
            case KeyEvent.KEYCODE_BACK:
                dismissDialog();
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

}
