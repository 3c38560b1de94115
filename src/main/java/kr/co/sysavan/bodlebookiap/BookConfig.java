/*
 * Holds app-wide settings as public statics that any class can read or change, with no
 * synchronization. Mutable fields carry app, session and purchase state, and the constants fix the
 * preference names and server endpoints. getNoticeUrl builds a notice address from noticeId
 * through ServerSetting.resolve, and getEffectiveUrl prefers the override URL over defaultUrl.
 */
package kr.co.sysavan.bodlebookiap;

import android.text.TextUtils;

import kr.co.sysavan.ssiap.PurchaseManager;
import kr.co.sysavan.sspatcher.ServerSetting;

public class BookConfig {
  public enum BookMode {
    NotDefine, SongMode, StoryMode
  }

  public static String appTitle = "";
  public static String storeCode = "";
  public static String defaultUrl = "";
  public static double scale = 1.0d;
  public static String language = "";
  public static String region = "";

  /**
   * Has no default and stays null until assigned, unlike the empty arrays below.
   */
  public static int[] sectionIds;
  /**
   * Starts as an empty array, so readers can loop over it before any data is set.
   */
  public static int[] sectionCounts = new int[0];
  public static String[] tags = new String[0];

  public static String sessionKey;

  public static String playMode = "normal";
  public static boolean isPlaying = false;

  public static String userToken = "";

  public static BookMode currentMode = BookMode.NotDefine;

  public static String APP_ID_KEY = "book_app_id";
  public static boolean testMode = false;
  public static boolean notificationsEnabled = false;
  public static String noticeId = "";
  public static boolean debugMode = false;
  public static boolean purchaseEnabled = false;
  public static boolean offlineMode = false;
  public static String lastError = "";
  public static PurchaseManager.StoreType purchaseInfo;

  public static final String EMPTY = "";
  public static final String PREF_NAME = "bodlebookiap_pref";
  public static final String SERVER_URL = "http://nerv.studio.example/q.php";

  public static final String EULA_PREF_KEY = "eula";

  public static String pendingUrl = null;
  public static String pendingMessage = null;

  public static String getNoticeUrl() {
    // With an empty noticeId the address ends at the notices path's trailing slash.
    return ServerSetting.resolve("http://fs.studio.example/notices/" + noticeId);
  }

  private static String overrideUrl = null;

  public static void setOverrideUrl(String overrideUrl) {
    BookConfig.overrideUrl = overrideUrl;
  }

  public static String getEffectiveUrl() {
    // A null or "" override both fall back to defaultUrl, so passing either to setOverrideUrl
    // clears it.
    if (TextUtils.isEmpty(overrideUrl)) {
      return defaultUrl;
    } else {
      return overrideUrl;
    }
  }
}
