/*
 * Collects push options for one provider before they are stored. The static factories choose the
 * provider and any provider keys. The private constructor finds the app's launch activity class
 * and reads the default notification icon and color from manifest metadata. The chainable setters
 * then adjust the public fields. apply copies the fields into PushSettings at the moment it is
 * called, so all configuration must happen before it.
 */
package kr.co.sysavan.sspush;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

import kr.co.sysavan.sspatcher.Logger;

public class PushBuilder {
	final Context appContext;
	public final String senderId;
	public final PushSettings.ProviderType provider;
	public String activityClassName = "";
	public int priority = 0;
	public int iconResId = 0;
	public int iconColor = 0xff9e9e9e;
	public boolean silent = false;
	public boolean logging = false;
	public boolean alert = true;
	public String baiduAppKey = null;
	public String xiaomiAppId = null;
	public String xiaomiAppKey = null;
	
	/**
	 * The activity is found in two steps. First the package's launch intent is tried. Failing
	 * that, the sole MAIN activity is loaded into an explicit intent. If neither works,
	 * activityClassName stays empty.
	 */
	private PushBuilder(Context context, String rawSenderId, PushSettings.ProviderType provider) {
		appContext = context.getApplicationContext();
		senderId = rawSenderId;
		this.provider = provider;
		
		PackageManager packageManager = context.getPackageManager();
		Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
		if (intent == null) {
			// No launch intent: fall back to the only MAIN activity of this package
			Intent mainIntent = new Intent(Intent.ACTION_MAIN);
			mainIntent.setPackage(context.getPackageName());
			List<ResolveInfo> infos = packageManager.queryIntentActivities(mainIntent, PackageManager.MATCH_DEFAULT_ONLY);
			// Zero or several MAIN candidates leave intent null, because there is no single
			// activity to pick.
			if (infos.size() == 1) {
				try {
					ActivityInfo info = infos.get(0).activityInfo;
					String activityClassName = info.name;
					// A class that fails to load is logged and skipped, which leaves intent null.
					Class<?> activityClass = appContext.getClassLoader().loadClass(activityClassName);
					intent = new Intent(appContext, activityClass);
				} catch (Exception e) {
					Logger.error(PushSettings.LOG_TAG, "", e);
				}
			}
		}
		
		// If intent is ready now, calculate activityClassName
		if (intent != null) {
			try {
				ComponentName componentName = intent.getComponent();
				// A launch intent without a component makes this throw; the catch keeps
				// activityClassName at its initial value.
				activityClassName = componentName.getClassName();
			} catch (Exception e) {
				Logger.error(PushSettings.LOG_TAG, "", e);
			}
		}
		
		// icon, color
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = ai.metaData;
			
			// If the manifest has no metadata, metaData is null and this throws, which keeps both
			// initial values. A missing color key yields 0 here, which replaces the initial gray
			// 0xff9e9e9e.
			iconResId = metaData.getInt("com.google.firebase.messaging.default_notification_icon", 0);
			iconColor = metaData.getInt("com.google.firebase.messaging.default_notification_color", 0);
		} catch (Exception e) {
			Log.e(PushSettings.LOG_TAG, "", e);
		}
		
	}
	
	public static PushBuilder forGoogleFcm(Context context, String senderId) {
		return new PushBuilder(context, senderId, PushSettings.ProviderType.GoogleFCM);
	}
	
	/**
	 * The Baidu apiKey is kept as baiduAppKey and is not used by apply.
	 */
	public static PushBuilder forBaidu(Context context, String senderId, String apiKey) {
		PushBuilder builder = new PushBuilder(context, senderId, PushSettings.ProviderType.Baidu);
		builder.baiduAppKey = apiKey;
		return builder;
	}
	
	public static PushBuilder forAmazonAdm(Context context, String senderId) {
		return new PushBuilder(context, senderId, PushSettings.ProviderType.AmazonADM);
	}
	
	/**
	 * The Xiaomi app id and key are only stored on the builder, not written to PushSettings by
	 * apply.
	 */
	public static PushBuilder forXiaomiMiPush(Context context, String senderId, String appId, String appKey) {
		PushBuilder builder = new PushBuilder(context, senderId, PushSettings.ProviderType.XiaomiMiPush);
		builder.xiaomiAppId = appId;
		builder.xiaomiAppKey = appKey;
		return builder;
	}
	
	public static PushBuilder forNoProvider(Context context, String senderId) {
		return new PushBuilder(context, senderId, PushSettings.ProviderType.None);
	}
	
	@Deprecated
	public static PushBuilder forGoogleFcmWithDefaults(Context context, String rawSenderId, int defaultIconResId, int defaultIconColor) {
		PushBuilder builder = new PushBuilder(context, rawSenderId, PushSettings.ProviderType.GoogleFCM);
		builder.iconResId = defaultIconResId;
		builder.iconColor = defaultIconColor;
		return builder;
	}
	
	/**
	 * Overrides the icon and color read from metadata in the constructor, so it only matters if
	 * called before apply.
	 */
	public PushBuilder setIconAndColor(int defaultIconResIdValue, int defaultIconColorValue) {
		this.iconResId = defaultIconResIdValue;
		this.iconColor = defaultIconColorValue;
		return this;
	}
	
	public PushBuilder setAlert(boolean show) {
		alert = show;
		return this;
	}
	
	public PushBuilder setLogging(boolean show) {
		logging = show;
		return this;
	}
	
	/**
	 * All settings are stored before register is called. A silent builder stores them but skips
	 * registration.
	 */
	void apply(Context context) {
		PushSettings.setActivityClassName(context, activityClassName);
		PushSettings.setPriority(context, priority);
		PushSettings.setIconResId(context, iconResId);
		PushSettings.setIconColor(context, iconColor);
		PushSettings.setSilent(context, silent);
		PushSettings.setLogging(context, logging);
		
		if (!silent) {
			PushSettings.register(context);
		}
	}
}
