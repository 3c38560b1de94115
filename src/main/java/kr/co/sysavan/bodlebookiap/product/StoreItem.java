/*
 * Store product model built from one JSON object. The constructor reads required fields with getX
 * calls, which throw JSONException when a key is absent, and optional ones with optX defaults. It
 * then adjusts visibility and ownership flags from BookConfig. itemState 2 marks an item as
 * hidden: it is set for disallowed countries and for configured section ids, and
 * StoreAdapterBinder skips such items. The int constructor sets only id.
 */
package kr.co.sysavan.bodlebookiap.product;

import java.util.ArrayList;

import kr.co.sysavan.bodlebookiap.BookConfig;
import kr.co.sysavan.bodlebookiap.DataModels;
import kr.co.sysavan.sspatcher.FileHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreItem {
    public int id;
    public int itemState;
    public int isPackage;
    public int itemMark;
    public int priceState;
    public String price;
    public String priceDesc;
    public String imgRoot;
    public String appId;
    public int bookId;
    private String name;
    private String storeImg;
    private String dialogFeatureText;
    public String featureText;
    public String discountText;
    public boolean included = false;
    public boolean bought = false;
    public boolean free = false;
    public ArrayList<Integer> includedBookIds = new ArrayList<>();
    public ArrayList<DataModels.DownloadItem> previewElements = new ArrayList<>();
    public DataModels.DownloadItem boughtImage;
    public int giftDownload = 0;
    public boolean downloadable = false;
    public double condVersion = 0.0;


    public StoreItem(JSONObject object) throws JSONException {
        bookId = object.getInt("book_id");
        appId = object.optString(BookConfig.APP_ID_KEY);
        // Falls back to book_app_id when the configured key is missing or blank; book_app_id must
        // then exist.
        if (appId.isEmpty())
            appId = object.getString("book_app_id");
        price = object.getString("book_price");
        priceDesc = object.getString("book_price_desc");
        // Only the exact price text "0" counts as free, so "0.00" does not.
        free = price.equalsIgnoreCase("0");
        imgRoot = object.getString("book_img_root");
        isPackage = object.getInt("is_pkg_item");
        itemMark = object.getInt("item_mark");
        itemState = object.getInt("item_state");

        String includeCountry = object.optString("include_country");
        String excludeCountry = object.optString("exclude_country");
        // A country rule that does not allow the item overrides the server's item_state and hides
        // it.
        if (!isAllowedCountry(includeCountry, excludeCountry)) {
            itemState = 2;
        }

        priceState = object.getInt("price_state");
        name = object.optString("item_name", "");

        // Only the local path of store_img is kept; getImagePath resolves it through FileHelper.
        storeImg = DataModels.DownloadItem.fromJson(object.getJSONObject("store_img")).localPath;

        boughtImage = DataModels.DownloadItem.fromJson(object.getJSONObject("store_bought_img"));

        giftDownload = object.optInt("giftdownload", 0);
        // Any positive giftdownload makes the item not downloadable.
        downloadable = giftDownload > 0 ? false : true;

        // A cond_version that will not parse leaves condVersion at 0.0.
        try{
            condVersion = Double.parseDouble(object.optString("cond_version","0"));
        }catch(Exception e){
        }

        // Case-insensitive substring test on appId, applied only while notificationsEnabled is
        // set.
        if (BookConfig.notificationsEnabled && (appId.toLowerCase().contains("include_paid_item"))) {
            included = true;
        }

        if (BookConfig.sectionIds != null && BookConfig.sectionIds.length > 0) {
            for (int sectionId : BookConfig.sectionIds) {
                // A matching section id marks the item owned and free, but hidden and not
                // downloadable, overriding the earlier values. The loop stops at the first match.
                if (bookId == sectionId) {
                    included = true;
                    free = true;
                    itemState = 2;
                    downloadable = false;
                    break;
                }
            }
        }

        // 포함된 아이템의 id 목록을 가져옵니다.
        JSONArray bookIdsArray = object.getJSONArray("include_book_ids");
        // include_book_ids is required; without it getJSONArray throws and the whole item fails to
        // parse.
        for (int i = 0; i < bookIdsArray.length(); i++) {
            includedBookIds.add(bookIdsArray.getInt(i));
        }

        JSONArray previewElementsArray = object.optJSONArray("preview_elements");
        if (previewElementsArray != null) {
            for (int i = 0; i < previewElementsArray.length(); i++) {
                previewElements.add(DataModels.DownloadItem.fromJson(previewElementsArray.getJSONObject(i)));
            }
        }

        featureText = object.optString("feature_text");
        discountText = object.optString("discount_text");

        dialogFeatureText = object.optString("dialog_feature_text");
    }

    /**
     * A non-empty include list decides alone: the item shows only in its countries. Otherwise the
     * exclude list hides it in its countries. Empty or missing lists allow the item.
     */
    private boolean isAllowedCountry(String includeCountry, String excludeCountry) {

        //여기서 지정한 국가에만 보이거나, 보이지 않게됩니다.

        /*보여아햐는 국가에서 ex)kr */
        if (includeCountry != null && includeCountry.length() > 0) {
            // Substring test against BookConfig.pendingMessage, which is not lowercased here.
            // includeCountry "KR,US" becomes "kr,us", so a pendingMessage of "kr" allows the item
            // and "KR" does not.
            return includeCountry.toLowerCase().contains(BookConfig.pendingMessage);
        }

        /*보이지 말아야하는 국가에서 ex)zh */
        if (excludeCountry != null && excludeCountry.toLowerCase().contains(BookConfig.pendingMessage)) {
            return false;
        }

        return true;

    }


    public class FlagGroupOne {
        public static final int ONE = 1;
        public static final int TWO = 2;
        public static final int FOUR = 4;
    }

    public class FlagGroupTwo {
        public static final int ONE = 1;
        public static final int TWO = 2;
        @Deprecated
        public static final int FOUR = 4;
        @Deprecated
        public static final int EIGHT = 8;
    }

    public class FlagGroupThree {
        public static final int ONE = 1;
        public static final int TWO = 2;
        public static final int THREE = 3;
    }

    /**
     * Sets only id, so every other field keeps its default and name and appId stay null. The JSON
     * constructor never assigns id, so id stays 0 there.
     */
    public StoreItem(int id) {
        this.id = id;
    }

    public String getDialogFeatureText() {
        return dialogFeatureText;
    }

    public String getImagePath() {
        return FileHelper.getInstance().getInternalPath(storeImg);
    }

    public String getName() {
        return name;
    }

}
