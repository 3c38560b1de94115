package kr.co.sysavan.bodlebookiap;

import kr.co.sysavan.sscoupon.CouponRequestParams;

/**
 * Process-wide screen sizes and scales, set by AppInitializer and Prefs.initConfig, and the
 * start-up flags handed from one screen to the next.
 */
public class ScreenMetrics {
    public static int screenWidth;
    public static int screenHeight;
    /**
     * displayWidth and displayHeight follow the current orientation; width and height are the same
     * sizes laid landscape, with width the longer.
     */
    public static int displayWidth;
    public static int displayHeight;
    public static int width;
    public static int height;

    public static float density = 1.0f;
    /** Long side over the 1024 design width; layouts in design pixels are scaled by it. */
    public static float scale = 1.0f;
    public static float uiScale = 1.0f;
    public static float scaleFactor = 1.0f;
    public static float previewScale = 1.0f;
    public static float dialogScale = 1.0f;
    public static float viewScale = 1.0f;
    /**
     * Prefs.initConfig copies scale1024 and minScale into the other scales, so they must be set
     * before it runs.
     */
    public static float scale1024 = 1.0f;
    public static float scale2048 = 1.0f;
    public static float minScale = 1.0f;

    public static boolean largeScreen;
    public static boolean skipIntro;
    public static boolean videoOk = true;
    public static boolean forceFirstTab;
    public static boolean pendingLoadEnabled;

    public static String patchMessage;
    public static String pushMessage;

    public static CouponRequestParams pendingCouponParams;

    private ScreenMetrics() {
    }
}
