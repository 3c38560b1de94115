/*
 * Sets out the contract a purchase store fulfils: initialising, recording purchase data, updating
 * its developer payload, and reading back purchases and per-product quantities. Subclasses supply
 * the storage; release does nothing by default.
 */
package kr.co.sysavan.ssiap.store;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import kr.co.sysavan.ssiap.PurchaseManager.Entitlement;
import kr.co.sysavan.ssiap.PurchaseManager.PurchaseData;
import kr.co.sysavan.ssiap.PurchaseManager.PurchaseRecord;

public abstract class PurchaseStore {
	
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");
    
    public static final Date FAR_FUTURE_DATE = new Date(3000, 12, 31);
    
    public abstract void init();
    
    public abstract void updateDeveloperPayload(PurchaseData data);
    
    public abstract Collection<PurchaseData> getPurchases();
    
    public abstract Collection<Entitlement> getQuantities();

    public abstract void addPurchaseData(PurchaseData data);

    /** Called when the purchase manager lets its activity go; the store itself stays usable. */
    public void release() {
    }
    
    /**
     * The default throws IllegalStateException, so callers may use this only on stores that
     * override it, as the SQLite store does.
     */
    public ArrayList<PurchaseRecord> getUnconsumedPurchaseItems() {
    	throw new IllegalStateException("GetUnconsumedPurchaseItem() is not support");
    }
    
}
