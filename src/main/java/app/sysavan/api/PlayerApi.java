package app.sysavan.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import okhttp3.FormBody;

import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.ServerSetting;
import kr.co.sysavan.sspatcher.SingleThreadExecutor;
import kr.co.sysavan.sspatcher.UdidProvider;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Player API 기능을 사용하기 위한 클래스로서 {@link ApiFacade}가 초기화된 이후에 사용할 수 있다. <br>
 * {@link #getInstance(String)} 메소드를 사용하여 {@link PlayerApi} 인스턴스를 얻을 수 있다.<br>
 * <p>
 * Public Key와 Private Key를 자동으로 저장해서 자동 로그인 기능을 지원한다.
 * </p>
 */
public class PlayerApi {
    public static final String BASE_URL = "https://player.api.example";
    public static final String TEST_BASE_URL = "https://player-test.api.example";
    static final private String LOG_TAG = "sssapi_player";
    static final private int PREF_VERSION = 1;

    final private String realm;
    private String publicKey = null;
    private String privateKey = null;
    private String playerName = null;
    private String email = null;
    private String baseUrl = null;

    ThreadPoolExecutor executor;

    private static Context appContext = null;
    private static ConcurrentHashMap<String, PlayerApi> instances = new ConcurrentHashMap<>();
    static private String xiaomiSessionId = null;
    /**
     * Player API를 초기화한다. 처음 호출될 때에만 동작한다.
     */
    public static synchronized void init(Context context) {
        // Later calls with another context are ignored, so appContext always stays the first
        // application context.
        if (appContext != null) {
            return;
        }
        appContext = context.getApplicationContext();

        ApiFacade.init(appContext);

        // The stored version only moves forward. A lower stored version is raised to PREF_VERSION,
        // and a higher one is left as it is.
        int pref_version = ApiFacade.getVersion("player");
        if (pref_version < PREF_VERSION) {
            ApiFacade.saveVersion("player", PREF_VERSION);
        }
    }

    /**
     * realm에 해당하는 Player API의 인스턴스를 얻는다. realm이 비어 있는 경우에는 null이 반환된다.
     * 반환된 Player API 인스턴스는 같은 realm에 대해 재사용된다.
     *
     * @param realm : 게임명
     * @return Player API 인스턴스
     */
    public synchronized static PlayerApi getInstance(String realm) {
        // Realms are compared after trimming and lowercasing with Locale.US, so " Game" and "game"
        // share one instance and one preference file. Locale.US keeps the result the same on
        // devices using a Turkish locale, where lowercase 'I' would otherwise differ.
        realm = normalizeRealm(realm);
        // Null, empty and whitespace-only realms all return null here, which is why the realm
        // checks in the instance methods should never fail for an instance obtained this way.
        if (TextUtils.isEmpty(realm))
            return null;

        PlayerApi ret = instances.get(realm);
        if (ret != null)
            return ret;

        // The method is synchronized, so two threads asking for the same new realm cannot create
        // two instances. The concurrent map only makes reads outside this method safe.
        ret = new PlayerApi(realm);
        instances.put(realm, ret);

        return ret;
    }

    private static String normalizeRealm(String realm) {
        if (realm == null)
            return null;
        return realm.trim().toLowerCase(Locale.US);
    }

    /**
     * Each realm has its own preference file, "SSApiPlayerPref_" plus the normalized realm, for
     * example "SSApiPlayerPref_mygame". This needs init() to have run first, or appContext is null
     * here.
     */
    private SharedPreferences getPrefs() {
        if (TextUtils.isEmpty(realm))
            throw new IllegalStateException("Developer bug");

        String prefName = "SSApiPlayerPref_"+ realm;
        return appContext.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    private PlayerApi(String realm) {
        this.realm = realm;
        baseUrl = ServerSetting.resolve(BASE_URL);

        // In debug builds each realm gets its own single-thread executor, so its requests run
        // strictly in order. Otherwise all instances share ApiFacade.executor.
        if (ApiFacade.isDebug) {
            setExecutor(new SingleThreadExecutor("sssapi_player_" + this.realm));
        } else {
            setExecutor(ApiFacade.executor);
        }
    }

    private String getPref(String key, String defaultValue) {
        SharedPreferences prefs = getPrefs();
        if (prefs == null)
            return defaultValue;

        return prefs.getString(key, defaultValue);
    }

    private void putPref(String key, String value) {
        // Writes are silently skipped before init(), but reads in getPref() go through getPrefs()
        // without this guard.
        if (appContext == null)
            return;
        SharedPreferences prefs = getPrefs();
        if (prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;
        editor.putString(key, value);
        // apply() writes asynchronously. A read right after in the same process still sees the new
        // value, because the in-memory map updates at once.
        editor.apply();
    }

    private void removePref(String key) {
        if (appContext == null)
            return;
        SharedPreferences prefs = getPrefs();
        if (prefs == null)
            return;

        // Skipping absent keys avoids an empty editor commit.
        if (!prefs.contains(key))
            return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;
        editor.remove(key);
        editor.apply();
    }


    /**
     * 게임이 구동되는 계정 이름
     *
     * @return 서버에 등록된 계정 이름, 로그인 또는 자동 로그인되지 않은 경우 null
     */
    public synchronized String getPlayerName() {
        // The in-memory name wins once set. Until then the stored name is returned, so this works
        // after a restart without a new register call.
        if (playerName == null)
            return getPref("SSAPI_PLAYER_INFO_NAME", null);
        return playerName;
    }

    /**
     * 서버에서 사용자의 현재 정보를 가져옵니다.
     *
     * @param callback 현재 정보가 반환되면 호출됨
     */
    public void getInfo(final UserInfoCallback callback) {
        String url = String.format("%s/get_info?public_key=%s", baseUrl, publicKey);
        // A null body makes this a GET request. The public key goes into the query string as it
        // is, so before register() or login() has run this sends "null", because the field is read
        // directly and not through getPublicKey().
        ApiFacade.request(appContext, url, null, new HttpTask.HttpCallback() {
            @Override
            public void onResponse(boolean success, String result) {
                if (success && result != null) {
                    try {
                        JsonValue retValue = JsonValue.fromRaw(result);
                        JSONObject retObj = retValue.asJsonObject();

                        // optString returns "" for a missing field, so after a successful getInfo
                        // the name and email are never null, even when the server leaves them out.
                        playerName = retObj.optString("name");
                        email = retObj.optString("email");

                        callback.onResult(true, retValue);
                        return;
                    } catch (Exception e) {
                        Logger.e(LOG_TAG, "", e);
                    }
                }
                callback.onResult(false, null);
            }
        }).executeOnExecutor(executor);
    }

    /**
     * 자동 로그인 계정이 없는 경우에는 디바이스의 고유번호를 이용하여 서버에 자동 로그인 계정을 요청한다.
     * <p>
     * 디바이스에 저장된 자동 로그인 계정이 있으면 서버에 요청하지 않고 저장된 정보를 사용한다.
     * </p>
     *
     * <p>
     * 자동 로그인 POST : {서버주소}/register/
     * </p>
     *
     * @param callback 서버 응답 확인을 위한 callback
     */
    public void register(final RegisterCallback callback) {
        String last_publicKey = getPref("SSAPI_PUBLIC_KEY", null);
        String last_privateKey = getPref("SSAPI_PRIVATE_KEY", null);
        // Only the two keys are checked. A stored player name may be null, and the callback still
        // reports success with isNew false, because no request is made.
        if (last_publicKey != null && last_privateKey != null) {
            publicKey = last_publicKey;
            privateKey = last_privateKey;
            playerName = getPref("SSAPI_PLAYER_INFO_NAME", null);

            Logger.d(LOG_TAG, "Already registered. Call listener with local data, user_id=" + playerName);
            callback.onResult(true, false);
            return;
        }

        // The device id is generated once per realm preference file and then reused, so register,
        // login and the connect calls all send the same id until the app data is cleared.
        String device_id = getPref("SSAPI_DEVICE_ID", null);
        if (device_id == null) {
            device_id = UdidProvider.getUdid(appContext);
            putPref("SSAPI_DEVICE_ID", device_id);
        }

        String url = String.format("%s/register/", baseUrl);

        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("realm", realm);
        formBuilder.add("device_id", device_id);

        ApiFacade.request(appContext, url, formBuilder.build(), new HttpTask.HttpCallback() {
            @Override
            public void onResponse(boolean success, String result) {
                JSONObject obj = null;
                boolean newAccount = false;
                if (success && result != null) {
                    try {
                        obj = new JSONObject(result);
                        publicKey = obj.optString("public_key");
                        privateKey = obj.optString("private_key");
                        playerName = obj.optString("name");
                        String remoteRealm = obj.optString("realm");
                        // A realm mismatch is only logged. The keys are still accepted and stored
                        // under the local realm, so the preference file name and the SSAPI_REALM
                        // value always match this instance's realm.
                        if (!realm.equals(remoteRealm)) {
                            Log.e(LOG_TAG, "Realm is different [" + realm + "] != [" + remoteRealm + "]");
                        }
                        newAccount = obj.optBoolean("new");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        obj = null;
                    }
                }

                // A null obj marks any failure: transport error, null body or invalid JSON. An
                // object without "public_key" or "private_key" still passes, and optString then
                // stores empty strings, not null. An empty string counts as a stored key in the
                // register() shortcut.
                if (obj != null) {
                    putPref("SSAPI_PUBLIC_KEY", publicKey);
                    putPref("SSAPI_PRIVATE_KEY", privateKey);
                    putPref("SSAPI_REALM", realm);
                    putPref("SSAPI_PLAYER_INFO_NAME", playerName);

                    callback.onResult(true, newAccount);
                } else {
                    callback.onResult(false, false);
                }
            }
        }).executeOnExecutor(executor);
    }

    /**
     * 서버에 디바이스 고유 번호 삭제를 요청하고, 성공하면 디바이스에 저장된 자동 로그인 정보를 초기화한다.
     * 이후 {@link #register(RegisterCallback)} 호출을 통해 새로 생성될 수 있다.
     * <p>
     * 디바이스 고유 번호 삭제 POST : {서버주소}/unregister/
     * </p>
     *
     * @param callback 자동 로그인 정보 삭제에 대한 응답 callback
     */
    public void unregister(final UnregisterCallback callback) {
        String url = String.format("%s/unregister/", baseUrl);

        String device_id = getPref("SSAPI_DEVICE_ID", null);
        if (device_id == null) {
            device_id = UdidProvider.getUdid(appContext);
            putPref("SSAPI_DEVICE_ID", device_id);
        }

        FormBody.Builder formBuilder = new FormBody.Builder();
        // This uses the in-memory private key, which is null until a register, connect or login
        // call has run in this process, even if a key is stored.
        formBuilder.add("private_key", privateKey);
        formBuilder.add("device_id", device_id);

        ApiFacade.request(appContext, url, formBuilder.build(), new HttpTask.HttpCallback() {
            @Override
            public void onResponse(boolean success, String result) {
                // Only the transport success flag is checked here, not the body. The stored keys
                // are overwritten with null through putPref rather than removed, and the in-memory
                // keys and the stored device id stay as they are.
                if (success) {
                    putPref("SSAPI_PUBLIC_KEY", null);
                    putPref("SSAPI_PRIVATE_KEY", null);
                    putPref("SSAPI_REALM", null);
                    putPref("SSAPI_PLAYER_INFO_NAME", null);
                    callback.onResult(true);
                } else {
                    callback.onResult(false);
                }
            }
        }).executeOnExecutor(executor);
    }

    /**
     * This is not synchronized and changes only later requests. Those already formatted keep their
     * URL.
     */
    public void setBaseUrl(String newBaseUrl) {
        baseUrl = newBaseUrl;
    }

    /**
     * 카카오 계정 정보를 서버에 등록하여 연동한다.
     * <p>
     * 디바이스에 저장된 카카오 연동 계정이 있으면 서버에 요청하지 않고 저장된 정보를 사용한다. <br>
     * 연동 정보 설정 POST : {서버주소}/connect/kakao/register/
     * </p>
     *
     * @param user_id      로그인하고 있는 계정 정보
     * @param access_token 서버에게 요청하기 위해 필요한 계정 접근 토큰
     * @param client_id    authentication id를 관리하는 곳에서 부여한 client id
     * @param sdkver       authentication sdk version 정보
     * @param callback     저장 결과
     */
    public void connectKakao(String user_id, String access_token, String client_id, String sdkver, final RegisterCallback callback) {
        String last_publicKey = getPref("SSAPI_PUBLIC_KEY", null);
        String last_privateKey = getPref("SSAPI_PRIVATE_KEY", null);
        String last_userId = getPref("SSAPI_KAKAO_USERID", null);
        // The shortcut needs all three values. A device that holds keys from register() or login()
        // but no Kakao user id still sends the link request, and a success overwrites the stored
        // keys with the ones the server returns.
        if (last_publicKey != null && last_privateKey != null && last_userId != null) {
            publicKey = last_publicKey;
            privateKey = last_privateKey;
            playerName = getPref("SSAPI_PLAYER_INFO_NAME", null);
            Logger.d(LOG_TAG, "Already registered. Call listener with local data, user_id=" + playerName);

            callback.onResult(true, false);
            return;
        }

        String device_id = getPref("SSAPI_DEVICE_ID", null);
        if (device_id == null) {
            device_id = UdidProvider.getUdid(appContext);
            putPref("SSAPI_DEVICE_ID", device_id);
        }

        String url = String.format("%s/connect/kakao/register/", baseUrl);

        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("realm", realm);
        formBuilder.add("user_id", user_id);
        formBuilder.add("access_token", access_token);
        formBuilder.add("client_id", client_id);
        formBuilder.add("sdkver", sdkver);
        ApiFacade.request(appContext, url, formBuilder.build(), new HttpTask.HttpCallback() {
            @Override
            public void onResponse(boolean success, String result) {
                JSONObject obj = null;
                boolean newAccount = false;
                if (success && result != null) {
                    try {
                        obj = new JSONObject(result);
                        publicKey = obj.optString("public_key");
                        privateKey = obj.optString("private_key");
                        playerName = obj.optString("name");
                        String remoteRealm = obj.optString("realm");
                        if (!realm.equals(remoteRealm)) {
                            Log.e(LOG_TAG, "Realm is different [" + realm + "] != [" + remoteRealm + "]");
                        }
                        newAccount = obj.optBoolean("new");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        obj = null;
                    }
                }

                if (obj != null) {
                    putPref("SSAPI_PUBLIC_KEY", publicKey);
                    putPref("SSAPI_PRIVATE_KEY", privateKey);
                    putPref("SSAPI_REALM", realm);
                    putPref("SSAPI_PLAYER_INFO_NAME", playerName);
                    putPref("SSAPI_KAKAO_USERID", user_id);
                    callback.onResult(true, newAccount);
                } else {
                    callback.onResult(false, false);
                }
            }
        }).executeOnExecutor(executor);
    }

    /**
     * 페이스북 계정 정보를 서버에 등록하여 연동한다.
     * <p>
     * 디바이스에 저장된 페이스북 연동 계정이 있으면 서버에 요청하지 않고 저장된 정보를 사용한다. <br>
     * 연동 정보 설정 POST : {서버주소}/connect/facebook/register/
     * </p>
     *
     * @param user_id      로그인하고 있는 계정 정보
     * @param access_token 서버에게 요청하기 위해 필요한 계정 접근 토큰
     * @param client_id    authentication id를 관리하는 곳에서 부여한 client id
     * @param callback     저장 결과
     */
    public synchronized void connectFacebook(final String user_id, String access_token, String client_id, final RegisterCallback callback) {
        // This cannot fail for instances made by getInstance(), which rejects empty realms, but it
        // guards the preference file name.
        if (TextUtils.isEmpty(realm))
            throw new IllegalStateException("Realm is empty");

        String last_publicKey = getPref("SSAPI_PUBLIC_KEY", null);
        String last_privateKey = getPref("SSAPI_PRIVATE_KEY", null);
        String last_userId = getPref("SSAPI_FACEBOOK_USERID", null);
        if (last_publicKey != null && last_privateKey != null && last_userId != null) {
            publicKey = last_publicKey;
            privateKey = last_privateKey;
            playerName = getPref("SSAPI_PLAYER_INFO_NAME", null);
            Logger.d(LOG_TAG, "Already registered. Call listener with local data, user_id=" + playerName);
            callback.onResult(true, false);
            return;
        }

        String device_id = getPref("SSAPI_DEVICE_ID", null);
        if (device_id == null) {
            device_id = UdidProvider.getUdid(appContext);
            putPref("SSAPI_DEVICE_ID", device_id);
        }
        Logger.d(LOG_TAG, String.format("device id = %s", device_id));

        String url = String.format("%s/connect/facebook/register/", baseUrl);

        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("realm", realm);
        formBuilder.add("user_id", user_id);
        formBuilder.add("access_token", access_token);
        formBuilder.add("client_id", client_id);
        ApiFacade.request(appContext, url, formBuilder.build(), new HttpTask.HttpCallback() {
            @Override
            public void onResponse(boolean success, String result) {
                JSONObject obj = null;
                boolean newAccount = false;
                if (success && result != null) {
                    try {
                        obj = new JSONObject(result);
                        publicKey = obj.optString("public_key");
                        privateKey = obj.optString("private_key");
                        playerName = obj.optString("name");
                        String remoteRealm = obj.optString("realm");
                        if (!realm.equals(remoteRealm)) {
                            Log.e(LOG_TAG, "Realm is different [" + realm + "] != [" + remoteRealm + "]");
                        }
                        newAccount = obj.optBoolean("new");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        obj = null;
                    }
                }

                if (obj != null) {
                    putPref("SSAPI_PUBLIC_KEY", publicKey);
                    putPref("SSAPI_PRIVATE_KEY", privateKey);
                    putPref("SSAPI_REALM", realm);
                    putPref("SSAPI_PLAYER_INFO_NAME", playerName);
                    // The Facebook user id is stored only after the server accepts the link. It is
                    // what lets the next call skip the request.
                    putPref("SSAPI_FACEBOOK_USERID", user_id);

                    callback.onResult(true, newAccount);
                } else {
                    callback.onResult(false, false);
                }
            }
        }).executeOnExecutor(executor);
    }

    /**
     * 사용자 개인 단위의 key-value를 서버에 저장한다.
     * <p>
     * 예를 들어 "level" 키의 값이 999인 데이터를 서버에 저장할 수 있다. 저장된 데이터는 {@link #getMeta(String, MetaCallback)}를 이용하여 불러올 수 있다.
     * </p>
     *
     * @param key      저장할 데이터의 key
     * @param value    저장할 데이터
     * @param callback 저장 결과
     */
    public void setMeta(final String key, JsonValue value, final SetMetaCallback callback) {
        String url = String.format("%s/set_meta/", baseUrl);

        FormBody.Builder formBuilder = new FormBody.Builder();
        // Errors while building the form, for example a null value, are reported through the
        // callback, which then runs synchronously on the caller's thread. In every other case the
        // callback runs only after the request finishes.
        try {
            formBuilder.add("value", value.getJson());
            formBuilder.add("private_key", privateKey);
            formBuilder.add("key", key);
        } catch (Exception e) {
            callback.onResult(false);
            return;
        }

        ApiFacade.request(appContext, url, formBuilder.build(), new HttpTask.HttpCallback() {
            @Override
            public void onResponse(boolean success, String result) {
                try {
                    if (success && result != null) {
                        JSONObject resultObj = new JSONObject(result);
                        // A 2xx response is not enough: the body must carry "success": true. A
                        // missing field or unparsable JSON counts as failure.
                        boolean apiSuccess = resultObj.optBoolean("success", false);
                        if (apiSuccess) {
                            callback.onResult(true);
                            return;
                        }
                    }
                } catch (Exception ignore) {
                }
                callback.onResult(false);
            }
        }).executeOnExecutor(executor);
    }

    /**
     * tag가 포함된 사용자 개인 단위의 key-value를 sssapi server에 저장한다.
     * <p>
     * 예를 들어 "level" 키의 값이 999인 데이터를 서버에 저장할 수 있다. 저장된 데이터는 {@link #getMeta(String, MetaCallback)}를 이용하여 불러올 수 있다.
     * </p>
     *
     * @param key      저장할 데이터의 key
     * @param value    저장할 데이터
     * @param tag      저장할 meta에 설정할 tag
     * @param getKey   저장 후 응답받을 meta data의 key, 비어 있으면 key를 사용한다
     * @param operator 저장할 meta data에 수행할 operator
     * @param callback 저장 결과
     */
    public void setMetaWithTag(final String key, JsonValue value, final String tag, String getKey, String operator, final SetMetaTagCallback callback) {
        String url = String.format("%s/set_meta/", baseUrl);

        FormBody.Builder formBuilder = new FormBody.Builder();
        try {
            formBuilder.add("value", value.getJson());
            formBuilder.add("private_key", privateKey);
            formBuilder.add("key", key);
            // A blank tag is left out of the form entirely rather than sent as an empty "_tag".
            if (tag != null && tag.trim().length() > 0) {
                formBuilder.add("_tag", tag);
            }

            // An empty or blank getKey falls back to key, so "getkey" is always sent, even when
            // the caller passes null.
            if (getKey == null || getKey.trim().length() <= 0) {
                getKey = key;
            }
            if (operator != null && operator.trim().length() > 0) {
                formBuilder.add("operator",operator);
            }
            formBuilder.add("getkey",getKey);
        } catch (Exception e) {
            callback.onResult(false, null, tag);
            return;
        }

        final String finalGetKey = getKey;
        ApiFacade.request(appContext, url, formBuilder.build(), new HttpTask.HttpCallback() {
            @Override
            public void onResponse(boolean success, String result) {
                if (success && result != null) {
                    try {
                        JSONObject resultObj = new JSONObject(result);
                        boolean apiSuccess = resultObj.optBoolean("success", false);
                        if (apiSuccess) {
                            String tag = resultObj.optString("_tag", "");
                            // The value passed back is the response's field named finalGetKey; a
                            // missing one fails the call. "_tag" defaults to "" when absent.
                            Object saved = resultObj.get(finalGetKey);
                            callback.onResult(true, saved instanceof String ? JsonValue.fromString((String) saved)
                                    : JsonValue.fromRaw(String.valueOf(saved)), tag);
                            return;
                        }
                    } catch (Exception e) {
                        Logger.e(LOG_TAG, "", e);
                    }
                }
                // On failure the caller gets back the tag it sent, which may be null. On success
                // it gets the server's tag, which is never null.
                callback.onResult(false, null, tag);
            }
        }).executeOnExecutor(executor);
    }

    /**
     * 서버에서 사용자의 key-value를 가져온다.
     *
     * @param key      서버에서 가져올 데이터의 key
     * @param callback key에 대한 응답 값
     */
    public void getMeta(final String key, final MetaCallback callback) {
        // key is encoded for the query. publicKey is read from the field, so it holds a value only
        // after a register, connect or login call in this process.
        String url = String.format("%s/get_meta?public_key=%s&key=%s", baseUrl, publicKey, Uri.encode(key));
        ApiFacade.request(appContext, url, null, new HttpTask.HttpCallback() {
            @Override
            public void onResponse(boolean success, String result) {
                if (success && result != null) {
                    try {
                        JsonValue json = JsonValue.fromRaw(result);
                        callback.onResult(true, json);
                        return;
                    } catch (Exception e) {
                        Logger.e(LOG_TAG, "", e);
                    }
                }
                callback.onResult(false, null);
            }
        }).executeOnExecutor(executor);
    }

    /**
     * 사용자 개인 단위의 key-value를 서버에서 삭제하도록 요청한다.
     * 응답 결과와 관계없이 callback에는 true가 전달된다.
     *
     * @param key      삭제할 데이터의 key
     * @param tag      삭제할 meta의 tag
     * @param callback 요청 결과
     */
    public void clearMeta(final String key, final String tag, final ClearMetaCallback callback) {
        String url = String.format("%s/clear_meta/", baseUrl);

        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("private_key", privateKey);
        formBuilder.add("key", key);
        if (tag != null && tag.trim().length() > 0) {
            formBuilder.add("_tag", tag);
        }

        ApiFacade.request(appContext, url, formBuilder.build(), new HttpTask.HttpCallback() {
            @Override
            public void onResponse(boolean success, String result) {
                // The callback always reports true, whatever the transport result or response
                // body, as the method's contract states.
                callback.onResult(true, tag);
            }
        }).executeOnExecutor(executor);
    }

    /**
     * ID와 비밀번호를 가지고 로그인을 시도한다.
     * <p>
     * 서버에 저장된 사용자 계정과 로그인을 시도한다. 성공하면 계정 정보를 디바이스에 저장하고 성공 정보가 callback에게 전달된다.
     * </p>
     *
     * @param id       서버에 등록된 사용자 ID
     * @param password 서버에 등록된 사용자 비밀번호
     * @param callback 로그인 여부를 알려줄 callback
     */
    public void login(final String id, String password, final LoginCallback callback) {
        String url = String.format("%s/login/", baseUrl);

        String device_id = getPref("SSAPI_DEVICE_ID", null);
        if (device_id == null) {
            device_id = UdidProvider.getUdid(appContext);
            putPref("SSAPI_DEVICE_ID", device_id);
        }

        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("realm", realm);
        formBuilder.add("email", id);
        formBuilder.add("password", password);
        formBuilder.add("device_id", device_id);

        ApiFacade.request(appContext, url, formBuilder.build(), new HttpTask.HttpCallback() {
            @Override
            public void onResponse(boolean success, String result) {
                if (success && result != null) {
                    try {
                        JSONObject obj = new JSONObject(result);
                        // Here success is read from the body, so a server refusal is logged with
                        // its message and reported as false, and the stored credentials are left
                        // untouched.
                        if (obj.optBoolean("success")) {
                            publicKey = obj.optString("public_key");
                            privateKey = obj.optString("private_key");
                            String remoteRealm = obj.optString("realm");
                            if (!realm.equals(remoteRealm)) {
                                Log.e(LOG_TAG, "Realm is different [" + realm + "] != [" + remoteRealm + "]");
                            }
                            playerName = obj.optString("name");

                            putPref("SSAPI_PUBLIC_KEY", publicKey);
                            putPref("SSAPI_PRIVATE_KEY", privateKey);
                            putPref("SSAPI_REALM", realm);
                            putPref("SSAPI_PLAYER_INFO_NAME", playerName);

                            callback.onResult(true);
                            return;
                        } else {
                            Logger.e("SSAPI", obj.optString("message"));
                        }
                    } catch (Exception ignore) {
                    }
                }
                callback.onResult(false);
            }
        }).executeOnExecutor(executor);
    }

    /**
     * 사용자의 정보를 수정한다.
     *
     * @param name         사용자 이름
     * @param email        사용자 이메일
     * @param new_password 새로운 비밀번호
     * @param old_password 기존 비밀번호
     * @param callback     설정 여부를 알려줄 callback
     */
    public void setInfo(final String name, final String email, String new_password, String old_password, final InfoCallback callback) {
        final String url = String.format("%s/set_info/", baseUrl);

        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("private_key", privateKey);
        if (name != null) {
            formBuilder.add("name", name);
        }
        if (email != null) {
            formBuilder.add("email", email);
        }
        if (new_password != null) {
            formBuilder.add("password", new_password);
        }
        if (old_password != null) {
            formBuilder.add("old_password", old_password);
        }

        ApiFacade.request(appContext, url, formBuilder.build(), new HttpTask.HttpCallback() {
            @Override
            public void onResponse(boolean success, String result) {
                if (success && result != null) {
                    try {
                        JSONObject obj = new JSONObject(result);
                        // The local name and email are updated only after the server confirms, so
                        // a failed call never changes cached values. A null argument leaves the
                        // matching field as it is, because it was also left out of the form.
                        if (obj.optBoolean("success", false)) {
                            if (name != null) {
                                playerName = name;
                            }
                            if (email != null) {
                                PlayerApi.this.email = email;
                            }
                            callback.onResult(true, null);
                            return;
                        } else if (!obj.isNull("message")) {
                            String msg = obj.getString("message");
                            callback.onResult(false, msg);
                            return;
                        }
                    } catch (Exception ignore) {
                    }
                }
                callback.onResult(false, String.format("error"));
            }
        }).executeOnExecutor(executor);
    }

    /**
     * 서버에 카카오톡을 통하여 결제를 하였다는 기록을 저장한다.
     *
     * @param id          Kakao 계정 ID
     * @param client_id   authentication id를 관리하는 곳에서 부여한 client id
     * @param platform    구매한 cash 정보
     * @param os          구매한 os 정보
     * @param price       구매에 사용한 금액
     * @param currency    구매에 사용한 화폐
     * @param countryIso  사용자 국적
     * @param callback    true인 경우 결제 정보가 성공적으로 서버에 저장되었다.
     */
    public void connectKakaoPayment(String id, String client_id, String platform, String os, String price, String currency, String countryIso, final PaymentCallback callback) {
        final String url = String.format("%s/connect/kakao/payment/", baseUrl);

        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("user_id", id);
        formBuilder.add("client_id", client_id);
        formBuilder.add("platform", platform);
        formBuilder.add("os", os);
        formBuilder.add("price", price);
        formBuilder.add("currency", currency);
        formBuilder.add("country_iso", countryIso);

        ApiFacade.request(appContext, url, formBuilder.build(), new HttpTask.HttpCallback() {
            @Override
            public void onResponse(boolean success, String result) {
                try {
                    if (success && result != null) {
                        JSONObject obj = new JSONObject(result);
                        // The result is true only when the body explicitly says success.
                        if (obj.optBoolean("success", false)) {
                            callback.onResult(true);
                            return;
                        }
                    }
                } catch (Exception ignore) {
                }
                callback.onResult(false);
            }
        }).executeOnExecutor(executor);
    }

    /**
     * This is package-private, so other classes in the package can swap the executor. Requests
     * already submitted keep running on the old one.
     */
    synchronized void setExecutor(ThreadPoolExecutor executor) {
        this.executor = executor;
    }

    /**
     * The stored key is used until a call sets the field. The getter does not copy it into the
     * field.
     */
    public synchronized String getPrivateKey() {
        if (privateKey == null) {
            return getPref("SSAPI_PRIVATE_KEY", null);
        }
        return privateKey;
    }

    /**
     * Xiaomi 계정 정보를 서버에 등록하여 연동한다.
     *
     * @param appId            Xiaomi appId
     * @param userUid          Xiaomi userUid
     * @param sessionString    Xiaomi session string
     * @param callback         저장 결과
     */
    public synchronized void connectXiaomi(String appId, String userUid, String sessionString, final RegisterCallback callback) {
        if (TextUtils.isEmpty(realm))
            throw new IllegalStateException("Realm is empty");
        String last_publicKey = getPref("SSAPI_PUBLIC_KEY", null);
        String last_privateKey = getPref("SSAPI_PRIVATE_KEY", null);
        // The shortcut here depends on the static xiaomiSessionId, not on a stored preference, so
        // it is empty after every process start and the first connectXiaomi call in each process
        // always goes to the server. Because the field is static, one successful link in any realm
        // lets every realm skip the request while it still holds both keys.
        if (last_publicKey != null && last_privateKey != null && !TextUtils.isEmpty(xiaomiSessionId)) {
            publicKey = last_publicKey;
            privateKey = last_privateKey;
            playerName = getPref("SSAPI_PLAYER_INFO_NAME", null);
            Logger.d(LOG_TAG, "Already registered. Call listener with local data, user_id=" + playerName);
            callback.onResult(true, false);
            return;
        }
        String device_id = getPref("SSAPI_DEVICE_ID", null);
        if (device_id == null) {
            device_id = UdidProvider.getUdid(appContext);
            putPref("SSAPI_DEVICE_ID", device_id);
        }
        Logger.d(LOG_TAG, String.format("device id = %s", device_id));
        String url = String.format("%s/connect/xiaomi/register/", baseUrl);
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("realm", realm);
        formBuilder.add("user_uid", userUid);
        formBuilder.add("session_string", sessionString);
        formBuilder.add("app_id", appId);
        ApiFacade.request(appContext, url, formBuilder.build(), new HttpTask.HttpCallback() {
            @Override
            public void onResponse(boolean success, String result) {
                JSONObject obj = null;
                boolean newAccount = false;
                if (success && result != null) {
                    try {
                        obj = new JSONObject(result);
                        publicKey = obj.optString("public_key");
                        privateKey = obj.optString("private_key");
                        playerName = obj.optString("name");
                        String remoteRealm = obj.optString("realm");
                        if (!realm.equals(remoteRealm)) {
                            Log.e(LOG_TAG, "Realm is different [" + realm + "] != [" + remoteRealm + "]");
                        }
                        newAccount = obj.optBoolean("new");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        obj = null;
                    }
                }
                if (obj != null) {
                    putPref("SSAPI_PUBLIC_KEY", publicKey);
                    putPref("SSAPI_PRIVATE_KEY", privateKey);
                    putPref("SSAPI_REALM", realm);
                    putPref("SSAPI_PLAYER_INFO_NAME", playerName);
                    putPref("SSAPI_XIAOMI_USERUID", userUid);
                    putPref("SSAPI_XIAOMI_APPID", appId);
                    putPref("SSAPI_XIAOMI_SESSIONID", sessionString);
                    // Setting the static session id only after the keys are saved means the
                    // shortcut above can never be taken before valid keys exist in the same
                    // preference file.
                    xiaomiSessionId = sessionString;
                    callback.onResult(true, newAccount);
                } else {
                    callback.onResult(false, false);
                }
            }
        }).executeOnExecutor(executor);
    }

    /**
     * The same fallback as getPrivateKey: a null field means the value is read from preferences on
     * every call.
     */
    public synchronized String getPublicKey() {
        if (publicKey == null) {
            return getPref("SSAPI_PUBLIC_KEY", null);
        }
        return publicKey;
    }

    public synchronized String getRealm() {
        return realm;
    }

    /**
     * Unlike unregister(), this removes the keys instead of nulling them and also clears the
     * in-memory fields. It leaves SSAPI_DEVICE_ID and the Xiaomi entries in place, and it does not
     * reset the static xiaomiSessionId.
     */
    public synchronized void clearCredentials() {
        removePref("SSAPI_PUBLIC_KEY");
        removePref("SSAPI_PRIVATE_KEY");
        removePref("SSAPI_REALM");
        removePref("SSAPI_PLAYER_INFO_NAME");
        removePref("SSAPI_KAKAO_USERID");
        removePref("SSAPI_FACEBOOK_USERID");
        publicKey = null;
        privateKey = null;
        playerName = null;
        email = null;
    }

    /**
     * 카카오 연동 계정의 메타 데이터를 서버에 요청한다.
     */
    public void connectKakaoMeta(String user_id, String client_id, String key, final String tag, final MetaTagCallback callback) {
        String url = String.format("%s/connect/kakao/meta/", baseUrl);

        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("key", key);
        formBuilder.add("user_id", user_id);
        formBuilder.add("client_id", client_id);
        // A blank tag is not sent. The reply's "_tag" defaults to "" when the server leaves it
        // out.
        if (tag != null && tag.trim().length() > 0) {
            formBuilder.add("_tag", tag);
        }

        ApiFacade.request(appContext, url, formBuilder.build(), new HttpTask.HttpCallback() {
            @Override
            public void onResponse(boolean success, String result) {
                if (success && result != null) {
                    try {
                        JSONObject json = new JSONObject(result);
                        String tag = json.optString("_tag", "");
                        // The callback receives the whole response body as the value, not a single
                        // field.
                        callback.onResult(true, JsonValue.fromRaw(result), tag);
                        return;
                    } catch (Exception e) {
                        Logger.e(LOG_TAG, "", e);
                    }
                }
                callback.onResult(false, null, tag);
            }
        }).executeOnExecutor(executor);
    }

    /**
     * 페이스북 연동 계정의 메타 데이터를 서버에 요청한다.
     */
    public void connectFacebookMeta(String user_id, String client_id, String key, final String tag, final MetaTagCallback callback) {
        String url = String.format("%s/connect/facebook/meta/", baseUrl);

        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("key", key);
        formBuilder.add("user_id", user_id);
        formBuilder.add("client_id", client_id);
        if (tag != null && tag.trim().length() > 0) {
            formBuilder.add("_tag", tag);
        }

        ApiFacade.request(appContext, url, formBuilder.build(), new HttpTask.HttpCallback() {
            @Override
            public void onResponse(boolean success, String result) {
                if (success && result != null) {
                    try {
                        JSONObject json = new JSONObject(result);
                        // This matches connectKakaoMeta: the whole body is returned, with "_tag"
                        // defaulting to "".
                        String tag = json.optString("_tag", "");
                        callback.onResult(true, JsonValue.fromRaw(result), tag);
                        return;
                    } catch (Exception e) {
                        Logger.e(LOG_TAG, "", e);
                    }
                }
                callback.onResult(false, null, tag);
            }
        }).executeOnExecutor(executor);
    }

    /**
     * sssapi_player 상태 변동사항을 위한 callback interface
     */
    public interface RegisterCallback {
        /**
         * 요청된 결과의 callback
         *
         * @param success true인 경우에는 기존에 연결된 계정 또는 자동 생성된 계정의 정보를 이용했다. <br>
         * @param isNew True: 요청된 결과로서 새로 생성된 계정이라는 것. False: 기존에 등록된 계정을 이용했다는 뜻.
         */
        void onResult(boolean success, boolean isNew);
    }


    /**
     * sssapi_player 상태 변동사항을 위한 callback interface
     */
    public interface UnregisterCallback {
        /**
         * 요청된 결과의 callback
         *
         * @param success true인 경우에는 기존에 연결된 계정에 대한 로컬 정보를 지운다.
         */
        void onResult(boolean success);
    }


    /**
     * sssapi_player ID 정보 변경에 대한 결과 callback
     */
    public interface InfoCallback {
        /**
         * 요청된 결과의 callback
         * @param success true인 경우 사용자 정보 변경 성공
         * @param message 실패시 상세 메시지 전달 (null인 경우는 정보 변경 성공)
         */
        void onResult(boolean success, String message);
    }


    /**
     * sssapi_player 로그인 상태 변동사항을 위한 callback interface
     */
    public interface LoginCallback {
        /**
         * 요청된 결과의 callback
         * @param success true인 경우 로그인 성공
         */
        void onResult(boolean success);
    }


    /**
     * sssapi_player 에 저장한 사용자 메타 데이터를 가져오기 위한 결과 callback
     */
    public interface MetaCallback {
        /**
         * @param success true인 경우 서버 응답을 읽어 왔음을 의미한다.
         * @param metaValue : 서버 응답을 읽은 값
         */
        void onResult(boolean success, JsonValue metaValue);
    }


    /**
     * sssapi_player 에 사용자 메타 데이터를 저장한 결과 callback
     */
    public interface SetMetaCallback {
        /**
         * @param success : true인 경우 서버에 정확히 저장됨을 의미한다.
         */
        void onResult(boolean success);
    }


    /**
     * sssapi_player 에 사용자 메타 데이터 삭제를 요청한 결과 callback
     */
    public interface ClearMetaCallback {
        /**
         * @param success : 요청이 끝나면 true가 전달된다.
         */
        void onResult(boolean success, String tag);
    }


    /**
     * sssapi_player 에 사용자 메타 데이터를 저장한 결과 callback
     * tag값이 적용된 meta data 설정 함수
     */
    public interface SetMetaTagCallback {
        /**
         * @param success : true인 경우 서버에 정확히 저장됨을 의미한다.
         */
        void onResult(boolean success, JsonValue jsonValue, String tag);
    }

    /**
     * sssapi_player API 호출시 가져오는 유저 정보
     */
    public interface UserInfoCallback {
        /**
         * @param success : true인 경우 서버에서 정보를 가져왔음을 의미한다.
         */
        void onResult(boolean success, JsonValue jsonValue);
    }


    /**
     * sssapi_player 에 저장한 카카오 등 페이먼트 정보 callback
     */
    public interface PaymentCallback {
        /**
         * @param success : true인 경우 서버에 정확히 저장됨을 의미한다.
         */
        void onResult(boolean success);
    }

    /**
     * meta callback with tag
     */
    public interface MetaTagCallback {
        void onResult(boolean success, JsonValue jsonValue, String tag);
    }
}
