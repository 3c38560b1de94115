/*
 * Receives playground events from EventBus and turns them into analytics log entries and app
 * launches. Each event type overrides dispatch to call one private handler, so the single
 * subscribe method routes every event by type. Log entries are JSON objects queued through
 * WebLogger. A click on an installed item launches the app; otherwise it opens a store target, and
 * when the configured default URL ends with a market marker, this happens only after the user
 * confirms a dialog. The subscriber is a lazily created singleton, and a static counter tracks how
 * often the playground was shown.
 */
package kr.co.sysavan.bodlebookiap.playground;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import kr.co.sysavan.bodlebookiap.BookConfig;
import kr.co.sysavan.bodlebookiap.PackageInstallReceiver;
import kr.co.sysavan.bodlebookiap.Prefs;
import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.analytics.AnalyticsLogger;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.WebLogger;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 플레이그라운드의 로그 및 Event 처리 담당
 */

public class PlaygroundEventSubscriber {
    private static final String TAG = "PlaygroundEventSubscriber";

    /**
     * Created on the first getInstance call and held in a static field from then on.
     */
    private static PlaygroundEventSubscriber instance;
    /**
     * Static counter incremented once per ShowCountEvent and reported as loadcount; nothing in
     * this class resets it.
     */
    private static int showCount = 0;

    private PlaygroundEventSubscriber() {

    }

    public static PlaygroundEventSubscriber getInstance() {
        if (instance == null) {
            instance = new PlaygroundEventSubscriber();
        }
        return instance;
    }

    /**
     * ptv_installed is written as "y" or "n"; a JSON error is logged and the entry is dropped.
     */
    private void sendAppCountLog(int appItemCount, boolean ptvInstalled) {
        Logger.debug(TAG, "sendAppCountLog");
        Logger.debug(TAG, "count: " + appItemCount);
        Logger.debug(TAG, "ptv instaelld: " + ptvInstalled);
        try {
            JSONObject logEntry = new JSONObject();
            logEntry.put("event", "playground_app_count");
            logEntry.put("app_count", appItemCount);
            logEntry.put("ptv_installed", ptvInstalled ? "y" : "n");
            logEntry.put("time", WebLogger.currentTimestamp());
            WebLogger.getInstance().enqueueLog(logEntry.toString());
        } catch (JSONException e) {
            Logger.error(TAG, e.toString());
        }
    }

    /**
     * One log entry per item; a failure on one item is logged and the loop continues with the
     * next.
     */
    private void sendNewAppInstalledLog(List<AppItem> items) {
        Logger.debug(TAG, "sendNewAppInstalledLog");
        for (AppItem item : items) {
            try {
                JSONObject logEntry = new JSONObject();
                logEntry.put("event", "playground_app_installed");
                logEntry.put("item_name", item.name);
                logEntry.put("item_bundleidentifier", item.bundleId);
                logEntry.put("time", WebLogger.currentTimestamp());
                WebLogger.getInstance().enqueueLog(logEntry.toString());
            } catch (JSONException e) {
                Logger.error(TAG, e.toString());
            }
        }
    }

