package kr.co.sysavan.ssiap;

import android.app.Application;

import kr.co.sysavan.ssiap.store.PurchaseStore;

/**
 * One store's implementation: its type, the activity that talks to it and the store that keeps
 * its purchases. PurchaseManager loads the bundled one, StoreImpl_Main, by name.
 */
public interface StoreImpl {
    void init(Application application);

    PurchaseManager.StoreType getStoreType();

    /**
     * The class of the activity that talks to this store.
     */
    Class<?> getActivityClass(Application application);

    /**
     * Creates the store in which this store type's purchases are kept.
     */
    PurchaseStore createStore(Application application);
}
