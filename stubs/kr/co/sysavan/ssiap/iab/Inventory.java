// Stand-in for the Play billing service (not rebuilt here): the orders the account owns and the
// details of the products asked for.
package kr.co.sysavan.ssiap.iab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    final Map<String, Purchase> purchases = new HashMap<>();
    final Map<String, SkuDetails> details = new HashMap<>();

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(purchases.values());
    }

    public SkuDetails getSkuDetails(String sku) {
        return details.get(sku);
    }
}
