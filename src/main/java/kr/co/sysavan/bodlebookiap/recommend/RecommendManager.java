/*
 * Singleton that decides when to recommend the store app, shows the recommendation dialogs and
 * turns their outcomes into RecommendEvent calls on one listener. queueTodayDialog adds a show
 * step to a caller-owned queue only when shouldShowRecommend allows it, while the purchase dialog
 * is shown at once. Both dialogs share recommendActionListener: a tap on the image leads to the
 * store, optionally through a kids-lock check, and any other close counts as a cancel.
 * fetchRemoteConfig fills the config keys the dialogs use to find their images. The next allowed
 * show time lives in Prefs.
 */
package kr.co.sysavan.bodlebookiap.recommend;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Calendar;

import kr.co.sysavan.bodlebookiap.DataManager;
import kr.co.sysavan.bodlebookiap.Prefs;
import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.sspatcher.AppContextHolder;
import kr.co.sysavan.sspatcher.StoreLauncher;
import kr.co.sysavan.bodlebookiap.analytics.AnalyticsLogger;
import kr.co.sysavan.bodlebookiap.kidslock.KidsLockDialog;

public class RecommendManager {

    private static final String TAG = "RecommendManager";

    private static final String TODAY_RECOMMEND_KEY = "today_recommend";
    private static final String PURCHASE_RECOMMEND_KEY = "purchase_recommend";


    public enum RecommendEvent {
        RECOMMEND_SHOW,
        RECOMMEND_CLICK,
        RECOMMEND_CANCEL,
        KIDSLOCK_SHOW,
        KIDSLOCK_SUCCESS,
        KIDSLOCK_FAIL,
        GO_STORE,
    }

    public interface RecommendListener {
        void onEvent(RecommendEvent event);
    }

    private static final String SHOW_TIME_KEY = "ptv_recommend_show_time";
    private static final String STORE_PACKAGE = "kr.co.sysavan.pinkfongtv.ko_android_googlemarket";
    private static final String STORE_APP_ID = "sysavan-pinkfongtv-ko";

    private static RecommendManager instance;

    /**
     * Every callback below calls this without a null check, so setListener must run before any
     * dialog is shown.
     */
    private RecommendListener listener;
    /**
     * Replaced by each queue or show call, so the kids-lock dialog opens on the context of the
     * latest one.
     */
    private Context context;

