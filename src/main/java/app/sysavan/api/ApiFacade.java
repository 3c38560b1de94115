/*
 * Shared entry point for the API classes. A static block creates one single-thread executor and
 * one HTTP client, and every HttpTask built by request reuses that client. init stores the
 * application context and then initialises the player, event, counter and video APIs, and each of
 * those calls back into init. getVersion and saveVersion keep one integer per tag in private
 * preferences, and both read appContext, so init must have run first.
 */
package app.sysavan.api;

import android.content.Context;
import android.content.SharedPreferences;

import okhttp3.RequestBody;
import okhttp3.OkHttpClient;

import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

import kr.co.sysavan.sspatcher.HttpClientProvider;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.SingleThreadExecutor;

public class ApiFacade {
	static final String LOG_TAG = "sssapi";
	static Context appContext;
	static ThreadPoolExecutor executor;
	static OkHttpClient httpClient;
	public static boolean isDebug = false;

	static {
		executor = new SingleThreadExecutor("SSServiceApi");
		httpClient = HttpClientProvider.getClient();
	}

	public static EventApi getEventApi() {
		return EventApi.getInstance();
	}

	public static CounterApi getCounterApi() {
		return CounterApi.getInstance();
	}

	public static VideoApi getVideoApi() {
		return VideoApi.getInstance();
	}

	public static PlayerApi getPlayerApi(String realm) {
		return PlayerApi.getInstance(realm);
	}

	/**
	 * Tags are lower-cased with a fixed locale, so "Counter" and "counter" share one key; a tag
	 * that was never saved reads as 0.
	 */
	static int getVersion(String tag) {
		SharedPreferences prefs = appContext.getSharedPreferences("ssserviceapi_versions", Context.MODE_PRIVATE);
		return prefs.getInt(tag.toLowerCase(Locale.US), 0);
	}

	public static HttpTask request(Context context, String url, RequestBody body, HttpTask.HttpCallback callback) {
		// A null context falls back to the stored application context.
		Context usingContext = context == null ? appContext : context.getApplicationContext();
		HttpTask task = new HttpTask(usingContext, httpClient);
		task.configure(url, body, callback);
		return task;
	}

	public static void init(Context context) {
		// Only the first call does any work; the nested calls coming back from each API's init
		// find appContext set and return at once.
		if (appContext == null) {
			appContext = context.getApplicationContext();

			PlayerApi.init(appContext);

			EventApi.init(appContext);

			CounterApi.init(appContext);

			VideoApi.init(appContext);
		}
	}

	static void saveVersion(String tag, int version) {
		SharedPreferences prefs = appContext.getSharedPreferences("ssserviceapi_versions", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(tag.toLowerCase(Locale.US), version);
		editor.apply();

		Logger.log(LOG_TAG, String.format(Locale.US, "version saved [%s] : %d", tag, version));
	}
}
