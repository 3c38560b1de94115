/*
 * A string map of coupon web request parameters whose put trims each key and non-null value, and
 * putAll, the setters, putQueryParams and putJsonParams all store through that put. The
 * constructor seeds the url entry. buildQueryString turns a copy of the map into a URL-encoded
 * query, adding os and os_ver and filling app_ver, device_id and app_id when absent, and leaves
 * out url, overview and overwriteuseragent. The listener and handler fields travel with the
 * parameters but are not map entries, so neither the query nor toJsonString includes them.
 */
package kr.co.sysavan.sscoupon;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kr.co.sysavan.sspatcher.ServerSetting;
import kr.co.sysavan.sspatcher.UdidProvider;

import org.json.JSONObject;

public class CouponRequestParams extends HashMap<String, String> {
	public static final String BASE_URL = "https://coupon.example/webview/v1/";
	public static final String CLIENT_NAME = "SSCoupon_aos";

	public static final String PARAM_OS = "os";
	public static final String OS_ANDROID = "android";
	public static final String PARAM_OS_VER = "os_ver";
	public static final String PARAM_APP_VER = "app_ver";
	public static final String PARAM_URL = "url";
	public static final String PARAM_APP_ID = "app_id";
	public static final String PARAM_DEVICE_ID = "device_id";
	public static final String PARAM_PLAYER_KEY = "player_key";
	public static final String PARAM_PARTNER = "partner";
	public static final String PARAM_COUPON_CODE = "coupon_code";
	public static final String PARAM_AUTO = "auto";
	public static final String PARAM_OVERVIEW = "overview";
	public static final String PARAM_OVERWRITE_USER_AGENT = "overwriteuseragent";
	/**
	 * The platform API level as text, e.g. SDK_INT 19 gives "19"; it is sent as os_ver.
	 */
	private static final String OS_VERSION = String
			.valueOf(Build.VERSION.SDK_INT);
	public static final int FLAG_DEFAULT = 1;

	CouponWebListener listener = null;
	AlreadyUsedListener handler = null;

	public CouponRequestParams() {
		setUrl(ServerSetting.resolve(BASE_URL));
	}

