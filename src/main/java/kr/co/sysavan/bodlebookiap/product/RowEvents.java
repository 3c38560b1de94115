/*
 * Handles store row actions posted through greenrobot EventBus. onEvent passes each nested event
 * to its dispatch method, and dispatch calls one private handler, so the event's type picks the
 * flow. Item clicks lead to a free-item confirm dialog, a package preview, or the purchase flow.
 * The purchase flow may first show a Prefer100 discount dialog, a promotion dialog or an overlap
 * warning before PurchaseManager.buyItem is called. When purchases change, PurchaseChangeListener
 * grants newly owned or couponed items, flags the album and store tabs, and posts a TabSelectEvent
 * for the last tab index.
 */
package kr.co.sysavan.bodlebookiap.product;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import java.util.ArrayList;
import java.util.Set;

import kr.co.sysavan.bodlebookiap.BookConfig;
import kr.co.sysavan.bodlebookiap.DataManager;
import kr.co.sysavan.bodlebookiap.MainTabController;
import kr.co.sysavan.bodlebookiap.PackagePreviewActivity;
import kr.co.sysavan.bodlebookiap.Prefer100Dialog;
import kr.co.sysavan.bodlebookiap.Prefs;
import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.SessionState;
import kr.co.sysavan.bodlebookiap.analytics.AnalyticsLogger;
import kr.co.sysavan.bodlebookiap.promotion.PromotionDialog;
import kr.co.sysavan.bodlebookiap.promotion.PromotionItem;
import kr.co.sysavan.bodlebookiap.promotion.SurveyPromotion;
import kr.co.sysavan.bodlebookiap.recommend.RecommendCampaignManager;
import kr.co.sysavan.sscoupon.CouponManager;
import kr.co.sysavan.ssiap.PurchaseManager;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.PatchManager;
import kr.co.sysavan.sspatcher.WebLogger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class RowEvents {
    private static final String TAG = "StoreEventSubscriber";
    /**
     * Created on the first getInstance call and reused by every later call.
     */
    private static RowEvents instance;

    /**
     * Asks the user to confirm taking a free item. Only Yes grants it, and each button queues a
     * JSON log event with the item's bookId and a timestamp.
     */
    private void showFreeItemDialog(final Context context, final StoreItem item) {
        DialogInterface.OnClickListener onClickToFree = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A JSONException while building the log is swallowed, so a logging failure never
                // stops the grant below.
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("event", "free_btn_ok");
                    obj.put("item_name", item.bookId);
                    obj.put("time", WebLogger.currentTimestamp());
                    WebLogger.getInstance().enqueueLog(obj.toString());
                } catch (JSONException e) {
                    // ignored
                }
                grantItem(item);

                // After the grant, both tabs are flagged in SessionState and a TabSelectEvent for
                // the session's last index is posted; onChanged ends with the same three steps.
                SessionState.getInstance().setFlag(MainTabController.TAB_MYALBUM);
                SessionState.getInstance().setFlag(MainTabController.TAB_STORE);
                EventBus.getDefault().post(new MainTabController.TabSelectEvent(context, SessionState.getInstance().getLastIndex()));
            }
        };
        // Cancel only logs; nothing is granted.
        DialogInterface.OnClickListener onClickToCancel = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("event", "free_btn_cancel");
                    obj.put("item_name", item.bookId);
                    obj.put("time", WebLogger.currentTimestamp());
                    WebLogger.getInstance().enqueueLog(obj.toString());
                } catch (JSONException e) {
                    // ignored
                }
            }
        };

        String msg = context.getString(R.string.store_buy_freeitem);
        String yes = context.getString(R.string.yes);
        String no = context.getString(R.string.no);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Closing the dialog without pressing a button runs neither listener, so the item is
        // neither granted nor logged.
        builder.setMessage(msg).setPositiveButton(yes, onClickToFree).setNegativeButton(no, onClickToCancel).show();
    }

    private RowEvents() {

    }

    public static RowEvents getInstance() {
        if (instance == null) {
            instance = new RowEvents();
        }
        return instance;
    }

    /**
     * Event for a tap on a store item; dispatch picks the flow from the item's own flags.
     */
    public static class ItemClickEvent extends RowEvent {
        private Context context;
        private StoreItem item;
        private boolean checkPrefer = false;

        public ItemClickEvent(Context context, StoreItem item) {
            this.context = context;
            this.item = item;
        }

        @Override
        protected void dispatch(RowEvents subscriber) {
            // Order matters here: free is tested before isPackage, so a free package opens the
            // free-item dialog and not the preview. Only items that are neither free nor a package
            // reach the purchase flow.
            if (item.free) {
                AnalyticsLogger.getInstance().logStoreEvent("free_item_download", item.appId);
                subscriber.showFreeItemDialog(context, item);
            } else if (item.isPackage > 0) {
                AnalyticsLogger.getInstance().logStoreEvent("package_preview", item.appId);
                subscriber.launchPreview(context, item);
            } else {
                AnalyticsLogger.getInstance().logStoreEvent("purchase_item", item.appId);
                // checkPrefer starts false, so a click goes through the Prefer100 check unless
                // setCheckPrefer(true) was called first.
                subscriber.purchaseFlow(context, item, this.checkPrefer);
            }
        }

        /**
         * Passing true skips the Prefer100 dialog, because isPrefer100Target returns false
         * whenever checkPrefer is true.
         */
        public void setCheckPrefer(boolean checkPrefer) {
            this.checkPrefer = checkPrefer;
        }
    }

    /**
     * Purchase request that always passes checkPrefer true, so the Prefer100 dialog never appears.
     * Its callback is handed on to purchaseItem.
     */
    public static class PreviewPurchaseEvent extends RowEvent {
        private Context context;
        private StoreItem item;
        private Callback callback;

        public PreviewPurchaseEvent(Context context, StoreItem item, Callback callback) {
            this.context = context;
            this.item = item;
            this.callback = callback;
        }

        @Override
        protected void dispatch(RowEvents subscriber) {
            AnalyticsLogger.getInstance().logStoreEvent("preview_item_purchase", item.appId);
            subscriber.purchaseFlow(context, item, true, callback);
        }
    }

    /**
     * Grants the item at once, with no store purchase and no dialog.
     */
    public static class PurchaseEvent extends RowEvent {
        private StoreItem item;


        public PurchaseEvent(StoreItem item) {
            this.item = item;
        }

        @Override
        protected void dispatch(RowEvents subscriber) {
            subscriber.grantItem(item);
        }
    }

    /**
     * StoreItem의 상태를 변경합니다.
     */
    public static class PurchaseChangeListener implements PurchaseManager.ChangeListener {
        private Context context;
        private RowEvents events;

        public PurchaseChangeListener(Context context, RowEvents events) {
            this.context = context;
            this.events = events;
        }

        /**
         * Runs when PurchaseManager reports a change. It collects items that are owned by coupon
         * or by purchase but not yet marked included, grants each one, then runs the
         * recommendation, survey and analytics steps before the tab refresh.
         */
        @Override
        public void onChanged() {
            Set<String> purchases = PurchaseManager.getInstance().getOwnedIds();
            ArrayList<StoreItem> changedItems = new ArrayList<>();

            /** 새로 받을 쿠폰 처리 **/
            for (CouponManager.Coupon coupon : CouponManager.getAll()) {
                try {
                    // Coupon item ids are strings. A non-numeric id throws NumberFormatException,
                    // which is logged, and the loop moves on to the next coupon.
                    int itemId = Integer.parseInt(coupon.itemId);
                    StoreItem item = DataManager.getInstance().findItemById(itemId);

                    // Unknown ids are skipped, and items already marked included are not
                    // collected.
                    if (item == null) {
                        continue;
                    }
                    if (!item.included) {
                        changedItems.add(item);
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "", e);
                }
            }

            /** 새로 산 아이템 처리 **/
            for (StoreItem item : DataManager.getInstance().getItems()) {
                // Ownership is matched on DataManager.productId(item). An item found through both
                // a coupon and a purchase is collected, and granted, twice.
                if (!purchases.contains(DataManager.productId(item)))
                    continue;

                if (!item.included) {
                    changedItems.add(item);
                }
            }

            for (StoreItem changedItem : changedItems) {
                events.grantItem(changedItem);
            }
            // Called on every change, even when nothing new was collected.
            RecommendCampaignManager.getInstance().onRecommendPurchased();

            // purchaseItem sets level 0 just before buyItem. So the survey and the purchase
            // analytics run only when this change brought new items and the level is still 0.
            int type = SessionState.getInstance().getLevel();
            if (type == 0 && changedItems.size() > 0) {
                SurveyPromotion sp = new SurveyPromotion(DataManager.getInstance().getConfig());
                // The survey is shown only when loadSurveyUrl returns true.
                if (sp.loadSurveyUrl()) {
                    sp.showSurvey(context);
                }
                // Analytics - purchase info.
                AnalyticsLogger.getInstance().logPurchaseInfo(changedItems);
            }

            // The tabs are flagged and reselected on every change, including ones that granted
            // nothing.
            SessionState.getInstance().setFlag(MainTabController.TAB_MYALBUM);
            SessionState.getInstance().setFlag(MainTabController.TAB_STORE);
            EventBus.getDefault().post(new MainTabController.TabSelectEvent(context, SessionState.getInstance().getLastIndex()));
        }
    }

    /**
     * Hook passed with a preview purchase. purchaseItem calls onDone once, before its network
     * check, whether or not buying then starts.
     */
    public interface Callback {
        void onDone();
    }

    /**
     * Click path with no callback.
     */
    private void purchaseFlow(final Context context, final StoreItem item, boolean checkPrefer) {
        this.purchaseFlow(context, item, checkPrefer, null);
    }

    /**
     * Checks run in a fixed order: the Prefer100 dialog, then for pendingUrl "zh" a package
     * promotion, then the overlap warning. The first check that applies ends this method. Only the
     * overlap check and the plain fall-through call purchaseItem from here.
     */
    private void purchaseFlow(final Context context, final StoreItem item, boolean checkPrefer, Callback callback) {

        // 특정 스토어 아이템을 조건에 따라 할인해서 판매합니다. (Prefer100)
        DataManager dataManager = DataManager.getInstance();

        // Both must hold: the item is a Prefer100 target, and the configured prefer item exists in
        // DataManager. The dialog then offers preferItem with the trimmed discount-percent text.
        if (isPrefer100Target(item, checkPrefer) && hasPrefer100Store()) {
            int preferBookId = dataManager.getConfig().getIntOrDefault("prefer100_prefer_store_item_id", -1);
            StoreItem preferItem = dataManager.findItemById(preferBookId);
            String preferPercent = dataManager.getConfig().getStringOrDefault("prefer100_discount_percent", "").trim();
            Prefer100Dialog.show(context, item, preferItem, preferPercent);
            return;
        }


        // [중국 한정] 판매하려는 아이템이 패키지의 하위 아이템인 경우 안내 dialog 노출
        if (BookConfig.pendingUrl.equals("zh")) {
            // 상품 정보
            ArrayList<PromotionItem> promotions = new ArrayList<>();
            // SongMode offers one promotion and the other modes offer three. They are tested in
            // list order, and only the first eligible one is shown.
            if (BookConfig.currentMode == BookConfig.BookMode.SongMode) {
                promotions.add(new PromotionItem(10004, 10000, R.drawable.pkg108_promote_dialog));
            } else {
                promotions.add(new PromotionItem(10006, 10002, R.drawable.musical_promote_dialog));
                promotions.add(new PromotionItem(10004, 10000, R.drawable.aesop_cn_promote_dialog));
                promotions.add(new PromotionItem(10005, 10001, R.drawable.aesop_promote_dialog));
            }

            for (final PromotionItem promotion : promotions) {
                if (promotion.isEligible(item)) {
                    showPromotion(context, promotion, item);
                    return;
                }
            }
        }

        // When DataManager reports an overlapping free item, the purchase waits on a warning with
        // only a Yes button. Closing it any other way drops the purchase.
        if (DataManager.getInstance().hasOverlappingFree(item)) {
            DialogInterface.OnClickListener onClickToBuy = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    purchaseItem(item, callback);
                }
            };

            String msg = context.getString(R.string.package_item_include_other_item_warning);
            String yes = context.getString(R.string.yes);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(msg).setPositiveButton(yes, onClickToBuy).show();
        } else {
            purchaseItem(item, callback);
        }

    }

    /**
     * Shows a PromotionDialog priced with the item's priceDesc, with two buy buttons: the
     * promotion's package item or the single item. Each button repeats the overlap check for the
     * item it buys. The promotion dialog is dismissed only right before purchaseItem is called, so
     * backing out of the warning leaves it open.
     */
    private void showPromotion(Context context, final PromotionItem promotion, final StoreItem item) {
        final PromotionDialog dialog = new PromotionDialog(context, promotion, item.priceDesc);
        dialog.setBuyPackageListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The package button checks overlap for promotion.getItem(), not for the clicked
                // item.
                if (DataManager.getInstance().hasOverlappingFree(promotion.getItem())) {
                    DialogInterface.OnClickListener onClickToBuy = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialog.dismiss();
                            purchaseItem(promotion.getItem());
                        }
                    };

                    String msg = context.getString(R.string.package_item_include_other_item_warning);
                    String yes = context.getString(R.string.yes);
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(msg).setPositiveButton(yes, onClickToBuy).show();
                } else {
                    dialog.dismiss();
                    purchaseItem(promotion.getItem());
                }
            }
        });
        // The single button checks and buys the clicked item itself.
        dialog.setBuySingleListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DataManager.getInstance().hasOverlappingFree(item)) {
                    DialogInterface.OnClickListener onClickToBuy = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialog.dismiss();
                            purchaseItem(item);
                        }
                    };

                    String msg = context.getString(R.string.package_item_include_other_item_warning);
                    String yes = context.getString(R.string.yes);
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(msg).setPositiveButton(yes, onClickToBuy).show();
                } else {
                    dialog.dismiss();
                    purchaseItem(item);
                }
            }
        });
        dialog.show();
    }

    /**
     * Adds the countNewFreeIds result to the session count, computed before purchase(item) runs,
     * then flags the album tab and records the purchase in DataManager. Example: a count of 2 and
     * three new free ids gives 5.
     */
    private void grantItem(StoreItem item) {
        int freeItemCnt = DataManager.getInstance().countNewFreeIds(item);
        int currentCount = SessionState.getInstance().getCount();
        SessionState.getInstance().setCount(currentCount + freeItemCnt);
        SessionState.getInstance().setFlag(MainTabController.TAB_MYALBUM);
        DataManager.getInstance().purchase(item);
    }

    final void purchaseItem(StoreItem item) {
        purchaseItem(item, null);
    }

    /**
     * Runs the callback first, even if the network check then fails. Airplane mode or no network
     * shows a toast, and nothing is bought.
     */
    private void purchaseItem(StoreItem item, Callback callback) {
        if (callback != null) {
            callback.onDone();
        }
        PatchManager.NetworkType networkType = PatchManager.getInstance().getNetworkType();

        if (networkType == PatchManager.NetworkType.Airplane || networkType == PatchManager.NetworkType.None) {
            Prefs.showToast(R.string.network_not_connected);
        } else {
            try {
                // Confirmation stays on unless purchase_confirm equals "false" ignoring case.
                // "FALSE" turns it off, while "no", "true" or a missing key keep it on.
                PurchaseManager.Config.confirmEnabled = !"false".equalsIgnoreCase(DataManager.getInstance().getConfig().getStringOrDefault("purchase_confirm", "true"));

                // Level 0 is the value that onChanged checks before it shows the survey and logs
                // purchase info.
                SessionState.getInstance().setLevel(0);
                PurchaseManager.getInstance().buyItem(item.appId);
            } catch (IllegalStateException e) {
                // An IllegalStateException from PurchaseManager is logged and swallowed; the
                // caller is not told that buying did not start.
                Logger.error("Store", "", e);
            }
        }
    }

    /**
     * -1 is the default used when prefer100_prefer_store_item_id is missing, and it means there is
     * no prefer store. Any other id must resolve to a known item.
     */
    private boolean hasPrefer100Store() {
        int preferBookId = DataManager.getInstance().getConfig().getIntOrDefault("prefer100_prefer_store_item_id", -1);
        if (preferBookId == -1) {
            return false;
        }
        StoreItem item = DataManager.getInstance().findItemById(preferBookId);
        return item != null;
    }

    /**
     * True only when checkPrefer is false, the item's bookId is listed in
     * prefer100_include_store_item_ids, and fewer than 3 listed items are already included.
     * Example: list 11,12,13,14, clicked item 12, with 11 and 13 included gives counter 2, so
     * true; a third included item makes it false.
     */
    private boolean isPrefer100Target(StoreItem item, boolean checkPrefer) {
        if (checkPrefer) return false;

        DataManager dataManager = DataManager.getInstance();
        String[] includes = dataManager.getConfig().getStringArray("prefer100_include_store_item_ids");

        boolean flagPrefer = false;
        int counter = 0;
        for (String bookIdStr : includes) {
            // Every entry must parse as an int, or Integer.parseInt throws NumberFormatException
            // out of this method.
            int bookId = Integer.parseInt(bookIdStr);
            // The loop goes on after a match because it must count every included listed item, the
            // clicked item among them.
            if (item.bookId == bookId) {
                flagPrefer = true;
            }

            StoreItem includeItem = dataManager.findItemById(bookId);
            if (includeItem != null && includeItem.included) {
                counter++;
            }
        }

        if (flagPrefer == true && counter < 3) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 패키지 아이템의 미리보기 화면을 띄웁니다.
     *
     * @param context Context 에 접근
     * @param item    미리 볼 아이템 정보가 들어있는 StoreItem
     */
    private void launchPreview(Context context, StoreItem item) {
        PackagePreviewActivity.launch(context, item.bookId);
    }

    /**
     * Base for every event handled here. It is private, so only the nested classes can extend it,
     * and each subclass implements dispatch to call one handler on the subscriber.
     */
    private abstract static class RowEvent {

        protected abstract void dispatch(RowEvents subscriber);
    }

    /**
     * Once this instance is registered on the bus, EventBus's default event inheritance delivers
     * every RowEvent subclass to this one method.
     */
    @Subscribe
    public void onEvent(RowEvent event) {
        event.dispatch(this);
    }

}
