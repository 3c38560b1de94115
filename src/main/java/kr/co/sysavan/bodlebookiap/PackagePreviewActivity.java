/*
 * Shows a full-screen preview of one store product: title, price, image, description, like count
 * and a video for each included book, plus buy and close buttons. restoreState must run first. It
 * picks the product by id from the launch intent or the saved state, then builds the adapter that
 * setupPreview gives to the preview view. Selecting an adapter item plays that item's video;
 * onPause records the play position and onResume resumes from it. The buy button can pass through
 * a purchase recommendation and a kids lock before startPurchase. startPurchase posts an EventBus
 * event and finishes the activity when the purchase flow reports done.
 */
package kr.co.sysavan.bodlebookiap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;


import kr.co.sysavan.bodlebookiap.album.AlbumItem;
import kr.co.sysavan.bodlebookiap.analytics.AnalyticsLogger;
import kr.co.sysavan.bodlebookiap.kidslock.KidsLockDialog;
import kr.co.sysavan.bodlebookiap.product.RowEvents;
import kr.co.sysavan.bodlebookiap.product.StoreItem;
import kr.co.sysavan.bodlebookiap.recommend.RecommendManager;
import kr.co.sysavan.bodlebookiap.widget.store.PackagePreviewView;
import kr.co.sysavan.bodlebookiap.widget.store.StoreItemAdapter;
import kr.co.sysavan.sspatcher.AppProperties;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.ServerSetting;
import kr.co.sysavan.sspatcher.WebLogger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

// 상품 미리 보기 화면
public class PackagePreviewActivity extends Activity {
    /**
     * Intent and Bundle keys; storeItemIdKey is shared by launch, restoreState and
     * onSaveInstanceState.
     */
    private static final String storeItemIdKey = "store_item_id";
    private static final String adapterPositionKey = "current_adapter_position";
    private static final String videoPositionKey = "video_play_position_milli";

    private kr.co.sysavan.bodlebookiap.product.StoreItem product;
    private StoreItemAdapter adapter;
    private PackagePreviewView previewView;
    /**
     * Video position in milliseconds. It is restored from saved state and updated in onPause.
     */
    private int playPosition = 0;
    /**
     * The item whose video is playing, kept so onResume can start it again.
     */
    private AlbumItem currentItem;

    /**
     * Maps each included book id to an album item through DataManager.findSong and skips ids with
     * no song, so the list can be shorter than includedBookIds. A null product gives an empty
     * adapter.
     */
    private static StoreItemAdapter buildAdapter(StoreItem product) {
        if (product == null) {
            return new StoreItemAdapter();
        }
        List<AlbumItem> items = new ArrayList<AlbumItem>(product.includedBookIds.size());
        DataManager dm = DataManager.getInstance();
        for (Integer id: product.includedBookIds) {
            AlbumItem item = dm.findSong(id);
            if (null != item) {
                items.add(item);
            }
        }

        StoreItemAdapter adapter = new StoreItemAdapter();
        adapter.setItems(items);

        return adapter;
    }

    private void startPurchase(Context context) {
        // An EventBus subscriber carries out the purchase; when it calls onDone, this activity
        // closes.
        EventBus.getDefault().post(new RowEvents.PreviewPurchaseEvent(context, product, new RowEvents.Callback() {
            @Override
            public void onDone() {
                PackagePreviewActivity.this.finish();
            }
        }));
    }

    // Launch preview activity with ID of a product.
    public static void launch(Context context, int productId) {
        Intent intent = new Intent(context, PackagePreviewActivity.class);
        intent.putExtra(storeItemIdKey, productId);
        context.startActivity(intent);
    }

    private void restoreState(Bundle savedInstanceState) {
        // Without saved state the first item is selected and playback starts at 0; a missing
        // intent extra gives product id 0.
        int productId = 0;
        int index = 0;

        if (savedInstanceState == null) {
            Intent intent = getIntent();
            productId = intent.getIntExtra(storeItemIdKey, 0);
            playPosition = 0;
        }
        else {
            productId = savedInstanceState.getInt(storeItemIdKey);
            index = savedInstanceState.getInt(adapterPositionKey);
            playPosition = savedInstanceState.getInt(videoPositionKey);
        }
        DataManager dm = DataManager.getInstance();
        product = dm.findItemById(productId);
        adapter = buildAdapter(product);
        // No selection listener is attached yet, so this selection starts no playback; onResume
        // plays currentItem instead.
        adapter.setSelected(index);
        currentItem = adapter.getItem(index);
    }

