package app.promo.moreapps;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.webkit.WebView;
import android.widget.Toast;

class StoreLauncher {
    /**
     * These are static, so an id recorded from one link stays for later calls from any dialog
     * until another non-matching link overwrites it.
     */
    private static String samsungProductId;
    private static String nstoreProductId;

    /**
     * NONE and unknown modes return false, so the WebView loads the link itself.
     */
    public static Boolean launchForMode(Context context, int mode, WebView view, String url) {
        switch (mode) {
            case MoreAppsDialog.StoreType.TSTORE:
                return launchTstore(context, view, url);
            case MoreAppsDialog.StoreType.UPLUS:
                return launchUplus(context, view, url);
            case MoreAppsDialog.StoreType.GOOGLE_PLAY:
                return launchMarket(context, view, url);
            case MoreAppsDialog.StoreType.APP_STORE:
                return launchAppStore(context, view, url);
            case MoreAppsDialog.StoreType.SAMSUNG_APPS:
                return launchSamsungApps(context, view, url);
        }

        return false;
    }

    public static Boolean launchMarket(Context context, WebView view, String url) {
        String appId = extractAppId(url);

        // An empty id means the link was not an open request, so the WebView handles it.
        if (appId.length() > 0) {
            Toast.makeText(context, context.getString(R.string.app_jump_message), Toast.LENGTH_SHORT).show();

            final String productId = appId;

            // The launch is posted to run 500 ms later, after this method has returned true and
            // the caller has dismissed the dialog; new Handler() needs a looper on the calling
            // thread, which WebViewClient callbacks have.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Market
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The market scheme opens the store app; if nothing handles it,
                        // ActivityNotFoundException leads to the web page instead.
                        intent.setData(Uri.parse("market://details?id=" + productId));
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        // Market (웹)
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + productId)));
                    }
                }
            }, 500);

            return true;
        }

        return false;
    }

    private static String extractAppId(String url) {
        String productId = "";

        if (url.contains("ssbooks-dummy://api?")) {
            Uri uri = Uri.parse(url);

            if (uri == null)
                return "";

            String action = uri.getQueryParameter("action");

            if (action == null)
                return "";

            if (action.equalsIgnoreCase("open")) {
                productId = uri.getQueryParameter("appid");

                if (productId == null || productId.length() == 0)
                    return "";
            }
        }

        return productId;
    }

    public static Boolean launchAppStore(Context context, WebView view, String url) {
        if (url.contains("appstore://")) {
            Toast.makeText(context, context.getString(R.string.app_jump_message), Toast.LENGTH_SHORT).show();

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        if (nstoreProductId != null)
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.nstore.naver.com/appstore/web/detail.nhn?originalProductId=" + nstoreProductId)));
                    }
                }
            }, 500);

            return true;
        } else {
            // extractAppId never returns null, so every other link overwrites nstoreProductId,
            // with an empty string unless that link carried an open request.
            if (extractAppId(url) != null) {
                nstoreProductId = extractAppId(url);
            }
        }

        return false;
    }

    public static Boolean launchUplus(Context context, WebView view, String url) {
        String appId = extractAppId(url);

        if (appId.length() > 0) {
            Toast.makeText(context, context.getString(R.string.app_jump_message), Toast.LENGTH_SHORT).show();

            final String productId = appId;

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        String extractedUrl = "ozstore://STORE/PID=" + productId;

                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(extractedUrl)));
                    } catch (ActivityNotFoundException ex) {
                        // 스토어 앱이 없으면 웹 페이지로 연다
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://adp.uplus.co.kr:8002/web/appraisal/appraisal_main.dn?pid=" + productId)));
                    }
                }
            }, 500);

            return true;
        }

        return false;
    }

    public static Boolean launchSamsungApps(Context context, WebView view, String url) {
        String appId = extractAppId(url);

        if (url.contains("samsungapps://")) {
            Toast.makeText(context, context.getString(R.string.app_jump_message), Toast.LENGTH_SHORT).show();

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        if (samsungProductId != null)
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.samsungapps.com/mercury/topApps/topAppsDetail.as?productId=" + samsungProductId)));
                    }
                }
            }, 500);

            return true;
        } else {
            // As in launchAppStore, every other link overwrites samsungProductId, which is empty
            // unless the link carried an id.
            if (extractAppId(url) != null) {
                samsungProductId = extractAppId(url);
            }
        }

        return false;
    }

    public static Boolean launchTstore(Context context, WebView view, String url) {
        String appId = extractAppId(url);

        if (appId.length() > 0) {
            Toast.makeText(context, context.getString(R.string.app_jump_message), Toast.LENGTH_SHORT).show();

            final String productId = appId;

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        String extractedUrl = "tstore://PRODUCT_VIEW/" + productId + "/0";

                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(extractedUrl)));
                    } catch (ActivityNotFoundException ex) {
                        // 스토어 앱이 없으면 웹 페이지로 연다
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.tstore.co.kr/userpoc/mp.jsp?pid=" + productId)));
                    }
                }
            }, 500);

            return true;
        }

        return false;
    }
}
