/*
 * Client for a player, metadata, counter and event web service that keeps one player's credentials
 * in memory and in the app's private preferences. Each network method first checks connectivity.
 * It then builds either a query-string URL, sent as GET, or a list of form fields, sent as POST,
 * and hands them to an HttpRequestTask that runs on the shared network executor. That task calls a
 * per-method callback, which turns the reply into a success flag and a result. The register, login
 * and Kakao or Facebook register calls store the public key, private key, realm and name they
 * receive, and most later calls read those fields, so one of them or restoreSession has to run
 * first. setApplication must be called before preferences or the device id can be used.
 */
package kr.co.sysavan.sspatcher;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import android.app.Application;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Normally reached through getInstance. The session fields are written both by the public methods
 * and from inside response callbacks, and every request URL is built from baseUrl at the moment of
 * the call.
 */
public class SSApi {
    private static String logTag = "ssapi";
    /**
     * Name of the single preferences file for every value this class stores: keys, realm, player
     * name, device id and the social user ids. It is always opened in private mode.
     */
    private static String prefsName = "SSApiPreference";
    private static Handler handler = new Handler();

    /**
     * Created by the first getInstance call and returned by every later one. The public
     * constructor can still create separate objects, which share only the preferences file.
     */
    private static SSApi sInstance = null;

    /**
     * The public key goes into read queries such as get_meta, get_info, event listing and event
     * check. The private key goes into writes and into applyEvent. Both stay null until register,
     * login, a social register or restoreSession sets them.
     */
    private String publicKey = null;
    private String privateKey = null;
    /**
     * playerName and email are cached profile values. getPlayerName falls back to preferences when
     * playerName is null, but email has no stored copy.
     */
    private String playerName = null;
    private String email = null;
    /**
     * Realm as reported by the server. Of the request builders here, only listEvents sends it
     * back.
     */
    private String realm = null;

    /**
     * Root of every request URL. It is read when each request is built, so setBetaMode affects
     * only calls made after it.
     */
    private String baseUrl = null;

    /**
     * Context used for preferences, the device id lookup and connectivity checks. While it is
     * null, getPref returns its default and putPref and removePref do nothing.
     */
    private Application application = null;

    public SSApi() {
        // Starts on the non-beta host, passed through ServerSetting.resolve in the same way
        // setBetaMode does.
        this.baseUrl = ServerSetting.resolve("https://api.patchservice.example");
    }

    public interface PaymentCallback {
        /**
         * success is true only when the reply parses as JSON with success set to true. Offline, a
         * failed request and an unparsable body all give false.
         */
        void onPayment(boolean success);
    }
    public interface RegisterCallback {
        /**
         * newPlayer comes from the reply's new field. It is always false on the cached path and on
         * failure.
         */
        void onRegistered(boolean success, boolean newPlayer);
    }
    public interface SetMetaCallback {
        void onMetaSet(boolean success);
    }
    public interface GetMetaCallback {
        /**
         * On success, result is the raw response body string, not a parsed object.
         */
        void onMetaRead(boolean success, Object result);
    }
    public interface UnregisterCallback {
        void onUnregistered(boolean success);
    }
    public interface GetCounterCallback {
        /**
         * counterName echoes the request argument. On success jsonObject is the raw response
         * string; on failure it is null.
         */
        void onCounterRead(boolean success, String counterName, Object jsonObject);
    }
    public interface GetPlayerInfoCallback {
        /**
         * On success jsonObject is the raw body string, after the cached name and email have been
         * refreshed from it.
         */
        void onPlayerInfo(boolean success, Object jsonObject);
    }
    public interface LoginCallback {
        void onLogin(boolean success);
    }
    public interface SetPlayerInfoCallback {
        /**
         * message is null on success. On failure it is the server's message, the text network
         * error, or the generic text error.
         */
        void onInfoUpdated(boolean success, String message);
    }
    public interface MetaWithOperatorCallback {
        /**
         * On success jsonObject is the object stored under the read key, serialized back to a
         * string. tag is the server's _tag on success and the caller's tag on failure.
         */
        void onMetaWithOperator(boolean success, Object jsonObject, String tag);
    }
    public interface ClearMetaCallback {
        void onMetaCleared(boolean success, String tag);
    }
    public interface IncrementCounterCallback {
        void onCounterIncremented(boolean success, String counterName, Object jsonObject);
    }
    public interface ListEventsCallback {
        /**
         * On success jsonObject is a filtered JSONArray instance rather than a string.
         */
        void onEventsListed(boolean success, Object jsonObject);
    }
    public interface CheckEventCallback {
        /**
         * appliedCount is the reply's count field: 0 when the field is absent, and 0 on any
         * failure.
         */
        void onEventChecked(boolean success, int appliedCount);
    }
    public interface ApplyEventCallback {
        void onEventApplied(boolean success, int appliedCount);
    }
    public interface ConnectMetaCallback {
        /**
         * Shared by the Kakao and Facebook meta lookups. jsonObject is the whole reply
         * re-serialized, and tag comes from its _tag field or is empty.
         */
        void onMetaResult(boolean success, Object jsonObject, String tag);
    }
    public interface HttpCallback {
        /**
         * Low-level result of one HTTP exchange. success is true only for a 2xx status, and result
         * then holds the body text.
         */
        void onResponse(boolean success, String result);
    }

    public static SSApi getInstance() {
        // Created on the first call and reused afterwards. setApplication still has to be called
        // on the returned object before it can use preferences or device ids.
        if (sInstance == null) {
            sInstance = new SSApi();
        }
        return sInstance;
    }

    public String getPlayerName() {
        // In-memory value first, then the stored name. The result is null when neither exists. An
        // empty name stored from a registration reply is returned as is.
        String name = playerName;
        if (name == null) {
            name = getPref("SSAPI_PLAYER_INFO_NAME", null);
        }

        return name;
    }

