/*
 * Buys and restores permanent items through the parent's billing helper, and reads prices with a
 * helper of its own; countable items go to the parent's flow unchanged. A successful buy or
 * restore writes each order to the parent's store bridge as PURCHASED. PurchaseManager then
 * refreshes its active items and is given a StoreResult. No consume step runs here, so a later
 * restore finds these items again among the account's purchases.
 */
package kr.co.sysavan.ssiap;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kr.co.sysavan.ssiap.PurchaseManager.ItemType;
import kr.co.sysavan.ssiap.PurchaseManager.ProductDetails;
import kr.co.sysavan.ssiap.PurchaseManager.ProductDetailsListener;
import kr.co.sysavan.ssiap.PurchaseManager.StoreResult;
import kr.co.sysavan.ssiap.billing.PurchaseModel;
import kr.co.sysavan.ssiap.iab.IabResult;
import kr.co.sysavan.ssiap.iab.InAppBillingHelper;
import kr.co.sysavan.ssiap.iab.Inventory;
import kr.co.sysavan.ssiap.iab.Purchase;
import kr.co.sysavan.ssiap.iab.SkuDetails;

import org.json.JSONObject;

/**
 * The Google store for permanent items: they are bought without consuming, restored from the
 * account's owned purchases, and priced from the store's details. Countable items keep
 * GoogleStoreForComico's consume-then-buy flow.
 */
public class GoogleStore extends GoogleStoreForComico {

	@Override
	public void launchPurchase(PurchaseManager.PurchaseRequest purchReq, JSONObject etc) {
		if (purchReq.type == ItemType.COUNTABLE_ITEM) {
			super.launchPurchase(purchReq, etc);
			return;
		}
		// The payload is kept on the request and also sent to the store with the purchase flow.
		purchReq.developerPayload = developerPayload(purchReq, etc);

		PurchaseManager.getInstance().showProgress(PurchaseManager.UiStrings.processingMessage);
		iabHelper.launchPurchaseFlow(this, purchReq.storeItemId, PURCHASE_REQUEST_CODE,
		        new InAppBillingHelper.OnPurchaseFinishedListener() {
			        @Override
			        public void onPurchaseFinished(IabResult result, Purchase purchase) {
				        // Failures are passed to the parent's purchaseListener, and nothing is
				        // recorded.
				        if (result.isFailure()) {
					        purchaseListener.onPurchaseFinished(result, purchase);
					        return;
				        }
				        // The order is recorded before refreshActiveItems runs, so the store
				        // already holds it at that point. The transaction id goes into the pending
				        // request's extraPayload before logging.
				        record(purchase);
				        PurchaseManager.PurchaseRequest pending = PurchaseManager.getInstance().getPendingPurchase();
				        pending.extraPayload = purchase.getTransactionId();
				        logPurchased(pending, purchase);
				        PurchaseManager.getInstance().onStoreResult(StoreResult.SUCCESS, null);
				        PurchaseManager.getInstance().refreshActiveItems();
			        }
		        }, purchReq.developerPayload);
	}

	@Override
	public void showRestoreUi() {
		PurchaseManager.getInstance().showProgress(PurchaseManager.UiStrings.checkHistoryMessage);
		iabHelper.queryInventoryAsync(false, null, new InAppBillingHelper.OnQueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				// On a failed query nothing is recorded and ERROR_ETC is reported.
				if (result.isFailure()) {
					PurchaseManager.getInstance().onStoreResult(StoreResult.ERROR_ETC, null);
					return;
				}
				// Every owned purchase is written on each restore. An empty inventory still
				// refreshes items, and reports SUCCESS_BUT_NO_PURCHASED_ITEM.
				for (Purchase purchase : inventory.getAllPurchases()) {
					record(purchase);
				}
				PurchaseManager.getInstance().refreshActiveItems();
				PurchaseManager.getInstance().onStoreResult(inventory.getAllPurchases().isEmpty()
				        ? StoreResult.SUCCESS_BUT_NO_PURCHASED_ITEM : StoreResult.SUCCESS, null);
			}
		});
	}

	/**
	 * Runs on an instance that was never created as an activity, so it sets up its own helper.
	 */
	@Override
	public void queryDetails(Context context, final Collection<String> skus, final ProductDetailsListener listener) {
		// A fresh helper is built from the context and the configured store secret, because this
		// instance has no activity helper.
		final InAppBillingHelper helper = new InAppBillingHelper(context, PurchaseManager.Config.storeSecret, null);
		helper.startSetup(new InAppBillingHelper.OnSetupFinishedListener() {
			@Override
			public void onSetupFinished(IabResult result) {
				if (result.isFailure()) {
					listener.onResult(false, null);
					return;
				}
				// true asks for item details as well as purchases, limited to the given skus.
				helper.queryInventoryAsync(true, new ArrayList<String>(skus), new InAppBillingHelper.OnQueryInventoryFinishedListener() {
					@Override
					public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
						// Disposed as soon as the query answers, before either result is reported.
						helper.dispose();
						if (result.isFailure()) {
							listener.onResult(false, null);
							return;
						}
						Map<String, ProductDetails> details = new HashMap<String, ProductDetails>();
						// Skus the store does not return are left out, so success can come with
						// fewer entries than asked, or with an empty map.
						for (String sku : skus) {
							SkuDetails sd = inventory.getSkuDetails(sku);
							if (sd != null) {
								// Title and formatted price as given, the price in micros as text,
								// and its currency code.
								details.put(sku, new ProductDetails(sd.getTitle(), sd.getPrice(),
								        String.valueOf(sd.getPriceAmountMicros()), sd.getPriceCurrencyCode()));
							}
						}
						listener.onResult(true, details);
					}
				});
			}
		});
	}

	/**
	 * Stores the transaction id as the order id, along with the sku, the store's original JSON and
	 * its signature.
	 */
	private void record(Purchase purchase) {
		storeBridge.recordPurchase(purchase.getTransactionId(), purchase.getSku(), PurchaseModel.PurchaseState.PURCHASED,
		        purchase.getOriginalJson(), purchase.getSignature());
	}
}
