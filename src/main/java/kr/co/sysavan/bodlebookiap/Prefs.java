/*
 * Holds thin static wrappers over AppUtils and PrefsHelper, plus the start-up display set-up.
 * initConfig copies the density and the scale1024 and minScale values into the ScreenMetrics scale
 * fields. It then records the current sizes through applyDisplayMode and the device locale's
 * language and country in BookConfig. The typed get and put pick the PrefsHelper call from the
 * runtime class of the value, while the named getters and setters call PrefsHelper directly.
 */
package kr.co.sysavan.bodlebookiap;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.HashSet;
import java.util.Locale;

import app.util.AppUtils;
import app.util.PrefsHelper;
import kr.co.sysavan.sspatcher.PatchManager;
import kr.co.sysavan.sspatcher.StoreLauncher;

/**
 * The app's preference store (app.util.PrefsHelper's file), its display set-up and its small
 * platform helpers. init must run first.
 */
public class Prefs {
    private Prefs() {
    }

    public static void init(Application application) {
        AppUtils.init(application);
    }

    /**
     * Scales from the screen size that AppInitializer measured, and the device's language and
     * country.
     */
    public static void initConfig(Application application) {
        DisplayMetrics metrics = application.getResources().getDisplayMetrics();
        ScreenMetrics.density = metrics.density;
        // The scale fields take whatever scale1024 and minScale hold at this point, so those must
        // be computed before this call or the defaults of 1 are copied.
        ScreenMetrics.scale = ScreenMetrics.scale1024;
        ScreenMetrics.viewScale = ScreenMetrics.scale1024;
        ScreenMetrics.previewScale = ScreenMetrics.scale1024;
        ScreenMetrics.uiScale = ScreenMetrics.minScale;
        ScreenMetrics.scaleFactor = ScreenMetrics.minScale;
        ScreenMetrics.dialogScale = ScreenMetrics.minScale;
        applyDisplayMode(application);

        // The first locale in the configuration list is the user's primary one, e.g. ko_KR stores
        // "ko" in pendingUrl and "kr" in pendingMessage.
        Locale locale = application.getResources().getConfiguration().getLocales().get(0);
        BookConfig.pendingUrl = locale.getLanguage().toLowerCase(Locale.US);
        BookConfig.pendingMessage = locale.getCountry().toLowerCase(Locale.US);
    }

    /** Sizes of the display as it is now, and the same sizes laid landscape. */
    public static void applyDisplayMode(Application application) {
        DisplayMetrics metrics = application.getResources().getDisplayMetrics();
        ScreenMetrics.displayWidth = metrics.widthPixels;
        ScreenMetrics.displayHeight = metrics.heightPixels;
        // width and height are the long and short sides, so a 1080x2340 portrait screen gives
        // width 2340 and height 1080 in either orientation, while display* keep the current
        // orientation.
        ScreenMetrics.width = Math.max(metrics.widthPixels, metrics.heightPixels);
        ScreenMetrics.height = Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * The branch follows defValue's runtime class: Integer, Long, Boolean, otherwise String. A
     * null default goes to getString, and a default of another type fails the String cast with
     * ClassCastException. The unchecked cast holds because the value read has defValue's type.
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(String key, T defValue) {
        Object value;
        if (defValue instanceof Integer) {
            value = PrefsHelper.getInt(key, (Integer) defValue);
        } else if (defValue instanceof Long) {
            value = PrefsHelper.getLong(key, (Long) defValue);
        } else if (defValue instanceof Boolean) {
            value = PrefsHelper.getBoolean(key, (Boolean) defValue);
        } else {
            value = PrefsHelper.getString(key, (String) defValue);
        }
        return (T) value;
    }

    /**
     * Same dispatch as get, on the value's runtime class; null goes to setString.
     */
    public static void put(String key, Object value) {
        if (value instanceof Integer) {
            PrefsHelper.setInt(key, (Integer) value);
        } else if (value instanceof Long) {
            PrefsHelper.setLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            PrefsHelper.setBoolean(key, (Boolean) value);
        } else {
            PrefsHelper.setString(key, (String) value);
        }
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return PrefsHelper.getBoolean(key, defValue);
    }

    public static void setBoolean(String key, boolean value) {
        PrefsHelper.setBoolean(key, value);
    }

    public static int getInt(String key, int defValue) {
        return PrefsHelper.getInt(key, defValue);
    }

    public static void setInt(String key, int value) {
        PrefsHelper.setInt(key, value);
    }

    public static String getString(String key, String defValue) {
        return PrefsHelper.getString(key, defValue);
    }

    public static void setString(String key, String value) {
        PrefsHelper.setString(key, value);
    }

    public static void showToast(String text) {
        AppUtils.showToast(text);
    }

    public static void showToast(int stringId) {
        AppUtils.showToast(stringId);
    }

    public static PatchManager.NetworkType getNetworkType() {
        return PatchManager.queryNetworkType(AppUtils.getApplication());
    }

    /** Package names of the installed apps. */
    public static HashSet<String> getInstalledApps(Context context) {
        HashSet<String> packages = new HashSet<>();
        // Flag 0 asks for no extra metadata; only package names are collected, and the set drops
        // duplicates.
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
            packages.add(info.packageName);
        }
        return packages;
    }

    /** Loads the synced list, so the gifts it holds are there when a gift alarm fires. */
    public static void refreshGiftState(Context context) {
        DataManager.getInstance().reloadDefault();
    }

    /** Full screen with the system bars hidden until swiped in. */
    public static void hideSystemUi(View decorView) {
        // IMMERSIVE_STICKY lets a swipe show the bars for a while without clearing these flags.
        // The LAYOUT_* flags lay content out as if the bars were hidden, so it does not jump when
        // they appear.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static class Launcher {
        private Launcher() {
        }

        /** Opens the store page of the app, in the store that this build was made for. */
        public static void openApp(Context context, String appId) {
            // The store is chosen from BookConfig.defaultUrl, which the application sets at
            // start-up.
            StoreLauncher.launchStore(context, StoreLauncher.detectStore(BookConfig.defaultUrl), appId, false, true);
        }
    }
}
