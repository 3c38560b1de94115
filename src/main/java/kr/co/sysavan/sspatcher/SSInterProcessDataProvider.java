/*
 * Shares string key-value pairs and selected files between cooperating apps through a
 * ContentProvider whose authority is the package name plus ".ssipdp". This app's own values live
 * in a private SharedPreferences file and are served by SSContentProviderImpl under the
 * ss_keyvalue_v1 path. Peer apps are found by resolving an action intent to activities, optionally
 * filtered by a signing-certificate check. The collect methods, getSsUdid and isTestMode then
 * query each peer's provider and read its "k"/"v" rows. Files are shared only after
 * registerSharedFile records their canonical path, which openFile checks before opening anything
 * read-only.
 */
package kr.co.sysavan.sspatcher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class SSInterProcessDataProvider {
	/**
	 * Used for logging only.
	 */
	private static final String TAG = "sspatcher_ssipdp";
	private static final String ACTION_PROVIDER = "kr.co.sysavan.action.SSIPDP";
	private static final String ACTION_TEST_MODE = "kr.co.sysavan.action.SSTESTMODE";
	
	// 값을 저장할 값 ( key-value )
	static final String KEY_VALUE_PATH = "ss_keyvalue_v1";
	// 값을 주고받기 위한 일반 파일 ( e.g. 이미지 )
	static final String SHARED_FILE_PATH = "ss_sharedfile_v1";

	private static final String PREFS_NAME = "ssipdataprovider";
	private static final String SHARED_FILE_PREFS_NAME = "ssipdataprovider_sharedfile";
	
	/**
	 * Column order matters: readers take the key from index 0 and the value from index 1.
	 */
	static final String COLUMNS[] = { "k", "v" };

	// 신뢰하는 서명 인증서의 MD5 지문
	private static final HashSet<String> SIGNATURE_HASHES = new HashSet<String>();
	
	static {
		// Entries go through addSignatureHash so they are stored in upper case, matching the
		// upper-case form isCertifiedPackage computes.
		addSignatureHash("BD:6F:05:2B:92:93:B4:A6:9B:CA:60:52:C6:FE:28:B8");
		addSignatureHash("A4:F6:2D:07:59:F2:D8:F0:CE:8E:65:83:49:30:9E:75");
		addSignatureHash("2F:19:DE:2A:41:EE:19:A8:21:CB:CA:6E:40:7E:F4:E3");
		addSignatureHash("54:2F:DE:0E:E2:DE:42:84:FB:18:7D:10:1E:34:EF:D5");
		addSignatureHash("81:AE:6B:46:CF:5E:97:E0:9A:35:B9:F8:6A:06:6C:B3");
		addSignatureHash("6D:36:FC:04:4B:9F:D3:0D:48:16:65:1F:7B:DD:C0:A8");
		addSignatureHash("EA:53:0E:2F:58:09:78:05:78:CC:BC:E4:AF:A1:34:24");
		addSignatureHash("7C:73:73:3B:1E:7F:A4:10:F9:D8:EE:C2:2A:C9:DC:FD");
		addSignatureHash("CF:66:FB:C7:34:EC:40:95:E3:B9:9E:3B:B9:08:4C:8D");
		addSignatureHash("81:AE:6B:46:CF:5E:97:E0:9A:35:B9:F8:6A:06:6C:B3");
		addSignatureHash("19:F8:12:95:DE:1F:BC:2E:05:6A:12:83:AE:CC:BF:6D");
		addSignatureHash("0B:D6:BB:38:ED:59:8A:95:0B:CC:8C:AC:03:33:65:57");
	}
	
	// package.ssipdp 와 같은 provider 구분을 위한 이름 생성
	static String toSsipdpName(String name) {
		// Example: "com.example.app" becomes "com.example.app.ssipdp", which is both the provider
		// authority and the name queryProvider targets.
		return name + ".ssipdp";
	}
	
	// provider를 가지고 있는 앱 패키지 목록 얻기
	static List<ResolveInfo> queryProviderApps(Context context) {
		return queryIntentProviders(context, ACTION_PROVIDER);
	}

	// 조건을 만족하는 provider를 가지고 있는 패키지 목록
	static List<ResolveInfo> queryIntentProviders(Context context, String action) {
		// Discovery is based on activities that handle the action, not on provider declarations.
		PackageManager pm = context.getApplicationContext().getPackageManager();
		List<ResolveInfo> infoList = new ArrayList<ResolveInfo>();
		List<ResolveInfo> queryList = pm.queryIntentActivities(new Intent(action), 0);
		// When this resource flag is false, every peer that resolves the action is accepted
		// without a signature check.
		boolean useCheckSignature = context.getResources().getBoolean(R.bool.sspatcher_ssipdp_use_check_signature);
		Logger.debug(TAG,"Use check signature : " + useCheckSignature);
		String currentPackageName = context.getPackageName();
		for (ResolveInfo res : queryList) {
			String packageName = res.activityInfo.packageName;
			// This app's own package is skipped, so collected values only ever come from other
			// apps.
			if (currentPackageName.equalsIgnoreCase(packageName)) {
				continue;
			}
			if (useCheckSignature && !isCertifiedPackage(context, packageName)) {
				Logger.error(TAG,"Not certificated unknown package : " + packageName);
				continue;
			}
			infoList.add(res);
		}
		return infoList;
	}

	// 저장된 값 읽기 ( 없으면 defaultValue )
	public static synchronized String getPreferenceValue(Context context, String key, String defaultValue) {
		SharedPreferences pref = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return pref.getString(key, defaultValue);
	}

	static synchronized Map<String, String> getAllValues(Context context) {
		Map<String, String> map = new HashMap<>();
		SharedPreferences pref = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		try {
			// Each entry is cast on its own, so a non-String value such as an int raises
			// ClassCastException, is logged and skipped, and the remaining entries are still
			// returned.
			Map<String, ?> all = pref.getAll();
			Set<String> keys = all.keySet();
			for (String key : keys) {
				try {
					String value = (String) all.get(key);
					map.put(key,value);
				} catch (Exception e) {
					Logger.error(TAG, "", e);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
		return map;
	}

	/**
	 * A null cursor, as returned for a peer whose provider can't be reached, adds nothing;
	 * otherwise every row is tagged with the peer's package, and the cursor is closed here.
	 */
	private static void addRows(Cursor cursor, String packageName, KeyValueList list) {
		if (cursor != null) {
			while (cursor.moveToNext()) {
				PackageKeyValue kv = new PackageKeyValue(packageName,cursor.getString(0),cursor.getString(1));
				list.add(kv);
			}
			// close cursor
			cursor.close();
		}
	}

	// 데이터 저장
	public static synchronized void putValue(Context context, String key, String value) {
		SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		// The write goes to disk asynchronously, but later reads in this process already see the
		// new value.
		editor.apply();
	}

	public static class PackageKeyValue {
		public final String packageName;
		public final String key;
		public final String value;
		public PackageKeyValue(String packageName, String key, String value) {
			this.packageName = packageName;
			this.key = key;
			this.value = value;
		}
	}

	/**
	 * Holds rows from several peers, so the same key can appear more than once.
	 */
	public static class KeyValueList extends ArrayList<PackageKeyValue> {
		public Map<String,String> toMap() {
			Map<String,String> map = new HashMap<>();
			for (PackageKeyValue packageKeyValue : this) {
				// The package name is dropped and a repeated key keeps its last value, so the
				// provider queried last wins.
				map.put(packageKeyValue.key,packageKeyValue.value);
			}
			return map;
		}
	}

	// 저장된 값 읽기 ( 없으면 null )
	// key - 읽을 key
	public static synchronized String getValue(Context context, String key) {
		// Returns null when the key is absent, which query relies on to return an empty cursor.
		return getPreferenceValue(context,key,null);
	}

	/**
	 * Has no behaviour of its own.
	 */
	public static final class FilterActivity extends Activity {
		
	}

	/**
	 * Serves this app's values and registered files to other apps; it is read-only, since insert,
	 * delete and update do nothing.
	 */
	public static final class SSContentProviderImpl extends ContentProvider {

		protected static final int MATCH_KEY_VALUES = 1;
		protected static final int MATCH_KEY_VALUE = 2;
		protected static final int MATCH_SHARED_FILE = 3;

		// 이 provider 의 authority
		private String getAuthority() {
			return SSInterProcessDataProvider.toSsipdpName(getContext().getPackageName());
		}
		
		/**
		 * Maps a URI to a MATCH_ constant, or -1 when the authority differs, compared
		 * case-insensitively, or when the path is unknown.
		 */
		private int matchUri(Uri uri) {
			String authority = getAuthority();
			if (authority.equalsIgnoreCase(uri.getAuthority())) {
				String path = uri.getPath();
				if (!TextUtils.isEmpty(path) && path.charAt(0) == '/') {
					path = path.substring(1);
				}
				// The single-key test must come first, because a key path also starts with the
				// plain key-value prefix: "ss_keyvalue_v1/abc" gives MATCH_KEY_VALUE, while
				// "ss_keyvalue_v1" and "ss_keyvalue_v1/" give MATCH_KEY_VALUES.
				if (path.startsWith(KEY_VALUE_PATH + "/") && path.length() > (KEY_VALUE_PATH + "/").length()) {
					return MATCH_KEY_VALUE;
				}
				if (path.startsWith(KEY_VALUE_PATH)) {
					return MATCH_KEY_VALUES;
				}
				if (path.startsWith(SHARED_FILE_PATH)) {
					return MATCH_SHARED_FILE;
				}
			}
			return -1;
		}
		
		@Override
		public boolean onCreate() {
			// Runs once when the provider is created, so the UDID sync happens as soon as the
			// process creates this provider.
			UdidProvider.syncUdid(getContext());
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Projection, selection and sort order are ignored; rows always use COLUMNS.
			switch (matchUri(uri)) {
			case MATCH_KEY_VALUES: {
				MatrixCursor cursor = new MatrixCursor(COLUMNS);
				Map<String, String> values = getAllValues(getContext());
				for (String key : values.keySet()) {
					cursor.addRow(new Object[]{key, values.get(key)});
				}
				return cursor;
			}
			case MATCH_KEY_VALUE: {
				// The key is the last path segment, so "ss_keyvalue_v1/SSUDID.ssudid" reads key
				// "SSUDID.ssudid"; a missing key returns an empty cursor, not null.
				String key = uri.getLastPathSegment();
				MatrixCursor cursor = new MatrixCursor(COLUMNS);
				String value = getValue(getContext(), key);
				if (value != null) {
					cursor.addRow(new Object[] { key, value });
				}
				return cursor;
			}
			default:
				// Unmatched URIs return null, which readers treat as having no rows.
				return null;
			}
		}

		@Override
		public String getType(Uri uri) {
			switch (matchUri(uri)) {
			case MATCH_SHARED_FILE: {
				// Falls back to a generic binary type when no MIME type can be derived from the
				// path.
				String ext = FileHelper2.getMimeType(uri.getPath());
				if (ext != null) {
					return ext;
				}
				return "application/octet-stream";
			}
			default:
				break;
			}

			// Only shared-file URIs report a type.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			switch (matchUri(uri)) {
			case MATCH_SHARED_FILE:
				// rule: /ss_sharedfile_v1/{URLEncode:절대파일경로}
				String encodedPath = uri.getPath().substring(SHARED_FILE_PATH.length() + 2);
				if (!encodedPath.startsWith("/")) { encodedPath = "/" + encodedPath; }
				File file = new File(encodedPath);
				// registerSharedFile 로 등록된 파일만 제공한다
				if (!isRegisteredSharedFile(file)) {
					throw new FileNotFoundException(encodedPath);
				}
				// Always opened read-only, whatever mode the caller requested.
				return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			}
			return super.openFile(uri, mode);
		}

		private boolean isRegisteredSharedFile(File file) {
			try {
				SharedPreferences pref = getContext().getSharedPreferences(SHARED_FILE_PREFS_NAME, Context.MODE_PRIVATE);
				// Lookup uses the canonical path, so "." or ".." segments and symbolic links are
				// resolved before the check; if canonicalization fails, the file counts as not
				// registered.
				return pref.contains(file.getCanonicalPath());
			} catch (IOException e) {
				return false;
			}
		}
	}
	
	public static Uri registerSharedFile(Context context, File file) {
		synchronized (SSInterProcessDataProvider.class) {
			if (!file.exists() || file.isDirectory()) {
				return null;
			}
			try {
				String canonicalPath = file.getCanonicalPath();
				SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_FILE_PREFS_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = sharedPreferences.edit();
				JSONObject dataJson = new JSONObject();
				dataJson.put("reg_time", System.currentTimeMillis());
				// The key is the canonical path, which is what isRegisteredSharedFile looks up;
				// the JSON value only records the registration time.
				edit.putString(canonicalPath, dataJson.toString());

				Uri.Builder builder = new Uri.Builder();
				builder.scheme("content");
				builder.authority(toSsipdpName(context.getPackageName()));
				builder.appendPath(SHARED_FILE_PATH);
				// "/" is kept unencoded so each directory remains its own path segment; the
				// leading slash is removed because appendPath already supplies the separator.
				String encodePath = Uri.encode(canonicalPath, "/");
				builder.appendEncodedPath(encodePath.startsWith("/") ? encodePath.substring(1) : encodePath);

				Uri uri = builder.build();

				// commit writes synchronously, so the entry exists before the URI is handed out;
				// if anything above throws, nothing is committed.
				edit.commit();

				return uri;
			} catch (Exception e) {
				Log.e(TAG, "", e);
			}
			return null;
		}
	}

	@SuppressLint("PackageManagerGetSignatures")
	private static Signature[] getSignatures(Context context, String packageName) {
		Signature[] signatures = new Signature[0];
		try {
			// From API 28 the signers come from SigningInfo; earlier versions use the older
			// signatures field.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
				SigningInfo signingInfo = info.signingInfo;
				return signingInfo.getApkContentsSigners();
			} else {
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
				return packageInfo.signatures;
			}
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
		// Any failure, such as an unknown package, is logged and gives an empty array.
		return signatures;
	}

	private static boolean isCertifiedPackage(Context context, String packageName) {
		try {
			Signature[] packageSigs = getSignatures(context, packageName);
			Signature[] currentPkgSigs = getSignatures(context, context.getPackageName());
			if (packageSigs != null && currentPkgSigs != null) {
				// First check: the peer has exactly one signer and it equals this app's first
				// signer.
				if (packageSigs.length == 1 && packageSigs[0].equals(currentPkgSigs[0])) {
					return true;
				}
			}
			if (packageSigs != null) {
				for (Signature packageSig : packageSigs) {
					MessageDigest md = MessageDigest.getInstance("MD5");
					md.update(packageSig.toByteArray());
					byte[] digest = md.digest();
					String hex = "";
					// Formats the digest as colon-separated, two-digit hex bytes: a byte of 0x0C
					// gives "c", padded to "0c", then upper-cased to "0C"; a byte of -1 becomes
					// 255 through the 0xFF mask and gives "FF".
					for (int i = 0; i < digest.length; i++) {
						if (i != 0) {
							hex += ":";
						}
						String byteHex = Integer.toHexString(0xFF & digest[i]);
						if (byteHex.length() == 1) {
							hex += "0";
						}
						hex += byteHex;
					}
					String hashUpperCase = hex.toUpperCase(Locale.US);
					// Second check: any one of the peer's signers whose fingerprint is in the set
					// is enough.
					if (SIGNATURE_HASHES.contains(hashUpperCase)) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
		// Reached when neither check passes or any exception occurs.
		return false;
	}

	private static void addSignatureHash(String hash) {
		SIGNATURE_HASHES.add(hash.toUpperCase(Locale.US));
	}

	/**
	 * Queries every discovered peer for all of its values; exceptions from the content resolver
	 * are not caught here.
	 */
	public static KeyValueList collectKeyValues(Context context) {
		List<ResolveInfo> providers = queryProviderApps(context);
		KeyValueList list = new KeyValueList();
		for (ResolveInfo providerApp : providers) {
			String packageName = providerApp.activityInfo.packageName;
			Cursor cursor = queryProvider(context, packageName, SSInterProcessDataProvider.KEY_VALUE_PATH, null, null, null, null);
			SSInterProcessDataProvider.addRows(cursor, packageName, list);
		}
		return list;
	}

	public static KeyValueList collectKeyValuesFor(Context context, String key) {
		List<ResolveInfo> providers = queryProviderApps(context);
		KeyValueList list = new KeyValueList();
		for (ResolveInfo providerApp : providers) {
			String packageName = providerApp.activityInfo.packageName;
			// The key is placed into the URI string unencoded, so a key containing "/" changes
			// which last segment the peer reads: "a/b" is looked up as "b".
			Cursor cursor = queryProvider(context, packageName, SSInterProcessDataProvider.KEY_VALUE_PATH + "/" + key, null, null, null, null);
			SSInterProcessDataProvider.addRows(cursor, packageName, list);
		}
		return list;
	}

	static String getSsUdid(Context context) {
		// ssudid 가 없으면 빈값을 리턴한다
		String ssUdid = "";
		try {
			List<ResolveInfo> providers = queryProviderApps(context);
			KeyValueList list = new KeyValueList();
			for (ResolveInfo providerApp : providers) {
				String packageName = providerApp.activityInfo.packageName;
				// Peers are tried in discovery order until one returns a value that UdidProvider
				// accepts; invalid values are skipped.
				Cursor cursor = queryProvider(context, packageName, SSInterProcessDataProvider.KEY_VALUE_PATH + "/SSUDID.ssudid", null, null, null, null);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						try {
							String key = cursor.getString(0);
							String value = cursor.getString(1);
							if (!"SSUDID.ssudid".equals(key)) {
								continue;
							}
							if (UdidProvider.isValidUdid(value)) {
								ssUdid = value;
								break;
							}
						} catch (Exception e2) {
							Logger.error(TAG,"", e2);
							// An error on a row stops reading that peer's cursor, but the next
							// peer is still tried.
							break;
						}
					}
					cursor.close();
					// Stops at the first peer that supplied a valid UDID; if none does, the result
					// stays an empty string.
					if (!TextUtils.isEmpty(ssUdid)) {
						break;
					}
				}

			}
		} catch (Exception e) {
			Logger.error(TAG,"", e);
		}
		return ssUdid;
	}

    static boolean isTestMode(Context context) {
        boolean isTestMode = false;
        try {
            // Discovery uses the test-mode action instead of the provider action, with the same
            // self-exclusion and signature filtering.
            List<ResolveInfo> providers = queryIntentProviders(context, ACTION_TEST_MODE);
            for (ResolveInfo providerApp : providers) {
				String packageName = providerApp.activityInfo.packageName;
				Cursor cursor = queryProvider(context, packageName, SSInterProcessDataProvider.KEY_VALUE_PATH + "/TESTMODE.testmode", null, null, null, null);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						String key = cursor.getString(0);
						String value = cursor.getString(1);
						// parseBoolean is true only for "true" in any letter case; anything else,
						// including null, is false.
						boolean isTest = Boolean.parseBoolean(value);
						if ("TESTMODE.testmode".equals(key)) {
							// The break leaves only this cursor; later peers are still queried, so
							// the last peer with the key decides the result.
							isTestMode = isTest;
							break;
						}
					}
					cursor.close();
				}
            }
        } catch (Exception e) {
			Logger.error(TAG,"", e);
        }
        return isTestMode;
    }


	private static Cursor queryProvider(Context context, String packageName, String path, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String authority = SSInterProcessDataProvider.toSsipdpName(packageName);
		String uriStr = "content://" + authority + (!TextUtils.isEmpty(path) ? ("/" + path) : "");
		Uri uri = Uri.parse(uriStr);
		// Returns null when the provider can't be reached; callers check for that, while
		// exceptions from the resolver propagate to the caller.
		return context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
	}

}
