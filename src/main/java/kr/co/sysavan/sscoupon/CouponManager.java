/*
 * Keeps the set of coupons registered on this device and opens the coupon page. Each coupon is
 * stored as encrypted JSON text in shared preferences, under "sscpn1_" plus its normalized code.
 * When init was given a sub path, it is also copied to a file of the same name in an external
 * directory. load() merges both stores into the in-memory map and writes back coupons the
 * directory lacks; nearly every public method calls it first. init must run before them, since
 * prefs is only set there.
 */
package kr.co.sysavan.sscoupon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kr.co.sysavan.sspatcher.FileHelper2;
import kr.co.sysavan.sspatcher.StringCipher;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.AppContextHolder;
import kr.co.sysavan.sspatcher.UdidProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class CouponManager {
	private static final String TAG = "sscoupon";
	
	public static boolean debug = false;

	private static final String PREFS_NAME = "sscoupondb";
	private static final String KEY_PREFIX = "sscpn1_";
	private static final String DIR_PATH = "sysavan/.sscoupon";

	static AppContextHolder platform = AppContextHolder.getInstance();

	private static SharedPreferences prefs = null;
	private static File couponDir = null;
	
	/**
	 * Keyed by KEY_PREFIX plus the normalized code, so codes that differ only in spaces, hyphens
	 * or case share one entry.
	 */
	private static final ConcurrentHashMap<String, Coupon> coupons = new ConcurrentHashMap<String, Coupon>();
	
	static String appId = null;
	private static String key = null;

	/**
	 * toString yields the JSON text that gets encrypted and stored; the JSON constructor throws
	 * JSONException when any of the three fields is missing.
	 */
	public static class Coupon {
		public Coupon(String code, String itemId, long addedTime) {
			this.code = normalizeCode(code);
			this.itemId = itemId;
			this.addedTime = addedTime;
		}

		public Coupon(JSONObject json) throws JSONException  {
			code = normalizeCode(json.getString(keyCode));
			itemId = json.getString(keyItemId);
			addedTime = json.getLong(keyAddedTime);
		}

		@Override
		public String toString() {
			JSONObject json = new JSONObject();
			try {
				json.put(keyCode, normalizeCode(code));
				json.put(keyItemId, itemId);
				json.put(keyAddedTime, addedTime);
			} catch (JSONException ignore) {
			}
			return json.toString();
		}

		public final String code;

		public final String itemId;

		public final long addedTime;

		private final String keyCode = "coupon_code";
		private final String keyItemId = "item_id";
		private final String keyAddedTime = "addedtime";
	}

	/**
	 * load() reads storage only while loaded is true, as on the first call, or when dirty (set by
	 * init with a sub path) and external storage is writable.
	 */
	private static boolean loaded = true;
	private static boolean dirty = false;

	public synchronized static List<Coupon> getAll() {
		load();
		// Returns a new list, so later changes to the map don't show up in it.
		return new ArrayList<Coupon>(coupons.values());
	}

	public static CouponDialog launch(final Context context, final CouponRequestParams config) {
		load();

		CouponDialog dialog = new CouponDialog(context, config);
		dialog.show();
		return dialog;
	}

	public static CouponRequestParams parseIntent(Intent intent) {
		load();

		// Returns null unless the intent's data URI has an act query parameter equal to "coupon",
		// ignoring case.
		if (intent == null)
			return null;
		Uri uri = intent.getData();
		if (uri == null)
			return null;
		String act = uri.getQueryParameter("act");
		if (act == null)
			return null;
		if (!"coupon".equalsIgnoreCase(act))
			return null;
		CouponRequestParams config = new CouponRequestParams();
		config.putQueryParams(uri);
		return config;
	}

	public static void launch(final Activity activity, int requestCode, final CouponRequestParams config) {
		load();

		Intent intent = new Intent(activity, SSCouponActivity.class);
		// The config travels as JSON text in the "config" extra.
		intent.putExtra("config", config.toJsonString());
		activity.startActivityForResult(intent, requestCode);
	}

	public static void init(Context context, String appId, String sub) {
		AppContextHolder.init(context);
		// AppContextHolder.init runs first so platform can supply the preferences.
		prefs = platform.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sub != null) {
			couponDir = FileHelper2.getExternalStorageFile(FileHelper2.joinPath(DIR_PATH, sub));
			dirty = true;
		}
		CouponManager.appId = appId;
		// The string from UdidProvider.getUdid is the cipher key; while it is null, values are
		// stored and read as plain text.
		key = UdidProvider.getUdid(context);

		load();
	}

	static synchronized void save(Coupon coupon) {
		load();
		if (coupon == null)
			return;
		// Example: the code " ab-12 cd" gives the key "sscpn1_AB12CD".
		String fileName = KEY_PREFIX + normalizeCode(coupon.code);

		coupons.put(fileName, coupon);
		String contents = coupon.toString();
		contents = encrypt(contents);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(fileName, contents);
		// commit() writes synchronously before the external copy is tried; a failed file write is
		// only logged.
		editor.commit();
		
		if (couponDir != null && FileHelper2.isExternalWritable()) {
			if (!couponDir.exists())
				couponDir.mkdirs();

			try {
				File f = new File(couponDir, fileName);
				FileHelper2.writeTextUtf8(f, contents);
			} catch (Exception e) {
				Log.e(TAG, "", e);
			}
		}
	}

	private static String normalizeCode(String code) {
		if (code == null)
			return "";
		// Strips all whitespace and hyphens, then upper-cases with Locale.US so the result doesn't
		// depend on the device locale; null gives "".
		return code.replaceAll("\\s", "").replace("-", "").toUpperCase(Locale.US);
	}

	public static void load() {
		if (!loaded && (!dirty || !FileHelper2.isExternalWritable()))
			return;
		// The map is rebuilt from scratch, so entries gone from storage drop out of it.
		loaded = false;
		coupons.clear();
		HashMap<String, Coupon> olds = new HashMap<String, Coupon>();
			
		Set<String> keys = new HashSet<String>(prefs.getAll().keySet());
		for (String key : keys) {

			if (!key.startsWith(KEY_PREFIX))
				continue;
			String value = prefs.getString(key, null);
			if (value == null)
				continue;
			// Values that fail to decrypt or parse are logged and skipped; entries with an empty
			// code or item id are skipped.
			try {
				value = decrypt(value);
				JSONObject json = new JSONObject(value);
				Coupon coupon = new Coupon(json);
				if (TextUtils.isEmpty(coupon.itemId) || TextUtils.isEmpty(coupon.code)) {
					continue;
				}
				// The map key is rebuilt from the decoded code, not taken from the stored key
				// name.
				key = KEY_PREFIX + normalizeCode(coupon.code);
				coupons.put(key, coupon);
				olds.put(key, coupon);
			} catch (Exception e) {
				Logger.error(TAG, "", e);
			}
		}

		if (couponDir != null && FileHelper2.isExternalWritable()) {

			// dirty is cleared before the re-saves below, so the load() that each save() starts
			// with returns at once instead of recursing.
			dirty = false;
			File[] files = couponDir.listFiles();

			if (files != null) {
				for (File file : files) {
					if (!file.canRead() || !file.isFile())
						continue;
					try {
						// Files of 1 MiB (1048576 bytes) or more are skipped.
						if (file.length() >= 1024 * 1024)
							continue;
						String value = FileHelper2.readTextUtf8(file);
						value = decrypt(value);
						JSONObject json = new JSONObject(value);
						Coupon coupon = new Coupon(json);
						
						if (TextUtils.isEmpty(coupon.itemId) || TextUtils.isEmpty(coupon.code))
							continue;
						String key = KEY_PREFIX + normalizeCode(coupon.code);
						// Preferences win when both stores hold a code; a coupon found only in the
						// directory joins the map but is not written back to preferences.
						if (!coupons.containsKey(key)) {
							coupons.put(key, coupon);
						}
						// After the loop, olds holds only the preference coupons that are missing
						// from the directory.
						olds.remove(key);
						
					} catch (Exception e) {
						Logger.error(TAG, "", e);
					}
				}
			}

			// 외부 저장소에 없는 쿠폰은 다시 저장한다.
			for (Coupon coupon : olds.values()) {
				save(coupon);
			}
		}

	}

	private static StringCipher cipher = new StringCipher();

	/**
	 * With a null key, or when the cipher throws, the input comes back unchanged.
	 */
	private static String decrypt(String value) {
		if (key != null) {
			try {
				value = cipher.decrypt(key, value);
			} catch (Exception e) {
				Log.e(TAG, "", e);
			}
		}
		return value;
	}

	private static String encrypt(String value) {
		if (key != null) {
			try {
				value = cipher.encrypt(key, value);
			} catch (Exception e) {
				Log.e(TAG, "", e);
			}
		}
		return value;
	}

	/**
	 * The lookup uses the same normalization, so "ab-12" finds a coupon saved as "AB12".
	 */
	public static Coupon find(String couponCode) {
		load();
		String key = KEY_PREFIX + normalizeCode(couponCode);
		return coupons.get(key);
	}

	public synchronized static boolean contains(String couponCode) {
		return find(couponCode) != null;
	}
}