    private void setupPreview(ViewGroup layout) {
        previewView = new PackagePreviewView(this);
        previewView.setAdapter(adapter);
        // Picking another item starts its video from the beginning.
        adapter.setSelectionListener(new StoreItemAdapter.SelectionListener() {
            @Override
            public void onItemSelected(AlbumItem item) {
                playVideo(item, 0);
            }
        });
        // Requires restoreState to have found a product, since its fields are read from here on.
        previewView.setTitle(product.getName());
        previewView.setPriceText(product.price);
        String url = "file://" + product.getImagePath();
        previewView.setPreviewImage(url);
        // Laid out at a fixed base size of 1738 by 948 and centered; ViewScaler later scales the
        // whole view by ScreenMetrics.scale.
        RelativeLayout.LayoutParams rlparams = new RelativeLayout.LayoutParams(1738, 948);
        rlparams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
        previewView.setLayoutParams(rlparams);

        previewView.setOnBuyButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The recommendation and kids-lock steps apply only when defaultUrl equals this
                // one value; every other configuration goes straight to startPurchase.
                if (BookConfig.defaultUrl.equalsIgnoreCase("ssbooks.com_bodlebookiaptale.kr_android_googlemarket")) {
                    String value = DataManager.getInstance().getConfig().getString("purchase_recommend_visible");
                    // A missing config value counts as "false"; any other value, in any letter
                    // case, turns the recommendation on.
                    if (value == null) {
                        value = "false";
                    }

                    if (!value.equalsIgnoreCase("false")) {
                        final String purchaseId = RecommendManager.getInstance().getPurchaseRecommend();
                        AnalyticsLogger.getInstance().logItemClick(purchaseId, DataManager.productId(product));

                        // Unpaid users get the recommendation dialog, and the return leaves the
                        // next step to the listener, which calls confirmPurchase only on
                        // RECOMMEND_CANCEL. Paid users log a skip and fall through to
                        // confirmPurchase.
                        if (!AppProperties.isPaidUser(v.getContext())) {
                            RecommendManager.getInstance().showPurchaseDialog(v.getContext());

                            RecommendManager.getInstance().setListener(new RecommendManager.RecommendListener() {
                                @Override
                                public void onEvent(RecommendManager.RecommendEvent event) {
                                    // Every event other than RECOMMEND_CANCEL only logs, with the
                                    // recommendation id captured when the button was pressed.
                                    switch (event) {
                                        case RECOMMEND_SHOW:
                                            AnalyticsLogger.getInstance().logPurchaseRecommendShow(purchaseId);
                                            break;
                                        case GO_STORE:
                                            AnalyticsLogger.getInstance().logPurchaseRecommendGoStore(purchaseId);
                                            break;
                                        case RECOMMEND_CLICK:
                                            AnalyticsLogger.getInstance().logPurchaseRecommendClick(purchaseId);
                                            break;
                                        case RECOMMEND_CANCEL:
                                            AnalyticsLogger.getInstance().logPurchaseRecommendCancel(purchaseId);
                                            confirmPurchase(v.getContext());
                                            break;
                                        case KIDSLOCK_SHOW:
                                            AnalyticsLogger.getInstance().logPurchaseRecommendKidsLockShow(purchaseId);
                                            break;
                                        case KIDSLOCK_SUCCESS:
                                            AnalyticsLogger.getInstance().logPurchaseRecommendKidsLockSuccess(purchaseId);
                                            break;
                                        case KIDSLOCK_FAIL:
                                            AnalyticsLogger.getInstance().logPurchaseRecommendKidsLockFail(purchaseId);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            });

                            return;
                        } else {
                            AnalyticsLogger.getInstance().logPurchaseRecommendSkip(DataManager.productId(product));
                        }
                    }
                    confirmPurchase(v.getContext());
                }
                else startPurchase(v.getContext());
            }
        });
        // 설명이 있으면 표시
        if (! TextUtils.isEmpty(product.getDialogFeatureText())) {
            previewView.setDescription(product.getDialogFeatureText());
        }
        // Scales the fixed-size preview, layout params included, to the device.
        ViewScaler.scaleView(ScreenMetrics.scale, previewView, true);
        layout.addView(previewView);

