package kr.co.sysavan.bodlebookiap;

import android.app.Application;

import kr.co.sysavan.bodlebookiap.analytics.AnalyticsLogger;
import kr.co.sysavan.ssiap.PurchaseManager;

/**
 * The app that this library is built into: its build settings, then AppInitializer's set-up.
 */
public class BookApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // Set before the initializers below, so anything they read from BookConfig already holds
        // this build's values.
        BookConfig.currentMode = BookConfig.BookMode.SongMode;
        BookConfig.purchaseInfo = PurchaseManager.StoreType.GoogleStoreV3;
        BookConfig.storeCode = "songbook";
        // Prefs.Launcher.openApp detects the store to open from this value.
        BookConfig.defaultUrl = "ssbooks.com_bodlebookiaptale.kr_android_googlemarket";
        BookConfig.language = "ko";
        BookConfig.region = "ko";
        // This build shows the banner ad to users who have bought nothing.
        BookConfig.isPlaying = true;

        AnalyticsLogger.getInstance().init(this);
        AppInitializer.initApplication(this);
    }
}
