/*
 * Gathers the app's analytics calls behind one lazily created singleton that sends them to
 * Firebase Analytics and, for purchase info, to WebLogger as JSON. init must run before any method
 * that uses firebaseAnalytics directly (the popup, purchase, skip and remote-fetch events),
 * because that field is only set there. Category events and screen views go through tracker
 * instead. It starts as a NoOpTracker, so they are dropped until init swaps in an EventTracker.
 * Most public log methods are thin wrappers that fix an event name and action string and pass on a
 * caller-supplied type or id.
 */
package kr.co.sysavan.bodlebookiap.analytics;

import android.app.Application;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collection;

import kr.co.sysavan.bodlebookiap.DataManager;
import kr.co.sysavan.bodlebookiap.MainTabController;
import kr.co.sysavan.bodlebookiap.product.StoreItem;
import kr.co.sysavan.sspatcher.WebLogger;
import kr.co.sysavan.ssiap.PurchaseManager;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsLogger {
  private static AnalyticsLogger instance = null;
  private FirebaseAnalytics firebaseAnalytics;
  /**
   * Placeholder that discards events until init replaces it, so category and screen logging can be
   * called before any Firebase instance exists.
   */
  private EventTracker tracker = new NoOpTracker();

  private AnalyticsLogger() {
  }

  /**
   * Double-checked lazy creation. The unlocked test skips the lock once the instance exists, and
   * the second test inside the lock stops two threads that both saw null from each creating one.
   */
  public static AnalyticsLogger getInstance() {
    if (instance == null) {
      synchronized (AnalyticsLogger.class) {
        if (instance == null) {
          instance = new AnalyticsLogger();
        }
      }
    }
    return instance;
  }

  /**
   * Logs a purchase_item event with action, item_id and popup_type params taken from the
   * arguments; the kids-lock and item-click wrappers share it.
   */
  private void logPurchaseEvent(String action, String id, String type) {
    Bundle b = new Bundle();
    b.putString("action", action);
    b.putString("item_id", id);
    b.putString("popup_type", type);
    firebaseAnalytics.logEvent("purchase_item", b);
  }

  /**
   * Uses origin as the Firebase event name itself, so purchase_recommend and today_recommend
   * popups become separate events told apart by the action param.
   */
  private void logPopupEvent(String origin, String action, String type) {
    Bundle b = new Bundle();
    b.putString("action", action);
    b.putString("popup_type", type);
    firebaseAnalytics.logEvent(origin, b);
  }


  /**
   * Builds the screen name "Main-" plus the tab's word, e.g. TAB_STORE gives "Main-store". A type
   * matching none of the three tabs is still logged, as plain "Main-".
   */
  public void logMainTabClick(int type) {
    StringBuilder sb = new StringBuilder();
    sb.append("Main-");

    switch (type) {
      case MainTabController.TAB_MYALBUM:
        sb.append("albums");
        break;
      case MainTabController.TAB_PLAYGROUND:
        sb.append("playground");
        break;
      case MainTabController.TAB_STORE:
        sb.append("store");
        break;
    }
    logScreenView(sb.toString());
  }


  /**
   * Replacing tracker here is what turns on category and screen-view logging; the direct-Firebase
   * methods also depend on this assignment.
   */
  public void init(Application app) {
    firebaseAnalytics = FirebaseAnalytics.getInstance(app);
    tracker = new EventTracker(firebaseAnalytics);
  }

  /**
   * Category events carry category, action and, where given, label params, and the tracker sends
   * all of them under one event name.
   */
  public void logAlbumEvent(String action) {
    Bundle b = new Bundle();
    b.putString("category", "MyAlbum");
    b.putString("action", action);
    tracker.sendEvent(b);
  }

  public void logPlaygroundEvent(String action, String label) {
    Bundle b = new Bundle();
    b.putString("category", "Playground");
    b.putString("action", action);
    b.putString("label", label);
    tracker.sendEvent(b);
  }

  /**
   * Sends one purchase_info JSON record to WebLogger per item in the list, each with the same
   * field values; an empty list sends nothing.
   */
  public void logPurchaseInfo(ArrayList<StoreItem> items) {
    // temp counts the restored item ids. "first" is true only when exactly one id was restored,
    // and the count itself goes out as item_num.
    int temp = PurchaseManager.getInstance().getRestoredItemIds().size();
    boolean isRestored = temp == 1;

    for (StoreItem item : items) {
      // Strips thousands separators before parsing, e.g. "1,200" becomes 1200.0. A price with
      // other non-numeric characters makes parseDouble throw NumberFormatException out of this
      // method.
      double price = Double.parseDouble(item.price.replace(",", ""));

      String store = null;
      if (PurchaseManager.getInstance().getStore() != PurchaseManager.StoreType.GoogleStoreV3
          && PurchaseManager.getInstance().getStore() != PurchaseManager.StoreType.AmazonStore
          && PurchaseManager.getInstance().getStore() != PurchaseManager.StoreType.SKTStore) {
        store = "ETCStore_" + PurchaseManager.getInstance().getStore();
      }

      String orderId = "";
      // For the Google store, orderId ends up as the order id of the last purchased entry whose
      // receiptData equals the item's product id.
      if (PurchaseManager.getInstance().getStore() == PurchaseManager.StoreType.GoogleStoreV3) {

        Collection<PurchaseManager.PurchaseData> iapItems = PurchaseManager.getInstance().getPurchasedItems();

        if (iapItems.size() > 0) {

          for (PurchaseManager.PurchaseData iapItem : iapItems) {

            if (iapItem != null) {
              String iapItemProductId = iapItem.receiptData;

              if (DataManager.productId(item).equals(iapItemProductId)) {

                orderId = iapItem.orderId;
              }
            }
          }
        }
      }


      double itemInstallTime = DataManager.getInstance().getInstalledTime();
      double currentTime = System.currentTimeMillis();
      // Seconds since the stored install time, e.g. an install at 1,000,000 ms with now at
      // 1,090,000 ms gives (1,090,000 − 1,000,000) / 1000 = 90.0.
      double consumingTime = (currentTime - itemInstallTime) / 1000;

      // web logger
      try {
        JSONObject wjobj = new JSONObject();
        wjobj.put("event", "purchase_info");
        wjobj.put("first", isRestored);
        wjobj.put("elapsed_time", consumingTime);
        wjobj.put("item_num", temp);
        WebLogger.getInstance().enqueueLog(wjobj.toString());
      } catch (JSONException e) {
        // ignore
      }

    }
  }

  /**
   * Records whether a remote fetch succeeded as a boolean "fetch" param.
   */
  public void logRemoteFetch(boolean isFetched) {
    Bundle b = new Bundle();
    b.putBoolean("fetch", isFetched);
    firebaseAnalytics.logEvent("remote_fetch", b);
  }

  // purchase_recommend_popup
  public void logPurchaseRecommendShow(String type) {
    logPopupEvent("purchase_recommend", "popup_show", type);
  }

  public void logPurchaseRecommendClick(String type) {
    logPopupEvent("purchase_recommend", "popup_click", type);
  }

  public void logPurchaseRecommendCancel(String type) {
    logPopupEvent("purchase_recommend", "popup_cancel", type);
  }

  public void logPurchaseRecommendGoStore(String type) {
    logPopupEvent("purchase_recommend", "go_store", type);
  }

  public void logPurchaseRecommendKidsLockShow(String type) {
    logPopupEvent("purchase_recommend", "kidslock_show", type);
  }

  public void logPurchaseRecommendKidsLockFail(String type) {
    logPopupEvent("purchase_recommend", "kidslock_fail", type);
  }

  public void logPurchaseRecommendKidsLockSuccess(String type) {
    logPopupEvent("purchase_recommend", "kidslock_success", type);
  }

  // today recommend popup
  public void logTodayRecommendDisplay(String type) {
    logPopupEvent("today_recommend", "popup_show", type);
  }

  public void logTodayRecommendPopupShow(String type) {
    logPopupEvent("today_recommend", "popup_show", type);
  }

  public void logTodayRecommendClick(String type) {
    logPopupEvent("today_recommend", "popup_click", type);
  }

  public void logTodayRecommendCancel(String type) {
    logPopupEvent("today_recommend", "popup_cancel", type);
  }

  public void logTodayRecommendGoStore(String type) {
    logPopupEvent("today_recommend", "go_store", type);
  }

  // kids lock
  public void logKidsLockShow(String id, String type) {
    logPurchaseEvent("kidslock_show", id, type);
  }

  public void logKidsLockFail(String id, String type) {
    logPurchaseEvent("kidslock_fail", id, type);
  }

  public void logKidsLockSuccess(String id, String type) {
    logPurchaseEvent("kidslock_success", id, type);
  }

  /**
   * Unlike the other popup events, this one carries only the item id, under its own event name.
   */
  public void logPurchaseRecommendSkip(String id) {
    Bundle b = new Bundle();
    b.putString("item_id", id);
    firebaseAnalytics.logEvent("purchase_recommend_skip", b);
  }

  public void logTodayRecommendShow(String type) {
    logPopupEvent("today_recommend", "popup_show", type);
  }

  public void logTodayRecommendKidsLockShow(String type) {
    logPopupEvent("today_recommend", "kidslock_show", type);
  }

  public void logTodayRecommendKidsLockFail(String type) {
    logPopupEvent("today_recommend", "kidslock_fail", type);
  }

  public void logTodayRecommendKidsLockSuccess(String type) {
    logPopupEvent("today_recommend", "kidslock_success", type);
  }

  public void logItemClick(String id, String type) {
    logPurchaseEvent("item_click", id, type);
  }

  public void logStoreEvent(String action, String item) {
    Bundle b = new Bundle();
    b.putString("category", "Store");
    b.putString("action", action);
    b.putString("label", item);
    tracker.sendEvent(b);
  }

  /**
   * Every screen view, including the main-tab ones, goes through tracker and is dropped before
   * init.
   */
  public void logScreenView(String name) {
    tracker.sendScreenView(name);
  }
}
