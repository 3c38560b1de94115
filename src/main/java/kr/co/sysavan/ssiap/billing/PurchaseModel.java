package kr.co.sysavan.ssiap.billing;

/**
 * The states of a store order. The purchase store keeps them by ordinal, so the order of the
 * constants is part of the saved data.
 */
public class PurchaseModel {
    /**
     * New states go at the end; reordering would change what saved rows read as.
     */
    public enum PurchaseState {
        PURCHASED,
        CANCELED,
        REFUNDED;

        /** Unknown ordinals read as CANCELED, so they never count as owned. */
        public static PurchaseState fromOrdinal(int ordinal) {
            PurchaseState[] values = values();
            // For example, ordinal 3 or -1 reads as CANCELED.
            return ordinal >= 0 && ordinal < values.length ? values[ordinal] : CANCELED;
        }
    }

    private PurchaseModel() {
    }
}
