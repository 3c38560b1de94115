/*
 * Restores books the user earned through promotions by marking them bought in DataManager. The
 * lazily created single instance gathers ids on refresh from two sources. The first is a fixed
 * table of preference keys, checked and logged only on the first refresh; the second is the
 * comma-separated list that Promotion.saveItemId writes. After adding those ids, refresh calls
 * purchase on every item DataManager reports as purchasable.
 */
package kr.co.sysavan.bodlebookiap.promotion;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kr.co.sysavan.bodlebookiap.DataManager;
import kr.co.sysavan.bodlebookiap.Prefs;
import kr.co.sysavan.bodlebookiap.product.StoreItem;
import kr.co.sysavan.sspatcher.WebLogger;

import org.json.JSONException;
import org.json.JSONObject;

//프로모션 매니저
public class PromotionManager {

    /**
     * Makes the fixed-key scan and its log run once per instance, on the first refresh.
     */
    private boolean initialized = false;

    private void logPreviousItems(int count) {
        // Nothing is logged when no fixed-key flag was set.
        if (count == 0) {
            return;
        }

        try {
            JSONObject jo = new JSONObject();
            jo.put("event", "add_prv_promo_item");
            jo.put("prvs_item_cnt", count);
            jo.put("time", WebLogger.currentTimestamp());
            WebLogger.getInstance().enqueueLog(jo.toString());
        } catch (JSONException e) {
        }
    }

    private static PromotionManager instance;

    private PromotionManager() {

    }

    /**
     * The instance is created on first use and then kept in a static field, so the initialized
     * flag persists with it.
     */
    public static PromotionManager getInstance() {
        if (instance == null) {
            instance = new PromotionManager();
        }
        return instance;
    }

    private Set<Integer> loadItemIds() {
        Set<Integer> resultSet = new HashSet<Integer>();
        String idString = Prefs.getString(Promotion.ITEM_IDS_KEY, "");

        // An empty or missing list yields an empty set. Any entry that is not an integer makes
        // Integer.parseInt throw NumberFormatException.
        if (idString.length() <= 0) {
            return resultSet;
        }

        for (String id : idString.split(",")) {
            resultSet.add(Integer.parseInt(id));
        }

        return resultSet;
    }

    private Set<Integer> collectPromotionItemIds() {
        // Each key names a boolean preference and maps to the item id granted when that preference
        // is true. Several keys can map to the same id.
        Map<String, Integer> promotionMap = new HashMap<String, Integer>();

        promotionMap.put("promotion_201409060900_15", 15);
        promotionMap.put("promotion_201409061100_45", 45);
        promotionMap.put("promotion_201409061300_52", 52);
        promotionMap.put("promotion_201409061500_28", 28);
        promotionMap.put("promotion_201409061700_100801", 100801);
        promotionMap.put("promotion_201409070900_37", 37);
        promotionMap.put("promotion_201409071100_100501", 100501);
        promotionMap.put("promotion_201409071300_1701", 1701);
        promotionMap.put("promotion_201409071500_15", 15);
        promotionMap.put("promotion_201409071700_45", 45);
        promotionMap.put("promotion_201409080900_52", 52);
        promotionMap.put("promotion_201409081100_28", 28);
        promotionMap.put("promotion_201409081300_100801", 100801);
        promotionMap.put("promotion_201409081500_37", 37);
        promotionMap.put("promotion_201409081700_100501", 100501);
        promotionMap.put("promotion_201411280900_100701", 100701);
        promotionMap.put("promotion_201411281200_31", 31);
        promotionMap.put("promotion_201411281500_100601", 100601);
        promotionMap.put("promotion_201411281800_137", 137);
        promotionMap.put("promotion_201411290900_100501", 100501);
        promotionMap.put("promotion_201411291200_41", 41);
        promotionMap.put("promotion_201411291500_100701", 100701);
        promotionMap.put("promotion_201411291800_31", 31);
        promotionMap.put("promotion_201411300900_100601", 100601);
        promotionMap.put("promotion_201411301200_137", 137);
        promotionMap.put("promotion_201411301500_100501", 100501);
        promotionMap.put("promotion_201411301800_41", 41);

        promotionMap.put("share_item_clicked_31", 31);
        promotionMap.put("share_item_clicked_32", 32);
        promotionMap.put("share_item_clicked_33", 33);
        promotionMap.put("share_item_clicked_34", 34);
        promotionMap.put("share_item_clicked_35", 35);
        promotionMap.put("share_item_clicked_36", 36);
        promotionMap.put("share_item_clicked_37", 37);
        promotionMap.put("share_item_clicked_38", 38);

        Set<Integer> result = new HashSet<Integer>();
        boolean flag;
        for (String key : promotionMap.keySet()) {
            flag = Prefs.getBoolean(key, false);
            if (flag) {
                // The set keeps each id once. If both keys that map to 15 are true, 15 is returned
                // once, so the logged count counts distinct ids.
                result.add(promotionMap.get(key));
            }
        }

        return result;
    }

    public void refresh() {
        Set<Integer> resultIds = new HashSet<Integer>();

        if (!initialized) {
            initialized = true;
            resultIds.addAll(collectPromotionItemIds());
            // Logs only the fixed-key ids, before the saved list is merged in.
            logPreviousItems(resultIds.size());
        }
        resultIds.addAll(loadItemIds());
        DataManager dataManager = DataManager.getInstance();
        dataManager.addBoughtIds(resultIds);
        // This runs on every refresh, after the bought ids are added.
        for (StoreItem item : dataManager.getPurchasableItems()) {
            dataManager.purchase(item);
        }
    }

}
