/*
 * Full-screen popup that draws a campaign's image and places a buy button, a price label and a
 * close button on it. Their positions are given in the image's own pixels. onCreate sets the
 * layout, then computeScale derives per-axis scales from the screen and image sizes, and
 * layoutViews multiplies each design position by them. The order matters because layoutViews reads
 * the scales and the scaled buy button height. Creating the popup marks the campaign shown,
 * reschedules local pushes and logs an appear event; a purchase result or a confirmed close
 * dismisses it.
 */
package kr.co.sysavan.bodlebookiap.recommend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kr.co.sysavan.bodlebookiap.DataManager;
import kr.co.sysavan.bodlebookiap.Prefs;
import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.ScreenMetrics;
import kr.co.sysavan.ssiap.PurchaseManager;
import kr.co.sysavan.sspatcher.FileHelper;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.WebLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendPopupDialog extends Dialog {

    private static final String TAG = "RecommendDialog";

    private int BASE_HEIGHT = 714;
    /**
     * Design positions in pixels of the campaign image; each is multiplied by mScaleX or mScaleY
     * in layoutViews.
     */
    private int priceTop = 182;
    /**
     * Filled with the scaled buy button height and then reused for the price box height and text
     * size.
     */
    private int buyButtonHeight = 0;
    private int priceLeft = 634;
    private int priceWidth = 327;
    private int buyButtonLeft = 674;
    private int buyButtonTop = 252;
    private int closeButtonLeft = 886;
    private int closeButtonTop = 14;
    private Context context;
    private RecommendCampaign campaign;
    private int recommendType;

    public RecommendPopupDialog(Context context, int type, RecommendCampaign campaign) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        this.context = context;
        this.campaign = campaign;
        // The type is not used for layout; it is only copied into each logged event.
        this.recommendType = type;
    }

    private static String extractSalePrice(String priceText) {
        // priceText = "<s>원가</s><br>판매가";
        if (priceText.contains("<s>")) {
            // Example: "<s>9,900</s><br>4,900" loses "<br>" and keeps what follows "</s>", giving
            // "4,900"; text without "<s>" comes back unchanged.
            priceText = priceText.replace("<br>", "");
            return priceText.substring(priceText.indexOf("</s>") + 4);
        } else {
            return priceText;
        }
    }

    /**
     * Screen pixels per image pixel on each axis, set by computeScale and read by layoutViews.
     */
    private float mScaleX, mScaleY;

    private void computeScale() {
        int x = ScreenMetrics.displayWidth;
        int y = ScreenMetrics.displayHeight;
        int screenWidth = 0;
        int screenHeight = 0;
        // The longer side of the display is used as the width
        if (x > y) {
            screenWidth = ScreenMetrics.displayWidth;
            screenHeight = ScreenMetrics.displayHeight;
        } else {
            screenWidth = ScreenMetrics.displayHeight;
            screenHeight = ScreenMetrics.displayWidth;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        String path = FileHelper.getInstance().getInternalPath(campaign.getImageUrl());
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no bitmap is
        // kept.
        BitmapFactory.decodeFile(path, opts);
        // Example: a 1920x1080 screen over a 960x540 image gives 2.0 on both axes, so a buy button
        // at 674 gets a left margin of 1348; an image of another aspect gives different scales per
        // axis.
        mScaleX = (float) screenWidth / opts.outWidth;
        mScaleY = (float) screenHeight / opts.outHeight;
        Logger.debug(TAG, "mScaleX: " + mScaleX);
        Logger.debug(TAG, "mScaleY: " + mScaleY);

    }

    private void layoutViews() {
        Resources r = getContext().getResources();
        BitmapFactory.Options opts = null;

        opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        String path = FileHelper.getInstance().getInternalPath(campaign.getImageUrl());
        // Decoded without the bounds-only options, so this loads the full bitmap; opts is kept for
        // the two resource size lookups below.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        ImageView iv = findViewById(R.id.recommend_popup_image);
        iv.setImageBitmap(bitmap);

        // Buy button
        ImageView buyButtonIv = findViewById(R.id.recommend_popup_buy_button);
        // Only reads the buy drawable's size; the button's width and height are that size times
        // the scales.
        BitmapFactory.decodeResource(r, R.drawable.recommend_buy, opts);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) buyButtonIv.getLayoutParams();
        layoutParams.leftMargin = (int) (buyButtonLeft * mScaleX);
        layoutParams.topMargin = (int) (buyButtonTop * mScaleY);
        layoutParams.width = (int) (opts.outWidth * mScaleX);
        layoutParams.height = (int) (opts.outHeight * mScaleY);
        buyButtonHeight = layoutParams.height;
        Logger.debug(TAG, "Buy button x: " + layoutParams.leftMargin);
        Logger.debug(TAG, "Buy button y: " + layoutParams.topMargin);
        Logger.debug(TAG, "Buy button width: " + layoutParams.width);
        Logger.debug(TAG, "Buy button height: " + layoutParams.height);

        final PurchaseManager.PurchaseListener listener = new PurchaseManager.PurchaseListener() {
            @Override
            public boolean onPurchaseResult(PurchaseManager.StoreResult record) {
                // Any purchase result, whatever its outcome, replaces the scheduled pushes and
                // closes the popup.
                RecommendCampaignManager.getInstance().cancelLocalPushes();
                RecommendCampaignManager.getInstance().scheduleLocalPushes();
                dismiss();
                return true;
            }
        };

        buyButtonIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The campaign id must be a decimal item id; it is parsed to find the item and its
                // product id.
                PurchaseManager.getInstance().purchaseItem(DataManager.productId(DataManager.getInstance().findItemById(
                        Integer.parseInt(campaign.getCampaignId()))), listener, null);

                // A logging failure is dropped, so it never blocks the purchase flow that has
                // already started.
                try {
                    JSONObject o = new JSONObject();
                    o.put("event", "recommend_btn_buy");
                    o.put("type", recommendType);
                    o.put("item_id", campaign.getCampaignId());
                    o.put("time", WebLogger.currentTimestamp());
                    WebLogger.getInstance().enqueueLog(o.toString());
                } catch (JSONException e) {
                }

            }
        });

        // Price
        RelativeLayout priceLayout = findViewById(R.id.recommend_popup_price_layout);
        layoutParams = (RelativeLayout.LayoutParams) priceLayout.getLayoutParams();
        layoutParams.leftMargin = (int) (priceLeft * mScaleX);
        layoutParams.topMargin = (int) (priceTop * mScaleY);
        layoutParams.width = (int) (priceWidth * mScaleX);
        // Half the button height, which is already scaled.
        layoutParams.height = (int) (buyButtonHeight * 0.5f);
        TextView priceTv = findViewById(R.id.recommend_popup_price);
        int campaignId = Integer.parseInt(campaign.getCampaignId());
        String price = DataManager.getInstance().findItemById(campaignId).priceDesc;
        price = extractSalePrice(price);
        priceTv.setText(price);
        // Text size in pixels equals the price box height, which is half the scaled buy button
        // height.
        priceTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, buyButtonHeight * 0.5f);
        priceTv.setTextColor(Color.WHITE);

        // Close button
        ImageView closeButtonIv = findViewById(R.id.recommend_popup_close_button);
        BitmapFactory.decodeResource(r, R.drawable.recommend_dialog_close, opts);
        layoutParams = (RelativeLayout.LayoutParams) closeButtonIv.getLayoutParams();
        layoutParams.leftMargin = (int) (closeButtonLeft * mScaleX);
        layoutParams.topMargin = (int) (closeButtonTop * mScaleY);
        layoutParams.width = (int) (opts.outWidth * (mScaleX));
        // Both sides use mScaleX, so the close icon keeps its proportions even when the two scales
        // differ.
        layoutParams.height = (int) (opts.outHeight * (mScaleX));
        Logger.debug(TAG, "Close button x: " + layoutParams.leftMargin);
        Logger.debug(TAG, "Close button y: " + layoutParams.topMargin);
        Logger.debug(TAG, "Close button width: " + layoutParams.width);
        Logger.debug(TAG, "Close button height: " + layoutParams.height);

        closeButtonIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject o = new JSONObject();
                    o.put("event", "recommend_btn_close");
                    o.put("type", recommendType);
                    o.put("item_id", campaign.getCampaignId());
                    o.put("time", WebLogger.currentTimestamp());
                    WebLogger.getInstance().enqueueLog(o.toString());
                } catch (JSONException e) {
                }

                // Closing asks for confirmation first; only the positive button dismisses the
                // popup, and the negative one just closes the prompt.
                AlertDialog.Builder confirmDialog = new AlertDialog.Builder(context);
                confirmDialog.setMessage(R.string.recommend_close_message);
                confirmDialog.setPositiveButton(R.string.confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismiss();
                            }
                        });
                confirmDialog.setNegativeButton(R.string.cancel, null);
                confirmDialog.create().show();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recommend_dialog);
        computeScale();
        layoutViews();

        // Counts a show and records its time each time onCreate runs, before the pushes are
        // rebuilt.
        campaign.markShown();
        // Existing pushes are cancelled before new ones are scheduled, both here and after a
        // purchase.
        RecommendCampaignManager.getInstance().cancelLocalPushes();
        RecommendCampaignManager.getInstance().scheduleLocalPushes();

        try {
            JSONObject o = new JSONObject();
            o.put("event", "recommend_appear");
            o.put("type", recommendType);
            o.put("item_id", campaign.getCampaignId());
            o.put("time", WebLogger.currentTimestamp());
            WebLogger.getInstance().enqueueLog(o.toString());
        } catch (JSONException e) {
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the system bars are hidden again each time the popup returns to
        // view.
        Prefs.hideSystemUi(getWindow().getDecorView());
    }
}
