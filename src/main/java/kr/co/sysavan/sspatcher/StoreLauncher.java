/*
 * Opens an app's page in one of several app stores through Android intents, and guesses the store
 * from a package name. launchStoreWithReferrer sends a store id to a private opener that builds
 * that store's intent. An opener reports true when startActivity returns and false when it throws,
 * for example because no installed app handles the intent. On false the caller may fall back to
 * openStorePage, which opens a web page for the few stores that have one. ReferrerInfo turns
 * campaign fields into the referrer query, which only the GOOGLEMARKET opener passes on.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

public class StoreLauncher {

	private static final String TAG = "ssmarket";
	
	/**
	 * Means no store. launchStoreWithReferrer and openStorePage return false for it without
	 * starting anything, and detectStore returns it when no name matches.
	 */
	public static final int STORE_NONE = 0;
	
	/**
	 * NEW_TASK lets startActivity work from a non-Activity context such as the application;
	 * SINGLE_TOP avoids stacking a second copy of an activity already on top.
	 */
	private static final int INTENT_FLAGS = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP;
	
	public static final int STORE_TSTORE = 1;
	public static final int STORE_NSTORE = 2;
	public static final int STORE_GOOGLEMARKET = 3;
	public static final int STORE_SSAPPS = 4;
	public static final int STORE_AMAZON = 5; 
	public static final int STORE_XIAOMI = 6; // 샤오미
	public static final int STORE_BAIDUSOFT = 7; // 바이두
	public static final int STORE_QIHOO360 = 8; // 360마켓
	
	public static final String TSTORE_NAME = "tstore";
	public static final String NSTORE_NAME = "nstore";
	public static final String GOOGLEMARKET_NAME = "googlemarket";
	public static final String SSAPPS_NAME = "ssapps";
	public static final String AMAZON_NAME = "amazon";
	public static final String XIAOMI_NAME = "xiaomi";
	public static final String BAIDUSOFT_NAME = "baidusoft";
	public static final String QIHOO360_NAME = "qihoo360";
	public static final String UNKNOWN_NAME = "unknown";
	
	// STORE_IDS 순서는 정상 동작에 중요하다. 패키지명으로 스토어를 구분하는데 이 순서로 검색한다.
	public static final int[] STORE_IDS = new int[]{ 
			STORE_TSTORE, 
			STORE_NSTORE, 
			STORE_GOOGLEMARKET, 
			STORE_SSAPPS, 
			STORE_AMAZON, 
			STORE_XIAOMI,
			STORE_BAIDUSOFT,
			STORE_QIHOO360,
	};

    /**
     * Optional campaign fields for the referrer. Any field left null or empty is omitted from the
     * query, and an empty source is replaced by getDefaultSource.
     */
    public static class ReferrerInfo {
        public String source;   // ex) "facebook"
        public String medium;   // ex) "ad", "post"
        public String campaign; // ex) "holiday_promotion"

        /**
         * 구글 플레이 referrer 값으로 구성되는 기본 소스값을 생성해서 반환한다.
         * 패키지명에서 접두어와 "_android_googlemarket" 접미사를 떼고 "app_" 을 붙인다.
         */
        public static String getDefaultSource(Context context) {
            String packageName = context.getPackageName();
            // For example, "kr.co.sysavan.foo_android_googlemarket" becomes "app_foo". A name
            // without the prefix keeps its full package name.
            if ( packageName.startsWith("kr.co.sysavan.") ) {
                packageName = packageName.substring("kr.co.sysavan.".length());
            }

            String appName = packageName;
            if ( appName.endsWith("_android_googlemarket") ) {
                appName = appName.substring(0, appName.length() - "_android_googlemarket".length());
            }

            return "app_" + appName;
        }

        /**
         * Always starts with utm_source, then adds utm_medium and utm_campaign in that order only
         * when set, each percent-encoded with Uri.encode. For example, source "facebook" with
         * medium "ad" gives "utm_source=facebook&utm_medium=ad", and a null info for package
         * "kr.co.sysavan.foo" gives "utm_source=app_foo".
         */
        public static String buildQueryString(Context context, ReferrerInfo info) {
            StringBuilder sb = new StringBuilder();
            String source;
            if ( info == null || TextUtils.isEmpty(info.source) ) {
                source = getDefaultSource(context);
            } else {
                source = info.source;
            }

            sb.append("utm_source=").append(Uri.encode(source));

            if ( info != null ) {
                if ( !TextUtils.isEmpty(info.medium) ) {
                    sb.append("&utm_medium=").append(Uri.encode(info.medium));
                }
                
                if ( !TextUtils.isEmpty(info.campaign) ) {
                    sb.append("&utm_campaign=").append(Uri.encode(info.campaign));
                }
            }

            return sb.toString();
        }
    }
	
	/**
	 * The first pass looks for "_" plus each store name in STORE_IDS order and returns the first
	 * hit, so "com.example.game_nstore_tstore" gives STORE_TSTORE because TSTORE is tried first.
	 * Only when no underscored form matches does the second pass accept a bare name, so
	 * "com.amazongame" gives STORE_AMAZON; otherwise the result is STORE_NONE. A null name throws.
	 */
	public static int detectStore(String packageName) {
		// Lowercasing with Locale.US keeps the match independent of the device language, so
		// "Foo_TStore" and "foo_tstore" are treated alike.
		packageName = packageName.toLowerCase(Locale.US);
		
		for ( int storeId : STORE_IDS ) {
			String lookup = "_" + getStoreName(storeId);
			
			if ( packageName.contains(lookup) ) {
				return storeId;
			}
		}

        // "_" 접두사 없이 한 번 더 검색
        for ( int storeId : STORE_IDS ) {
            String lookup = getStoreName(storeId);
            if ( packageName.contains(lookup) ) {
                return storeId;
            }
        }

		return STORE_NONE;
	}
	
	/**
	 * Any id outside the eight store constants maps to "unknown" rather than throwing.
	 */
	public static String getStoreName(int storeId) {
		switch(storeId) {
		case STORE_TSTORE:
			return TSTORE_NAME;
		case STORE_NSTORE:
			return NSTORE_NAME;
		case STORE_GOOGLEMARKET:
			return GOOGLEMARKET_NAME;
		case STORE_SSAPPS:
			return SSAPPS_NAME;
		case STORE_AMAZON:
			return AMAZON_NAME;
		case STORE_XIAOMI:
			return XIAOMI_NAME;
		case STORE_BAIDUSOFT:
			return BAIDUSOFT_NAME;
		case STORE_QIHOO360:
			return QIHOO360_NAME;
		default:
			return UNKNOWN_NAME;
		}
	}
	
	/**
	 * Passes no referrer, so the GOOGLEMARKET opener falls back to the default utm_source built
	 * from the package name.
	 */
	public static boolean launchStore(Context context, int storeId, String pkg, boolean tapCollaboration, boolean doFailRedirection) {
		return launchStoreWithReferrer(context, storeId, pkg, tapCollaboration, doFailRedirection, null);
	}
	
	/**
	 * STORE_NONE returns false without any intent, and an id outside the known constants throws
	 * IllegalStateException. Of the openers, only the STORE_TSTORE one acts on tapCollaboration,
	 * and referrerInfo reaches only the STORE_GOOGLEMARKET one.
	 */
	public static boolean launchStoreWithReferrer(Context context, int storeId, String pkg, boolean tapCollaboration, boolean doFailRedirection, ReferrerInfo referrerInfo) {
		boolean isLaunched = false;

		if (storeId != STORE_NONE) {
            switch (storeId) {
                case STORE_TSTORE:
                    isLaunched = openTStore(context, pkg, tapCollaboration);
                    break;
                case STORE_NSTORE:
                    isLaunched = openAppStore(context, pkg, tapCollaboration);
                    break;
                case STORE_GOOGLEMARKET:
                    isLaunched = openGooglePlay(context, pkg, tapCollaboration, referrerInfo);
                    break;
                case STORE_SSAPPS:
                    isLaunched = openSamsungApps(context, pkg, tapCollaboration);
                    break;
                case STORE_AMAZON:
                    isLaunched = openAmazonApp(context, pkg, tapCollaboration);
                    break;
                case STORE_XIAOMI:
                    isLaunched = openXiaomiMarket(context, pkg, tapCollaboration);
                    break;
                case STORE_BAIDUSOFT:
                    isLaunched = openBaiduSearch(context, pkg, tapCollaboration);
                    break;
                case STORE_QIHOO360:
                    isLaunched = openQihooStore(context, pkg, tapCollaboration);
                    break;
                default:
                    throw new IllegalStateException("Not Implemented");
            }

            // 잘 안될 경우에 웹브라우저로 연결할 것인가?
            // isLaunched 값은 마켓 실행 여부를 나타내는 값이므로 다시 강제로 바꿔주는 로직
            if (!isLaunched && doFailRedirection) {
                // After this fallback, true means a browser intent was started, not that a store
                // app opened; for stores without a web page it stays false.
                isLaunched = openStorePage(context, storeId, pkg);
            }
		}
		
		return isLaunched;
	}

	/**
	 * Only STORE_TSTORE, STORE_GOOGLEMARKET and STORE_AMAZON get a URL. The other known ids leave
	 * url null and return false, and an unknown id throws.
	 */
	public static boolean openStorePage(Context context, int id, String pkg) {
		if (id == STORE_NONE) {
			return false;
		}

        String url = null;

		switch (id) {
			case STORE_TSTORE:
                url = "http://m.tstore.co.kr/userpoc/mp.jsp?pid=" + pkg;
				break;
				
			case STORE_GOOGLEMARKET:
                url = "https://market.android.com/details?id=" + pkg;
				break;
	    	
			case STORE_SSAPPS:
			case STORE_NSTORE:
				// 지원 안함
				break;
				
			case STORE_AMAZON:
				// A value containing a dot is sent as a package name with p=, anything else as an
				// ASIN with asin=; e.g. "com.example.app" gives "...android?p=com.example.app".
				url = "https://www.amazon.com/gp/mas/dl/android?" + (pkg.contains(".") ? "p=" : "asin=") + pkg;
				break;
				
			case STORE_XIAOMI:
				// 지원 안함
				break;
				
			case STORE_BAIDUSOFT:
				// 지원 안함
				break;
			
			case STORE_QIHOO360:
				// 지원 안함
				break;
	            		
			default:
				throw new IllegalStateException("Not implemented");
		}

        if ( !TextUtils.isEmpty(url) ) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(INTENT_FLAGS);
                // If no activity resolves the URL, the exception is logged and false is returned.
                context.startActivity(intent);
                return true;
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }

        return false;
	}
	
	private static boolean openAppStore(Context context, String packageName, boolean tapCollaboration) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(INTENT_FLAGS);
			intent.setData(Uri.parse("appstore://store?packageName=" + packageName));
			context.startActivity(intent);
			
			return true;
		} catch ( Exception e ) {
			Log.e(TAG, "", e);
		}
		
		return false;
	}
	
	private static boolean openGooglePlay(Context context, String packageName, boolean tapCollaboration, ReferrerInfo referrer) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(INTENT_FLAGS);

            String referrerQS = ReferrerInfo.buildQueryString(context, referrer);
            // The whole referrer query is encoded again as one parameter value, so its & and =
            // become %26 and %3D and do not split the market URI's own parameters.
            intent.setData(Uri.parse("market://details?id=" + packageName + "&referrer=" + Uri.encode(referrerQS)));
			context.startActivity(intent);
			
			return true;
		} catch ( Exception e ) {
			Log.e(TAG, "", e);
		}
		
		return false;	
	}
	
	private static boolean openSamsungApps(Context context, String packageName, boolean tapCollaboration) {
		try {
			Intent intent = new Intent();
			intent.setData(Uri.parse("samsungapps://ProductDetail/" + packageName));
			intent.addFlags(INTENT_FLAGS);
			context.startActivity(intent);
			
			return true;
		} catch ( Exception e ) {
			Log.e(TAG, "", e);
		}
		
		return false;
	}
	
	private static boolean openAmazonApp(Context context, String packageName, boolean tapCollaboration) {
		try {
			Intent intent = new Intent();
			// Same rule as the web fallback: a dotted value is a package name (p=), otherwise an
			// ASIN (asin=).
			intent.setData(packageName.contains(".") ? Uri.parse("amzn://apps/android?p=" + packageName) : Uri.parse("amzn://apps/android?asin=" + packageName));
			intent.addFlags(INTENT_FLAGS);
			context.startActivity(intent);
			
			return true;
		} catch ( Exception e ) {
			Log.e(TAG, "", e);
		}
		
		return false;		
	}
	
	private static boolean openTStore(Context context, String packageName, boolean tapCollaboration) {
		try {
			Intent intent;
			if ( tapCollaboration ) {
				String data = "PRODUCT_UPDATE/" + packageName.replaceAll("OA", "00") + "/0";
				intent = new Intent();
				intent.addFlags(INTENT_FLAGS);
				intent.setClassName("com.skt.skaf.A000Z00040", "com.skt.skaf.A000Z00040.A000Z00040");
				intent.setAction("COLLAB_ACTION");
				// getBytes() uses the platform default charset, which is UTF-8 on Android.
				intent.putExtra("com.skt.skaf.COL.URI", data.getBytes());
				intent.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
			} else {
				String data = "tstore://PRODUCT_VIEW/" + packageName + "/0";
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
				intent.addFlags(INTENT_FLAGS);
			}
			
			context.startActivity(intent);
			
			return true;
		} catch ( Exception e ) {
			Log.e(TAG, "", e);
		}
		
		return false;
	}

	private static boolean openXiaomiMarket(Context context, String packageName, boolean tapCollaboration) {
		try {
			Intent intent = new Intent();
            // The explicit component means only that one app can receive the intent. If it is not
            // installed, startActivity throws and the method returns false, which lets the caller
            // fall back.
            intent.setClassName("com.xiaomi.market", "com.xiaomi.market.ui.AppDetailActivity");
			intent.setData(Uri.parse("market://details?id=" + packageName));
			intent.addFlags(INTENT_FLAGS);
			context.startActivity(intent);

			return true;
		} catch ( Exception e ) {
			Log.e(TAG, "", e);
		}

		return false;
	}	

	private static boolean openBaiduSearch(Context context, String packageName, boolean tapCollaboration) {
		try {
			Intent intent = new Intent();
			intent.setClassName("com.baidu.appsearch", "com.baidu.appsearch.UrlHandlerActivity");
			intent.setData(Uri.parse("market://details?id=" + packageName));
			intent.addFlags(INTENT_FLAGS);
			context.startActivity(intent);

			return true;
		} catch ( Exception e ) {
			Log.e(TAG, "", e);
		}

		return false;
	}
	
	private static boolean openQihooStore(Context context, String packageName, boolean tapCollaboration) {
		try {
			Intent intent = new Intent();
			// Same explicit-component pattern again; a missing target app makes the method return
			// false.
			intent.setClassName("com.qihoo.appstore", "com.qihoo.appstore.activities.SearchDistributionActivity");
			intent.setData(Uri.parse("market://details?id=" + packageName));
			intent.addFlags(INTENT_FLAGS);
			context.startActivity(intent);

			return true;
		} catch ( Exception e ) {
			Log.e(TAG, "", e);
		}

		return false;
	}
}