    public String getPref(String key, String defValue) {
        // Without an application every lookup returns defValue. This makes the register paths
        // treat the device as unregistered.
        if (application == null) {
            return defValue;
        }
        SharedPreferences sharedPreferences = application.getSharedPreferences(prefsName, android.content.Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return defValue;
        }

        String retString = sharedPreferences.getString(key, defValue);
        return retString;
    }

    /**
     * POSTs an event application signed with the session's private key. It can apply on behalf of
     * another player, identified by a public key and a name key. The count is reported only when
     * the reply has success set to true.
     */
    public void applyEventForKeys(int eventId, String publicKey, String ageKey, ApplyEventCallback callback) {
        if (!PatchManager.isNetworkConnected(this.application)) {
            callback.onEventApplied(false, 0);
            return;
        }
        String url = String.format("%s/event/apply/", this.baseUrl);
        List<RequestParam> params = new ArrayList<RequestParam>();

        // getRawOffset excludes daylight saving, so this is the zone's standard offset in seconds.
        // For UTC+9, 32400000 ms / 1000 gives 32400, sent as "+32400".
        int tzOffset = TimeZone.getDefault().getRawOffset() / 1000;
        // The sign is always written, so a zone west of UTC such as -18000 yields "-18000".
        String tzOffsetString = String.format(Locale.US, "%+d",tzOffset);
        params.add(new SimpleParam("tz_offset", tzOffsetString));
        params.add(new SimpleParam("private_key", this.privateKey));
        params.add(new SimpleParam("event_id", String.format(Locale.US, "%d",eventId)));
        // Optional targets are left out of the form entirely rather than sent empty.
        if (publicKey != null) {
            params.add(new SimpleParam("for_public_key", publicKey));
        }
        if (ageKey != null) {
            params.add(new SimpleParam("for_name_key", ageKey));
        }

        final HttpRequestTask task = new HttpRequestTask();
        task.configure(url, params, new HttpCallback() {
            @Override
            public void onResponse(boolean success, String result) {
                // A parse error, a missing success field or success set to false all fall through
                // to the single failure call below.
                if (success && result != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.optBoolean("success", false)) {
                            int appliedCount = jsonObject.optInt("count");
                            callback.onEventApplied(true, appliedCount);
                            return;
                        }
                    } catch (Exception e) {
                    }

                }
                callback.onEventApplied(false, 0);
            }
        });
        // doInBackground ignores its Long arguments, so an empty array only satisfies the
        // signature.
        task.executeOnExecutor(NetworkThreadExecutor.getInstance(), new Long[0]);
    }

    /**
     * GET variant with no target player. The private key, event id and offset go into the query
     * string, and the reply is read the same way as in applyEventForKeys.
     */
    public void applyEvent(int eventId, ApplyEventCallback callback) {
        if (!PatchManager.isNetworkConnected(this.application)) {
            callback.onEventApplied(false, 0);
            return;
        }
        int tzOffset = TimeZone.getDefault().getRawOffset() / 1000;
        String tzOffsetString = String.format(Locale.US, "%+d",tzOffset);
        String url = String.format(Locale.US, "%s/event/apply/?private_key=%s&event_id=%d&tz_offset=%s",
                                        this.baseUrl, this.privateKey, eventId, tzOffsetString);

        final HttpRequestTask task = new HttpRequestTask();
        task.configure(url, null, new HttpCallback() {
            @Override
            public void onResponse(boolean success, String result) {
                if (success && result != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.optBoolean("success", false)) {
                            int appliedCount = jsonObject.optInt("count");
                            callback.onEventApplied(true, appliedCount);
                            return;
                        }
                    } catch (Exception e) {
                    }

                }
                callback.onEventApplied(false, 0);
            }
        });
        task.executeOnExecutor(NetworkThreadExecutor.getInstance(), new Long[0]);
    }

    /**
     * Asks how many times the player identified by the current public key has applied the event.
     * The answer is read from the reply's count field.
     */
    public void checkEvent(int eventId, CheckEventCallback callback) {
        if (!PatchManager.isNetworkConnected(this.application)) {
            callback.onEventChecked(false, 0);
            return;
        }
        String url = String.format(Locale.US, "%s/event/check/%d/?public_key=%s",
                this.baseUrl, eventId, this.publicKey);

        final HttpRequestTask task = new HttpRequestTask();
        task.configure(url, null, new HttpCallback() {
            @Override
            public void onResponse(boolean success, String result) {
                if (success && result != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.optBoolean("success", false)) {
                            int appliedCount = jsonObject.optInt("count");
                            callback.onEventChecked(true, appliedCount);
                            return;
                        }
                    } catch (Exception e) {
                    }

                }
                callback.onEventChecked(false, 0);
            }
        });
        task.executeOnExecutor(NetworkThreadExecutor.getInstance(), new Long[0]);
    }

    /**
     * Must come before any call that needs preferences or a device id. The register, login and
     * unregister paths dereference this field when they have to create a device id.
     */
    public void setApplication(Application application) {
        this.application = application;
    }

    public void removePref(String key) {
        if (application == null) {
            return;
        }
        SharedPreferences sharedPreferences = application.getSharedPreferences(prefsName, android.content.Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }
        // Keys that are not stored return early, so no editor is created for them.
        if (!sharedPreferences.contains(key)) {
            return;
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor != null) {
            editor.remove(key);
            // apply updates the in-memory preferences at once and writes to disk asynchronously.
            editor.apply();
        }
    }

    /**
     * POSTs to the named counter. incrementValue is sent as value, title is optional, and the
     * value argument is sent as the password field when it is not null.
     */
    public void incrementCounter(String counterName, int incrementValue, String title, String value, IncrementCounterCallback callback) {
        if (!PatchManager.isNetworkConnected(this.application)) {
            callback.onCounterIncremented(false, counterName, null);
            return;
        }
        // counterName is inserted into the path exactly as given, with no encoding.
        String url = String.format("%s/counter/%s", this.baseUrl, counterName);
        List<RequestParam> params = new ArrayList<RequestParam>();
        params.add(new SimpleParam("value", String.format(Locale.US, "%d",incrementValue)));
        if (title != null) {
            params.add(new SimpleParam("title", title));
        }
        if (value != null) {
            params.add(new SimpleParam("password", value));
        }

        final HttpRequestTask task = new HttpRequestTask();
        task.configure(url, params, new HttpCallback() {
            @Override
            public void onResponse(boolean success, String result) {
                // Any 2xx reply counts as success. The body is handed back unparsed, so the caller
                // has to read the counter state from it.
                if (success && result != null) {
                    callback.onCounterIncremented(true, counterName, result);
                    return;
                }
                callback.onCounterIncremented(false, counterName, null);
            }
        });
        task.executeOnExecutor(NetworkThreadExecutor.getInstance(), new Long[0]);
    }

    /**
     * Sets the in-memory session only and writes nothing to preferences. A later register still
     * sees whatever keys were stored before, and email becomes an empty string rather than null.
     */
    public void restoreSession(String realm, String privateKey, String publicKey, String playerInfoName) {
        this.realm = realm;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        this.playerName = playerInfoName;
        this.email = "";
    }

    /**
     * Reports a Kakao payment with the given fields. Only the success field of the reply decides
     * the outcome.
     */
    public void reportKakaoPayment(String userId, String clientId, String platform,
                                    String os, String price, String currency, String countryIso,
                                    PaymentCallback callback) {
        if (!PatchManager.isNetworkConnected(this.application)) {
            callback.onPayment(false);
            return;
        }
        // url and params start out empty so the try block can fill them. If building the list
        // fails, false is reported and nothing is sent.
        String url = "";
        List<RequestParam> params = null;
        try {
            url = String.format("%s/player/connect/kakao/payment/", this.baseUrl);
            params = new ArrayList<RequestParam>();
            params.add(new SimpleParam("user_id", userId));
            params.add(new SimpleParam("client_id", clientId));
            params.add(new SimpleParam("platform", platform));
            params.add(new SimpleParam("os", os));
            params.add(new SimpleParam("price", price));
            params.add(new SimpleParam("currency", currency));
            params.add(new SimpleParam("country_iso", countryIso));
        } catch (Exception e) {
            callback.onPayment(false);
            return;
        }

        final HttpRequestTask task = new HttpRequestTask();
        task.configure(url, params, new HttpCallback() {
            @Override
            public void onResponse(boolean success, String result) {
                try {
                    if (success && result != null) {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.optBoolean("success", false)) {
                            callback.onPayment(true);
                            return;
                        }
                    }
                } catch (Exception e) {
                }
                callback.onPayment(false);
            }
        });
        task.executeOnExecutor(NetworkThreadExecutor.getInstance(), new Long[0]);
    }

    /**
     * Registers or reuses a player tied to a Kakao user. The access token, client id and SDK
     * version go to the server only when no complete stored session exists.
     */
    public void registerKakao(String realm, String userId, String accessToken,
                              String clientId, String sdkVersion, final RegisterCallback callback) {
        // Reuse the stored credentials when this Kakao user is already registered
        String available_publicKey = getPref("SSAPI_PUBLIC_KEY", null);
        String available_privateKey = getPref("SSAPI_PRIVATE_KEY", null);
        String available_realm = getPref("SSAPI_REALM", null);
        String available_kakaoId = getPref("SSAPI_KAKAO_USERID", null);
        // All four stored values must be present. A device registered through plain register or
        // login has no Kakao user id stored, so it goes to the server here.
        if (available_publicKey != null && available_privateKey != null && available_realm != null && available_kakaoId != null) {
            this.publicKey = available_publicKey;
            this.privateKey = available_privateKey;
            this.realm = available_realm;
            this.playerName = getPref("SSAPI_PLAYER_INFO_NAME", null);
            Logger.debug(logTag, "Already registered. Call listener with local data, user_id=" + playerName);
            // newPlayer is false because the session came from storage and nothing was created.
            callback.onRegistered(true, false);
            return;
        }
        // Connectivity is checked only after the cache, so a stored session is returned even while
        // offline.
        if (!PatchManager.isNetworkConnected(this.application)) {
            callback.onRegistered(false, false);
            return;
        }

        // The device id is generated once and persisted. Later register, login and unregister
        // calls therefore all use the same value.
        String deviceId = getPref("SSAPI_DEVICE_ID", null);
        if (deviceId == null) {
            deviceId = UdidProvider.getUdid(this.application.getApplicationContext());
            putPref("SSAPI_DEVICE_ID", deviceId);
        }

        String url = "";
        List<RequestParam> params = null;
        try {
            url = String.format("%s/player/connect/kakao/register/", this.baseUrl);
            params = new ArrayList<RequestParam>();
            params.add(new SimpleParam("realm", realm));
            params.add(new SimpleParam("user_id", userId));
            params.add(new SimpleParam("access_token", accessToken));
            params.add(new SimpleParam("client_id", clientId));
            params.add(new SimpleParam("sdkver", sdkVersion));
        } catch (Exception e) {
        }

        final HttpRequestTask task = new HttpRequestTask();
        task.configure(url, params, new HttpCallback() {
            @Override
            public void onResponse(boolean success, String result) {
                if (success && result != null) {
                    // jsonObject stays null only when parsing fails. Fields missing from a valid
                    // reply become empty strings through optString and are still stored as the
                    // session.
                    JSONObject jsonObject = null;
                    boolean newUser = false;
                    try {
                        jsonObject = new JSONObject(result);
                        publicKey = jsonObject.optString("public_key");
                        privateKey = jsonObject.optString("private_key");
                        playerName = jsonObject.optString("name");
                        // The qualifier is needed because the method parameter realm shadows the
                        // field.
                        SSApi.this.realm = jsonObject.optString("realm");
                        newUser = jsonObject.optBoolean("new");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (jsonObject != null) {
                        putPref("SSAPI_PUBLIC_KEY", publicKey);
                        putPref("SSAPI_PRIVATE_KEY", privateKey);
                        putPref("SSAPI_REALM", SSApi.this.realm);
                        putPref("SSAPI_PLAYER_INFO_NAME", playerName);
                        // Storing the Kakao user id is what lets the next registerKakao call take
                        // the cached path.
                        putPref("SSAPI_KAKAO_USERID", userId);
                        callback.onRegistered(true, newUser);
                        return;
                    }
                }
                callback.onRegistered(false, false);
            }
        });
        task.executeOnExecutor(NetworkThreadExecutor.getInstance(), new Long[0]);
    }

    /**
     * Writes one meta value through set_meta, optionally with an operator applied by the server.
     * It asks the server to return the object stored under readKey in the same reply.
     */
    public void setMetaWithOperator(String metaKey, String metaValue, String tag, String readKey,
                                     String operator, MetaWithOperatorCallback callback) {
        if (!PatchManager.isNetworkConnected(this.application)) {
            callback.onMetaWithOperator(false, null, tag);
            return;
        }
        String url = "";
        List<RequestParam> params = null;
        try {
            url = String.format("%s/player/set_meta/", this.baseUrl);
            params = new ArrayList<RequestParam>();
            params.add(new SimpleParam("value", metaValue));
            params.add(new SimpleParam("private_key", this.privateKey));
            params.add(new SimpleParam("key", metaKey));
            // A tag made only of spaces counts as blank and is not sent.
            if (tag != null && tag.trim().length() > 0) {
                params.add(new SimpleParam("_tag", tag));
            }
            // Without a separate read key the written key is read back
            if (readKey == null || readKey.trim().length() <= 0) {
                readKey = metaKey;
            }
            if (operator != null && operator.trim().length() > 0) {
                params.add(new SimpleParam("operator", operator));
            }
            params.add(new SimpleParam("getkey", readKey));
        } catch (Exception e) {
            callback.onMetaWithOperator(false, null, tag);
            return;
        }

        // Copied to a final local because readKey was reassigned above, and the anonymous callback
        // can only capture an effectively final value.
        final String requestKey = readKey;
        final HttpRequestTask task = new HttpRequestTask();
        task.configure(url, params, new HttpCallback() {
            @Override
            public void onResponse(boolean success, String result) {
                if (success && result != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.optBoolean("success", false)) {
                            // getJSONObject throws when the key is absent or its value is not an
                            // object. That exception ends in the failure callback carrying the
                            // caller's tag.
                            JSONObject metaObject = jsonObject.getJSONObject(requestKey);
                            // The tag reported on success comes from the reply, or is empty when
                            // the reply has none. It is not taken from the caller's argument.
                            String resultTag = jsonObject.optString("_tag", "");
                            callback.onMetaWithOperator(true, metaObject.toString(), resultTag);
                            return;
                        }
                    } catch (Exception e) {
                    }
                }
                callback.onMetaWithOperator(false, null, tag);
            }
        });
        task.executeOnExecutor(NetworkThreadExecutor.getInstance(), new Long[0]);
    }

    /**
     * POSTs a meta lookup by Facebook user id. Success depends only on the body being a JSON
     * object, not on any success field, and the whole reply comes back as a string.
     */
    public void getFacebookMeta(String userId, String clientId,
                                    String metaKey, String tag, ConnectMetaCallback callback) {
        if (!PatchManager.isNetworkConnected(this.application)) {
            callback.onMetaResult(false, null, tag);
            return;
        }
        String url = "";
        List<RequestParam> params = null;
        try {
            url = String.format("%s/player/connect/facebook/meta/", this.baseUrl);
            params = new ArrayList<RequestParam>();
            params.add(new SimpleParam("key", metaKey));
            params.add(new SimpleParam("user_id", userId));
            params.add(new SimpleParam("client_id", clientId));
            if (tag != null && tag.trim().length() > 0) {
                params.add(new SimpleParam("_tag", tag));
            }
        } catch (Exception e) {
            callback.onMetaResult(false, null, tag);
            return;
        }

        final HttpRequestTask task = new HttpRequestTask();
        task.configure(url, params, new HttpCallback() {
            @Override
            public void onResponse(boolean success, String result) {
                if (success && result != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String resultTag = jsonObject.optString("_tag", "");
                        callback.onMetaResult(true, jsonObject.toString(), resultTag);
                        return;
                    } catch (Exception e) {
                    }
                }
                callback.onMetaResult(false, null, tag);
            }
        });
        task.executeOnExecutor(NetworkThreadExecutor.getInstance(), new Long[0]);
    }

    /**
     * Works like registerKakao but stores the Facebook user id, and sends no SDK version.
     */
    public void registerFacebook(String realm, String userId, String accessToken,
                                 String clientId, final RegisterCallback callback) {
        // Reuse the stored credentials when this Facebook user is already registered
        String available_publicKey = getPref("SSAPI_PUBLIC_KEY", null);
        String available_privateKey = getPref("SSAPI_PRIVATE_KEY", null);
        String available_realm = getPref("SSAPI_REALM", null);
        String available_fbId = getPref("SSAPI_FACEBOOK_USERID", null);
        // A stored Kakao id does not satisfy this check; only a stored Facebook id does.
        if (available_publicKey != null && available_privateKey != null && available_realm != null && available_fbId != null) {
            this.publicKey = available_publicKey;
            this.privateKey = available_privateKey;
            this.realm = available_realm;
            this.playerName = getPref("SSAPI_PLAYER_INFO_NAME", null);
            Logger.debug(logTag, "Already registered. Call listener with local data, user_id=" + playerName);
            callback.onRegistered(true, false);
            return;
        }
        if (!PatchManager.isNetworkConnected(this.application)) {
            Logger.debug(logTag, "network is not activated.");
            callback.onRegistered(false, false);
            return;
        }

        String deviceId = getPref("SSAPI_DEVICE_ID", null);
        if (deviceId == null) {
            deviceId = UdidProvider.getUdid(this.application.getApplicationContext());
            putPref("SSAPI_DEVICE_ID", deviceId);
        }
        Logger.debug(logTag, String.format("device id = %s", deviceId));

        String url = "";
        List<RequestParam> params = null;
        try {
            url = String.format("%s/player/connect/facebook/register/", this.baseUrl);
            params = new ArrayList<RequestParam>();
            params.add(new SimpleParam("realm", realm));
            params.add(new SimpleParam("user_id", userId));
            params.add(new SimpleParam("access_token", accessToken));
            params.add(new SimpleParam("client_id", clientId));
        } catch (Exception e) {

        }

        final HttpRequestTask task = new HttpRequestTask();
        task.configure(url, params, new HttpCallback() {
            @Override
            public void onResponse(boolean success, String result) {
                if (success && result != null) {
                    JSONObject jsonObject = null;
                    boolean newUser = false;
                    try {
                        jsonObject = new JSONObject(result);
                        publicKey = jsonObject.optString("public_key");
                        privateKey = jsonObject.optString("private_key");
                        playerName = jsonObject.optString("name");
                        SSApi.this.realm = jsonObject.optString("realm");
                        newUser = jsonObject.optBoolean("new");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (jsonObject != null) {
                        putPref("SSAPI_PUBLIC_KEY", publicKey);
                        putPref("SSAPI_PRIVATE_KEY", privateKey);
                        putPref("SSAPI_REALM", SSApi.this.realm);
                        putPref("SSAPI_PLAYER_INFO_NAME", playerName);
                        // Storing the Facebook user id is what lets the next registerFacebook call
                        // return the stored session.
                        putPref("SSAPI_FACEBOOK_USERID", userId);
                        callback.onRegistered(true, newUser);
                        return;
                    }
                }
                callback.onRegistered(false, false);
            }
        });
        task.executeOnExecutor(NetworkThreadExecutor.getInstance(), new Long[0]);
    }

    /**
     * Updates the name, email or password through set_info, signed with the private key. Only
     * non-null arguments are sent, and chPassword goes out as old_password.
     */
    public void setPlayerInfo(final String playerName, final String email, String password, String chPassword,
                               final SetPlayerInfoCallback callback) {
        if (!PatchManager.isNetworkConnected(this.application)) {
            callback.onInfoUpdated(false, "network error");
            return;
        }
        String url = String.format("%s/player/set_info/", this.baseUrl);
        List<RequestParam> params = new ArrayList<RequestParam>();
        params.add(new SimpleParam("private_key", this.privateKey));
        if (playerName != null) {
            params.add(new SimpleParam("name", playerName));
        }
        if (email != null) {
            params.add(new SimpleParam("email", email));
        }
        if (password != null) {
            params.add(new SimpleParam("password", password));
        }
        if (chPassword != null) {
            params.add(new SimpleParam("old_password", chPassword));
        }

        final HttpRequestTask task = new HttpRequestTask();
        task.configure(url, params, new HttpCallback() {
            @Override
            public void onResponse(boolean success, String result) {
                if (success && result != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.optBoolean("success", false)) {
                            // The local copies change only after the server confirms, and only for
                            // the fields that were supplied. The stored player name in preferences
                            // is not updated.
                            if (playerName != null) {
                                SSApi.this.playerName = playerName;
                            }
                            if (email != null) {
                                SSApi.this.email = email;
                            }
                            callback.onInfoUpdated(true, null);
                            return;
                        } else {
                            // A server message that is present and not JSON null is passed
                            // through. Otherwise the caller gets the generic text below.
                            if (!jsonObject.isNull("message")) {
                                callback.onInfoUpdated(false, jsonObject.getString("message"));
                                return;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                callback.onInfoUpdated(false, String.format("error"));
            }
        });
        task.executeOnExecutor(NetworkThreadExecutor.getInstance(), new Long[0]);
    }

    /**
     * Email login. It sends the realm, email, password and device id, and on success replaces both
     * the session and the stored keys, realm and name.
     */
    public void login(String realm,
                      String email, String password, final LoginCallback callback) {
        if (!PatchManager.isNetworkConnected(this.application)) {
            callback.onLogin(false);
            return;
        }

        String deviceId = getPref("SSAPI_DEVICE_ID", null);
        if (deviceId == null) {
            deviceId = UdidProvider.getUdid(this.application.getApplicationContext());
            putPref("SSAPI_DEVICE_ID", deviceId);
        }

        String url = "";
        List<RequestParam> params = null;
        try {
            url = String.format("%s/player/login/", this.baseUrl);
            params = new ArrayList<RequestParam>();
            params.add(new SimpleParam("realm", realm));
            params.add(new SimpleParam("email", email));
            params.add(new SimpleParam("password", password));
            params.add(new SimpleParam("device_id", deviceId));
        } catch (Exception e) {
            callback.onLogin(false);
            return;
        }

        final HttpRequestTask task = new HttpRequestTask();
        task.configure(url, params, new HttpCallback() {
            @Override
            public void onResponse(boolean success, String result) {
                if (success && result != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // optBoolean without a default returns false when the field is missing, so
                        // such a reply counts as a failure.
                        if (jsonObject.optBoolean("success")) {
                            publicKey = jsonObject.optString("public_key");
                            privateKey = jsonObject.optString("private_key");
                            SSApi.this.realm = jsonObject.optString("realm");
                            playerName = jsonObject.optString("name");

                            putPref("SSAPI_PUBLIC_KEY", publicKey);
                            putPref("SSAPI_PRIVATE_KEY", privateKey);
                            putPref("SSAPI_REALM", SSApi.this.realm);
                            putPref("SSAPI_PLAYER_INFO_NAME", playerName);
                            callback.onLogin(true);
                            return;
                        } else {
                            // The server's message is only logged; the caller just receives false.
                            Logger.error("SSAPI", jsonObject.optString("message"));
                        }
                    } catch (Exception e) {

                    }
                }
                callback.onLogin(false);
            }
        });
        task.executeOnExecutor(NetworkThreadExecutor.getInstance(), new Long[0]);
    }

    /**
     * POSTs a clear_meta request for one key, signed with the private key and carrying an optional
     * tag.
     */
    public void clearMeta(final String metaKey, String tag, final ClearMetaCallback callback) {
        if (!PatchManager.isNetworkConnected(this.application)) {
            callback.onMetaCleared(false, tag);
            return;
        }
        List<RequestParam> params = new ArrayList<RequestParam>();
        params.add(new SimpleParam("private_key", this.privateKey));
        params.add(new SimpleParam("key", metaKey));
        if (tag != null && tag.trim().length() > 0) {
            params.add(new SimpleParam("_tag", tag));
        }
        String url = String.format("%s/player/clear_meta/", this.baseUrl);

        final HttpRequestTask task = new HttpRequestTask();
        task.configure(url, params, new HttpCallback() {
            @Override
            public void onResponse(boolean success, String result) {
                callback.onMetaCleared(true, tag);
            }
        });
        task.executeOnExecutor(NetworkThreadExecutor.getInstance(), new Long[0]);
    }

    /**
     * Plain set_meta with no tag, operator or read-back. The callback receives only the reply's
     * success field.
     */
    public void setMeta(String metaKey, String metaValue, final SetMetaCallback callback) {
        if (!PatchManager.isNetworkConnected(this.application)) {
            callback.onMetaSet(false);
            return;
        }
        String url = "";
        List<RequestParam> params = null;
        try {
            url = String.format("%s/player/set_meta/", this.baseUrl);
            params = new ArrayList<RequestParam>();
            params.add(new SimpleParam("value", metaValue));
            params.add(new SimpleParam("private_key", this.privateKey));
            params.add(new SimpleParam("key", metaKey));
        } catch (Exception e) {
            callback.onMetaSet(false);
            return;
        }

        final HttpRequestTask task = new HttpRequestTask();
        task.configure(url, params, new HttpCallback() {
            @Override
            public void onResponse(boolean success, String result) {
                try {
                    if (success && result != null) {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.optBoolean("success", false)) {
                            callback.onMetaSet(true);
                            return;
                        }
                    }
                } catch (Exception e) {
                }
                callback.onMetaSet(false);
            }
        });
        task.executeOnExecutor(NetworkThreadExecutor.getInstance(), new Long[0]);
    }

    /**
     * GET with the public key and the encoded metaKey in the query. The raw body is returned
     * without being parsed.
     */
    public void getMeta(String metaKey, final GetMetaCallback callback) {
        if (!PatchManager.isNetworkConnected(this.application)) {
            callback.onMetaRead(false, null);
            return;
        }
        // Only metaKey is encoded. The base URL and public key are inserted as they are.
        String url = String.format("%s/player/get_meta?public_key=%s&key=%s",
                this.baseUrl, this.publicKey, Uri.encode(metaKey));

        final HttpRequestTask task = new HttpRequestTask();
        task.configure(url, null, new HttpCallback() {
            @Override
            public void onResponse(boolean success, String result) {
                if (success && result != null) {
                    callback.onMetaRead(true, result);
                    return;
                }
                callback.onMetaRead(false, null);
            }
        });
        task.executeOnExecutor(NetworkThreadExecutor.getInstance(), new Long[0]);
    }

    /**
     * Device registration. It needs only the realm and the device id, and reuses stored keys when
     * all three stored values are present.
     */
    public void register(String realm, final RegisterCallback callback) {
        // Reuse the stored credentials when the device is already registered
        String available_publicKey = getPref("SSAPI_PUBLIC_KEY", null);
        String available_privateKey = getPref("SSAPI_PRIVATE_KEY", null);
        String available_realm = getPref("SSAPI_REALM", null);
        // No user id is checked here, so any stored session is reused, including one from login or
        // a social register.
        if (available_publicKey != null && available_privateKey != null && available_realm != null) {
            this.publicKey = available_publicKey;
            this.privateKey = available_privateKey;
            this.realm = available_realm;
            this.playerName = getPref("SSAPI_PLAYER_INFO_NAME", null);
            Logger.debug(logTag, "Already registered. Call listener with local data, user_id=" + playerName);
            // The realm argument is not compared with the stored realm on this path.
            callback.onRegistered(true, false);
            return;
        }
        if (!PatchManager.isNetworkConnected(this.application)) {
            callback.onRegistered(false, false);
            return;
        }

        String deviceId = getPref("SSAPI_DEVICE_ID", null);
        if (deviceId == null) {
            deviceId = UdidProvider.getUdid(this.application.getApplicationContext());
            putPref("SSAPI_DEVICE_ID", deviceId);
        }

        String url = "";
        List<RequestParam> params = null;
        try {
            url = String.format("%s/player/register/", this.baseUrl);
            params = new ArrayList<RequestParam>();
            params.add(new SimpleParam("realm", realm));
            params.add(new SimpleParam("device_id", deviceId));
        } catch (Exception e) {
        }

        final HttpRequestTask task = new HttpRequestTask();
        task.configure(url, params, new HttpCallback() {
            @Override
            public void onResponse(boolean success, String result) {
                if (success && result != null) {
                    JSONObject jsonObject = null;
                    boolean newUser = false;
                    try {
                        jsonObject = new JSONObject(result);
                        publicKey = jsonObject.optString("public_key");
                        privateKey = jsonObject.optString("private_key");
                        playerName = jsonObject.optString("name");
                        SSApi.this.realm = jsonObject.optString("realm");
                        newUser = jsonObject.optBoolean("new");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (jsonObject != null) {
                        putPref("SSAPI_PUBLIC_KEY", publicKey);
                        putPref("SSAPI_PRIVATE_KEY", privateKey);
                        putPref("SSAPI_REALM", SSApi.this.realm);
                        putPref("SSAPI_PLAYER_INFO_NAME", playerName);
                        callback.onRegistered(true, newUser);
                        return;
                    }
                }
                callback.onRegistered(false, false);
            }
        });
        task.executeOnExecutor(NetworkThreadExecutor.getInstance(), new Long[0]);
    }

    /**
     * Unregisters this device and player. The request carries the private key and the device id,
     * creating and storing a device id first if none exists.
     */
    public void unregister(String realm, final UnregisterCallback callback) {
        if (!PatchManager.isNetworkConnected(this.application)) {
            callback.onUnregistered(false);
            return;
        }
        String url = "";
        List<RequestParam> params = null;
        try {
            url = String.format("%s/player/unregister/", this.baseUrl);
            // The device id lookup sits inside the try, so an error there reports false before any
            // request is made.
            String deviceId = getPref("SSAPI_DEVICE_ID", null);
            if (deviceId == null) {
                deviceId = UdidProvider.getUdid(this.application.getApplicationContext());
                putPref("SSAPI_DEVICE_ID", deviceId);
            }

            params = new ArrayList<RequestParam>();
            params.add(new SimpleParam("private_key", this.privateKey));
            params.add(new SimpleParam("device_id", deviceId));
        } catch (Exception e) {
            callback.onUnregistered(false);
            return;
        }

        final HttpRequestTask task = new HttpRequestTask();
        task.configure(url, params, new HttpCallback() {
            @Override
            public void onResponse(boolean success, String result) {
                // Only the HTTP status is checked, not the body. Writing null removes each stored
                // key, so the next register call goes to the server. The in-memory keys and any
                // stored social user ids are left as they are.
                if (success) {
                    putPref("SSAPI_PUBLIC_KEY", null);
                    putPref("SSAPI_PRIVATE_KEY", null);
                    putPref("SSAPI_REALM", null);
                    putPref("SSAPI_PLAYER_INFO_NAME", null);
                    callback.onUnregistered(true);
                } else {
                    callback.onUnregistered(false);
                }
            }
        });
        task.executeOnExecutor(NetworkThreadExecutor.getInstance(), new Long[0]);
    }

    /**
     * GETs the named counter and returns the raw reply. The name goes into the path without
     * encoding, as in incrementCounter.
     */
    public void getCounter(String counterName, final GetCounterCallback callback) {
        if (!PatchManager.isNetworkConnected(this.application)) {
            callback.onCounterRead(false, counterName, null);
            return;
        }
        String url = String.format("%s/counter/%s", this.baseUrl, counterName);

        final HttpRequestTask task = new HttpRequestTask();
        task.configure(url, null, new HttpCallback() {
            @Override
            public void onResponse(boolean success, String result) {
                if (success && result != null) {
                    callback.onCounterRead(true, counterName, result);
                    return;
                }
                callback.onCounterRead(false, counterName, null);
            }
        });
        task.executeOnExecutor(NetworkThreadExecutor.getInstance(), new Long[0]);
    }

    /**
     * Reads the profile for the current public key and refreshes the cached name and email from
     * it.
     */
    public void getPlayerInfo(final GetPlayerInfoCallback callback) {
        if (!PatchManager.isNetworkConnected(this.application)) {
            callback.onPlayerInfo(false, null);
            return;
        }
        String url = String.format("%s/player/get_info?public_key=%s", this.baseUrl, this.publicKey);

        final HttpRequestTask task = new HttpRequestTask();
        task.configure(url, null, new HttpCallback() {
            @Override
            public void onResponse(boolean success, String result) {
                if (success && result != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // optString returns empty strings for missing fields, so a reply without
                        // name or email blanks the cached values.
                        playerName = jsonObject.optString("name");
                        email = jsonObject.optString("email");
                        callback.onPlayerInfo(true, result);
                        return;
                    } catch (Exception e) {
                    }
                }
                callback.onPlayerInfo(false, null);
            }
        });
        task.executeOnExecutor(NetworkThreadExecutor.getInstance(), new Long[0]);
    }

    /**
     * Chooses the beta or normal host and resolves it the same way the constructor does. Requests
     * already configured keep their old URL.
     */
    public void setBetaMode(final boolean beta) {
        String url = "https://api.patchservice.example";
        if (beta == true) {
            url = "https://api-beta.patchservice.example";
        }
        this.baseUrl = ServerSetting.resolve(url);
    }

    /**
     * Lists events for the current player, realm and standard time offset, then filters them on
     * the client.
     */
    public void listEvents(boolean doIncludeParticipated, final ListEventsCallback callback) {
        if (!PatchManager.isNetworkConnected(this.application)) {
            callback.onEventsListed(false, null);
            return;
        }
        int tzOffset = TimeZone.getDefault().getRawOffset() / 1000;
        String tzOffsetString = String.format(Locale.US, "%+d",tzOffset);
        // all carries the literal text true or false.
        String url = String.format("%s/event/?public_key=%s&realm=%s&tz_offset=%s&all=%s",
                                        this.baseUrl, this.publicKey,
                                        this.realm, tzOffsetString, String.valueOf(doIncludeParticipated));

        final HttpRequestTask task = new HttpRequestTask();
        task.configure(url, null, new HttpCallback() {
            @Override
            public void onResponse(boolean success, String result) {
                if (success && result != null) {
                    try {
                        // The reply must be a top-level JSON array. An object reply throws and is
                        // reported as a failure.
                        JSONArray jsonArray = new JSONArray(result);
                        JSONArray filteredArray = new JSONArray();
                        // Keep repeatable events and those not applied yet
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            // Elements that are not objects give null and are skipped silently.
                            JSONObject event = jsonArray.optJSONObject(i);
                            if (event != null) {
                                boolean allowMultiple = event.optBoolean("allow_multiple", false);
                                int appliedCount = event.optInt("applied_count", 0);
                                // For example, an event with allow_multiple false and
                                // applied_count 2 is dropped, while one with applied_count 0 is
                                // kept whatever allow_multiple says.
                                if (allowMultiple == true || appliedCount == 0) {
                                    filteredArray.put(event);
                                }
                            }
                        }
                        // Unlike the other methods, the result here is a JSONArray object, not a
                        // string.
                        callback.onEventsListed(true, filteredArray);
                        return;
                    } catch (Exception e) {
                    }
                }
                callback.onEventsListed(false, null);
            }
        });
        task.executeOnExecutor(NetworkThreadExecutor.getInstance(), new Long[0]);
    }

    public String getPrivateKey() {
        // The in-memory key wins. The stored one is used only when the field is null, for example
        // before any register call in this process.
        String privKey = this.privateKey;
        if (privKey == null) {
            privKey = getPref("SSAPI_PRIVATE_KEY", null);
        }
        return privKey;
    }

    /**
     * Overwrites the key. A null value removes it, and unregister relies on that to clear the
     * stored session.
     */
    public void putPref(String key, String value) {
        if (application == null) {
            return;
        }
        SharedPreferences sharedPreferences = application.getSharedPreferences(prefsName, android.content.Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor != null) {
            editor.putString(key, value);
            editor.apply();
        }
    }

    /**
     * Kakao version of getFacebookMeta, with the same reply handling and tag rules.
     */
    public void getKakaoMeta(String userId, String clientId,
                                 String metaKey, String tag, ConnectMetaCallback callback) {
        if (!PatchManager.isNetworkConnected(this.application)) {
            callback.onMetaResult(false, null, tag);
            return;
        }
        String url = "";
        List<RequestParam> params = null;
        try {
            url = String.format("%s/player/connect/kakao/meta/", this.baseUrl);
            params = new ArrayList<RequestParam>();
            params.add(new SimpleParam("key", metaKey));
            params.add(new SimpleParam("user_id", userId));
            params.add(new SimpleParam("client_id", clientId));
            if (tag != null && tag.trim().length() > 0) {
                params.add(new SimpleParam("_tag", tag));
            }
        } catch (Exception e) {
            callback.onMetaResult(false, null, tag);
            return;
        }

        final HttpRequestTask task = new HttpRequestTask();
        task.configure(url, params, new HttpCallback() {
            @Override
            public void onResponse(boolean success, String result) {
                if (success && result != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String resultTag = jsonObject.optString("_tag", "");
                        callback.onMetaResult(true, jsonObject.toString(), resultTag);
                        return;
                    } catch (Exception e) {
                    }
                }
                callback.onMetaResult(false, null, tag);
            }
        });
        task.executeOnExecutor(NetworkThreadExecutor.getInstance(), new Long[0]);
    }

    public String getPublicKey() {
        // Same fallback order as getPrivateKey: memory first, then preferences, otherwise null.
        String pubKey = this.publicKey;
        if (pubKey == null) {
            pubKey = getPref("SSAPI_PUBLIC_KEY", null);
        }
        return pubKey;
    }

    /**
     * Forgets the session both in memory and in preferences, including both social user ids, so
     * every register variant goes to the server next time. The stored device id is kept.
     */
    public void clearSession() {
        this.publicKey = null;
        this.privateKey = null;
        this.playerName = null;
        this.email = null;
        this.realm = null;

        removePref("SSAPI_PUBLIC_KEY");
        removePref("SSAPI_PRIVATE_KEY");
        removePref("SSAPI_REALM");
        removePref("SSAPI_PLAYER_INFO_NAME");
        removePref("SSAPI_KAKAO_USERID");
        removePref("SSAPI_FACEBOOK_USERID");
    }

    /**
     * One form field for a POST body. HttpRequestTask reads only the name and value.
     */
    private interface RequestParam {
        String getName();
        String getValue();
    }

    /**
     * Fixed name and value pair. The value may be null, but the name may not.
     */
    private static class SimpleParam implements RequestParam {
        private String name = null;
        private String value = null;

        public SimpleParam(String name, String value) {
            // TextUtils.isEmpty rejects both a null name and an empty one.
            if (TextUtils.isEmpty(name))
                throw new IllegalArgumentException("Name must not be null");
            this.name = name;
            this.value = value;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getValue() {
            return value;
        }
    }

    /**
     * One-shot request task. configure must be called before executeOnExecutor, because
     * doInBackground reads url, params and callback without checking them.
     */
    class HttpRequestTask extends BackgroundTask<Long, Long, Long> {

        /**
         * null means a GET. A non-null list, even an empty one, makes the request a form POST.
         */
        private List<RequestParam> params = null;
        private String url = "";
        private HttpCallback callback = null;

        // Posts the params as a form when present, otherwise sends a plain GET
        @Override
        protected Long doInBackground(Long... p) {
            boolean answered = false;
            try {
                Request.Builder reqBuilder = new Request.Builder().url(url);
                if (params != null) {
                    FormBody.Builder reqBodyBuilder = new FormBody.Builder();
                    for (RequestParam param : params) {
                        reqBodyBuilder.add(param.getName(), param.getValue());
                    }
                    reqBuilder.post(reqBodyBuilder.build());
                }
                // execute blocks until the reply arrives. The callback is then invoked right here
                // inside doInBackground, not in any later step of the task.
                Response response = HttpClientProvider.getClient().newCall(reqBuilder.build()).execute();

                // A non-success status is closed and turned into an exception, so it reaches the same
                // failure path as a network error.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected HTTP response: " + response.code() + " " + response.message());
                } else {
                    // string() reads the whole body into memory and closes the response.
                    String body = response.body().string();
                    // A success callback that throws is only logged below, not answered again.
                    answered = true;
                    callback.onResponse(true, body);
                }
            } catch (Exception e) {
                // Any exception lands here: a network error, a non-2xx status or a failed body
                // read. It is logged with its message.
                Logger.debug("ssapi", String.format("httpRequest exception : %s", e.getMessage()));
                // The inner try stops an exception thrown by the failure callback from escaping
                // doInBackground.
                try {
                    if (!answered) {
                        callback.onResponse(false, null);
                    }
                } catch (Exception ee) {
                }
            }
            // The Long result carries nothing; outcomes reach the caller only through the
            // callback.
            return null;
        }

        /**
         * Stores the request parts for doInBackground. A task is configured once and executed once
         * by every caller in this class.
         */
        public void configure(String url, List<RequestParam> params, HttpCallback callback) {
            this.params = params;
            this.url = url;
            this.callback = callback;
        }
    }

}
