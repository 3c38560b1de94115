/*
 * Turns a received PushMessage into a system notification. showPush filters repeated messages and
 * capped campaigns, builds the notification with icons, defaults and a tap intent for the target
 * activity, and then picks a style. That style is big text without an image, or big picture from a
 * local asset, a content URI, a cached web image, or an asynchronous download that
 * ImageDownloadListener and BigPictureNotifyTask finish later. Each finished notification passes
 * through postNotification, which also updates the badge and briefly holds a wake lock.
 * ActivityLifecycleHandler reads push extras from the intents of newly created activities.
 */
package kr.co.sysavan.sspush;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import kr.co.sysavan.sspatcher.ActivityTracker;
import kr.co.sysavan.sspatcher.AppProperties;
import kr.co.sysavan.sspatcher.HttpDownloadTask;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.SSInterProcessDataProvider;

import org.json.JSONArray;

public class PushNotifier
{
    static final String TAG = PushSettings.TAG;

    /**
     * Paths under the android_asset prefix are read from the app's assets; anything else is opened
     * through the ContentResolver as a URI. Any failure is logged and yields null, and an opened
     * stream is closed in the finally block.
     */
    private static Bitmap loadBitmap(final Context context, final String fileUrl) {
        InputStream in = null;
        Bitmap ret = null;
        try {
            if (fileUrl.startsWith("file:///android_asset/")) {
                final String assetName = fileUrl.substring("file:///android_asset/".length());
                AssetManager assets = context.getAssets();
                in = assets.open(assetName);
            } else {
                final ContentResolver resolver = context.getContentResolver();
                in = resolver.openInputStream(Uri.parse(fileUrl));
            }
            ret = BitmapFactory.decodeStream(in);
        } catch (final Throwable e) {
            Logger.e(TAG, "", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (final Exception e) {
                    // ignore
                }
            }
        }
        return ret;
    }

    /**
     * Returns the text after the last dot when that dot lies in the final path segment and is
     * followed by at most four characters, else "". For "a/pic.jpeg" it gives "jpeg". "a.b/pic"
     * gives "" because the dot precedes the slash, and "pic.png?v=1" gives "" because seven
     * characters follow the dot.
     */
    private static String getFileExtension(final String path)
    {
        final int lastDot = path.lastIndexOf('.');
        final int lastSlash = path.lastIndexOf('/');
        String extension = "";
        if (lastDot != -1 && lastDot > lastSlash) {
            final int MAX_EXTENSION_LENGTH = 4;
            // lastDot + 1 + 4 >= length is the same as length - lastDot - 1, the extension length,
            // being at most 4.
            if (lastDot + 1 + MAX_EXTENSION_LENGTH >= path.length()) {
                extension = path.substring(lastDot + 1, path.length());
            }
        }
        return extension;
    }

    static void noOp() {
        // do not anything
    }

