/*
 * Sets up the app at launch, mostly through initApplication, which must run before anything reads
 * the shared settings it fills. It loads preferences, refuses an undefined book mode, and stores
 * screen size and scale factors in ScreenMetrics. It then reads the version name as
 * BookConfig.scale and the label as the title, and configures purchases, push, files, patching and
 * logging, promo sounds, coupons, recommendations and the image loader in that order. Settings
 * flow one way, from BookConfig and Prefs into the static settings and singletons of each library.
 */
package kr.co.sysavan.bodlebookiap;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import app.util.AppUtils;
import kr.co.sysavan.bodlebookiap.recommend.RecommendManager;
import kr.co.sysavan.bodlebookiap.recommend.RecommendCampaignManager;
import kr.co.sysavan.sscoupon.CouponManager;
import kr.co.sysavan.ssiap.PurchaseManager;
import kr.co.sysavan.sspatcher.PatchManager;
import kr.co.sysavan.sspatcher.WebLogger;
import kr.co.sysavan.sspush.PushBuilder;
import kr.co.sysavan.sspush.PushSettings;

public class AppInitializer {
    /**
     * Only calls PurchaseManager.release; the store configuration and the initialize call are made
     * in initApplication.
     */
    public static void initIap(Application application) {
        PurchaseManager.release();
    }

    /**
     * Every image shown with these default options is cached in memory and decoded to the exact
     * size of its target view.
     */
    private static void initImageLoader(Application application) {
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY).build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(application)
                .defaultDisplayImageOptions(options).build();

        // Universal Image Loader must be initialised once before any displayImage call, such as
        // those in ThemeResources.
        ImageLoader.getInstance().init(config);
    }

    private static void initPush(Application application) {
        PushSettings.setTargetActivity(application, IntroView.class.getName());

        Context context = application.getApplicationContext();
        // Amazon store builds register with ADM and every other store type with FCM; both use
        // BookConfig.defaultUrl as the server.
        PushSettings.setServerInfo(BookConfig.purchaseInfo == PurchaseManager.StoreType.AmazonStore
                ? PushBuilder.forAmazonAdm(context, BookConfig.defaultUrl)
                : PushBuilder.forGoogleFcm(context, BookConfig.defaultUrl));
    }

    @SuppressLint("NewApi")
    public static void initApplication(Application application) {

        // Initialize preference
        Prefs.init(application);

        // An undefined mode aborts startup before any screen or library setup.
        if (BookConfig.currentMode == BookConfig.BookMode.NotDefine)
            throw new IllegalStateException("AppMode must be defined.");

        // Initialize Screen Metric Info
        WindowManager wm = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();

        // From KitKat on, getRealSize gives the full display including system bars; older versions
        // use the size available to the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            display.getRealSize(point);
        } else {
            display.getSize(point);
        }

        ScreenMetrics.screenWidth = point.x;
        ScreenMetrics.screenHeight = point.y;
        ScreenMetrics.largeScreen = WebLogger.isLargeScreen(application);

        // The longer side is treated as width and the shorter as height, so the factors are the
        // same in portrait and landscape. Example: 1080x1920 gives basew 1920 and baseh 1080, so
        // scale1024 is 1.875, the 768 factor is 1.40625, minScale is 1.40625 and scale2048 is
        // 0.9375.
        float basew = Math.max(point.x, point.y);
        float baseh = Math.min(point.x, point.y);

        float base1024s = basew / 1024.0f;
        float base768m = baseh / 768.0f;
        float base2048x = basew / 2048.0f;

        ScreenMetrics.scale1024 = base1024s;
        ScreenMetrics.minScale = Math.min(base1024s, base768m);
        ScreenMetrics.scale2048 = base2048x;

        // Initialize configuration from application
        Prefs.initConfig(application);

        // Initialize app title and scale
        try {
            PackageInfo info = application.getPackageManager().getPackageInfo(
                    application.getPackageName(), 0);

            String versionName = info.versionName;
            // The version name serves as a numeric scale, so "1.5" becomes 1.5; a name that isn't
            // a number throws and ends startup through the catch below.
            BookConfig.scale = Double.parseDouble(versionName);

            BookConfig.appTitle = application.getApplicationInfo()
                    .loadLabel(application.getPackageManager()).toString();

            Log.i("BodleBookIap", "Application Name=" + BookConfig.appTitle + " Version="
                    + BookConfig.scale);
        } catch (Exception e) {
            throw new IllegalStateException();
        }

        // Initialize ssIap
        PurchaseManager.Config.storeAppId = BookConfig.storeCode;
        // App id and app key both take storeCode, and Config is filled before
        // PurchaseManager.initialize is called.
        PurchaseManager.Config.storeAppKey = BookConfig.storeCode;
        PurchaseManager.Config.enableRestoreHistory = false;
        PurchaseManager.Config.storeSecret = BookConfig.userToken;
        PurchaseManager.initialize(application, BookConfig.purchaseInfo);

        // Initialize ssPush
        initPush(application);

        // Initialize app concept
        kr.co.sysavan.sspatcher.FileHelper.getInstance().init(application);
        kr.co.sysavan.sspatcher.FileHelper.getInstance().makeExternalDir(BookConfig.language);
        ServiceLauncher.getInstance().init(application);
        DataManager.getInstance().setApplication(application);
        DataManager.getInstance().loadPaidItemTable();

        // Initialize ssPatcher
        PatchManager patchManager = PatchManager.getInstance();
        patchManager.init(application);
        patchManager.initPatcher(BookConfig.defaultUrl, BookConfig.storeCode, "galtab");
        patchManager.setUseThreadPool(true);
        patchManager.setApplyFirstLaunchDelay(true);

        WebLogger logger = WebLogger.getInstance();
        logger.setLogUrl("http://log.example/q.php");

        // Stored logs are sent here only when the patcher already holds version info.
        if (PatchManager.getInstance().getVersionInfo() != null) {
            logger.sendLogsToServer();
        }

        // promo initialize
        app.promo.SoundPlayer.getInstance().initialize(application);
        app.promo.SoundPlayer.getInstance().load(R.raw.mainbutton, R.raw.mainbutton);
        app.promo.SoundPlayer.getInstance().load(R.raw.balloon, R.raw.balloon);
        app.promo.SoundPlayer.getInstance().load(R.raw.enter_playground,
                R.raw.enter_playground);

        // Coupon Manager initialize
        CouponManager.init(application, BookConfig.defaultUrl, BookConfig.sessionKey);

        // Recommend Manager initialize
        RecommendCampaignManager.getInstance().setApplication(application);

        // ImageLoader
        initImageLoader(application);

        AppUtils.init(application);

        // The remote recommendation config is fetched last, after every manager above is set up.
        RecommendManager.getInstance().fetchRemoteConfig();
    }
}
