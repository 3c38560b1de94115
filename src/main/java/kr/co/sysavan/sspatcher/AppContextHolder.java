/*
 * A ContextWrapper that can be built before any Context exists: new instances wait in a weak map
 * until init supplies the application context, and then each one is attached. Only the first init
 * with a usable context has any effect. The class also holds one Handler on the main looper, with
 * helpers to run or post work there.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import java.util.WeakHashMap;

public class AppContextHolder extends ContextWrapper {
    private static AppContextHolder instance;
    private static Context appContext;
    private static final WeakHashMap<AppContextHolder, Void> pendingContexts =
            new WeakHashMap<AppContextHolder, Void>();

    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    public static Handler getMainHandler()
    {
        return mainHandler;
    }

    public AppContextHolder() {
        super(null);
        synchronized (pendingContexts) {
            if (appContext != null) {
                attachBaseContext(appContext);
            } else {
                // Weak keys let a waiting holder that nothing else references be collected instead
                // of being kept alive here.
                pendingContexts.put(this, null);
            }
        }
    }

    public static void init(Context c) {
        synchronized (pendingContexts) {
            // Null input, a second call, or a holder passed as input are all ignored.
            if (c == null ||
                    appContext != null ||
                    c instanceof AppContextHolder) {
                return;
            }
            appContext = c.getApplicationContext();
            for (AppContextHolder acc : pendingContexts.keySet()) {
                if (acc != null) {
                    acc.attachBaseContext(appContext);
                }
            }
            pendingContexts.clear();
        }
    }

    public static void runOnMainThread(Runnable runnable)
    {
        // Runs inline when already on the main thread, otherwise queues it behind pending
        // main-thread work.
        if (Looper.getMainLooper() == Looper.myLooper()){
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public static synchronized AppContextHolder getInstance() {
        if (instance == null) {
            instance = new AppContextHolder();
        }
        return instance;
    }

    public static void postToMainThread(Runnable runnable) {
        mainHandler.post(runnable);

    }
}
