// Stand-in for the Play billing service (not rebuilt here): one order.
package kr.co.sysavan.ssiap.iab;

/**
 * Keeps one order's four values exactly as constructed; the getters return them unchanged.
 */
public class Purchase {
    private final String sku;
    private final String transactionId;
    private final String originalJson;
    private final String signature;

    public Purchase(String sku, String transactionId, String originalJson, String signature) {
        this.sku = sku;
        this.transactionId = transactionId;
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getSku() {
        return sku;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "Purchase(" + sku + ", " + transactionId + ")";
    }
}
