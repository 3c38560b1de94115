/*
 * Acts as the PurchaseManager's store UI for Google in-app billing of countable items. onCreate
 * registers the activity, builds the InAppBillingHelper and restores saved state, and the first
 * onResume starts helper setup, whose callback lets PurchaseManager dispatch its pending request.
 * launchPurchase queries the inventory for the item, and the nested callback classes chain from
 * that result: an owned purchase is consumed first and the purchase flow launched 200 ms later,
 * otherwise the flow launches at once. The helper reports the flow's outcome to purchaseListener,
 * which records, logs and consumes a paid purchase and reports each outcome to PurchaseManager. A
 * timeout armed after the activity returns from a stop, together with markFinished, closes out the
 * request.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;

import java.util.ArrayList;
import java.util.Collection;

import kr.co.sysavan.ssiap.PurchaseManager.Config;
import kr.co.sysavan.ssiap.PurchaseManager.ItemType;
import kr.co.sysavan.ssiap.PurchaseManager.ProductDetailsListener;
import kr.co.sysavan.ssiap.PurchaseManager.PurchaseRecord;
import kr.co.sysavan.ssiap.PurchaseManager.PurchaseRequest;
import kr.co.sysavan.ssiap.PurchaseManager.StoreResult;
import kr.co.sysavan.ssiap.PurchaseManager.StoreUi;
import kr.co.sysavan.ssiap.billing.PurchaseModel;
import kr.co.sysavan.ssiap.iab.IabResult;
import kr.co.sysavan.ssiap.iab.InAppBillingHelper;
import kr.co.sysavan.ssiap.iab.InAppBillingHelper.OnConsumeFinishedListener;
import kr.co.sysavan.ssiap.iab.InAppBillingHelper.OnPurchaseFinishedListener;
import kr.co.sysavan.ssiap.iab.InAppBillingHelper.OnQueryInventoryFinishedListener;
import kr.co.sysavan.ssiap.iab.Inventory;
import kr.co.sysavan.ssiap.iab.Purchase;
import kr.co.sysavan.ssiap.store.StoreBridge;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.WebLogger;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class GoogleStoreForComico extends Activity implements StoreUi {
	private static final String TAG = "GoogleStoreCompat";

	static final int PURCHASE_REQUEST_CODE = 10001;

	StoreBridge storeBridge;

	/**
	 * Static handler on the main looper; the billing callbacks post through it so the follow-up
	 * steps and PurchaseManager calls run on the main thread, and it also carries the timeout.
	 */
	static Handler mainHandler = new Handler(Looper.getMainLooper());

	InAppBillingHelper iabHelper;
	/**
	 * Set in onStop and never cleared, so each onStart after the first stop arms the timeout; it
	 * survives recreation through the saved state.
	 */
	boolean wasStopped = false;
	StoreCompat storeCompat = new StoreCompat();

	static enum SetupState {
		Ready, StartSetup, Done
	};
	/**
	 * Moves from Ready to StartSetup in onResume, and to Done when setup finishes; it is saved by
	 * ordinal and restored with values()[ordinal], so reordering the constants would restore the
	 * wrong state.
	 */
	SetupState setupState = SetupState.Ready;

	/**
	 * 10 × 60 × 1000 = 600000 ms, i.e. ten minutes.
	 */
	public static final long TIMEOUT_MS = 10 * 60 * 1000;

	Runnable timeoutTask = new Runnable() {
		@Override
		public void run() {
			PurchaseManager.getInstance().hideProgress();
			PurchaseManager.getInstance().onStoreResult(StoreResult.ERROR_TIMEOUT, null);
		}
	};
	private boolean finished = false;

	private void markFinished() {
		// onPause (when finishing) and onDestroy both call this, so the flag keeps finishRequest
		// to a single call; removeCallbacks cancels every pending copy of the timeout.
		if (finished) {
			return;
		}
		finished = true;
		mainHandler.removeCallbacks(timeoutTask);
		PurchaseManager.getInstance().finishRequest();
	}

	// consume -> query to inventory to consume -> regular payment

	class ConsumeRetryRunnable implements Runnable {
		/**
		 * The outer links run retry → consume listener → after-query runnable → inventory callback
		 * → activity, so outer.outer.outer.outer is the activity and outer.outer.outer.request is
		 * the purchase request.
		 */
		final ConsumeFinishedListener outer;
		final IabResult result;

		public ConsumeRetryRunnable(ConsumeFinishedListener consumeFinishedListener, IabResult result) {
			this.outer = consumeFinishedListener;
			this.result = result;
		}

		@Override
		public void run() {
			// Runs 200 ms after a leftover purchase was consumed; only a successful consume leads
			// on to the new purchase flow, and a failed one reports ERROR_ETC.
			if (result.isSuccess()) {
				outer.outer.outer.outer.iabHelper.launchPurchaseFlow(outer.outer.outer.outer,
				        outer.outer.outer.request.storeItemId, PURCHASE_REQUEST_CODE, this.outer.outer.outer.outer.purchaseListener,
				        outer.outer.outer.request.developerPayload);
			} else {
				PurchaseManager.getInstance().onStoreResult(StoreResult.ERROR_ETC, null);
			}
		}
	}

	class ConsumeFinishedListener implements InAppBillingHelper.OnConsumeFinishedListener {
		final ConsumeAfterQueryRunnable outer;

		public ConsumeFinishedListener(ConsumeAfterQueryRunnable consumeAfterQuery) {
			this.outer = consumeAfterQuery;
		}

		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			mainHandler.postDelayed(new ConsumeRetryRunnable(this, result), 200);
		}
	}

	class ConsumeAfterQueryRunnable implements Runnable {
		final QueryInventoryCallback outer;
		final IabResult result;
		final Inventory inventory;

		public ConsumeAfterQueryRunnable(QueryInventoryCallback queryCallback, IabResult result, Inventory inventory) {
			this.outer = queryCallback;
			this.result = result;
			this.inventory = inventory;
		}

		@Override
		public void run() {
			if (result.isSuccess()) {
				// If the inventory still holds a purchase of this item, it is consumed and the
				// flow is launched from the retry step; otherwise the flow starts at once.
				Purchase purch = inventory.getPurchase(outer.request.storeItemId);
				if (purch == null) {
					outer.outer.iabHelper.launchPurchaseFlow(outer.outer, outer.request.storeItemId, PURCHASE_REQUEST_CODE,
					        outer.outer.purchaseListener, outer.request.developerPayload);
				} else {
					outer.outer.iabHelper.consumeAsync(purch, new ConsumeFinishedListener(this));
				}
			} else {
				PurchaseManager.getInstance().onStoreResult(StoreResult.ERROR_ETC, null);
			}
		}
	}

	class QueryInventoryCallback implements OnQueryInventoryFinishedListener {
		final GoogleStoreForComico outer;
		final PurchaseManager.PurchaseRequest request;

		public QueryInventoryCallback(GoogleStoreForComico googleStore, PurchaseManager.PurchaseRequest req) {
			this.outer = googleStore;
			this.request = req;
		}

		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Logger.debug(TAG, "QueryInventory for consume finished.  result: " + result);
			// Hands the result to the main handler, where ConsumeAfterQueryRunnable chooses
			// between consuming and purchasing.
			mainHandler.post(new ConsumeAfterQueryRunnable(this, result, inventory));
		}
	}

	OnPurchaseFinishedListener purchaseListener = new OnPurchaseFinishedListener() {
		@Override
		public void onPurchaseFinished(IabResult result, Purchase purchase) {
			Logger.debug(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			PurchaseManager.StoreResult storeResult = StoreResult.ERROR_ETC;

			JSONObject json;
			if (result.isFailure()) {
				Logger.error(TAG, "Error purchasing: " + result);

				// Responses -1005 and 1 count as a cancel and are logged as an "lb_btn" event with
				// the pending uid; 7 maps to ERROR_PURCHASED_ALREADY, and any other code stays
				// ERROR_ETC.
				if (result.getResponse() == -1005
				        || result.getResponse() == 1) {
					storeResult = StoreResult.ERROR_PURCHASE_CANCEL;

					try {
						json = new JSONObject();
						json.put("event", "lb_btn");
						json.put("uid", PurchaseManager.getInstance().getPendingPurchase().uid);
						json.put("time", WebLogger.currentTimestamp());
						WebLogger.getInstance().enqueueLog(json.toString());
					} catch (JSONException e) {
						Logger.error(TAG, "", e);
					}

				} else if (result.getResponse() == 7) {
					storeResult = StoreResult.ERROR_PURCHASED_ALREADY;
					Logger.error(TAG, "Developer bug!!!!");
				} else {
					storeResult = StoreResult.ERROR_ETC;
				}

				PurchaseManager.getInstance().onStoreResult(storeResult, null);

				// Items are refreshed after a cancel or an already-purchased result, but not after
				// ERROR_ETC.
				if (storeResult != StoreResult.ERROR_ETC) {
					PurchaseManager.getInstance().refreshActiveItems();
				}

			} else {
				storeResult = StoreResult.SUCCESS;

				// The paid purchase is recorded through the store bridge before it is consumed,
				// and its transaction id becomes the pending request's extraPayload.
				storeBridge.recordPurchase(purchase.getTransactionId(), purchase.getSku(),
				        PurchaseModel.PurchaseState.PURCHASED, purchase.getOriginalJson(), purchase.getSignature());

				PurchaseRequest purchReq = PurchaseManager.getInstance().getPendingPurchase();
				purchReq.extraPayload = purchase.getTransactionId();

				logPurchased(purchReq, purchase);

				iabHelper.consumeAsync(purchase, new OnConsumeFinishedListener() {
					@Override
					public void onConsumeFinished(Purchase purchase, IabResult result) {
						Logger.info(TAG, "consume after purchase : " + result.isSuccess());
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								PurchaseManager.getInstance().onStoreResult(StoreResult.SUCCESS, null);
								PurchaseManager.getInstance().refreshActiveItems();
							}
						});
					}
				});
			}

		}
	};

	@Override
	public void hideProgressUi() {
		storeCompat.hide();
	}

	@Override
	public void queryDetails(Context context, Collection<String> skus, ProductDetailsListener listener) {
		// queryDetails, consumeRecords and showRestoreUi all throw IllegalStateException, so only
		// purchases go through this activity.
		throw new IllegalStateException("Not supported");
	}

	@Override
	public void showMessage(String msg) {
		storeCompat.show(this, msg);
	}

	@Override
	public void consumeRecords(Collection<PurchaseRecord> records) {
		throw new IllegalStateException("Not support consume()");
	}

	/** The payload sent with a purchase: the item's uid, the store and the caller's data. */
	static String developerPayload(PurchaseManager.PurchaseRequest purchReq, JSONObject etc) {
		JSONObject jsonDevPayload = new JSONObject();
		try {
			jsonDevPayload.put("uid", purchReq.uid);
			jsonDevPayload.put("store", "googlemarket");
			// With a null etc, org.json's put removes the key, so etcdata is absent; any exception
			// is swallowed and the fields put so far are returned.
			jsonDevPayload.put("etcdata", etc);
		} catch (Exception ex) {
		}
		return jsonDevPayload.toString();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void launchPurchase(PurchaseManager.PurchaseRequest purchReq, JSONObject etc) {

		if (purchReq.type != ItemType.COUNTABLE_ITEM) {
			throw new IllegalStateException("Only support countable item");
		}

		purchReq.developerPayload = developerPayload(purchReq, etc);

		PurchaseManager.getInstance().showProgress(PurchaseManager.UiStrings.processingMessage);

		ArrayList<String> skuList = new ArrayList<String>();
		skuList.add(purchReq.storeItemId);

		// Queries only this one sku; QueryInventoryCallback then starts the consume-or-purchase
		// chain.
		iabHelper.queryInventoryAsync(false, skuList, new QueryInventoryCallback(this, purchReq));
	}

	@Override
	public void showRestoreUi() {
		throw new IllegalStateException("Not support restoreAll()");
	}

	@Override
	public boolean isShowing() {
		return storeCompat.isShowing();
	}

	@Override
	public void close() {
		finish();
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	// Event callback

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.debug(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);

			// A result the helper does not handle ends the request as ERROR_ETC.
			PurchaseManager.getInstance().onStoreResult(StoreResult.ERROR_ETC, null);

		} else {
			Logger.debug(TAG, "onActivityResult handled by IABUtil.");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		Logger.info(TAG, "onConfigurationChanged" + " " + newConfig.toString());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.info(TAG, "onCreate" + " " + savedInstanceState);

		Window wnd = this.getWindow();
		if (wnd != null) {
			// The title feature is requested before super.onCreate, while no window content is set
			// yet, as requestWindowFeature requires.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			wnd.setBackgroundDrawable(null);
		}

		super.onCreate(savedInstanceState);

		PurchaseManager.getInstance().setUi(this);
		iabHelper = new InAppBillingHelper(this, Config.storeSecret, savedInstanceState);
		iabHelper.setOnPurchaseFinishedListener(purchaseListener);
		iabHelper.enableDebugLogging(Logger.debugEnabled);

		// getStoreImpl must return a StoreBridge, otherwise this cast throws ClassCastException.
		storeBridge = (StoreBridge) PurchaseManager.getInstance().getStoreImpl();

		storeCompat.onCreate(this, savedInstanceState);

		if (savedInstanceState != null) {
			wasStopped = savedInstanceState.getBoolean("mFlagOnStop", false);
			// Restores the flag and the setup state written in onSaveInstanceState; missing keys
			// default to false and to ordinal 0, which is Ready.
			setupState = SetupState.values()[savedInstanceState.getInt("mSetupState", 0)];
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Logger.info(TAG, "onDestory");
		if (iabHelper != null) {
			iabHelper.dispose();
		}

		iabHelper = null;

		// Cancels the timeout and finishes the request, unless a finishing onPause has already
		// done so.
		markFinished();

	}

	@Override
	protected void onPause() {
		super.onPause();

		Logger.info(TAG, "onPause " + isFinishing());

		// Only a finishing pause ends the request; an ordinary pause keeps it open.
		if (isFinishing()) {
			markFinished();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Setup starts only from Ready; the callback dispatches PurchaseManager's pending request
		// even when setup failed, and then only logs the failure.
		if (setupState == SetupState.Ready) {
			setupState = SetupState.StartSetup;
			iabHelper.startSetup(new InAppBillingHelper.OnSetupFinishedListener() {
				@Override
				public void onSetupFinished(IabResult result) {
					Logger.debug(TAG, "Setup finished.");

					setupState = SetupState.Done;

					PurchaseManager.getInstance().dispatchRequest();

					if (!result.isSuccess()) {
						Logger.error(TAG, "Problem setting up in-app billing: " + result);
						return;
					}
				}
			});
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		Logger.info(TAG, "onSaveInstanceState");

		storeCompat.onSaveInstanceState(outState);

		outState.putBoolean("mFlagOnStop", wasStopped);
		outState.putInt("mSetupState", setupState.ordinal());

		iabHelper.saveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (wasStopped) {
			Logger.info(TAG, "onStart");

			// Armed only after a stop, when the activity comes back to the front; it fires
			// TIMEOUT_MS later unless markFinished removes it.
			mainHandler.postDelayed(timeoutTask, TIMEOUT_MS);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		wasStopped = true;
	}

	/** The usage log's event for a purchase that the store reports paid. */
	protected void logPurchased(PurchaseRequest purchReq, Purchase purchase) {
		try {
			JSONObject json = new JSONObject();
			json.put("event", "rb_btn");
			json.put("uid", purchReq.uid);
			json.put("tid", purchase.getTransactionId());
			json.put("sid", purchReq.storeItemId);
			json.put("time", WebLogger.currentTimestamp());
			WebLogger.getInstance().enqueueLog(json.toString());
		} catch (JSONException e) {
			Logger.error(TAG, "", e);
		}
	}
}
