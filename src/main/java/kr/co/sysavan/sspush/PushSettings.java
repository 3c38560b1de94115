/*
 * Static front for the push options and device details stored through PushPrefs, plus the
 * in-memory builder that registration uses. setServerInfo must run before register, because it
 * stores the builder that register reads to pick a provider listener. setRegistrationId is where a
 * provider's token arrives, and it decides whether a subscribe request goes out. Most of the
 * remaining setters and getters read or write a single preference key.
 */
package kr.co.sysavan.sspush;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.UdidProvider;

/**
 * The push settings kept in PushPrefs: where a push leads, how it looks, and this device's
 * registration with the push server.
 */
public class PushSettings {
	public static final String TAG = "sspush";
	public static final String LOG_TAG = TAG;

	public enum ProviderType {
		GoogleFCM, Baidu, AmazonADM, XiaomiMiPush, None
	}

	/**
	 * Bound to the main looper, so runnables posted to it run on the main thread.
	 */
	public static final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * A single worker thread, so tasks given to it run one at a time in the order they were
	 * submitted.
	 */
	public static final Executor executor = Executors.newSingleThreadExecutor();
	public static boolean testMode = false;

	private static final String KEY_ACTIVITY_CLASS_NAME = "activity_class_name";
	private static final String KEY_PRIORITY = "priority";
	private static final String KEY_SILENT = "silent";
	private static final String KEY_LOGGING = "logging";
	private static final String KEY_BADGE_COUNT = "badge_count";

	/**
	 * Held in memory only and set by setServerInfo. Until then, register passes null to the
	 * default listener.
	 */
	private static PushBuilder serverInfo;

	private PushSettings() {
	}

	public static void setTargetActivity(Application application, String activityClassName) {
		PushPrefs.setStringIfChanged(application, PushPrefs.KEY_TARGET_INTENT, activityClassName);
	}

	/** The target activity, or else the launcher activity that the builder found. */
	public static String getTargetActivityName(Context context) {
		String target = PushPrefs.getString(context, PushPrefs.KEY_TARGET_INTENT);
		// An empty stored target means none was set, and the class saved by setActivityClassName
		// is used instead. getString is relied on to return non-null.
		return target.isEmpty() ? PushPrefs.getString(context, KEY_ACTIVITY_CLASS_NAME) : target;
	}

	/**
	 * Records the app id and this device's details that subscribe requests send, then applies the
	 * builder's options.
	 */
	public static void setServerInfo(PushBuilder builder) {
		serverInfo = builder;
		Context context = builder.appContext;
		PushPrefs.setStringIfChanged(context, PushPrefs.KEY_APPID_OLD_CMSID, builder.senderId);
		// Locale, time zone and device fields are refreshed on every call.
		PushPrefs.setStringIfChanged(context, PushPrefs.KEY_LANGUAGE, Locale.getDefault().getLanguage());
		PushPrefs.setStringIfChanged(context, PushPrefs.KEY_COUNTRY, Locale.getDefault().getCountry());
		PushPrefs.setStringIfChanged(context, PushPrefs.KEY_TIMEZONE, TimeZone.getDefault().getID());
		PushPrefs.setStringIfChanged(context, PushPrefs.KEY_DEVICE_UID, UdidProvider.getUdid(context));
		PushPrefs.setStringIfChanged(context, PushPrefs.KEY_DEVICE_NAME, Build.DEVICE);
		PushPrefs.setStringIfChanged(context, PushPrefs.KEY_DEVICE_MODEL, Build.MODEL);
		PushPrefs.setStringIfChanged(context, PushPrefs.KEY_DEVICE_VERSION, Build.VERSION.RELEASE);
		// If the package is not found, the error is logged and the stored version is left as it
		// was.
		try {
			PushPrefs.setStringIfChanged(context, PushPrefs.KEY_APP_VERSION,
					context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			Logger.e(TAG, "", e);
		}
		// The builder's options are applied last, after the device details are stored.
		builder.apply(context);
	}

	public static void setActivityClassName(Context context, String activityClassName) {
		PushPrefs.setStringIfChanged(context, KEY_ACTIVITY_CLASS_NAME, activityClassName);
	}

	public static void setPriority(Context context, int priority) {
		PushPrefs.setIntIfChanged(context, KEY_PRIORITY, priority);
	}

	public static void setIconResId(Context context, int iconResId) {
		PushPrefs.setIntIfChanged(context, PushPrefs.KEY_NOTICENTER_SMALL_ICON, iconResId);
	}

	public static void setIconColor(Context context, int iconColor) {
		PushPrefs.setIntIfChanged(context, PushPrefs.KEY_NOTICENTER_CIRCLE_COLOR, iconColor);
	}

	public static void setSilent(Context context, boolean silent) {
		PushPrefs.setBooleanIfChanged(context, KEY_SILENT, silent);
	}

	public static void setLogging(Context context, boolean logging) {
		PushPrefs.setBooleanIfChanged(context, KEY_LOGGING, logging);
	}

	public static void setBadgeCount(Context context, int count) {
		PushPrefs.setIntIfChanged(context, KEY_BADGE_COUNT, count);
	}

	/**
	 * A new token is marked for sending and subscribed with the push server; so is an unchanged one
	 * still marked, whose subscription has not reached the server.
	 */
	public static void setRegistrationId(Context context, String registrationId) {
		// Worked case: token A is stored and the flag is clear. A again sends nothing, while B is
		// stored, sets the flag and is sent. The flag is set before the request, so while it stays
		// set, even an unchanged token is sent again.
		if (PushPrefs.setStringIfChanged(context, PushPrefs.KEY_FCM_DEVICE_TOKEN, registrationId)
				|| PushPrefs.getBoolean(context, PushPrefs.KEY_DIRTY, false)) {
			PushPrefs.setBooleanIfChanged(context, PushPrefs.KEY_DIRTY, true);
			SubscribeRequestTask.sendSubscribe(context, "subscribe", PushPrefs.KEY_FCM_DEVICE_TOKEN);
		}
	}

	/**
	 * Registers with the builder's provider; its listener reports the token. A provider with no
	 * client in this app (and None) gets the default listener.
	 */
	public static void register(Context context) {
		// Only GoogleFCM gets the FCM listener; any other provider, or a missing builder, falls
		// back to DefaultPushListener.
		PushListener listener = serverInfo != null && serverInfo.provider == ProviderType.GoogleFCM
				? new FcmPushListener() : new DefaultPushListener();
		listener.onRegister(context, serverInfo);
	}

	public static int getDefaultIconResId(Context context) {
		// Each icon getter gives 0 when the value was never stored.
		return PushPrefs.getInt(context, PushPrefs.KEY_NOTICENTER_ICON, 0);
	}

	public static int getSmallIconResId(Context context) {
		return PushPrefs.getInt(context, PushPrefs.KEY_NOTICENTER_SMALL_ICON, 0);
	}

	public static int getSmallIconColor(Context context) {
		return PushPrefs.getInt(context, PushPrefs.KEY_NOTICENTER_CIRCLE_COLOR, 0);
	}

	/**
	 * Looks up this app's own package, so false comes only from NameNotFoundException.
	 */
	public static boolean isAppInstalled(Context context) {
		try {
			context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isPushPaused(Context context) {
		// Push is treated as running unless the pause flag was stored as true.
		return PushPrefs.getBoolean(context, PushPrefs.KEY_PAUSE_PUSH, false);
	}

	public static boolean shouldUseLargeIcon(Context context) {
		return PushPrefs.getBoolean(context, PushPrefs.KEY_NOTICENTER_USE_LARGE_AND_SMALL_ICON, false);
	}
}
