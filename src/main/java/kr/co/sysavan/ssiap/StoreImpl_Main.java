package kr.co.sysavan.ssiap;

import android.app.Application;

import kr.co.sysavan.ssiap.store.PurchaseStore;
import kr.co.sysavan.ssiap.store.SqlPurchaseStore;

/**
 * The Google store: purchases run in GoogleStore and are kept in the SQL store.
 */
public class StoreImpl_Main implements StoreImpl {
    /**
     * Nothing needs setting up.
     */
    @Override
    public void init(Application application) {
    }

    @Override
    public PurchaseManager.StoreType getStoreType() {
        return PurchaseManager.StoreType.GoogleStoreV3;
    }

    @Override
    public Class<?> getActivityClass(Application application) {
        return GoogleStore.class;
    }

    @Override
    public PurchaseStore createStore(Application application) {
        // Each call creates a new SqlPurchaseStore.
        return new SqlPurchaseStore(application);
    }
}
