package kr.co.sysavan.sspatcher;

import android.net.Uri;
import android.text.TextUtils;

/**
 * The one setting that points the servers the code names somewhere else. Unset, every URL is used
 * as written. The system property "sysavan.server" (for example http://127.0.0.1:8090) sends each
 * of them to that server instead, keeping the URL's path and query.
 */
public final class ServerSetting {
	public static final String PROPERTY = "sysavan.server";

	private ServerSetting() {
	}

	public static String resolve(String url) {
		String server = System.getProperty(PROPERTY);
		// An unset or empty property, or an empty URL, returns the URL unchanged.
		if (TextUtils.isEmpty(server) || TextUtils.isEmpty(url)) {
			return url;
		}
		Uri target = Uri.parse(server);
		// Only the scheme and authority come from the property. The URL keeps its own path, query
		// and fragment.
		return Uri.parse(url).buildUpon().scheme(target.getScheme()).encodedAuthority(target.getEncodedAuthority())
				.build().toString();
	}
}
