package kr.co.sysavan.ssiap.store;

import kr.co.sysavan.ssiap.billing.PurchaseModel.PurchaseState;

/**
 * The part of a purchase store that a store screen writes its finished orders to.
 */
public interface StoreBridge {
    /**
     * GoogleStore passes the order's original JSON and its signature.
     */
    void recordPurchase(String orderId, String productId, PurchaseState state, String marketPayload,
            String signature);
}