    /**
     * The checks run in order: pause state, null message, duplicate message id and campaign
     * history. Returning at any of them posts nothing.
     */
    public final static void showPush(final Context context, final PushMessage message_recv, int notificationid, final Bundle extras, final String campaignIdSuffix) {
        if (PushSettings.isPushPaused(context)) { return; }
        if (message_recv == null) { return; }

        {
            // Only the most recent message id is remembered, compared case-insensitively. An
            // immediate redelivery of the same message is therefore dropped, while an older id
            // arriving again passes.
            final String prevMsgId = PushPrefs.getString(context, PushPrefs.KEY_MSG_ID);
            if (!TextUtils.isEmpty(prevMsgId)) {
                if (prevMsgId.equalsIgnoreCase(message_recv.msgId)) {
                    return;
                }
            }

            // The id is recorded before the campaign and image steps below, so it stays recorded
            // even when those steps end the push.
            PushPrefs.setStringIfChanged(context, PushPrefs.KEY_MSG_ID, message_recv.msgId);
        }

        {
            // The history check runs only for campaigns with a positive show cap.
            // shouldShowByHistory also appends this campaign to the stored history as a side
            // effect.
            if (!TextUtils.isEmpty(message_recv.campaignId) && (message_recv.maxShowCount > 0) && !shouldShowByHistory(context, message_recv)) {
                return;
            }

            final String channelId = context.getString(R.string.sspush_default_notification_channel_id);
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // A small icon id of 0 or -1 is treated as no small icon. In that case the large
                // icon resource also serves as the small icon.
                if ((message_recv.smallIconResId != -1) && (message_recv.smallIconResId != 0)) {
                    // The large icon is added beside a real small icon only when
                    // PushSettings.shouldUseLargeIcon allows it.
                    if (PushSettings.shouldUseLargeIcon(context)) {
                        Bitmap large_icon = BitmapFactory.decodeResource(context.getResources(), message_recv.largeIconResId);
                        if (large_icon != null) {
                            builder.setLargeIcon(large_icon);
                        }
                    }
                    builder.setSmallIcon(message_recv.smallIconResId);
                    builder.setColor(message_recv.smallIconColor);
                } else {
                    Bitmap large_icon = BitmapFactory.decodeResource(context.getResources(), message_recv.largeIconResId);
                    if (large_icon != null) {
                        builder.setLargeIcon(large_icon);
                    }
                    builder.setSmallIcon(message_recv.largeIconResId);
                }
            } else {
                // Before Lollipop only the large icon resource is used, and it is used as the
                // small icon.
                builder.setSmallIcon(message_recv.largeIconResId);
            }

            // Vibration is included in the defaults only when the app holds the VIBRATE
            // permission; otherwise only sound and lights are requested.
            builder.setDefaults((context.checkCallingOrSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) ?
                    Notification.DEFAULT_ALL : Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);

            String targetClassname = PushSettings.getTargetActivityName(context);
            final PackageManager packageMgr = context.getPackageManager();
            final Intent launchIntentOnSystem = packageMgr.getLaunchIntentForPackage(context.getPackageName());
            launchIntentOnSystem.addCategory(Intent.CATEGORY_LAUNCHER);
            launchIntentOnSystem.setAction(Intent.ACTION_MAIN);
            // The launcher activity's class name is the fallback target when no target activity is
            // configured or the configured class cannot be loaded.
            final String packageName = launchIntentOnSystem.getComponent().getClassName();
            if (TextUtils.isEmpty(targetClassname)) {
                targetClassname = packageName;
            }

            // 두 클래스 모두 찾지 못하면 시스템 실행 intent 를 그대로 사용한다
            Intent intent = launchIntentOnSystem;
            try {
                // A configured name that no loadable class matches falls back to the launcher
                // class name.
                intent = new Intent(context, Class.forName(targetClassname));
            } catch (ClassNotFoundException e) {
                try {
                    targetClassname = packageName;
                    intent = new Intent(context, Class.forName(targetClassname));
                } catch (ClassNotFoundException e2) {
                    Log.e(TAG, "", e2);
                }
            }
            // CLEAR_TOP together with SINGLE_TOP delivers the intent to an existing instance of
            // the target activity rather than stacking a new one above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            if (extras != null) {
                intent.putExtras(extras);
            }

            if (!TextUtils.isEmpty(message_recv.linkedPopupEventIdPrefix)) {
                AppProperties.setProperty(context, "sspatcher_linked_popup_event_id_prefix", message_recv.linkedPopupEventIdPrefix);
                // The expiry is now plus 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, stored as a
                // decimal string.
                AppProperties.setProperty(context, "sspatcher_linked_popup_expired_time", String.valueOf(System.currentTimeMillis() + 24 * 60 * 60 * 1000));
            }

            builder.setAutoCancel(true);
            if (!TextUtils.isEmpty(message_recv.title)) {
                builder.setContentTitle(message_recv.title);
            }
            builder.setContentText(message_recv.message);
            // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier matching PendingIntent,
            // so the tap delivers the extras attached above.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT));