    private DialogInterface.OnShowListener recommendShowListener = new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialogInterface) {
            listener.onEvent(RecommendEvent.RECOMMEND_SHOW);
            // Only the today dialog pushes the next allowed show back a day; the purchase show
            // listener leaves the stored time alone.
            saveNextShowTime();
        }
    };

    private DialogInterface.OnShowListener purchaseShowListener = new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialogInterface) {
            listener.onEvent(RecommendEvent.RECOMMEND_SHOW);
        }
    };

    private KidsLockDialog.DismissListener kidsLockListener =
            new KidsLockDialog.DismissListener() {
                @Override
                public void onResult(boolean success) {
                    if (success) {
                        listener.onEvent(RecommendEvent.KIDSLOCK_SUCCESS);
                        goToStore();
                    } else {
                        listener.onEvent(RecommendEvent.KIDSLOCK_FAIL);
                    }
                }
            };

    private DismissCallback recommendActionListener = new DismissCallback() {
        @Override
        public void onClosed(boolean clicked) {
            if (clicked) {
                listener.onEvent(RecommendEvent.RECOMMEND_CLICK);
                // Kids lock is on unless the config value is "false" in any letter case; goToStore
                // then runs only after the lock reports success.
                if (isFeatureEnabled("kidslock_recommend")) {
                    new KidsLockDialog(context, kidsLockListener).show();
                    listener.onEvent(RecommendEvent.KIDSLOCK_SHOW);
                } else {
                    goToStore();
                }
            } else {
                listener.onEvent(RecommendEvent.RECOMMEND_CANCEL);
            }
        }
    };

    private com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig;
    private String todayRecommend, purchaseRecommend;

    private void saveShowTime(long showTime) {
        Prefs.put(SHOW_TIME_KEY, Long.valueOf(showTime));
    }

    private boolean isStoreInstalled() {
        return AppContextHolder.getInstance().getPackageManager().getLaunchIntentForPackage(storeAppPackage()) != null;
    }

    /** The store's cms id is its package name followed by its region and store. */
    private static String storeAppPackage() {
        // Drops the last dot-separated segment of STORE_PACKAGE, so a name like a.b.c.x_y becomes
        // a.b.c; the result is used both for the installed check and for the store launch.
        return STORE_PACKAGE.substring(0, STORE_PACKAGE.lastIndexOf('.'));
    }

    private long loadShowTime() {
        return Prefs.get(SHOW_TIME_KEY, Long.valueOf(0L));
    }

    private void goToStore() {
        listener.onEvent(RecommendEvent.GO_STORE);
        // The store is detected from the full constant, while the package passed for opening is
        // the shortened one.
        StoreLauncher.launchStore(AppContextHolder.getInstance(), StoreLauncher.detectStore(STORE_PACKAGE), storeAppPackage(), true, true);
    }

    /**
     * Lazy creation without locking, so calls must come from one thread for a single instance to
     * be guaranteed.
     */
    public static RecommendManager getInstance() {
        if (instance == null) {
            instance = new RecommendManager();
        }
        return instance;
    }

    private void saveNextShowTime() {
        long currentTime = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTime);
        // Adds one calendar day: if the dialog is shown at 20:00, the next show is allowed only
        // after 20:00 the following day.
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        saveShowTime(calendar.getTimeInMillis());
    }


    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void queueTodayDialog(Context context, ArrayList<Runnable> queue) {
        // Returns before touching the context or the queue, so nothing is queued while the store
        // app is installed or the show time has not passed.
        if (!RecommendManager.getInstance().shouldShowRecommend()) {
            return;
        }

        this.context = context;

        // The dialog is built now but shown only when the caller runs the queued step, and the
        // show listener is attached at that point too.
        final TodayRecommendDialog dialog = new TodayRecommendDialog(this.context,
                recommendActionListener);
        queue.add(new Runnable() {
            @Override
            public void run() {
                dialog.setOnShowListener(recommendShowListener);
                dialog.show();
            }
        });
    }

    public void setListener(RecommendListener listener) {
        this.listener = listener;
    }

    public boolean isFeatureEnabled(String feature) {
        String enabled = DataManager.getInstance().getConfig().getString(feature);
        // A missing key enables the feature: null or "true" gives true, and "FALSE" gives false.
        return enabled == null || !enabled.equalsIgnoreCase("false");
    }

    public String getPurchaseRecommend() {
        return purchaseRecommend;
    }

    public void showPurchaseDialog(Context context) {
        this.context = context;

        Dialog dialog = new PurchaseRecommendDialog(this.context, recommendActionListener);
        dialog.setOnShowListener(purchaseShowListener);
        dialog.show();
    }

    public void setTodayRecommend(String todayRecommend) {
        this.todayRecommend = todayRecommend;
    }

    public String getTodayRecommend() {
        return todayRecommend;
    }

    public void fetchRemoteConfig() {
        com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings configSettings = new com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600L)
                .build();

        remoteConfig = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();
        remoteConfig.setConfigSettingsAsync(configSettings);
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        remoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(@androidx.annotation.NonNull Task<Boolean> task) {
                // Runs asynchronously. Until a fetch succeeds, both keys keep their previous
                // values, which are null on first start, and a failed fetch leaves them unchanged.
                if (task.isSuccessful()) {
                    todayRecommend = remoteConfig.getString(TODAY_RECOMMEND_KEY);
                    purchaseRecommend = remoteConfig.getString(PURCHASE_RECOMMEND_KEY);
                    AnalyticsLogger.getInstance().logRemoteFetch(true);
                } else {
                    AnalyticsLogger.getInstance().logRemoteFetch(false);
                }
            }
        });
    }

    public boolean shouldShowRecommend() {
        boolean storeInstalled = isStoreInstalled();
        if (storeInstalled) {
            return false;
        }
        long currentTime = System.currentTimeMillis();
        long showTime = loadShowTime();
        // 0 is the default when nothing is stored, so this branch runs once per install unless
        // Prefs is cleared.
        if (showTime == 0) {
            // First run: postpone the first recommendation by two hours
            saveShowTime(currentTime + 2 * 60 * 60 * 1000);
            return false;
        }
        // Strictly after: when currentTime equals showTime, the dialog is still held back.
        return currentTime > showTime;
    }
}
