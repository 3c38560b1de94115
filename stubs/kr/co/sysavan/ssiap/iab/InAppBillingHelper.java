// Stand-in for the Play billing service (not rebuilt here). It answers as a store where nothing
// is paid: setup succeeds, the account owns nothing and every purchase flow ends canceled. Only a
// test's own call to approveNextPurchaseForTest makes the next flow end in a purchase. Product
// details come from its catalogue, products.properties (what the store's console would hold).
package kr.co.sysavan.ssiap.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

public class InAppBillingHelper {
    public interface OnSetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnQueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** The account's orders, one account per app process. */
    private static final Map<Context, Inventory> accounts = new WeakHashMap<>();
    private final Inventory owned;
    private static String approvedOrderId;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnPurchaseFinishedListener purchaseListener;

    public InAppBillingHelper(Context context, String key, Bundle savedInstanceState) {
        owned = accounts.computeIfAbsent(context.getApplicationContext(), c -> new Inventory());
    }

    /** For tests only: the next purchase flow ends paid, under this order id. */
    public static void approveNextPurchaseForTest(String orderId) {
        approvedOrderId = orderId;
    }

    public void startSetup(final OnSetupFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(new IabResult(IabResult.OK, "Setup successful."));
            }
        });
    }

    public void setOnPurchaseFinishedListener(OnPurchaseFinishedListener listener) {
        purchaseListener = listener;
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final ArrayList<String> skus,
            final OnQueryInventoryFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                inventory.purchases.putAll(owned.purchases);
                if (querySkuDetails && skus != null) {
                    Properties catalog = new Properties();
                    try (InputStream in = InAppBillingHelper.class.getResourceAsStream("products.properties")) {
                        catalog.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                    } catch (Exception e) {
                        listener.onQueryInventoryFinished(new IabResult(6, "Error refreshing inventory."), null);
                        return;
                    }
                    for (String sku : skus) {
                        String product = catalog.getProperty(sku);
                        if (product != null) {
                            String[] f = product.split("\\|");
                            inventory.details.put(sku, new SkuDetails(f[0], f[1], Long.parseLong(f[2]), f[3]));
                        }
                    }
                }
                listener.onQueryInventoryFinished(new IabResult(IabResult.OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
            final OnPurchaseFinishedListener listener, final String payload) {
        final String orderId = approvedOrderId;
        approvedOrderId = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (orderId == null) {
                    listener.onPurchaseFinished(new IabResult(IabResult.USER_CANCELED, "User canceled."), null);
                    return;
                }
                String json = "{\"orderId\":\"" + orderId + "\",\"productId\":\"" + sku
                        + "\",\"purchaseState\":0,\"developerPayload\":" + org.json.JSONObject.quote(payload) + "}";
                Purchase purchase = new Purchase(sku, orderId, json, "");
                owned.purchases.put(sku, purchase);
                listener.onPurchaseFinished(new IabResult(IabResult.OK, "Success"), purchase);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        owned.purchases.remove(purchase.getSku());
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, new IabResult(IabResult.OK, "Successful consume of sku " + purchase.getSku()));
            }
        });
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void saveInstanceState(Bundle outState) {
    }

    public void dispose() {
        purchaseListener = null;
    }
}