            Notification notify = null;
            if (!TextUtils.isEmpty(message_recv.imageUrl)) {
                // Any URL starting with "http", https included, takes the download path;
                // everything else is loaded locally through loadBitmap.
                if (!message_recv.imageUrl.startsWith("http")) // asset 또는 content URI
                {
                    final Bitmap image = loadBitmap(context, message_recv.imageUrl);
                    if (image != null) {
                        final NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle(builder);
                        if (!TextUtils.isEmpty(message_recv.title)) {
                            bigPictureStyle.setBigContentTitle(message_recv.title);
                        }
                        applyStyledText(bigPictureStyle, message_recv);
                        bigPictureStyle.bigPicture(image);

                        notify = bigPictureStyle.build();
                    } else {
                        // A local image that cannot be loaded still yields the plain notification.
                        notify = builder.build();
                    }
                }
                else // 일반 웹서버
                {
                    final File imageCacheFile = getImageCacheFile(context, message_recv.imageUrl);
                    // A cached copy from an earlier push with the same URL is shown at once and
                    // skips the download.
                    if (imageCacheFile.exists()) {
                        try {
                            final Bitmap image = BitmapFactory.decodeFile(imageCacheFile.getAbsolutePath());
                            if (image == null) {
                                // Thrown so that an undecodable cache file reaches the catch
                                // below, which deletes it and falls through to a fresh download.
                                throw new IllegalStateException("undecodable cache file");
                            }
                            final NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle(builder);
                            if (!TextUtils.isEmpty(message_recv.title)) {
                                bigPictureStyle.setBigContentTitle(message_recv.title);
                            }
                            applyStyledText(bigPictureStyle, message_recv);
                            bigPictureStyle.bigPicture(image);

                            notify = bigPictureStyle.build();

                            postNotification(notify, notificationid, context, targetClassname, message_recv);
                            Logger.d(TAG, "notify from cached image");
                            return;
                        } catch (final Throwable t) {
                            Logger.e(TAG, "", t);
                            imageCacheFile.delete();
                        }
                    }

                    final HttpDownloadTask downloader = new HttpDownloadTask(message_recv.imageUrl);
                    final ImageDownloadListener downloadListener = new ImageDownloadListener(
                            downloader, imageCacheFile, builder, message_recv, notificationid, context, targetClassname);
                    downloader.setListener(downloadListener);
                    downloader.executeOnExecutor(PushSettings.executor, new Long[0]);

                    // BigPictureNotifyTask posts the notification after the download finishes, so
                    // this path ends without posting.
                    return;
                }
            }
            else
            {
                final NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(builder);
                if (!TextUtils.isEmpty(message_recv.title)) {
                    bigTextStyle.setBigContentTitle(message_recv.title);
                }
                applyStyledText(bigTextStyle, message_recv);

                notify = bigTextStyle.build();
            }

