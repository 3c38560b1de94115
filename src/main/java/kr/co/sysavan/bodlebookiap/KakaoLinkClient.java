/*
 * Sends through one shared instance per process, whose context is set by the first getInstance
 * call. isAvailable is meant to be checked before sendLink, which percent-encodes each value and
 * launches KakaoTalk's send activity directly.
 */
package kr.co.sysavan.bodlebookiap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends a link through KakaoTalk, which is available when its app is installed. The link, the
 * message and the install and launch targets go to KakaoTalk in a kakaolink: URI.
 */
public class KakaoLinkClient {
    static final String KAKAOTALK_PACKAGE = "com.kakao.talk";

    /**
     * Created on the first getInstance call; the context passed then is the one every later call
     * uses.
     */
    private static KakaoLinkClient instance;
    private final Context context;

    private KakaoLinkClient(Context context) {
        this.context = context;
    }

    public static KakaoLinkClient getInstance(Context context) {
        if (instance == null) {
            instance = new KakaoLinkClient(context);
        }
        return instance;
    }

    public boolean isAvailable() {
        try {
            // Flag 0 asks for no extra package details, because only whether the lookup throws
            // matters.
            context.getPackageManager().getPackageInfo(KAKAOTALK_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void sendLink(Activity activity, String link, String msg, String pkg, String versionName, String appLabel,
            String encoding, ArrayList<Map<String, String>> metaInfo) throws UnsupportedEncodingException {
        // Each map becomes one JSON object of string keys and values, e.g. {os=android} gives
        // {"os":"android"}; an empty list gives [].
        JSONArray targets = new JSONArray();
        for (Map<String, String> target : metaInfo) {
            targets.put(new JSONObject(target));
        }
        String uri = "kakaolink://sendurl?msg=" + URLEncoder.encode(msg, encoding)
                + "&url=" + URLEncoder.encode(link, encoding)
                + "&appid=" + URLEncoder.encode(pkg, encoding)
                + "&appver=" + URLEncoder.encode(versionName, encoding)
                + "&appname=" + URLEncoder.encode(appLabel, encoding)
                + "&metainfo=" + URLEncoder.encode(targets.toString(), encoding);
        // setPackage aims the intent at KakaoTalk alone, so without the app startActivity throws
        // ActivityNotFoundException; isAvailable guards against that.
        activity.startActivity(new Intent(Intent.ACTION_SEND, Uri.parse(uri)).setPackage(KAKAOTALK_PACKAGE));
    }
}
