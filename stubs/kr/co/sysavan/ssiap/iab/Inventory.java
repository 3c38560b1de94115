// Stand-in for the Play billing service (not rebuilt here): the orders the account owns.
package kr.co.sysavan.ssiap.iab;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    final Map<String, Purchase> purchases = new HashMap<>();

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