	/**
	 * Names of the query parameters, for platforms without Uri.getQueryParameterNames. Each
	 * &-separated segment is cut at its first '=', or kept whole when it has none, and then
	 * decoded, so "a=1&b&a=2" yields the ordered set [a, b] with the repeat dropped.
	 */
	private static Set<String> parseQueryKeys(Uri uri) {
		Set<String> keys = new LinkedHashSet<String>();
		if (uri.isOpaque()) {
			return keys; // Opaque URIs can't have parameters
		}

		String query = uri.getEncodedQuery();
		if (query == null) {
			return keys;
		}

		Set<String> names = new LinkedHashSet<String>();
		int pos = 0;
		do {
			int next = query.indexOf('&', pos);
			if (next == -1)
				next = query.length();

			int o = query.indexOf('=', pos);
			// An '=' found past the next '&' belongs to a later segment, so the name runs up to
			// the '&'.
			if (o > next || o == -1)
				o = next;

			names.add(query.substring(pos, o));

			pos = next + 1;
		} while (pos < query.length());

		for (String name : names) {
			try {
				keys.add(URLDecoder.decode(name, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return keys;
	}

	private void requireKey(String key) {
		if (!this.containsKey(key)) {
			throw new IllegalStateException(key + " is not set");
		}
	}

	/**
	 * Serializes every entry, url included, as one JSON object.
	 */
	public String toJsonString() {
		return (new JSONObject(this).toString());
	}

	String buildQueryString(Context context) {
		// Works on a copy, so the os and default entries added here never change this object; the
		// copy's HashMap order leaves the pair order unspecified.
		HashMap<String, String> paramMap = new HashMap<String, String>(this);

		paramMap.put(PARAM_OS, OS_ANDROID);
		paramMap.put(PARAM_OS_VER, OS_VERSION);

		// A value set by the caller wins; otherwise the package's versionName is used, and if that
		// lookup throws, the error is logged and app_ver is left out.
		if (!paramMap.containsKey(PARAM_APP_VER)) {
			try {
				String versionName = context.getPackageManager()
						.getPackageInfo(context.getPackageName(), 0).versionName;
				paramMap.put(PARAM_APP_VER, versionName);
			} catch (Exception e) {
				Log.e("sscoupon", "", e);
			}
		}

		if (!paramMap.containsKey(PARAM_DEVICE_ID)) {
			paramMap.put(PARAM_DEVICE_ID, UdidProvider.getUdid(context));
		}

		if (!paramMap.containsKey(PARAM_APP_ID)) {
			paramMap.put(PARAM_APP_ID, CouponManager.appId);
		}

		StringBuilder builder = new StringBuilder();
		for (Entry<String, String> e : paramMap.entrySet()) {
			// The match ignores case, so a key "URL" is skipped too.
			if (PARAM_URL.equalsIgnoreCase(e.getKey())
					|| PARAM_OVERVIEW.equalsIgnoreCase(e.getKey())
					|| PARAM_OVERWRITE_USER_AGENT.equalsIgnoreCase(e.getKey())) {
				continue;
			}

			try {
				// A null value fails in the encoder; the catch logs it and drops only that pair.
				builder.append("&").append(
						String.format("%s=%s", URLEncoder.encode(e.getKey(),
								"utf-8"), URLEncoder.encode(e.getValue(),
								"utf-8")));
			} catch (Exception ex) {
				Log.e("sscoupon", "", ex);
			}
		}

		String result = builder.toString();

		// Every pair is written with a leading '&', so only the first is removed, e.g.
		// "&os=android&os_ver=19" becomes "os=android&os_ver=19".
		if (result.startsWith("&")) {
			result = result.substring(1);
		}

		return result;
	}

	/**
	 * put(" coupon_code ", " AB12 ") stores "coupon_code" -> "AB12"; a null value is stored as
	 * null, while a null key throws on trim.
	 */
	@Override
	public String put(String key, String val) {
		if (val != null) {
			val = val.trim();
		}
		return super.put(key.trim(), val);
	}

	// =================================================
	// Params setters

	public CouponRequestParams setAppId(String appId) {
		put(PARAM_APP_ID, appId);
		return this;
	}

	public CouponRequestParams setHandler(
			AlreadyUsedListener handler) {
		this.handler = handler;
		return this;
	}

	public CouponRequestParams setListener(CouponWebListener listener) {
		this.listener = listener;
		return this;
	}

	public CouponRequestParams setAuto(boolean auto) {
		put(PARAM_AUTO, auto ? "true" : "false");
		return this;
	}

	/**
	 * Copies each query parameter through put; for a repeated name Uri.getQueryParameter gives the
	 * first value, and a null uri is ignored.
	 */
	public void putQueryParams(Uri uri) {
		if (uri == null) {
			return;
		}

		Collection<String> params;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			params = uri.getQueryParameterNames();
		} else {
			params = parseQueryKeys(uri);
		}

		for (String name : params) {
			String value = uri.getQueryParameter(name);
			if (value != null)
				this.put(name, value);
		}
	}

	public void putJsonParams(JSONObject json) {
		Iterator<String> keyIter = json.keys();
		while (keyIter.hasNext()) {
			String key = keyIter.next();
			// Values pass through optString, so a number 3 is stored as "3".
			String value = json.optString(key, null);
			if (value != null)
				put(key, value);
		}
	}

	public CouponRequestParams setAppVersion(String version) {
		put(PARAM_APP_VER, version);
		return this;
	}

	public CouponRequestParams setCouponCode(String code) {
		put(PARAM_COUPON_CODE, code);
		return this;
	}

	public CouponRequestParams setDeviceId(String deviceId) {
		put(PARAM_DEVICE_ID, deviceId);
		return this;
	}

	public CouponRequestParams setPlayerKey(String playerKey) {
		put(PARAM_PLAYER_KEY, playerKey);
		return this;
	}

	public CouponRequestParams setPartner(String partner) {
		put(PARAM_PARTNER, partner);
		return this;
	}

	public CouponRequestParams setUrl(String url) {
		put(PARAM_URL, url);
		return this;
	}

	/**
	 * Sends every entry through put, so bulk additions are trimmed like single ones.
	 */
	@Override
	public void putAll(Map<? extends String, ? extends String> map) {
		Set<? extends Entry<? extends String, ? extends String>> entries = map
				.entrySet();

		for (Entry<? extends String, ? extends String> e : entries) {
			put(e.getKey(), e.getValue());
		}
	}

}
