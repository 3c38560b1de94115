/*
 * Wraps one private SharedPreferences file in static getters and change-detecting setters, and
 * defines the names of its keys. Each setter compares the stored value with the new one, writes
 * only when they differ and returns whether it wrote. Writes go through apply(), so they reach
 * disk asynchronously.
 */
package kr.co.sysavan.sspush;

import android.content.Context;
import android.content.SharedPreferences;

class PushPrefs
{

    /**
     * Every accessor opens this same file, so all keys below share one preferences store.
     */
    private final static String PREFS_NAME = "kr.co.sysavan.sspush";

    public final static String KEY_TARGET_INTENT = "target_intent";
    public final static String KEY_PUSH_ON_OFF = "push_onoff";
    public final static String KEY_PAUSE_PUSH = "pause_push";
    public final static String KEY_BADGE_ENABLED = "badge_enabled";
    public final static String KEY_APPID_OLD_CMSID = "appid_old_cmsid";
    public final static String KEY_APP_VERSION = "app_version";
    public final static String KEY_DEVICE_UID = "device_uid";
    public final static String KEY_FCM_DEVICE_TOKEN = "fcm_device_token";
    public final static String KEY_DEVICE_NAME = "device_name";
    public final static String KEY_DEVICE_MODEL = "device_model";
    public final static String KEY_DEVICE_VERSION = "device_version";
    /**
     * The key text must stay exactly as it is; any change would leave values already saved under
     * it unread.
     */
    public final static String KEY_LANGUAGE = "langugage";
    public final static String KEY_TIMEZONE = "timezone";
    public final static String KEY_COUNTRY = "country";
    public final static String KEY_DIRTY = "dirty";
    public final static String KEY_REGISTER_COUNT = "register_cnt2";
    public final static String KEY_MSG_ID = "msg_id";
    public final static String KEY_NOTICENTER_APP_NAME = "noticenter_appname";
    public final static String KEY_NOTICENTER_ICON = "noticenter_icon";
    public final static String KEY_NOTICENTER_SMALL_ICON = "noticenter_small_icon";
    public final static String KEY_NOTICENTER_USE_LARGE_AND_SMALL_ICON = "noticenter_use_large_and_small_icon";
    public final static String KEY_NOTICENTER_CIRCLE_COLOR = "noticenter_circle_color";
    public final static String KEY_PUSHCLIENT_CLASSNAME = "pushclient_classname";

    public final static String KEY_SSAPI_TOPICS = "ssapi_topics";
    public final static String KEY_SSAPI_TOPICS_FOR_SYSTEM = "ssapi_topics_for_system";

    /**
     * Every accessor is static synchronized on PushPrefs, so reads and the setters'
     * read-compare-write steps do not interleave with each other within one process.
     */
    static synchronized int getInt(Context c, String key, int def) {
        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(key, def);
    }

    static synchronized long getLong(Context c, String key, long def) {
        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getLong(key, def);
    }

    /**
     * Returns "" when the key is absent, so callers test for emptiness rather than null.
     */
    static synchronized String getString(Context c, String key) {
        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(key, "");
    }

    /**
     * The default "NOT" + value is always three characters longer than value, so a missing key
     * counts as changed and gets written. For "abc" the default is "NOTabc".
     */
    static synchronized boolean setStringIfChanged(Context c, String key, String value) {
        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String t = prefs.getString(key, "NOT" + value);
        if (!t.equals(value)) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(key, value);
            // apply() updates the in-memory store immediately and finishes the disk write in the
            // background.
            edit.apply();
            return true;
        }
        return false;
    }

    static synchronized boolean getBoolean(Context c, String key, boolean def) {
        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(key, def);
    }

    static synchronized boolean setIntIfChanged(Context c, String key, int value) {
        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaulting to value + 1 forces a mismatch when the key is absent. At Integer.MAX_VALUE
        // the addition wraps to Integer.MIN_VALUE, which still differs.
        if (prefs.getInt(key, value + 1) != value) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt(key, value);
            edit.apply();
            return true;
        }
        return false;
    }

    static synchronized boolean setLongIfChanged(Context c, String key, long value) {
        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The same scheme for longs: Long.MAX_VALUE + 1 wraps to Long.MIN_VALUE, which still
        // differs.
        if (prefs.getLong(key, value + 1) != value) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putLong(key, value);
            edit.apply();
            return true;
        }
        return false;
    }

    static synchronized boolean setBooleanIfChanged(Context c, String key, boolean value) {
        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Using the opposite of value as the default makes an absent key count as changed.
        if (prefs.getBoolean(key, !value) != value) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(key, value);
            edit.apply();
            return true;
        }
        return false;
    }


}
