/*
 * Coordinates in-app purchases for an Android app through one shared PurchaseManager, a store back
 * end loaded by reflection, and a StoreUi activity that does the store work. Public calls such as
 * purchaseItemWithExtra, restoreAllFromMarket and consumeItems queue requests in pendingRequests
 * on the main thread. startNextRequest pops one into requestType and either dispatches it to the
 * attached ui or launches the store activity. Results return through onStoreResult, which chains a
 * queued restore into a purchase, notifies listeners, sends local checkout broadcasts and shows or
 * closes the ui. refreshActiveItems merges entitlements from the back end, saved restore history
 * and pending grants into the active item and owned uid sets.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kr.co.sysavan.ssiap.store.PurchaseStore;
import kr.co.sysavan.sspatcher.AppProperties;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.WebLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseManager  {
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Interface
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public interface PurchaseListener {
        /**
         * The returned value decides whether onStoreResult goes on to show its default message
         * dialog or close the ui; returning false leaves the ui to the caller.
         */
        boolean onPurchaseResult(StoreResult result);
    }

    public interface ConsumeListener {
        /**
         * isSuccess is true only for StoreResult.SUCCESS. onStoreResult passes consumeResults as
         * consumedItems and the copy made by consumeItems as requestedItems. The boolean return
         * plays the same role as in PurchaseListener.
         */
        boolean onConsume(boolean isSuccess, Collection<PurchaseRecord> consumedItems,
            Collection<PurchaseRecord> requestedItems);
    }

    public interface ProductDetailsListener {
        /**
         * On the exception path of queryItemDetails detailsMap is null, so implementations must
         * check success before reading it.
         */
        void onResult(boolean success, Map<String, ProductDetails> detailsMap);
    }

    public interface ChangeListener {
        /**
         * Called at the end of every refreshActiveItems, after active items and owned ids are
         * rebuilt.
         */
        void onChanged();
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Class & Enum
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public enum StoreResult {
        SUCCESS,
        SUCCESS_BUT_NO_PURCHASED_ITEM,
        ERROR_SYSTEM_ERROR,
        ERROR_MAINTENANCE,
        ERROR_TIMEOUT,
        ERROR_PURCHASE_CANCEL,
        ERROR_ETC,
        ERROR_PURCHASED_ALREADY,
    }

    /**
     * Kind of request held in requestType; None means idle, which is what isBusy tests.
     */
    protected  enum RequestType {
        None,
        Purchase,
        RestoreAllFromMarket,
        Consume,
    }

    public enum StoreType {
        SKTStore,
        SamsungStore,
        AmazonStore,
        GoogleStoreV3,
        NStore,
        Xiaomi,
        Alipay,
    }

    public enum ItemType {
        SINGLE_PERMANENCY_ITEM,
        COUNTABLE_ITEM,
    }
    
    /**
     * Process-wide settings read directly as static fields. In this file enableRestoreHistory
     * gates the automatic restore before a first purchase, confirmEnabled gates the purchase
     * confirmation dialog and paidUserTracking gates writing the paid_user property.
     */
    public static class Config {
        public static String storeAppId;
        public static String storeAppKey;
        public static String storeLicenseKey;

		@Deprecated
        public static final String PUBLIC_KEY_A = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhojf3kL5Vw4QXbzXHiCAoXKXm183yMouzXM5+xT9TKQBNynRQSoc07rFm4cGkucmfkxEhx8MjzlzqeDurjiYMDXzlN5umh6uIW4CU0AXYPf5bwOUzeO2bPBqWTj64piuDV/O1MqirT7ae9ezAhxlO1lGAPlV06wvYc2il76DbPD99hzulvpJYGMFziX3zI4wxUtbEe9GrBw872395Tvbl51q7xb1zDnMFHO3PFOf2FxUGyv75JyYOZ4r369dafhILzo7GvZQvz/pqlFickpOr9RsOEqoNjOH5EdyF4dXLoZZ4yM2llGTqYVpMiyPE0bcPEy50+FHW5z4ZufcVsjgjQIDAQAB";
		@Deprecated
        public static final String PUBLIC_KEY_B = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhe2JYF3KGFkjtCovoAuxLRx26fxV61i88EPKDRIPwnTO6BzpJNLxMJir/cDq1Sk4fzLdLvA8ImkAqPrmFlfA7MQ+nCP2LuqUI/MGfoPKrKw56MfOwhZfH26+GbpnHh92ZvivcdnzYcmz5RWz9ErDoi2EYUBx/jd00fDhqpPsFPxTAaBV9NmIEWRruy7fgCJAvqnQFiAzrXuEQ/2AvhTPhm+62VwKWUA3z776pen7a6dYvN0oaY7j2VT/le8tZAXnLaylsVUGca2eWoyr8/zPxOE+MFG76RcHKneqGeS4fAwrCqrGhopvUdJxGW3twu4X7jFoaf1BSwo8UIk2z9xKewIDAQAB";
		@Deprecated
        public static final String PUBLIC_KEY_C = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsd9HHoT3tFNFzWP4wFHeWNIm3pUPO8BtpxE94uNm82cUedF272rlQ16T7J5QvMBOjyhX8u0JTi+aohlJV9znikwPoY79EWqiPT9eGKHiKAuJWTGX2NbYrJjptYRJ5IEJTPV76nHbu+qwuxKbqT2hQwEUfC03iAyQXkTC/CetTjYU2EE3v/9L/FJfnUboNm+ILISrGxopUqM08LyiPwigPFSyU9oiJS6XG/tRodOEE9psI5J7mBXXNpiGUDzTrlKVLq1Z269Wc+u/XSrKIur8G3evP49Pn5FyruS1sxyEUlMPt1xuqVgHfnoHnrkFl5LPnSp232hUqOCugp6vZ+yoOwIDAQAB";

		public static String NSTORE_PURCHASE_LIST_KEY = "nstore_purchase_list";
		
        public static String serverUrl;
        public static String callbackUrl;

        public static boolean enableRestoreHistory = true;
        public static boolean debugMode;
        public static boolean testMode;
        public static boolean logEnabled;
        public static boolean payOnlyFlag;
		
		@Deprecated
        public static boolean legacyFlag;
        public static String storeSecret;
        /**
         * When true, dispatchRequest asks the user to confirm before launching a purchase; when
         * false it launches the purchase at once.
         */
        public static boolean confirmEnabled = true;
		public static boolean paidUserTracking = true;
    }

    /**
     * Message texts shown in progress and dialog ui. initialize fills only fields that are still
     * null from string resources, so an app can set its own text before initialize and keep it.
     * Purchase texts may hold {itemname} and {itemprice}, which formatMessage replaces.
     */
    public static class UiStrings {
        public static String checkHistoryMessage;
        public static String processingMessage;
        public static String completeMessage;
        public static String canceledMessage;
        public static String alreadyPurchasedMessage;
        public static String restoreSuccessMessage;
        public static String restoreFailMessage;
        public static String networkFailMessage;
        public static String maintenanceMessage;
        public static String etcFailMessage;
        public static String confirmPurchaseMessage;
        public static String consumeMessage;
    }

    /**
     * Raw fields of one store purchase as passed between the store back end and callers; the
     * constructor only assigns them.
     */
    public static class PurchaseData {
        public String orderId;
        public String receiptData;
        public String productId;
        public String purchaseToken;
        public String signature;

        public PurchaseData(String orderId, String receiptData, String productId,
            String purchaseToken, String signature) {
            this.orderId = orderId;
            this.receiptData = receiptData;
            this.productId = productId;
            this.purchaseToken = purchaseToken;
            this.signature = signature;
        }
    }

    /**
     * Same fields as PurchaseData under its own type; the copy constructor copies each field
     * reference from the given data.
     */
    public static class PurchaseRecord extends PurchaseData {

        public PurchaseRecord(PurchaseData purchaseData) {
            super(purchaseData.orderId, purchaseData.receiptData, purchaseData.productId,
                purchaseData.purchaseToken, purchaseData.signature);
        }

        public PurchaseRecord(String orderId, String receiptData, String productId,
            String purchaseToken, String signature) {
            super(orderId, receiptData, productId, purchaseToken, signature);
        }

    }

    /**
     * Store listing of one product, cached by queryItemDetails. priceMicros is a decimal string of
     * millionths of the currency unit, which broadcastEventLocal converts to a double price.
     */
    public static class ProductDetails {
        public final String itemName;

        public final String displayPrice;

        public final String priceMicros;

        public final String currencyCode;

        public ProductDetails(String itemName, String displayPrice, String priceMicros,
            String currencyCode) {
            this.itemName = itemName;
            this.displayPrice = displayPrice;
            this.priceMicros = priceMicros;
            this.currencyCode = currencyCode;
        }
    }

    /**
     * Entry of the saved restore history read by loadRestoredItems. itemUid and itemId stay null
     * until refreshActiveItems matches storedUid to a registered item and fills them.
     */
    public static class RestoredItem {
        public String storedUid;
        public String itemUid;
        public String itemId;

        public String appId;

        @Override
        public boolean equals(Object o) {
            // Identity is compared first; otherwise two entries are equal when appId and storedUid
            // match ignoring case, so both fields must be non-null on this object.
            boolean ret = super.equals(o);
            if (!ret && (o != null) && (o instanceof RestoredItem)) {
                RestoredItem other = (RestoredItem) o;
                ret = appId.equalsIgnoreCase(other.appId) && storedUid
                    .equalsIgnoreCase(other.storedUid);

            }
            return ret;
        }

        @Override
        public int hashCode() {
            // Hashes storedUid alone, so entries of different apps with the same stored uid share
            // a bucket and equals tells them apart.
            return storedUid.hashCode();
        }

    }
    
    /**
     * Grant of one item: the quantity held and the date after which refreshActiveItems no longer
     * treats it as active. Pending and history grants built here use quantity 1 and
     * PurchaseStore.FAR_FUTURE_DATE.
     */
    public static class Entitlement {
        public String itemId;
        public int quantity;
        public Date expiryDate;

        public Entitlement(String itemId, int quantity, Date expiryDate) {
            this.itemId = itemId;
            this.quantity = quantity;
            this.expiryDate = expiryDate;
        }
    }

    /**
     * Contract the store activity implements. PurchaseManager calls it to show progress and to run
     * the actual purchase, restore, consume and detail queries, and getActivity supplies the
     * parent for its AlertDialogs.
     */
    protected interface StoreUi {
    	boolean isShowing();

        void showMessage(String message);

        void hideProgressUi();

        void launchPurchase(PurchaseRequest pendingPurchase, JSONObject purchaseEtcData);

        void consumeRecords(Collection<PurchaseRecord> items);

        void close();

        void showRestoreUi();

        void queryDetails(Context context, Collection<String> storeItemIds,
            final ProductDetailsListener callback);

        Activity getActivity();
    }

    /**
     * Snapshot of a registered StoreItem for one purchase attempt, with payload strings that start
     * null.
     */
    public static class PurchaseRequest extends StoreItem {
        public String extraPayload = null;
        public String developerPayload = null;

        public PurchaseRequest(StoreItem other) {
            // Copies only the five constructor fields; storeName, storePrice and itemUids of the
            // source are not carried over, so the request starts with empty store name and price
            // and an empty itemUids list.
            super(other.storeItemId, other.uid, other.name, other.price, other.type);
        }
    }

    /**
     * Product registered through registerItem or registerItems. storeItemId is the store's product
     * key, uid is matched case-insensitively against saved restore history, and itemUids lists
     * further uids that become owned while this item is active.
     */
    public static class StoreItem {
        public final String storeItemId;
        public final String uid;
        public final String name;
        public final String price;
        public final ItemType type;
        /**
         * Filled from cached ProductDetails at registration or when queryItemDetails succeeds;
         * empty strings until then.
         */
        public String storeName = "";
        public String storePrice = "";

        public ArrayList<String> itemUids = new ArrayList<>();

        public StoreItem(String storeItemId, String uid, String zuid, String price, ItemType type) {
            this.storeItemId = storeItemId;
            this.uid = uid;
            this.name = zuid;
            this.price = price;
            this.type = type;
        }
        
    }

    static final String TAG = "PurchaseManager";
    protected static final String PREF_NAME = "ssiap";
    protected static final String KEY_RESTORE_HISTORY = "restoreHistory";
    protected static final String KEY_RESTORE_FROM_SS_SERVER = "restoreFromSSServerHistory";
    protected static final String KEY_PURCHASED_LIST = "purchasedList";
    protected static final String KEY_RESTORE_ITEMS = "restoreItemsFromSSServer";
    /**
     * Markers that formatMessage replaces with the pending purchase's name and price.
     */
    protected static final String PLACEHOLDER_ITEM_NAME = "{itemname}";
    protected static final String PLACEHOLDER_ITEM_PRICE = "{itemprice}";
    /**
     * Actions of local broadcasts sent by broadcastEventLocal; extras carry store_item_id and,
     * when details are cached, item name, display price, numeric price and currency code.
     */
    public static final String ACTION_INITIATED_CHECKOUT =
        "kr.co.sysavan.ssiap.intent.INITIATED_CHECKOUT";
    public static final String ACTION_PURCHASE_SUCCESS =
        "kr.co.sysavan.ssiap.intent.PURCHASE_SUCCESS";
    public static final String ACTION_PURCHASE_CANCELED =
        "kr.co.sysavan.ssiap.intent.PURCHASE_CANCELED";
    /**
     * Created once by initialize; getInstance returns null before that.
     */
    private static PurchaseManager instance; // singleton
    /**
     * Static so the reflective lookup in loadStoreImpl runs only once per process once it
     * succeeds.
     */
    private static StoreImpl storeImpl; // singleton
    /**
     * Registered items keyed by storeItemId; storeItemsByUid holds the same items keyed by uid
     * upper-cased with Locale.US, which gives case-insensitive lookup of restore history.
     */
    private HashMap<String, StoreItem> storeItems = new HashMap<>();
    private HashMap<String, StoreItem> storeItemsByUid = new HashMap<>();

    /**
     * Purchase in progress, set by purchaseItemWithExtra and read by dispatchRequest,
     * onStoreResult and formatMessage. Nothing in this class clears it after a result, so
     * formatMessage keeps using the last item's name and price.
     */
    private PurchaseRequest pendingPurchase = null;
    /**
     * Items requested in the current consume, and the list handed to the consume listener as
     * consumed items; both are replaced on each consumeItems call.
     */
    Collection<PurchaseRecord> consumeItems = null;
    Collection<PurchaseRecord> consumeResults = null;
    private JSONObject purchaseEtcData = null;
    private JSONObject extraData = null;

    /**
     * Held weakly so the manager does not keep a finished activity alive; starts empty and is set
     * by setActivity.
     */
    private WeakReference<Activity> activityRef = new WeakReference<>(null);
    /**
     * Attached store ui, set by setUi and dropped by finishRequest. While it is null,
     * startNextRequest launches the store activity instead of dispatching.
     */
    private StoreUi ui = null;

    /**
     * activeItems are unexpired grants, pendingItems are local grants from addPendingItem(s),
     * restoredItems are grants from restore history and the back end; all are keyed by store item
     * id and rebuilt or merged in refreshActiveItems.
     */
    private HashMap<String, Entitlement> activeItems = new HashMap<>();
    private HashMap<String, Entitlement> pendingItems = new HashMap<>();
    private HashMap<String, Entitlement> restoredItems = new HashMap<>();
    /**
     * Uids of every registered active item plus their itemUids; rebuilt by updateOwnedIds and read
     * by isOwned.
     */
    private HashSet<String> ownedIds = new HashSet<>();
    /**
     * Bound to the main looper, so posted work, including the 200 ms retries, runs on the UI
     * thread.
     */
    private Handler handler = null;
    /**
     * Current request; None means idle. busy is separate and only stops dispatchRequest from
     * posting the same request twice.
     */
    private RequestType requestType = RequestType.None;
    private Object requestPayload = null;
    private boolean busy = false;

    private Application app = null;
    private StoreType store = null;
    private PurchaseStore storeImpl2 = null;

    private PurchaseListener purchaseListener = null;
    private ConsumeListener consumeListener = null;
    /**
     * FIFO of requests waiting to run; startNextRequest takes index 0. Every request added in this
     * class has a null payload.
     */
    private ArrayList<Pair<RequestType, Object>> pendingRequests = new ArrayList<>();
    /**
     * Restore entries loaded from preferences by loadRestoredItems and matched to registered items
     * in refreshActiveItems.
     */
    private HashSet<RestoredItem> restoredHistory = new HashSet<>();
    /**
     * Concurrent map caching ProductDetails by store item id across all detail queries; this class
     * adds entries but never removes them.
     */
    private Map<String, ProductDetails> productDetails = new ConcurrentHashMap<>();
    private ChangeListener listener = null;
    private String appReceiptId = null;
    private Object appReceipt = null;
    /**
     * Passed to showConfirmDialog so dismissing or confirming the result dialog closes the store
     * ui.
     */
    final Runnable closeUiTask = new Runnable() {
        @Override
        public void run() {
            closeUi();
        }
    };

    private void queueRestoreAll() {
        // Goes to the back of the queue; purchaseItemWithExtra calls this before adding the
        // purchase, so the restore runs first.
        pendingRequests.add(new Pair<>(RequestType.RestoreAllFromMarket, null));
    }

    private void releaseActivity() {
        // Drops only the activity reference and the back end's resources; the instance, registered
        // items and queued requests remain.
        activityRef.clear();
        if (storeImpl2 != null) {
            storeImpl2.release();
        }
    }

    /**
     * No effect before initialize.
     */
    public static void release() {
        if (instance != null) {
            instance.releaseActivity();
        }
    }

    /**
     * Returns the cached back end or builds it from the fixed class name through its public
     * no-argument constructor. A missing or failing class throws IllegalStateException, and since
     * nothing is cached on failure, every later call tries again and throws again.
     */
    private StoreImpl loadStoreImpl() {
    	if (storeImpl != null) {
    		return storeImpl;
    	} else {
	        String targetClassName = null;
	        try {
	            Class<?> storeClass = Class.forName("kr.co.sysavan.ssiap.StoreImpl_Main");
	            if (storeClass != null) {
	                targetClassName = storeClass.getName();
	            }
	        } catch (ClassNotFoundException ignore) {
	        }
	        if (targetClassName == null) {
	            throw new IllegalStateException("Import sub ssiap_??? library");
	        }
	
	        try {
	            storeImpl = (StoreImpl) Class.forName(targetClassName).getConstructor().newInstance();
	        } catch (Exception e) {
	            throw new IllegalStateException(e);
	        }
	        return storeImpl;
    	}
    }

    public static PurchaseManager getInstance() {
        return instance;
    }

    private static boolean isMainThread() {
        // Compares the main looper with this thread's; a thread without a looper gets null from
        // myLooper and counts as not main.
        return Looper.getMainLooper().equals(Looper.myLooper());
    }

    /**
     * Runs before loadUiStrings and loadRestoredItems in initialize, so the first
     * refreshActiveItems sees only the back end's quantities, with no registered items and no
     * restore history yet.
     */
    private PurchaseManager(Application parentApp, StoreType store) {
        app = parentApp;
        this.store = store;
        handler = new Handler(Looper.getMainLooper());
        storeImpl2 = loadStoreImpl().createStore(app);
        refreshActiveItems();
    }

    @Deprecated
    private void loadRestoredItems() {
        // Reloads from scratch. Each element needs appid and stored_uid; a missing key or
        // malformed array throws JSONException, which is logged, and the entries parsed before it
        // are kept.
        restoredHistory.clear();
        SharedPreferences prefs = instance.app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String json = prefs.getString(KEY_RESTORE_ITEMS, "[]");
        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                RestoredItem item = new RestoredItem();
                JSONObject p = jsonArray.getJSONObject(i);
                item.appId = p.getString("appid");
                item.storedUid = p.getString("stored_uid");
                restoredHistory.add(item);
            }
        } catch (JSONException e) {
            Log.e(TAG, "", e);
        }

    }

    /**
     * Puts etcData under "etcdata" in a JSON-object payload and returns the new text, for example
     * {"a":1} becomes {"a":1,"etcdata":{...}}. A null payload returns null; a payload that is not
     * a JSON object is logged and returned unchanged.
     */
    public static String setEtcDataToPayload(String developerPayload, JSONObject etcData) {
        if (developerPayload != null) {
            try {
                JSONObject parsedPayload = new JSONObject(developerPayload);
                parsedPayload.put("etcdata", etcData);
                developerPayload = parsedPayload.toString();
            } catch (Exception e) {
                Logger.error(TAG, "setEtcDataToDeveloperPayload - parsing error", e);
            }
        }

        return developerPayload;
    }

    /**
     * Each string is loaded only while still null, so values the app sets before initialize take
     * precedence.
     */
    private static void loadUiStrings(Application parentApp) {
        if (UiStrings.checkHistoryMessage == null) {
            UiStrings.checkHistoryMessage = parentApp.getString(R.string.ssiap_check_bought_history);
        }
        if (UiStrings.processingMessage == null) {
            UiStrings.processingMessage = parentApp.getString(R.string.ssiap_processing_purchase);
        }
        if (UiStrings.completeMessage == null) {
            UiStrings.completeMessage = parentApp.getString(R.string.ssiap_complete_purchase);
        }
        if (UiStrings.canceledMessage == null) {
            UiStrings.canceledMessage = parentApp.getString(R.string.ssiap_canceled_purchase);
        }
        if (UiStrings.alreadyPurchasedMessage == null) {
            UiStrings.alreadyPurchasedMessage = parentApp.getString(R.string.ssiap_already_purchased);
        }
        if (UiStrings.restoreSuccessMessage == null) {
            UiStrings.restoreSuccessMessage =  parentApp.getString(R.string.ssiap_succ_restore);
        }
        if (UiStrings.restoreFailMessage == null) {
            UiStrings.restoreFailMessage = parentApp.getString(R.string.ssiap_fail_restore);
        }
        if (UiStrings.networkFailMessage == null) {
            UiStrings.networkFailMessage = parentApp.getString(R.string.ssiap_fail_network);
        }
        if (UiStrings.maintenanceMessage == null) {
            UiStrings.maintenanceMessage = parentApp.getString(R.string.ssiap_fail_maintenance);
        }
        if (UiStrings.etcFailMessage == null) {
            UiStrings.etcFailMessage = parentApp.getString(R.string.ssiap_fail_etc);
        }
        if (UiStrings.confirmPurchaseMessage == null) {
            UiStrings.confirmPurchaseMessage = parentApp.getString(R.string.ssiap_confirm_purchase);
        }
        if (UiStrings.consumeMessage == null) {
            UiStrings.consumeMessage =  parentApp.getString(R.string.ssiap_processing_consume);
        }

    }

    /**
     * Only the first call builds the instance, fills UiStrings and loads restore history; later
     * calls reuse it but still initialise the back end and compare store types. The back end
     * reports its own store type, and a mismatch with the requested store throws
     * IllegalStateException after init has already run.
     */
    public static void initialize(Application parentApp, StoreType store) {
        if (instance == null) {
            instance = new PurchaseManager(parentApp, store);
            loadUiStrings(parentApp);
            instance.loadRestoredItems();
        }
        StoreImpl storeImpl = instance.loadStoreImpl();

        storeImpl.init(parentApp);

        if (storeImpl.getStoreType() != store) {
        	throw new IllegalStateException(
        			String.format("Invalid library! ssiap::initialize %s != %s", 
        					store.name(), storeImpl.getStoreType().name()));
        }
    }
    
    /**
     * Sends nothing when storeItemId is null or empty. Any failure while building or sending the
     * intent is logged and swallowed, so a purchase flow goes on regardless.
     */
    private void broadcastEventLocal(String intentAction, String storeItemId) {
        Logger.info(TAG, "broadcastEventLocal act:" + intentAction + " " + storeItemId);
        if (TextUtils.isEmpty(storeItemId)) {
            return;
        }

        try {
            Intent intent = new Intent(intentAction);
            intent.putExtra("store_item_id", storeItemId);
            ProductDetails productDetails = getProductDetails(storeItemId);
            if (productDetails != null) {
                intent.putExtra("item_name", productDetails.itemName);
                intent.putExtra("display_price", productDetails.displayPrice);
                if (!TextUtils.isEmpty(productDetails.priceMicros) &&
                        !TextUtils.isEmpty(productDetails.currencyCode)) {
                    // Converts micros to units, for example priceMicros "1990000" gives 1.99. A
                    // non-numeric string throws NumberFormatException, which the catch below logs,
                    // and nothing is sent.
                    double value = Long.valueOf(productDetails.priceMicros) / 1000000.0;
                    intent.putExtra("price_value", value);
                    intent.putExtra("currency_code", productDetails.currencyCode);
                }
            }
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        } catch (Throwable ex) {
            Log.e(TAG, "", ex);
        }
    }

    /**
     * Reverse of setEtcDataToPayload: returns the etcdata object, or null when the payload is
     * null, not a JSON object, or has no etcdata object.
     */
    public static JSONObject getEtcData(String developerData) {
        if (developerData != null) {
            try {
                JSONObject parsedPayload = new JSONObject(developerData);
                return parsedPayload.getJSONObject("etcdata");
            } catch (Exception e) {
                Logger.error(TAG, "getEtcData - parsing error", e);
            }
        }

        return null;
    }

    /**
     * Takes the head of pendingRequests, so callers must add at least one entry first; an empty
     * list throws IndexOutOfBoundsException. It needs a live activity in activityRef only when no ui
     * is attached yet.
     */
    protected void startNextRequest() {
        Pair<RequestType, Object> nextRequest = pendingRequests.get(0);
        pendingRequests.remove(0);

        StoreImpl storeImpl = loadStoreImpl();

        // busy is cleared so dispatchRequest can post this new request even though the previous
        // one had set it.
        requestType = nextRequest.first;
        requestPayload = nextRequest.second;
        busy = false;
        if (ui != null) {
            dispatchRequest();
        } else {
            // Without a ui the store activity is started with no transition animation; the request
            // is only recorded in requestType here and is not dispatched.
            activityRef.get().startActivity(new Intent(activityRef.get(), storeImpl.getActivityClass(app)));
            activityRef.get().overridePendingTransition(0, 0);
        }
    }

    /**
     * ownedIds is rebuilt because it only counts registered items; active items themselves stay
     * unchanged.
     */
    public void clearRegisteredItems() {
        storeItems.clear();
        storeItemsByUid.clear();
        updateOwnedIds();
    }

    public void setActivity(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }
    
    /**
     * Runs the query only on the main thread; from another thread it reposts itself after 200 ms
     * through queryItemDetailsFor, which replaces the given context with the application context.
     */
    public void queryItemDetails(final Context context, final Collection<String> storeItemIds,
        final ProductDetailsListener callback) {
        if (isMainThread()) {
            // Wraps the caller's callback so a successful result first fills the cache and the
            // storeName and storePrice of registered items, then reaches the caller.
            final ProductDetailsListener callbackOverride = new ProductDetailsListener() {
                @Override
                public void onResult(boolean success, Map<String, ProductDetails> detailsMap) {
                    if (success) {
                        productDetails.putAll(detailsMap);
                        for (String itemId : detailsMap.keySet()) {
                            StoreItem item = storeItems.get(itemId);
                            ProductDetails itemDetails = detailsMap.get(itemId);
                            if (item != null && itemDetails != null) {
                                item.storeName = itemDetails.itemName;
                                item.storePrice = itemDetails.displayPrice;
                            }
                        }
                    }
                    if (callback != null) {
                        callback.onResult(success, detailsMap);
                    }
                }
            };
            try {
                StoreImpl storeImpl = loadStoreImpl();
                // A fresh instance of the store's activity class is created just to run the query
                // and is neither shown nor attached as ui. Any failure, including a class that is
                // not a StoreUi, reports failure with a null map.
                StoreUi ui = (StoreUi) storeImpl.getActivityClass(app).newInstance();
                ui.queryDetails(context, storeItemIds, callbackOverride);
            } catch (Exception e) {
                Log.e(TAG, "Not supported yet");
                if (callback != null) {
                    callback.onResult(false, null);
                }
            }
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    queryItemDetailsFor(storeItemIds, callback);
                }
            }, 200);
        }
    }

    /**
     * Grants the item locally at once with quantity 1 and a far-future expiry, then recomputes
     * active items. Nothing in this class removes pending entries, so the grant lasts for the
     * instance's lifetime.
     */
    public void addPendingItem(String storeItemId) {
        Entitlement entitlement = new Entitlement(storeItemId, 1, PurchaseStore.FAR_FUTURE_DATE);
        pendingItems.put(storeItemId, entitlement);
        refreshActiveItems();
    }

    /**
     * Only stores the pair for getAppReceiptId and getAppReceipt, logging both values.
     */
    void setAppReceipt(String appReceiptId, Object appReceipt) {
        Log.i(TAG, "setAppReceiptForMemberID " + appReceiptId);
        Log.i(TAG, "data : " + appReceipt);
        this.appReceiptId = appReceiptId;
        this.appReceipt = appReceipt;
    }

    /**
     * Does nothing without an attached ui. Cancelling and the confirm button both run
     * onCancelAction, so the action runs whichever way the user closes the dialog. message goes
     * through formatMessage and must be non-null.
     */
    public void showConfirmDialog(String message, final Runnable onCancelAction) {
        message = formatMessage(message);
        if (ui != null) {
            Activity activity = ui.getActivity();
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (onCancelAction != null) {
                                onCancelAction.run();
                            }
                        }
                    }).setTitle(activity.getString(R.string.ssiap_popup_title_confirm))
                    .setMessage(message)
                    .setPositiveButton(activity.getString(R.string.ssiap_btn_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (onCancelAction != null) {
                                onCancelAction.run();
                            }
                        }
                    });
            alertBuilder.show();
        }
    }

    public void purchaseItem(final String storeItemId, final PurchaseListener listener,
                               final JSONObject etcdata) {
        purchaseItemWithExtra(storeItemId, listener, etcdata, null);
    }

    /**
     * Requires a registered item and throws at once otherwise, on each retry as well. While a
     * request is running or the call is off the main thread, it retries every 200 ms until the
     * manager is idle, with no limit. The first purchase without saved restore history queues a
     * restore ahead of the purchase.
     */
    public void purchaseItemWithExtra(final String storeItemId, final PurchaseListener listener,
                               final JSONObject etcdata, final JSONObject extraData)   {
        StoreItem item = storeItems.get(storeItemId);
        if (item == null) {
            throw new IllegalStateException("not registered store item");
        }
        if (!isBusy() && isMainThread()) {
            Logger.info(TAG, "purchaseItem() pid: " + storeItemId);
            purchaseListener = listener;
            pendingPurchase = new PurchaseRequest(item);
            purchaseEtcData = etcdata;
            this.extraData = extraData;

            // showProgress does nothing while no ui is attached.
            showProgress(UiStrings.processingMessage);
            if (!hasRestoreHistory() && Config.enableRestoreHistory) {
                queueRestoreAll();
            }
            broadcastEventLocal(PurchaseManager.ACTION_INITIATED_CHECKOUT, storeItemId);

            // Queued after any restore, so startNextRequest takes the restore first and
            // onStoreResult starts the purchase only after the restore succeeds.
            pendingRequests.add(new Pair<RequestType, Object>(RequestType.Purchase, null));

            startNextRequest();
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    purchaseItemWithExtra(storeItemId, listener, etcdata, extraData);
                }
            }, 200);
        }
    }

    /**
     * Same as addPendingItem for many ids, with one refresh at the end rather than one per id.
     */
    public void addPendingItems(Collection<String> storeItemIds) {
        for (String itemId : storeItemIds) {
            Entitlement entitlement = new Entitlement(itemId, 1, PurchaseStore.FAR_FUTURE_DATE);
            pendingItems.put(itemId, entitlement);
        }
        refreshActiveItems();
    }

    /**
     * Copies items so later changes by the caller do not affect the request; a null collection
     * throws when its size is logged. Retries every 200 ms while busy or off the main thread.
     */
    public void consumeItems(final Collection<PurchaseRecord> items,
        final ConsumeListener listener) {
        if (!isBusy() && isMainThread()) {
            Logger.info(TAG, "consumeItems cnt:" + items.size());
            consumeListener = listener;
            consumeItems = new ArrayList<>(items);
            consumeResults = new ArrayList<>();
            pendingRequests.add(new Pair<RequestType, Object>(RequestType.Consume, null));

            startNextRequest();
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    consumeItems(items, listener);
                }
            }, 200);
        }

    }

    /**
     * Uses the application context, so queries started here hold no activity.
     */
    public void queryItemDetailsFor(Collection<String> storeItemIds,
        final ProductDetailsListener listener) {
        queryItemDetails(app.getApplicationContext(), storeItemIds, listener);
    }

    public void setListener(ChangeListener callback) {
        listener = callback;
    }

    protected void setUi(StoreUi ui) {
        this.ui = ui;
    }

    /**
     * Queries every registered store item id; with nothing registered the query gets an empty
     * collection.
     */
    public void queryAllItemDetails(final ProductDetailsListener listener) {
        queryItemDetailsFor(storeItems.keySet(), listener);
    }

    /**
     * Replaces purchaseListener; the result arrives through onStoreResult. Retries every 200 ms
     * while busy or off the main thread.
     */
    public void restoreAllFromMarket(final PurchaseListener listener) {
        if (!isBusy() && isMainThread()) {
            purchaseListener = listener;
            queueRestoreAll();
            startNextRequest();
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    restoreAllFromMarket(listener);
                }
            }, 200);
        }
    }
    
    public void restorePurchases() {
        restoreAllFromMarket(null);
    }
    
    @Deprecated
    public void sendToStore(PurchaseData purchaseData) {
        storeImpl2.addPurchaseData(purchaseData);
    }

    /**
     * Completion handler for every request type. A successful restore with more queued requests
     * starts the next one and returns early without notifying anyone. Otherwise the queue is
     * dropped, the matching listener is called once and cleared, and if it returns true or there
     * is none, a dialog or a plain close follows. requestType is not reset here; finishRequest
     * does that.
     */
    protected void onStoreResult(StoreResult result, String message) {
        Logger.debug(TAG, "onStoreActivityProcessing(): " + result);

        boolean defaultNext = true;
        // None means no request is running, so a late result is ignored entirely.
        switch (requestType) {
            case Purchase:
            case Consume:
                break;

            case RestoreAllFromMarket:
                if (StoreResult.SUCCESS == result || StoreResult.SUCCESS_BUT_NO_PURCHASED_ITEM == result) {
                    // Any restore that reached the store, even one with nothing to restore, sets
                    // the flag so later purchases skip the automatic restore.
                    saveRestoreHistory(true);
                    if (pendingRequests.size() > 0) {
                        startNextRequest();
                        return;
                    }
                }
                break;

            case None:
                return;

            default:
                throw new IllegalStateException("not implemented for request type" + requestType);
        }

        hideProgress();
        // Clearing here means a failed restore also drops the purchase queued behind it.
        pendingRequests.clear();

        if (requestType == RequestType.Consume) {
            if (consumeListener != null) {
                defaultNext = consumeListener.onConsume(StoreResult.SUCCESS == result, consumeResults,
                    consumeItems);
                consumeListener = null;
            }
        } else {
            if (purchaseListener != null) {
                defaultNext = purchaseListener.onPurchaseResult(result);
                purchaseListener = null;
            }
            if (requestType == RequestType.Purchase) {
                if (result == StoreResult.SUCCESS) {
                    broadcastEventLocal(PurchaseManager.ACTION_PURCHASE_SUCCESS,
                        pendingPurchase.storeItemId);
                } else if (result == StoreResult.ERROR_PURCHASE_CANCEL) {
                    broadcastEventLocal(PurchaseManager.ACTION_PURCHASE_CANCELED,
                        pendingPurchase.storeItemId);
                }
            }
        }

        // Message rules: null means use the default text for the result, an empty string means
        // close without a dialog, and any other text is shown as given. For example a cancel from
        // the confirm dialog passes "" and closes quietly, while ERROR_TIMEOUT with null shows
        // networkFailMessage.
        if (defaultNext) {
            String popupMsg = null;
            boolean messageOnly = message == null;

            if (result == StoreResult.SUCCESS) {
                if (requestType == RequestType.Purchase) {
                    if (messageOnly) {
                        message = UiStrings.completeMessage;
                    }
                } else if (requestType == RequestType.RestoreAllFromMarket) {
                    if (messageOnly) {
                        message = UiStrings.restoreSuccessMessage;
                    }
                } else if (requestType != RequestType.Consume) {
                    throw new IllegalStateException("No implemented! bug");
                }
            } else {
                switch (result) {
                    case ERROR_PURCHASE_CANCEL:
                        popupMsg = UiStrings.canceledMessage;
                        break;

                    case ERROR_PURCHASED_ALREADY:
                        // The store reports the item as owned, so active items are recomputed
                        // before the message is shown.
                        refreshActiveItems();
                        popupMsg = UiStrings.alreadyPurchasedMessage;
                        break;

                    case ERROR_MAINTENANCE:
                        popupMsg = UiStrings.maintenanceMessage;
                        break;

                    case ERROR_TIMEOUT:
                        popupMsg = UiStrings.networkFailMessage;
                        break;

                    case SUCCESS_BUT_NO_PURCHASED_ITEM:
                        popupMsg = UiStrings.restoreFailMessage;
                        break;

                    default:
                        popupMsg = UiStrings.etcFailMessage;
                        break;
                }
                if (messageOnly) {
                    message = popupMsg;
                }
            }

            if (message != null && message.length() > 0) {
                showConfirmDialog(message, closeUiTask);
            } else {
                closeUi();
            }
        }
    }
    
    /**
     * Ignores null items and empty ids. Cached details are copied in first, so an item registered
     * after a detail query still gets store name and price. A later item with the same id or uid
     * replaces the earlier one in each map, and item.uid must be non-null.
     */
    public void registerItem(StoreItem item) {
        if (item != null && item.storeItemId != null && !item.storeItemId.equals("")) {
            ProductDetails itemDetails = productDetails.get(item.storeItemId);
            if (itemDetails != null) {
                item.storeName = itemDetails.itemName;
                item.storePrice = itemDetails.displayPrice;
            }

            storeItems.put(item.storeItemId, item);
            storeItemsByUid.put(item.uid.toUpperCase(Locale.US), item);
            Logger.debug(TAG, "Register store_item_id: " + item.storeItemId + " uid: " + item.uid +
                    " name: " + item.name + " price: " + item.price + " type: " + item.type);
            for (int i = 0; i < item.itemUids.size(); i++) {
                Logger.debug(TAG, "   - item_uid: " + item.itemUids.get(i));
            }
            updateOwnedIds();
        }
    }

    /**
     * Uses commit, so the flag is written synchronously before the caller continues.
     */
    public void saveRestoreHistory(boolean enable) {
        SharedPreferences prefs = instance.app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_RESTORE_HISTORY, enable);
        editor.commit();
    }

    /**
     * Fills the placeholders from the pending purchase, or with empty strings when there is none;
     * for example "{itemname} for {itemprice}" with name Gold and price 1.99 becomes "Gold for
     * 1.99". message must be non-null.
     */
    protected String formatMessage(String message) {
        String ret = new String(message);

        String itemName = "";
        String itemPrice = "";
        if (pendingPurchase != null) {
            itemName = pendingPurchase.name;
            itemPrice = pendingPurchase.price;
        }

        ret = ret.replace(PLACEHOLDER_ITEM_NAME, itemName);
        ret = ret.replace(PLACEHOLDER_ITEM_PRICE, itemPrice);

        return ret;
    }

    /**
     * Posted to the main handler; ui is read when the task runs, so a ui detached in between is
     * not closed.
     */
    public void closeUi() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (ui != null) {
                    ui.close();
                }
            }
        });
    }

    /**
     * Unlike registerItem, cached product details are not copied into the items, and ownedIds is
     * rebuilt once after the loop. A repeated id or uid replaces the earlier entry.
     */
    public void registerItems(Collection<StoreItem> items) {
        for (StoreItem item : items) {
            if (item != null && item.storeItemId != null && !item.storeItemId.equals("")) {

                storeItems.put(item.storeItemId, item);
                storeItemsByUid.put(item.uid.toUpperCase(Locale.US), item);
                Logger.debug(TAG, "Register store_item_id: " + item.storeItemId + " item_uid: " +
                    item.uid);
                for (int i = 0; i < item.itemUids.size(); i++) {
                    Logger.debug(TAG, "   - item_uid: " + item.itemUids.get(i));
                }
            }
        }
        updateOwnedIds();
    }

    public Object getAppReceipt() {
        return appReceipt;
    }

    public StoreItem getStoreItem(String itemId) {
        return storeItems.get(itemId);
    }

    public String getAppReceiptId() {
        return appReceiptId;
    }

    public ProductDetails getProductDetails(String storeItemId) {
        return productDetails.get(storeItemId);
    }

    protected RequestType getRequestType() {
        return requestType;
    }

    /**
     * Exact, case-sensitive match against the uids of active registered items.
     */
    public boolean isOwned(String uid) {
        return ownedIds.contains(uid);
    }

    public PurchaseStore getStoreImpl() {
        return storeImpl2;
    }

    /**
     * True when the id is active, when the item's own uid is owned, or when it has itemUids and
     * every one of them is owned. For example with itemUids A and B and only A owned, the count is
     * 1 of 2 and the result is false; an empty itemUids list never counts. The item must be
     * registered unless its id is already active.
     */
    public boolean isAlreadyPurchased(String storeItemId) {
        boolean ret = activeItems.containsKey(storeItemId);
        if (!ret) {
            StoreItem item = storeItems.get(storeItemId);
            ret = isOwned(item.uid);
            if (!ret) {
                int ownedCnt = 0;
                for (String itemUid : item.itemUids) {
                    if (isOwned(itemUid)) {
                        ownedCnt++;
                    }
                }
                ret = ownedCnt > 0 && ownedCnt == item.itemUids.size();
            }
        }
        return ret;
    }

    @Override
    protected void finalize() throws Throwable {
        releaseActivity();
        super.finalize();
    }

    public JSONObject getExtraData() {
        return extraData;
    }

    /**
     * Purchase with no listener and no extra data, so onStoreResult falls back to its default
     * dialog or close.
     */
    public void buyItem(String storeItemId) {
        purchaseItem(storeItemId, null, null);
    }

    public PurchaseRequest getPendingPurchase() {
        return pendingPurchase;
    }

    /**
     * Text goes through formatMessage; with no ui nothing is shown.
     */
    protected void showProgress(String message) {
        message = formatMessage(message);
        if (ui != null) {
            ui.showMessage(message);
        }
    }

    public StoreType getStore() {
        return store;
    }

    @Deprecated
    public Collection<PurchaseData> getPurchasedItems() {
        return storeImpl2.getPurchases();
    }

    /**
     * This and the next getters return new sets, so changes by the caller do not reach the
     * manager's own collections.
     */
    public Set<String> getOwnedIds() {
        return new HashSet<>(ownedIds);
    }

    public Set<String> getActiveItemIds() {
        return new HashSet<>(activeItems.keySet());
    }

    public Set<Entitlement> getActiveItems() {
        return new HashSet<Entitlement>(activeItems.values());
    }

    public Set<String> getRestoredItemIds() {
        return new HashSet<>(restoredItems.keySet());
    }

    /**
     * Delegates to the back end's list of purchases not yet consumed.
     */
    public ArrayList<PurchaseRecord> getPurchaseHistory() {
        return storeImpl2.getUnconsumedPurchaseItems();
    }

    public boolean hasRestoreHistory() {
        return checkRestoreHistory();
    }

    /**
     * False until saveRestoreHistory(true) has stored the flag in the ssiap preferences.
     */
    public boolean checkRestoreHistory() {
        SharedPreferences prefs = instance.app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_RESTORE_HISTORY, false);
    }

    protected void hideProgress() {
        if (ui != null) {
            ui.hideProgressUi();
        }
    }

    /**
     * Tests requestType rather than busy, so the manager counts as busy from startNextRequest
     * until finishRequest.
     */
    protected boolean isBusy() {
        return requestType != RequestType.None;
    }

    protected boolean isUiShowing() {
        return ui != null ? ui.isShowing() : false;
    }

    /**
     * Rebuilds derived state from three sources: saved restore history mapped to registered
     * single-permanency items, back-end entitlements that override them by item id, and pending
     * grants that override both. Only entitlements whose expiry is after now become active; owned
     * uids, the change listener and the saved ids follow in that order.
     */
    protected void refreshActiveItems() {
        activeItems.clear();
        restoredItems.clear();

        Collection<Entitlement> items = storeImpl2.getQuantities();
        for (RestoredItem item : restoredHistory) {
            String storedUid = item.storedUid.toUpperCase(Locale.US);
            StoreItem storeItem = storeItemsByUid.get(storedUid);
            if (storeItem != null) {
                // The match is stored in the history entry, so later refreshes keep the first
                // match even if registrations change.
                if (item.itemUid == null) {
                    item.itemUid = storeItem.uid;
                    item.itemId = storeItem.storeItemId;
                }
                if (storeItem.type == ItemType.SINGLE_PERMANENCY_ITEM) {
                    Entitlement entitlementItem = new Entitlement(item.itemId, 1,
                        PurchaseStore.FAR_FUTURE_DATE);
                    restoredItems.put(entitlementItem.itemId, entitlementItem);
                }
            } else {
                Log.e(TAG, "storedUID : " + storedUid + " is not registered.");
            }
        }
        // Back-end entitlements are added after history, so for the same item id the back end's
        // quantity and expiry win.
        for (PurchaseManager.Entitlement item : items) {
            restoredItems.put(item.itemId, item);
        }

        // load active items
        HashMap<String, Entitlement> pool = new HashMap<String, Entitlement>();
        // Pending grants go in last and override restored entries with the same id, so a restored
        // entry that has expired counts as active again while the same id is pending.
        pool.putAll(restoredItems);
        pool.putAll(pendingItems);

        Date now = new Date();
        for (Entitlement entitlement : pool.values()) {
            // Strictly after, so an entitlement expiring exactly now is not active; expiryDate
            // must be non-null.
            if (entitlement.expiryDate.after(now)) {
                activeItems.put(entitlement.itemId, entitlement);
            }
        }

        updateOwnedIds();

        if (listener != null) {
            listener.onChanged();
        }

        // Saves restored ids rather than active ones, so expired restored grants are still
        // written.
        saveItemIds();
    }

    /**
     * Ends the current request: it requires an empty queue and throws IllegalStateException
     * otherwise, then marks the manager idle and detaches the ui, so the next startNextRequest
     * launches the store activity again.
     */
    protected void finishRequest() {
        if (pendingRequests.size() > 0) {
            throw new IllegalStateException("bug");
        }
        requestType = RequestType.None;
        hideProgress();
        busy = false;
        ui = null;
    }

    /**
     * Posts the current request to the main thread once; the busy flag turns further calls into
     * no-ops until startNextRequest clears it. The posted task reads requestType when it runs, not
     * when it was posted.
     */
    protected void dispatchRequest() {
        if (requestType == RequestType.None || busy) {
            return;
        }

        busy = true;

        handler.post(new Runnable() {
            @Override
            public void run() {
                switch (requestType) {
                    case Purchase:
                        hideProgress();
                        // Countable items can be bought again; any other item that is already
                        // active or owned fails with ERROR_PURCHASED_ALREADY, posted so it runs
                        // after this task finishes.
                        if (pendingPurchase.type != ItemType.COUNTABLE_ITEM &&
                            isAlreadyPurchased(pendingPurchase.storeItemId)) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onStoreResult(StoreResult.ERROR_PURCHASED_ALREADY, null);
                                }
                            });

                        } else if (Config.confirmEnabled) {
                            String message = formatMessage(UiStrings.confirmPurchaseMessage);
                            new AlertDialog.Builder(ui.getActivity())
                                    .setTitle(R.string.ssiap_popup_title_confirm)
                                    .setMessage(message)
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            // Queues a cancel event with the item uid and time on
                                            // the web log; a JSON failure is only logged and the
                                            // cancel still goes ahead.
                                            try {
                                                JSONObject clickLog = new JSONObject();
                                                clickLog.put("event", "pay_btn_cancel");
                                                clickLog.put("uid", pendingPurchase.uid);
                                                clickLog.put("time", WebLogger.currentTimestamp());
                                                WebLogger.getInstance().enqueueLog(clickLog.toString());
                                            } catch (JSONException e) {
                                                Logger.error(TAG, "", e);
                                            }
                                            // Reported as a cancel; the empty message closes the
                                            // ui without a dialog.
                                            onStoreResult(StoreResult.ERROR_PURCHASE_CANCEL, "");
                                        }
                                    })
                                    .setNegativeButton(R.string.ssiap_btn_no,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    try {
                                                        JSONObject clickLog = new JSONObject();
                                                        clickLog.put("event", "pay_btn_cancel");
                                                        clickLog.put("uid", pendingPurchase.uid);
                                                        clickLog.put("time", WebLogger.currentTimestamp());
                                                        WebLogger.getInstance().enqueueLog(clickLog.toString());
                                                    } catch (JSONException e) {
                                                        Logger.error(TAG, "", e);
                                                    }
                                                    onStoreResult(StoreResult.ERROR_PURCHASE_CANCEL, "");
                                                }
                                            })
                                    .setPositiveButton(R.string.ssiap_btn_yes,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    try {
                                                        JSONObject clickLog = new JSONObject();
                                                        clickLog.put("event", "pay_btn_ok");
                                                        clickLog.put("uid", pendingPurchase.uid);
                                                        clickLog.put("time", WebLogger.currentTimestamp());
                                                        WebLogger.getInstance().enqueueLog(clickLog.toString());
                                                    } catch (JSONException e) {
                                                        Logger.error(TAG, "", e);
                                                    }
                                                    // The purchase is launched only after the user
                                                    // confirms.
                                                    ui.launchPurchase(pendingPurchase, purchaseEtcData);
                                                }
                                            })
                                    .show();
                        } else {
                            ui.launchPurchase(pendingPurchase, purchaseEtcData);
                        }
                        break;

                    case RestoreAllFromMarket:
                        // Restore and consume work is handed straight to the ui without a
                        // confirmation dialog.
                        ui.showRestoreUi();
                        break;

                    case Consume:
                        ui.consumeRecords(consumeItems);
                        break;

                    case None:
                    default:
                        break;
                }
            }
        });
    }

    /**
     * ownedIds depends on both active ids and registered items, so it is rebuilt after either
     * changes. An active id with no registered item adds no uids.
     */
    protected void updateOwnedIds() {
        ownedIds.clear();
        for (String itemId : getActiveItemIds()) {
            StoreItem item = storeItems.get(itemId);
            if (item != null) {
                if (item.uid != null) {
                    ownedIds.add(item.uid);
                }
                ownedIds.addAll(item.itemUids);
            }
        }
    }

    /**
     * Writes the restored ids as a JSON array string to purchased_item_ids and, when tracking is
     * on, sets paid_user to "paid" if there is at least one id and "free" otherwise. Failures are
     * logged and ignored.
     */
    protected void saveItemIds() {
        try {
            JSONArray json = new JSONArray(getRestoredItemIds());
            AppProperties.setProperty(app, "purchased_item_ids", json.toString());

            if (Config.paidUserTracking) {
                AppProperties.setProperty(app, "paid_user", json.length() > 0 ? "paid" : "free");
            }
        } catch (Exception e) {
            Logger.error(TAG, "", e);
        }
    }

}