            postNotification(notify, notificationid, context, targetClassname, message_recv);
        }
    }

    public final static void showPushWithNewId(final Context context, final PushMessage message_recv, final String campaignIdSuffix) {
        // A random id, which may be any int including negatives, keeps this notification from
        // replacing an earlier one unless the ids collide.
        showPush(context, message_recv, new Random().nextInt(), null, campaignIdSuffix);
    }

    /**
     * Returns false when the campaign is already in this package's own history, or when its id
     * occurs at least maxShowCount times across the values collected for the history key;
     * otherwise it returns true. Except on the early return, the campaign is appended to this
     * package's history, which keeps the newest 20 ids. For example, with maxShowCount 2 and the
     * id found twice in the collected values, count reaches 2 and the push is refused.
     */
    @SuppressWarnings("deprecation")
    private final static boolean shouldShowByHistory(final Context context, final PushMessage message_recv) {
        int allowCount = message_recv.maxShowCount > 0 ? message_recv.maxShowCount : Integer.MAX_VALUE;
        // The current id is lowercased and trimmed, while stored ids are only lowercased, so the
        // match ignores case.
        String currentId = message_recv.campaignId.toLowerCase(Locale.US).trim();

        ArrayList<String> list = new ArrayList<String>();

        try {
            // A missing value defaults to "[]", an empty history. A value that fails to parse is
            // logged, and list keeps whatever was read before the failure.
            JSONArray sharedpref = new JSONArray(SSInterProcessDataProvider.getPreferenceValue(context, "sspush_history_log", "[]"));
            int count = sharedpref.length();
            for (int dd = 0; dd < count; dd++) {
                String id = sharedpref.getString(dd).toLowerCase(Locale.US);
                if (currentId.equals(id)) {
                    return false;
                }
                list.add(id);
            }
        } catch (Exception e) {
            Logger.e(TAG, "", e);
        }

        boolean found = true;

        // 다른 앱들의 기록에서 같은 캠페인 ID가 나온 횟수를 센다.
        int count = 0;
        // Each entry is one package's value for the history key. An entry that fails to parse
        // stops counting within that entry but keeps what it had already counted.
        for (SSInterProcessDataProvider.PackageKeyValue v : SSInterProcessDataProvider.collectKeyValuesFor(context, "sspush_history_log"))
        {
            if (!found) { break; }
            try {
                JSONArray sharedpref = new JSONArray(v.value);
                int dd_count = sharedpref.length();
                for (int dd = 0; dd < dd_count; dd++) {
                    String id = sharedpref.getString(dd).toLowerCase(Locale.US);
                    if (currentId.equals(id)) {
                        count++;
                        // Every matching occurrence counts, so one list holding the id twice
                        // contributes two.
                        if (count >= allowCount) {
                            found = false;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }

        // 최대 20개의 캠페인만을 저장하도록 한다.
        list.add(currentId);
        // Removing from the front keeps the 20 most recent ids. With 20 stored plus the new one,
        // the oldest id is dropped.
        while (list.size() > 20) {
            list.remove(0);
        }
        try {
            JSONArray sharedpref = new JSONArray(list);
            SSInterProcessDataProvider.putValue(context, "sspush_history_log", sharedpref.toString());
        } catch (Exception e) {
            Logger.e(TAG, "", e);
        }

        return found;
    }

    private static File getImageCacheFile(final Context context, final String imageUrl)
    {
        final String extension = getFileExtension(imageUrl);
        String result = null;

        try {
            // The MD5 digest of the URL, encoded with the platform default charset, gives a
            // fixed-length file name for any URL. A missing algorithm is rethrown unchecked.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] digestBytes = digest.digest(imageUrl.getBytes());

            StringBuffer buffer = new StringBuffer();
            for (byte b : digestBytes) {
                // %02x formats a negative byte as its unsigned value, so -1 becomes "ff", and the
                // 16 digest bytes give 32 hex characters.
                buffer.append(String.format("%02x", b));
            }

            result = buffer.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }

        // For example, a URL ending in "pic.jpg" maps to "sspush_", then 32 hex digits, then
        // ".jpg", inside the app cache directory.
        final String fileName = "sspush_" + (TextUtils.isEmpty(extension) ? result : (result + "." + extension));
        return new File(context.getCacheDir(), fileName).getAbsoluteFile();
    }

    protected final static void acquireWakeLockBriefly(final Context context, PushMessage message_recv)
    {
        final PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);

        PowerManager.WakeLock wakelock = null;
        if (pm != null) {
            final int wakeFlag = (PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP);
            final PowerManager.WakeLock newLock = pm.newWakeLock(wakeFlag, context.getPackageName() + ":sspush");
            if (newLock != null) {
                try {
                    newLock.acquire();
                    wakelock = newLock;
                } catch (SecurityException e) {
                    // WAKE_LOCK permission is missing
                    Logger.e(TAG, "WAKE_LOCK permission missed", e);
                } catch (Throwable e) {
                    Logger.e(TAG, "WAKE_LOCK exception", e);
                    // After an unexpected failure the lock is released at once. wakelock stays
                    // null, so the delayed release below does nothing.
                    try { newLock.release(); } catch (Throwable dd) {}
                }
            }
        }

        // 5초 뒤에 wakelock 을 해제한다
        final PowerManager.WakeLock heldLock = wakelock;
        // The release runs 5000 ms later on PushSettings.handler, and any error from release is
        // swallowed.
        PushSettings.handler.postDelayed(new Runnable() { public void run() {
            try { if (heldLock != null) { heldLock.release(); } } catch (Throwable dd) {}
        } }, 5000);
    }


    /**
     * While ActivityTracker reports visible activities, nothing is posted, and the badge and wake
     * lock steps are skipped too, unless PushSettings.testMode is set.
     */
    protected final static void postNotification(final Notification notify, final int notificationid, final Context context, final String targetClassname, PushMessage message_recv)
    {
        if (PushSettings.testMode || !ActivityTracker.hasVisibleActivities())
        {
            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null)
            {
                // Posting with an id already in use replaces that notification.
                notificationManager.notify(notificationid, notify);

                updateBadge(context, message_recv, targetClassname);

                acquireWakeLockBriefly(context, message_recv);
            }
        }
    }

    /**
     * With colorText set, the message is parsed as HTML: FROM_HTML_MODE_COMPACT is used on Android
     * N and later, and the one-argument form before that. Otherwise the raw text is used.
     * BigTextStyle receives the result as expanded text and BigPictureStyle as summary text; any
     * other style is left unchanged.
     */
    @SuppressWarnings("deprecation")
    static void applyStyledText(NotificationCompat.Style style, final PushMessage message_recv) {
        if (style instanceof NotificationCompat.BigTextStyle) {
            NotificationCompat.BigTextStyle s = (NotificationCompat.BigTextStyle) style;
            s.bigText(message_recv.colorText
                    ? (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(message_recv.message, Html.FROM_HTML_MODE_COMPACT) : Html.fromHtml(message_recv.message))
                    : message_recv.message);
        } else if (style instanceof NotificationCompat.BigPictureStyle) {
            NotificationCompat.BigPictureStyle s = (NotificationCompat.BigPictureStyle) style;
            s.setSummaryText(message_recv.colorText
                    ? (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(message_recv.message, Html.FROM_HTML_MODE_COMPACT) : Html.fromHtml(message_recv.message))
                    : message_recv.message);
        }
    }

    /**
     * Only onActivityCreated does any work. It parses push extras from the creating intent, stores
     * the linked popup prefix with a one-day expiry, and marks the intent with SSPushHandled so
     * the same intent is not processed again.
     */
    static class ActivityLifecycleHandler implements Application.ActivityLifecycleCallbacks
    {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState)
        {
            final Intent intent = activity.getIntent();
            if (intent == null) {
                return;
            }
            final Bundle extras = intent.getExtras();
            if (extras == null) {
                return;
            }
            final boolean alreadyHandled = intent.getBooleanExtra("SSPushHandled", false);
            if (!alreadyHandled) // 이미 처리한 intent 는 다시 처리하지 않는다
            {
                PushMessage message_recv = new PushMessage();
                try {
                    if (message_recv.fillFromBundle(activity, extras) && !TextUtils.isEmpty(message_recv.linkedPopupEventIdPrefix)) {
                        Log.d(TAG, "Set LinkedPopupEventIdPrefix = " + message_recv.linkedPopupEventIdPrefix);
                        AppProperties.setProperty(activity, "sspatcher_linked_popup_event_id_prefix", message_recv.linkedPopupEventIdPrefix);
                        AppProperties.setProperty(activity, "sspatcher_linked_popup_expired_time", String.valueOf(System.currentTimeMillis() + 24 * 60 * 60 * 1000));
                    }

                    // The marker is set even when fillFromBundle returns false, but not when
                    // fillFromBundle throws.
                    intent.putExtra("SSPushHandled", true);
                } catch (final Exception e) {
                    Log.e(TAG, "", e);
                }
            }
        }

        @Override public void onActivityStarted(Activity activity) {}
        @Override public void onActivityResumed(Activity activity) {}
        @Override public void onActivityPaused(Activity activity) {}
        @Override public void onActivityStopped(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        @Override public void onActivityDestroyed(Activity activity) {}
    }

    /**
     * Only positive badge counts are written; zero or less leaves the badge unchanged, and any
     * exception is swallowed.
     */
    protected final static void updateBadge(final Context context, PushMessage message_recv, final String activityName) {
        try {
            if (message_recv.badgeCount > 0) {
                PushSettings.setBadgeCount(context, message_recv.badgeCount);
            }
        } catch (Exception e) {

        }
    }

}