    /**
     * Each event starts a new thread, so the count and enqueue run off the posting thread.
     * sendShowCount is synchronized so threads increment in turn; two quick events log loadcount 1
     * and 2 in whichever order the threads get the lock.
     */
    private void scheduleShowCount() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendShowCount();
            }
        }).start();
    }

    private synchronized void sendShowCount() {
        ++showCount;
        Logger.debug(TAG, "sendShowCount: " + showCount);
        try {
            JSONObject logEntry = new JSONObject();
            logEntry.put("event", "playground_enter");
            logEntry.put("loadcount", showCount);
            logEntry.put("time", WebLogger.currentTimestamp());
            WebLogger.getInstance().enqueueLog(logEntry.toString());
        } catch (JSONException e) {

        }
    }

    /**
     * Logs first, then launches. A launchIntent stored by parse is preferred; otherwise the
     * package manager's launch intent for the bundle id is used. Any launch failure, including no
     * launch intent being found, is caught and logged.
     */
    private void sendAppUrlLog(Context context, AppItem item, String enterFrom) {
        try {
            JSONObject logEntry = new JSONObject();
            logEntry.put("event", "playground_app_url");
            logEntry.put("enter_from", enterFrom);
            logEntry.put("item_name", item.name);
            logEntry.put("item_bundleidentifier", item.bundleId);
            logEntry.put("time", WebLogger.currentTimestamp());
            WebLogger.getInstance().enqueueLog(logEntry.toString());
        } catch (JSONException e) {
            Logger.error(TAG, e.toString());
        }

        // launch the installed app
        Intent intent = item.launchIntent;
        try {
            if (intent != null) {
                context.startActivity(intent);
            } else {
                intent = context.getPackageManager().getLaunchIntentForPackage(item.bundleId);
                // The package manager's intent is turned into a MAIN/LAUNCHER start in a new task
                // before it is started.
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setAction(Intent.ACTION_MAIN);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            Logger.error("bodlebook", "launch failed", e);
        }
    }

    /**
     * Logs first, then opens the store target named by appId. A value containing "://" is opened
     * as a URI with ACTION_VIEW; any other value records the pending install with bundle id and
     * URL scheme and is passed to Prefs.Launcher.openApp. A null appId stops after logging.
     */
    private void sendAppStoreLog(Context context, AppItem item, String enterFrom) {
        try {
            JSONObject logEntry = new JSONObject();
            logEntry.put("event", "playground_app_store");
            logEntry.put("enter_from", enterFrom);
            logEntry.put("item_name", item.name);
            logEntry.put("item_bundleidentifier", item.bundleId);
            logEntry.put("time", WebLogger.currentTimestamp());
            WebLogger.getInstance().enqueueLog(logEntry.toString());
        } catch (JSONException e) {
            Logger.error(TAG, e.toString());
        }

        if (item.appId == null) {
            return;
        }
        try {
            if (item.appId.contains("://")) {
                // if uri
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.appId)));
            } else {
                PackageInstallReceiver.recordInstall(context, item.bundleId, item.urlScheme);
                Prefs.Launcher.openApp(context, item.appId);
            }
        } catch (Exception e) {
            Logger.error("bodlebook", "launch failed", e);
        }
    }

    /**
     * Routes by exact equality, so only items whose state is exactly 4, as parse sets installed
     * items, are launched; for example a state of 132 (installed and pinned, never rewritten
     * because it lacks the check bit) takes the store path.
     */
    private void onAppClicked(final Context context, final AppItem item, final String enterFrom) {
        if (item.state == AppItem.STATE_INSTALLED) {
            AnalyticsLogger.getInstance().logPlaygroundEvent("launch", item.appId);
            sendAppUrlLog(context, item, enterFrom);
        } else {
            // On this channel a confirmation dialog comes first, and the market event, store log
            // and launch run only on the positive button; cancel does nothing. The context must be
            // able to show a dialog.
            if (BookConfig.defaultUrl.endsWith("us_android_googlemarket")) {
                AnalyticsLogger.getInstance().logPlaygroundEvent("prepopup_market", item.appId);

                new AlertDialog.Builder(context)
                        .setMessage(R.string.moreapps_goto_googleplay_msg)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AnalyticsLogger.getInstance().logPlaygroundEvent("market", item.appId);
                                sendAppStoreLog(context, item, enterFrom);
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            } else {
                AnalyticsLogger.getInstance().logPlaygroundEvent("market", item.appId);
                sendAppStoreLog(context, item, enterFrom);
            }
        }
    }

    /**
     * One subscriber method for all PlaygroundEvent subclasses: EventBus delivers subclass events
     * here through event inheritance, and dispatch picks the handler.
     */
    @Subscribe
    public void onEvent(PlaygroundEvent event) {
        event.dispatch(this);
    }

    /**
     * Private base, so only the nested event types below can be dispatched; each subclass calls
     * one private handler of the subscriber.
     */
    private static abstract class PlaygroundEvent {
        protected abstract void dispatch(PlaygroundEventSubscriber t);
    }

    public static class AppCountEvent extends PlaygroundEvent {
        private boolean ptvInstalled;
        private int appCount;

        public AppCountEvent(int count, boolean ptv) {
            super();
            ptvInstalled = ptv;
            appCount = count;
        }

        @Override
        protected void dispatch(PlaygroundEventSubscriber t) {
            t.sendAppCountLog(appCount, ptvInstalled);
        }
    }

    /**
     * Carries newly installed items plus the updated total, so one event yields per-item logs
     * followed by one count log.
     */
    public static class NewAppInstalledEvent extends PlaygroundEvent {
        private List<AppItem> items;
        private int appItems;
        private boolean ptvInstalled;

        public NewAppInstalledEvent(List<AppItem> items, int appItems, boolean ptvInstalled) {
            super();
            this.items = items;
            this.appItems = appItems;
            this.ptvInstalled = ptvInstalled;
        }

        @Override
        protected void dispatch(PlaygroundEventSubscriber t) {
            t.sendNewAppInstalledLog(items);
            t.sendAppCountLog(appItems, ptvInstalled);
        }
    }

    /**
     * Holds the click's context, which the launch or the dialog then uses.
     */
    public static class AppClickEvent extends PlaygroundEvent {
        private Context context;
        private AppItem item;
        private String enterFrom;

        public AppClickEvent(Context context, AppItem item, String enterFrom) {
            super();
            this.context = context;
            this.item = item;
            this.enterFrom = enterFrom;
        }

        @Override
        protected void dispatch(PlaygroundEventSubscriber t) {
            t.onAppClicked(context, item, enterFrom);
        }
    }

    public static class ShowCountEvent extends PlaygroundEvent {

        public ShowCountEvent() {
            super();
        }

        @Override
        protected void dispatch(PlaygroundEventSubscriber t) {
            t.scheduleShowCount();
        }
    }
}
