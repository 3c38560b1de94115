/*
 * Detects which playground apps are installed and announces changes over EventBus. checkInstalls
 * gathers the banners and every category group's items into one set. updateInstallState then
 * compares each tracked item's installed state with the value saved in SharedPreferences under its
 * bundle id. An item counts as installed if its bundle id is in the stored installed-apps set or
 * its URL scheme opens some activity. The first run with fresh preferences posts an AppCountEvent,
 * and any later switch from not installed to installed posts a NewAppInstalledEvent and flags the
 * playground tab.
 */
package kr.co.sysavan.bodlebookiap.playground;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kr.co.sysavan.bodlebookiap.DataManager;
import kr.co.sysavan.bodlebookiap.MainTabController;
import kr.co.sysavan.bodlebookiap.Prefs;
import kr.co.sysavan.bodlebookiap.SessionState;
import kr.co.sysavan.sspatcher.Logger;

import org.greenrobot.eventbus.EventBus;

public class InstalledAppChecker {
  private static final String TAG = "InstallChecker";

  private static final String PREFS_NAME = "playgroundstatus";
  private static final String FIRST_CHECK_KEY = "first_install_check";

  /**
   * Two tests per item: the bundle id is in the saved set, or some activity can view the item's
   * URL scheme.
   */
  private static Set<AppItem> filterInstalled(Set<AppItem> appItems, Context context) {
    Set<AppItem> installed = new HashSet<>();
    Set<String> bundleIds = Prefs.getInstalledApps(context);

    for (AppItem item : appItems) {
      if (bundleIds.contains(item.bundleId) || canHandleUri(item.urlScheme, context)) {
        installed.add(item);
      }
    }
    return installed;
  }

  public static void checkInstalls(Activity activity) {
    Logger.log(TAG, "update");

    // Items that are duplicates by AppItem's equals and hashCode, such as one shown both as a
    // banner and in a category, are checked only once.
    Set<AppItem> itemSet = new HashSet<>();
    itemSet.addAll(DataManager.getInstance().banners);
    for (PlaygroundSection s : DataManager.getInstance().categories) {
      for (PlaygroundSection.SectionGroup g : s.groups) {
        itemSet.addAll(g.items);
      }
    }

    updateInstallState(activity, itemSet);
  }

  private static void updateInstallState(Activity activity, Set<AppItem> allAppItems) {
    Logger.log(TAG, "updateAppState");
    Logger.log(TAG, "allAppItemSet size: " + allAppItems.size());

    SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    Set<AppItem> installedItemSet = filterInstalled(allAppItems, activity);
    LinkedList<AppItem> newlyInstalledItems = new LinkedList<>();

    for (AppItem item : allAppItems) {
      // Only items flagged for checking are tracked.
      if ((item.state & AppItem.STATE_NEEDS_CHECK) > 0) {
        // -1 means no saved state, either because the item is being seen for the first time or
        // because its bundle id is empty.
        int prevState = -1;
        if (item.bundleId != null && item.bundleId.length() > 0) {
          prevState = prefs.getInt(item.bundleId, -1);
        }
        boolean isInstalled = installedItemSet.contains(item);
        // Saves the current state on every run, so the next run compares against it.
        prefs.edit().putInt(item.bundleId, isInstalled ? 1 : 0).apply();

        // Only a saved 0 counts: an app installed before it was ever checked goes from -1 to 1 and
        // is not reported. E.g. a saved 0 with the app now installed gives a report and saves 1,
        // and the run after sees 1 and reports nothing.
        if (prevState == 0 && isInstalled) {
          Logger.log(TAG, "newly installed app found");
          newlyInstalledItems.add(item);
        }
      }
    }
    EventBus e = EventBus.getDefault();
    // The flag defaults to true and is cleared at once, so the count event posts only once for a
    // given set of app preferences.
    if (prefs.getBoolean(FIRST_CHECK_KEY, true)) {
      Logger.log(TAG, "first time to check installs");
      prefs.edit().putBoolean(FIRST_CHECK_KEY, false).apply();
      e.post(new PlaygroundEventSubscriber.AppCountEvent(installedItemSet.size(),
                                                    hasStoreListing(activity, installedItemSet)));
    }
    if (newlyInstalledItems.size() > 0) {
      Logger.log(TAG, "new app install detected");
      // Flags the playground tab and, if it was the last tab, posts a reselect of it.
      e.post(new PlaygroundEventSubscriber.NewAppInstalledEvent(newlyInstalledItems,
                                                           installedItemSet.size(),
                                                           hasStoreListing(activity, installedItemSet)));
      SessionState s = SessionState.getInstance();
      s.setFlag(MainTabController.TAB_PLAYGROUND);
      if (s.getLastIndex() == MainTabController.TAB_PLAYGROUND) {
        EventBus.getDefault().post(new MainTabController.TabSelectEvent(activity, MainTabController.TAB_PLAYGROUND));
      }
    }
  }

  /**
   * True if any installed item has one of two fixed package names, compared in lowercase, or if
   * either of two fixed URI schemes resolves to an activity.
   */
  private static boolean hasStoreListing(Context context, Set<AppItem> installed) {
    for (AppItem i : installed) {
      String bid = i.bundleId.toLowerCase();
      if ("kr.co.sysavan.pinkfongtv.ko_android_googlemarket".equals(bid) ||
          "kr.co.sysavan.pinkfongtv_android_googlemarket".equals(bid)) {
        return true;
      }
    }
    boolean ret = canHandleUri("sysavan-pinkfongtv-ko://api", context) ||
                  canHandleUri("sysavan-pinkfongtv://api", context);
    return ret;
  }

  /**
   * Resolves a view intent for the URI with no flags; a non-empty activity list means some
   * installed app can handle it.
   */
  private static boolean canHandleUri(String uriStr, Context context) {
    Intent testIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriStr));
    PackageManager pm = context.getPackageManager();
    List<ResolveInfo> handlingActivity = pm.queryIntentActivities(testIntent,0);
    return !handlingActivity.isEmpty();
  }

}
