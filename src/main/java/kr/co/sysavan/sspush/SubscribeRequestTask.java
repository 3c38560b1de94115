/*
 * Sends this device's registration details to the push server as a form POST. sendSubscribe reads
 * the token and app id from PushPrefs and builds the form fields with buildParams. It then
 * configures a new task with a callback and schedules it 100 ms later on PushSettings.handler,
 * which runs it on PushSettings.executor. doInBackground performs the request and reports the
 * outcome to the callback. A later sendSubscribe within that delay replaces the pending run, so
 * only the last call of a burst sends.
 */
package kr.co.sysavan.sspush;

import android.content.Context;
import android.text.TextUtils;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

import java.util.HashMap;

import kr.co.sysavan.sspatcher.BackgroundTask;
import kr.co.sysavan.sspatcher.HttpClientProvider;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.ServerSetting;

class SubscribeRequestTask extends BackgroundTask<Long, Long, Long> {

    static final String TAG = PushSettings.TAG;

    private final static String SERVER_URL = "https://notify-server.example";

    /**
     * Called on the background thread running doInBackground. response is null when the request
     * threw before a response existed.
     */
    public static interface SubscribeCallback {
        void onResult(boolean result, Response response);
    }

    /**
     * Shared by all calls and guarded by the synchronized sendSubscribe, it holds the one
     * scheduled send that has not yet run, so that send can be cancelled.
     */
    private static Runnable delayedSendTask = null;

    private HashMap<String, String> params = null;
    private String requestUrl = "";
    private SubscribeCallback callback = null;

    /**
     * Must be called before the task is executed. Without params, doInBackground returns at once
     * and never invokes the callback.
     */
    public void configure(String url, HashMap<String, String> params, SubscribeCallback callback) {
        this.params = params;
        this.requestUrl = url;
        this.callback = callback;
    }

    @Override
    protected Long doInBackground(final Long... params) {
        if (this.params == null) {
            return null;
        }

        try {
            FormBody.Builder formBuilder = new FormBody.Builder();
            for (String key : this.params.keySet()) {
                formBuilder.add(key, this.params.get(key));
            }

            OkHttpClient httpClient = HttpClientProvider.getClient();
            Request.Builder requestBuilder = new Request.Builder().url(requestUrl);
            requestBuilder.post(formBuilder.build());

            // The success flag comes from the response; the response is passed on unread, and
            // closed once the callback returns.
            try (Response response = httpClient.newCall(requestBuilder.build()).execute()) {
                callback.onResult(response.isSuccessful(), response);
            }
        } catch (Exception e) {
            Logger.e(TAG, "", e);
            // An exception from the callback itself is swallowed so the background job ends
            // normally.
            try { callback.onResult(false, null); } catch (Exception dd) {}
        }

        return null;
    }

    static HashMap<String, String> buildParams(Context context, String method, String token) {
        HashMap<String, String> params = new HashMap<String, String>();

        // Absent preferences are sent as empty strings, since PushPrefs.getString returns "" for
        // missing keys.
        params.put("method", method);
        params.put("language", PushPrefs.getString(context, PushPrefs.KEY_LANGUAGE));
        params.put("country", PushPrefs.getString(context, PushPrefs.KEY_COUNTRY));
        params.put("timezone", PushPrefs.getString(context, PushPrefs.KEY_TIMEZONE));
        params.put("devicetoken", token);
        params.put("deviceuid", PushPrefs.getString(context, PushPrefs.KEY_DEVICE_UID));
        params.put("appversion", PushPrefs.getString(context, PushPrefs.KEY_APP_VERSION));
        params.put("devicename", PushPrefs.getString(context, PushPrefs.KEY_DEVICE_NAME));
        params.put("devicemodel", PushPrefs.getString(context, PushPrefs.KEY_DEVICE_MODEL));
        params.put("deviceversion", PushPrefs.getString(context, PushPrefs.KEY_DEVICE_VERSION));
        // "uninstalled" is sent when PushSettings.isAppInstalled is false; a successful send in
        // that state also clears the stored token.
        String status = PushSettings.isAppInstalled(context) ? "active" : "uninstalled";
        params.put("status", status);

        return params;
    }

    public synchronized static void sendSubscribe(final Context context, String method, final String tokenKey) {
        String token = PushPrefs.getString(context, tokenKey);
        String appid = PushPrefs.getString(context, PushPrefs.KEY_APPID_OLD_CMSID);
        // Both values are required: the token under tokenKey goes in the form, and the app id
        // forms part of the URL path.
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(appid)) {
            Logger.e(TAG, "sendToSSPushServer : deviceToken or appid is empty");
            return;
        }

        HashMap<String, String> params = buildParams(context, method, token);

        final String url = ServerSetting.resolve(SERVER_URL + "/" + appid + "/subscribe/");
        final SubscribeRequestTask subscribeTask = new SubscribeRequestTask();
        subscribeTask.configure(url, params, new SubscribeCallback() {
            @Override
            public void onResult(boolean result, Response response) {
                if (result) {
                    Logger.e(TAG, "sendToSSPushServer request success");
                    // A successful send clears the dirty flag. When the app reports as not
                    // installed, the token is erased too, so later sendSubscribe calls return
                    // early.
                    PushPrefs.setBooleanIfChanged(context, PushPrefs.KEY_DIRTY, false);
                    boolean status = PushSettings.isAppInstalled(context);
                    if (!status) {
                        PushPrefs.setStringIfChanged(context, tokenKey, "");
                    }
                } else if (response != null) {
                    Logger.e(TAG, "sendToSSPushServer request error: errorCode = " + response.code());
                }
            }
        });

        // Cancels a send scheduled by an earlier call that has not run yet; on the first call
        // there is nothing to cancel.
        PushSettings.handler.removeCallbacks(delayedSendTask);
        delayedSendTask = new Runnable() {
            @Override
            public void run() {
                subscribeTask.executeOnExecutor(PushSettings.executor, new Long[0]);
            }
        };
        PushSettings.handler.postDelayed(delayedSendTask, 100); // 100 milliseconds
    }

}
