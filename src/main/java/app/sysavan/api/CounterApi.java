/*
 * Reads and writes named counters on a backend over HTTP. The singleton's constructor picks its
 * executor: a dedicated single-thread one in debug mode, otherwise the shared one from ApiFacade.
 * init records the application context and the stored preference version. Each request method
 * builds a URL from baseUrl and wraps the caller's callback in an HttpTask callback that parses
 * the reply as a JSON object. It then queues the task on that executor.
 */
package app.sysavan.api;

import android.content.Context;

import okhttp3.FormBody;

import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.ServerSetting;
import kr.co.sysavan.sspatcher.SingleThreadExecutor;

import org.json.JSONObject;

public class CounterApi {
	private static final String LOG_TAG = "sssapi_counter";
	private static final int PREF_VERSION = 1;
	private static Context context;
	private static CounterApi instance;
	public static final String BASE_URL = "https://backend.service.example";
	private String baseUrl = ServerSetting.resolve(BASE_URL);
	ThreadPoolExecutor executor;

	public CounterApi() {
		ThreadPoolExecutor executor = null;
		// isDebug is read only when the singleton is built, so changing it later does not move an
		// existing instance to another executor.
		if (ApiFacade.isDebug) {
			executor = new SingleThreadExecutor(LOG_TAG);
		}
		else {
			executor = ApiFacade.executor;
		}
		setExecutor(executor);
	}

	public static synchronized CounterApi getInstance() {
		if (instance == null) {
			instance = new CounterApi();
		}
		return instance;
	}

	public static void init(Context context) {
		if (CounterApi.context == null) {
			CounterApi.context = context.getApplicationContext();
			ApiFacade.init(CounterApi.context);

			// A stored version below 1, including the 0 returned when nothing was saved, is
			// replaced by PREF_VERSION, so the save happens only on the first run.
			int version = ApiFacade.getVersion("counter");
			if (version < 1) {
				ApiFacade.saveVersion("counter", PREF_VERSION);
			}
		}
	}

	public synchronized void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public interface CounterUpdateCallback {
		void onResult(boolean success, String name, JSONObject result);
	}

	public void updateCounter(final String name, int value, String title, String password, final CounterUpdateCallback callback) {
		// Both methods use the same path. updateCounter sends a form body, which HttpTask turns
		// into a POST; queryCounter passes no body and so issues a GET.
		String url = String.format("%s/counter/%s", baseUrl, name);

		final HttpTask.HttpCallback httpCallback = new HttpTask.HttpCallback() {
			@Override
			public void onResponse(boolean success, String result) {
				// A transport error, a null body and unparseable JSON all reach the caller the
				// same way, as onResult(false, name, null).
				if (success && result != null) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						callback.onResult(true, name, jsonObject);
						return;
					}
					catch (Exception e) {
						Logger.error(LOG_TAG, "", e);
					}
				}

				callback.onResult(false, name, null);
			}
		};

		FormBody.Builder bodyBuilder = new FormBody.Builder();
		// Locale.US keeps the digits ASCII whatever the device locale. title and password are
		// added only when non-null, so an update can send value alone.
		bodyBuilder.add("value", String.format(Locale.US, "%d", value));

		if (title != null) {
			bodyBuilder.add("title", title);
		}

		if (password != null) {
			bodyBuilder.add("password", password);
		}

		HttpTask task = ApiFacade.request(context, url, bodyBuilder.build(), httpCallback);
		task.executeOnExecutor(executor, new Long[0]);
	}

	public interface CounterQueryCallback {
		void onResult(boolean success, String name, JSONObject result);
	}

	public void queryCounter(final String name, final CounterQueryCallback callback) {
		String url = String.format("%s/counter/%s", baseUrl, name);

		final HttpTask.HttpCallback httpCallback = new HttpTask.HttpCallback() {
			@Override
			public void onResponse(boolean success, String result) {
				if (success && result != null) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						callback.onResult(true, name, jsonObject);
						return;
					}
					catch (Exception e) {
						Logger.error(LOG_TAG, "", e);
					}
				}

				callback.onResult(false, name, null);
			}
		};

		HttpTask task = ApiFacade.request(context, url, null, httpCallback);
		task.executeOnExecutor(executor, new Long[0]);
	}

	synchronized void setExecutor(ThreadPoolExecutor executor) {
		this.executor = executor;
	}
}
