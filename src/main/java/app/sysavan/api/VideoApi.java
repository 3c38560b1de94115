/*
 * Fetches episode file lists and IP lookups from a media server. The singleton resolves its base
 * URL and chooses an executor when it is constructed, and init stores the context and preference
 * version. Each request method builds its URL from baseUrl with HttpUrl, queues an HttpTask, and
 * hands the reply to the caller's callback. Episode replies go through parseFilesFromString and
 * parseFiles. Both are public and static, so JSON obtained elsewhere can be turned into VideoFile
 * entries the same way.
 */
package app.sysavan.api;

import android.content.Context;
import android.text.TextUtils;

import okhttp3.HttpUrl;

import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import kr.co.sysavan.sspatcher.ServerSetting;
import kr.co.sysavan.sspatcher.SingleThreadExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoApi {
	private static final String LOG_TAG = "sssapi_vid";
	private static final int PREF_VERSION = 1;
	private static Context context;
	private static VideoApi instance;
	public static final String BASE_URL = "https://media.video.example";
	private String baseUrl = null;
	ThreadPoolExecutor executor;

	private VideoApi() {
		// baseUrl is resolved here instead of at its declaration. setBaseUrl can replace it later,
		// and the new value applies to all following requests.
		baseUrl = ServerSetting.resolve(BASE_URL);

		ThreadPoolExecutor executor = null;
		if (ApiFacade.isDebug) {
			executor = new SingleThreadExecutor(LOG_TAG);
		}
		else {
			executor = ApiFacade.executor;
		}
		setExecutor(executor);
	}

	public static synchronized VideoApi getInstance() {
		if (instance == null) {
			instance = new VideoApi();
		}
		return instance;
	}

	/**
	 * Unlike the counter and event versions, this init is synchronized on the class, so two
	 * threads cannot both pass the null check.
	 */
	public static synchronized void init(Context context) {
		if (VideoApi.context == null) {
			VideoApi.context = context.getApplicationContext();
			ApiFacade.init(VideoApi.context);

			int version = ApiFacade.getVersion("vid");
			if (version < 1) {
				ApiFacade.saveVersion("vid", PREF_VERSION);
			}
		}
	}

	public synchronized void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/**
	 * Holds the query parameters for fetchEpisodes. The five-argument constructor leaves device
	 * null, which omits the device parameter from the request.
	 */
	public static class EpisodeQuery {
		private final String category;
		private final String groupId;
		private final String language;
		private final String seasonNo;
		private final String episodeNo;
		private final String device;

		public EpisodeQuery(String category, String groupId, String language, String seasonNo, String episodeNo) {
			this.category  = category;
			this.groupId   = groupId;
			this.language  = language;
			this.seasonNo  = seasonNo;
			this.episodeNo = episodeNo;
			this.device    = null;
		}

		public EpisodeQuery(String category, String groupId, String language, String seasonNo, String episodeNo, String device) {
			this.category  = category;
			this.groupId   = groupId;
			this.language  = language;
			this.seasonNo  = seasonNo;
			this.episodeNo = episodeNo;
			this.device    = device;
		}
	}

	public static class VideoFile {
		public final String url;
		public final String key;
		public final boolean isDefault;
		public final double mbPerMin;

		VideoFile(String url, String key, boolean isDefault, double mbPerMin) {
			this.url = url;
			this.key = key;
			this.isDefault = isDefault;
			this.mbPerMin = mbPerMin;
		}
	}

	private static boolean hasEpisodeFiles(JSONObject jsonObject) {
		if (jsonObject != null) {
			// isNull is true both for a missing key and for a JSON null, so either one counts as
			// absent.
			return !jsonObject.isNull("episode_files");
		}
		return false;
	}

	private static boolean hasSignedUrl(JSONObject jsonObject) {
		if (jsonObject != null) {
			return !jsonObject.isNull("signed_url");
		}
		return false;
	}

	/**
	 * The episode_files array takes precedence. Only when it is missing or null does the method
	 * fall back to a single signed_url entry, marked as default with 0.0 MB per minute. With
	 * neither, the list comes back empty. Each array entry must have url, key, default and
	 * mb_per_min; otherwise the getter throws JSONException and the whole parse fails.
	 */
	public static ArrayList<VideoFile> parseFiles(JSONObject object) throws JSONException {
		ArrayList<VideoFile> files = new ArrayList<>();
		if (hasEpisodeFiles(object)) {
			JSONArray episodeFiles = object.getJSONArray("episode_files");
			for (int i = 0; i < episodeFiles.length(); i++) {
				JSONObject fileObject = episodeFiles.getJSONObject(i);
				String url  = fileObject.getString("url");
				String key  = fileObject.getString("key");
				boolean isDefault = fileObject.getBoolean("default");
				double mbPerMin   = fileObject.getDouble("mb_per_min");
				files.add(new VideoFile(url, key, isDefault, mbPerMin));
			}
		} else if (hasSignedUrl(object)) {
			String url  = object.getString("signed_url");
			String key  = object.getString("key");
			files.add(new VideoFile(url, key, true, 0.0));
		}
		return files;
	}

	public interface IpLookupCallback {
		void onIpResult(boolean success, String ip, String country);
	}

	public void lookupIp(IpLookupCallback callback) {
		lookupIpFor(null, callback);
	}

	public void lookupIpFor(String ip, final IpLookupCallback callback) {
		// HttpUrl.get throws IllegalArgumentException for a baseUrl that is not a valid http or
		// https URL, on the caller's thread and before any task is queued.
		HttpUrl.Builder builder = HttpUrl.get(baseUrl).newBuilder();
		builder.addPathSegment("ip");
		// A null or empty ip leaves out the query parameter, which is how lookupIp issues its
		// request.
		if (!TextUtils.isEmpty(ip)) {
			builder.addQueryParameter("ip", ip);
		}
		String url = builder.build().toString();

		HttpTask.HttpCallback httpCallback = new HttpTask.HttpCallback() {
			@Override
			public void onResponse(boolean success, String result) {
				if (success && result != null) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						String ip = jsonObject.getString("ip");
						String country = jsonObject.getString("country");
						// The comparison with "NOT FOUND" ignores case. That reply is still
						// reported as a success, with a null country.
						if (country == null ||
										country.equalsIgnoreCase("NOT FOUND")) {
							callback.onIpResult(true, ip, null);
						} else {
							callback.onIpResult(true, ip, country);
						}
						return;
					}
					catch (Exception ignored) {
					}
				}
				// A missing ip or country key throws inside the try, so the reply falls through to
				// this failure report.
				callback.onIpResult(false, null, null);
			}
		};

		HttpTask fetchTask = ApiFacade.request(context, url, null, httpCallback);
		fetchTask.executeOnExecutor(executor, new Long[0]);
	}

	@Deprecated
	public void fetchEpisodes(EpisodeQuery query, final VideoFilesCallback callback) {
		HttpUrl.Builder builder = HttpUrl.get(baseUrl).newBuilder();
		// HttpUrl percent-encodes path segments and query values, so none of the query fields
		// needs escaping by hand.
		builder.addPathSegment("episode").addPathSegment("url")
				.addQueryParameter("category", query.category)
				.addQueryParameter("group_id", query.groupId)
				.addQueryParameter("lang", query.language)
				.addQueryParameter("season_no", query.seasonNo)
				.addQueryParameter("episode_no", query.episodeNo);
		if (!TextUtils.isEmpty(query.device)) {
			builder.addQueryParameter("device", query.device);
		}
		String url = builder.build().toString();

		HttpTask.HttpCallback httpCallback = new HttpTask.HttpCallback() {
			@Override
			public void onResponse(boolean success, String result) {
				if (success && result != null) {
					try {
						// A reply that parses but has neither episode_files nor signed_url gives
						// an empty list, not null. The callback receives null only on a transport
						// failure or a parse error.
						callback.onFiles(parseFilesFromString(result));
						return;
					}
					catch (Exception ignored) {
					}
				}
				callback.onFiles(null);
			}
		};

		HttpTask fetchTask = ApiFacade.request(context, url, null, httpCallback);
		fetchTask.executeOnExecutor(executor, new Long[0]);
	}


	public void fetchEpisodesByUid(String uid, final VideoFilesCallback callback) {
		// This uses the same endpoint as fetchEpisodes but selects the episode by uid alone,
		// instead of the category, group, language, season and episode fields.
		String url = HttpUrl.get(baseUrl).newBuilder()
				.addPathSegment("episode").addPathSegment("url")
				.addQueryParameter("uid", uid)
				.build().toString();

		HttpTask.HttpCallback httpCallback = new HttpTask.HttpCallback() {
			@Override
			public void onResponse(boolean success, String result) {
				if (success && result != null) {
					try {
						callback.onFiles(parseFilesFromString(result));
						return;
					}
					catch (Exception ignored) {
					}
				}
				callback.onFiles(null);
			}
		};

		HttpTask fetchTask = ApiFacade.request(context, url, null, httpCallback);
		fetchTask.executeOnExecutor(executor, new Long[0]);
	}

	public static ArrayList<VideoFile> parseFilesFromString(String json) throws JSONException {
		JSONObject jsonObject = new JSONObject(json);
		return parseFiles(jsonObject);
	}

	public interface VideoFilesCallback {
		void onFiles(ArrayList<VideoFile> files);
	}

	synchronized void setExecutor(ThreadPoolExecutor executor) {
		this.executor = executor;
	}
}