        // The like count loads in the background and appears when the request ends.
        new LikeCountTask().execute(previewView);
    }

    private void playVideo(AlbumItem item, int playPositionMilli) {
        if (null == item) return; // 아이템 없음
        BgmPlayer.getInstance().pause(); // BgmPlayer 중지
        // The preview video lies beside the package file on the content server, with "mp4" in place
        // of "npk", and is streamed; replace() changes every occurrence in the address.
        String path = item.data.url.replace("npk", "mp4");
        previewView.playPreview(path, playPositionMilli);
        // Remembered so onPause and onResume continue this item instead of the first one.
        currentItem = item;
    }

    private class LikeCountTask extends AsyncTask<PackagePreviewView, Void, Integer> {
        /**
         * Held weakly, so the pending request does not keep the view alive; if the view has been
         * collected, onPostExecute does nothing.
         */
        private Reference<PackagePreviewView> viewRef;

        /**
         * Joins the lines without separators, which leaves a JSON body parseable.
         */
        private String readStream(InputStream input) throws IOException {
            BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (;;) {
                String line = reader.readLine();
                if (null == line)
                    break;
                builder.append(line);
            }
            return builder.toString();
        }

        @Override
        public Integer doInBackground(PackagePreviewView... args) {
            viewRef = new WeakReference<PackagePreviewView>(args[0]);

            InputStream input = null;
            try {
                // The counter key is the effective URL with every dot turned into an underscore,
                // then an underscore and the book id. Example: effective URL a.b.c with bookId 12
                // gives counter/a_b_c_12. ServerSetting.resolve maps the address before it is
                // used.
                URL url = new URL(ServerSetting.resolve("https://api.bookstore.example/counter/" + BookConfig.getEffectiveUrl().replaceAll("\\.", "_") + "_" + Integer.toString(product.bookId)));
                Logger.logDebug("counter", "url: " + url.toString());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();
                int resp = conn.getResponseCode();
                Logger.logDebug("counter", "resp: " + resp);
                // -1 stands for every failure: a non-200 status, a network error, or a body
                // without an integer "value".
                if (resp != HttpURLConnection.HTTP_OK)
                    return -1;

                input = conn.getInputStream();
                String content = readStream(input);
                JSONObject json = new JSONObject(content);
                Logger.logDebug("counter", "resp string: " + content);
                return json.getInt("value");
            } catch (Exception e) {
                Logger.logException("counter", "counter loading error", e);
            } finally {
                if (null != input) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return -1;
        }

        @Override
        public void onPostExecute(Integer result) {
            PackagePreviewView thisView = viewRef.get();
            if (null == thisView) return;
            if (result < 0) { // 안 보여 주고 끝...
                thisView.setLikeCountVisible(false);
                return;
            }
            thisView.setLikeCountVisible(true);
            TextView view = thisView.findViewById(R.id.like_count);
            // The count is grouped in threes, so 1234567 becomes 1,234,567, and then inserted into
            // the like_count string format.
            view.setText(String.format(getString(R.string.like_count_string_format), new DecimalFormat("###,###,###").format(result)));
        }
    }

    private void confirmPurchase(final Context context) {
        // With the kids-lock feature on, the purchase waits for the dialog. A failed check only
        // logs and leaves the preview open.
        if (RecommendManager.getInstance().isFeatureEnabled("kidslock_purchase_item")) {
            final String purchaseId = RecommendManager.getInstance().getPurchaseRecommend();
            AnalyticsLogger.getInstance().logKidsLockShow(purchaseId, DataManager.productId(product));
            KidsLockDialog kidsLockDialog = new KidsLockDialog(context, new KidsLockDialog.DismissListener() {
                @Override
                public void onResult(boolean allowAccess) {
                    if (allowAccess) {
                        AnalyticsLogger.getInstance().logKidsLockSuccess(purchaseId, DataManager.productId(product));
                        startPurchase(context);
                    }
                    else
                        AnalyticsLogger.getInstance().logKidsLockFail(purchaseId, DataManager.productId(product));
                }
            });
            kidsLockDialog.show();
        } else {
            startPurchase(context);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setupPreview, which reads product and adapter.
        restoreState(savedInstanceState);

        RelativeLayout layout = new RelativeLayout(this);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Black at alpha 170 out of 255 dims the screen behind the preview.
        layout.setBackgroundColor(Color.argb(170, 0, 0, 0));

        setupPreview(layout);

        ImageView imgView = new ImageView(this);
        imgView.setImageResource(R.drawable.package_preview_btn_close);
        // A 74-unit close button with 8-unit top and right margins, all multiplied by
        // ScreenMetrics.scale. It is added after the preview, so it is drawn on top.
        RelativeLayout.LayoutParams rlparams = new RelativeLayout.LayoutParams((int)(74.0f * ScreenMetrics.scale), (int)(74.0f * ScreenMetrics.scale));
        rlparams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
        rlparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
        rlparams.topMargin = (int)(8.0f * ScreenMetrics.scale);
        rlparams.rightMargin = (int)(8.0f * ScreenMetrics.scale);
        imgView.setLayoutParams(rlparams);
        imgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PackagePreviewActivity.this.finish();
            }
        });
        layout.addView(imgView);

        setContentView(layout);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a playing video updates playPosition, so an already paused video keeps the earlier
        // value.
        if (previewView.isPlaying()) {
            previewView.pause();
            playPosition = previewView.getPlayPosition();
        }
        // The player is released only when the activity is leaving for good; previewView is null
        // afterwards.
        if (isFinishing()) {
            previewView.release();
            previewView = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Prefs.hideSystemUi(this.getWindow().getDecorView());
        BgmPlayer.getInstance().pause();
        // Also performs the first playback after onCreate, starting at the restored position.
        playVideo(currentItem, playPosition);

        try {
            JSONObject json = new JSONObject();
            // Logged each time the preview comes to the front, including on return from another
            // screen.
            json.put("event", "sh_prv");
            json.put("sid", product.id);
            json.put("time", WebLogger.currentTimestamp());
            WebLogger.getInstance().enqueueLog(json.toString());
        } catch (JSONException e) {
            Logger.logError("", "json exception");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The item's book id, by which restoreState finds it again as launch does.
        outState.putInt(storeItemIdKey, product.bookId);
        // The selected adapter position, which restoreState uses as the index.
        outState.putInt(adapterPositionKey, adapter.getSelectedPosition());
        // The last position captured by onPause, or the value restored into this activity.
        outState.putInt(videoPositionKey, playPosition);
    }
}
