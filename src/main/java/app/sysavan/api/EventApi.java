/*
 * Calls the event endpoints of the backend on behalf of a player: applying an event for the player
 * or for other keys, checking how often one was applied, and listing events. As in the other API
 * singletons, the constructor chooses the debug or shared executor, and init stores the context
 * and preference version. Each method builds a URL from baseUrl plus the PlayerApi's keys, realm
 * and the device's raw time zone offset. It then queues an HttpTask whose callback turns the JSON
 * reply into a call on the caller's callback. Apply and check replies count as successful only
 * when their "success" field is true.
 */
package app.sysavan.api;

import android.content.Context;

import okhttp3.FormBody;

import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;

import kr.co.sysavan.sspatcher.ServerSetting;
import kr.co.sysavan.sspatcher.SingleThreadExecutor;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventApi {
	private static final String LOG_TAG = "sssapi_event";
	private static final int PREF_VERSION = 1;
	private static Context context;
	private static EventApi instance;
	public static final String BASE_URL = "https://backend.service.example";
	private String baseUrl = ServerSetting.resolve(BASE_URL);
	ThreadPoolExecutor executor;

	public EventApi() {
		ThreadPoolExecutor executor = null;
		if (ApiFacade.isDebug) {
			executor = new SingleThreadExecutor(LOG_TAG);
		}
		else {
			executor = ApiFacade.executor;
		}
		setExecutor(executor);
	}

	public static synchronized EventApi getInstance() {
		if (instance == null) {
			instance = new EventApi();
		}
		return instance;
	}

	public static void init(Context context) {
		// This is the same one-time init as the other APIs: the nested ApiFacade.init returns at
		// once when appContext is already set, and a stored version below 1 is replaced by
		// PREF_VERSION.
		if (EventApi.context == null) {
			EventApi.context = context.getApplicationContext();
			ApiFacade.init(EventApi.context);

			int version = ApiFacade.getVersion("event");
			if (version < 1) {
				ApiFacade.saveVersion("event", PREF_VERSION);
			}
		}
	}

	public interface EventApplyCallback {
		void onApplied(boolean success, int count);
	}

	public synchronized void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public void applyEvent(PlayerApi playerApi, int eventId, final EventApplyCallback callback) {
		TimeZone timeZone = TimeZone.getDefault();
		// The raw offset ignores daylight saving. Milliseconds are divided by 1000 to get seconds,
		// so UTC+9 gives 32400 and the string "+32400"; UTC-5 gives "-18000".
		int offset = timeZone.getRawOffset();
		offset = offset / 1000;
		String offsetName = String.format(Locale.US, "%+d", offset);

		// The private key and the offset go in the query string and there is no body, so this
		// request is a GET. applyEventForKeys sends the same fields as a POST form instead.
		String url = String.format(Locale.US, "%s/event/apply/?private_key=%s&event_id=%d&tz_offset=%s", baseUrl, playerApi.getPrivateKey(), eventId, offsetName);

		final HttpTask.HttpCallback httpCallback = new HttpTask.HttpCallback() {
			@Override
			public void onResponse(boolean success, String result) {
				if (success && result != null) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						// A reply that parses but lacks "success": true is reported like a
						// transport failure, as onApplied(false, 0). When "count" is absent it
						// defaults to 0.
						boolean parseSuccess = jsonObject.optBoolean("success", false);
						if (parseSuccess) {
							int count = jsonObject.optInt("count");
							callback.onApplied(true, count);
							return;
						}
					}
					catch (Exception ignored) {
					}
				}

				callback.onApplied(false, 0);
			}
		};

		HttpTask applyTask = ApiFacade.request(context, url, null, httpCallback);
		applyTask.executeOnExecutor(executor, new Long[0]);
	}

	public interface EventCheckCallback {
		void onChecked(boolean success, int count);
	}

	public void checkEventApplied(PlayerApi playerApi, int eventId, final EventCheckCallback callback) {
		// Only the public key is sent here, whereas applying an event uses the private key.
		String url = String.format(Locale.US, "%s/event/check/%d/?public_key=%s", baseUrl, eventId, playerApi.getPublicKey());

		final HttpTask.HttpCallback httpCallback = new HttpTask.HttpCallback() {
			@Override
			public void onResponse(boolean success, String result) {
				if (success && result != null) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						boolean parseSuccess = jsonObject.optBoolean("success", false);
						if (parseSuccess) {
							// The same rule applies as in applyEvent: success needs "success":
							// true, and every failure reports a count of 0.
							int count = jsonObject.optInt("count");
							callback.onChecked(true, count);
							return;
						}
					}
					catch (Exception ignored) {
					}
				}

				callback.onChecked(false, 0);
			}
		};

		HttpTask applyTask = ApiFacade.request(context, url, null, httpCallback);
		applyTask.executeOnExecutor(executor, new Long[0]);
	}

	public void applyEventForKeys(PlayerApi playerApi, int eventId, String forPublicKey, String forNameKey, final EventApplyCallback callback) {
		// The URL has no query string; every parameter travels in the form body, which makes
		// HttpTask issue a POST.
		String url = String.format("%s/event/apply/", baseUrl);

		TimeZone timeZone = TimeZone.getDefault();
		// This is the same seconds offset as in applyEvent, for example "+32400" for UTC+9.
		int offset = timeZone.getRawOffset();
		offset = offset / 1000;
		String offsetName = String.format(Locale.US, "%+d", offset);

		FormBody.Builder bodyBuilder = new FormBody.Builder();
		bodyBuilder.add("tz_offset", offsetName);
		bodyBuilder.add("private_key", playerApi.getPrivateKey());
		bodyBuilder.add("event_id", String.format(Locale.US, "%d", eventId));
		// The target keys are optional and each is added only when non-null, so the server may
		// receive either, both or neither.
		if (forPublicKey != null) {
			bodyBuilder.add("for_public_key", forPublicKey);
		}

		if (forNameKey != null) {
			bodyBuilder.add("for_name_key", forNameKey);
		}

		final HttpTask.HttpCallback httpCallback = new HttpTask.HttpCallback() {
			@Override
			public void onResponse(boolean success, String result) {
				if (success && result != null) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						boolean parseSuccess = jsonObject.optBoolean("success", false);
						if (parseSuccess) {
							int count = jsonObject.optInt("count");
							callback.onApplied(true, count);
							return;
						}
					}
					catch (Exception ignored) {
					}
				}

				callback.onApplied(false, 0);
			}
		};

		HttpTask applyTask = ApiFacade.request(context, url, bodyBuilder.build(), httpCallback);
		applyTask.executeOnExecutor(executor, new Long[0]);
	}

	public interface EventListCallback {
		void onEvents(boolean success, JSONArray events);
	}

	public void listEvents(PlayerApi playerApi, boolean listAll, final EventListCallback callback) {
		TimeZone timeZone = TimeZone.getDefault();
		int offset = timeZone.getRawOffset();
		offset = offset / 1000;
		String offsetName = String.format(Locale.US, "%+d", offset);

		// listAll is sent as the literal text "true" or "false".
		String url = String.format("%s/event/?public_key=%s&realm=%s&tz_offset=%s&all=%s", baseUrl, playerApi.getPublicKey()
		                          , playerApi.getRealm(), offsetName, String.valueOf(listAll));

		final HttpTask.HttpCallback httpCallback = new HttpTask.HttpCallback() {
			@Override
			public void onResponse(boolean success, String result) {
				if (success && result != null) {
					try {
						// The reply must be a top-level JSON array. An object or malformed JSON
						// lands in the catch and yields onEvents(false, null).
						JSONArray jsonArray = new JSONArray(result);
						JSONArray list = new JSONArray();
						for (int idx = 0; idx < jsonArray.length(); ++idx) {
							JSONObject jsonObject = jsonArray.optJSONObject(idx);
							if (jsonObject != null) {
								// Events that allow multiple applications are always kept. A
								// single-use event is kept only while applied_count is 0, and an
								// absent count counts as 0. For example, entries with
								// applied_count 0, 1 and 2 and no allow_multiple give a
								// one-element list. Entries that are not objects are skipped.
								boolean allowMultiple = jsonObject.optBoolean("allow_multiple", false);
								if (allowMultiple) {
									list.put(jsonObject);
								}
								else {
									int appliedCount = jsonObject.optInt("applied_count", 0);
									if (appliedCount == 0) {
										list.put(jsonObject);
									}
								}
							}
						}
						// An empty array, or one where every event was filtered out, still reports
						// success, with an empty list.
						callback.onEvents(true, list);
						return;
					}
					catch (Exception e) {
						// nop
					}
				}

				callback.onEvents(false, null);
			}
		};

		HttpTask applyTask = ApiFacade.request(context, url, null, httpCallback);
		applyTask.executeOnExecutor(executor, new Long[0]);
	}

	synchronized void setExecutor(ThreadPoolExecutor executor) {
		this.executor = executor;
	}
}
