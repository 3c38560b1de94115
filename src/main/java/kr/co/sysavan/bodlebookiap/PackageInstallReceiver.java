/*
 * Tracks apps the user was sent to install and logs when one of them actually gets installed.
 * recordInstall appends the package name, the time and an execute URL as a JSON object to an array
 * stored as one string in the "appjump" preferences. onReceive runs for a package broadcast. It
 * drops entries older than an hour, finds the first entry whose name matches the installed
 * package, saves the array without it and logs an "installed" app jump with that entry's execute
 * URL.
 */
package kr.co.sysavan.bodlebookiap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import kr.co.sysavan.bodlebookiap.appjump.AppJumpLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackageInstallReceiver extends BroadcastReceiver {
    private static final String packageNameKey = "package_name";
    private static final String addedTimeKey = "added_time";
    private static final String executeUrlKey = "execute_url";

    /**
     * Entries count only within this window: one recorded 30 minutes before the broadcast can
     * match, while one recorded 61 minutes before is dropped.
     */
    private static final long oneHourMillis = 1000 * 60 * 60;

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("appjump", Context.MODE_PRIVATE);
    }

    /**
     * Builds a new array holding only entries younger than one hour. If an entry cannot be read,
     * the loop stops and returns the entries kept so far.
     */
    private static JSONArray keepRecent(JSONArray array) {
        JSONArray newArray = new JSONArray();
        long now = System.currentTimeMillis();
        try {
            int size = array.length();
            for (int i=0; i<size; ++i) {
                JSONObject obj = array.getJSONObject(i);
                long addedTime = obj.getLong(addedTimeKey);
                if (now - addedTime < oneHourMillis)
                    newArray.put(obj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return newArray;
    }

    public static void recordInstall(Context context, String packageName, String executeUrl) {
        try {
            // Rewrites the whole stored array. Old entries are pruned only when a broadcast
            // arrives, not here.
            JSONArray array = loadPackageInfos(context);
            JSONObject pkgInfo = new JSONObject();
            pkgInfo.put(packageNameKey, packageName);
            pkgInfo.put(addedTimeKey, System.currentTimeMillis());
            pkgInfo.put(executeUrlKey, executeUrl);
            array.put(pkgInfo);
            savePackageInfos(context, array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void savePackageInfos(Context context, JSONArray array) {
        SharedPreferences prefs = getPrefs(context);
        String key = "package_infos";
        // apply() updates the in-memory preferences at once and writes to disk asynchronously.
        prefs.edit().putString(key, array.toString()).apply();
    }

    private static JSONArray loadPackageInfos(Context context) {
        SharedPreferences prefs = getPrefs(context);
        String key = "package_infos";
        JSONArray array = null;
        try {
            // An absent key reads as an empty array; stored text that fails to parse leaves the
            // result null.
            array = new JSONArray(prefs.getString(key, "[]"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        // For package broadcasts the data URI has the form package:<name>, so the scheme-specific
        // part is the package name.
        String installedPackage = data.getSchemeSpecificPart();

        // The pruned array is written back only when a matching entry is found.
        JSONArray infos = keepRecent(loadPackageInfos(context));
        try {
            int size = infos.length();
            for (int i=0; i<size; ++i) {
                JSONObject info = infos.getJSONObject(i);
                if (installedPackage.equals(info.getString(packageNameKey))) {
                    infos.remove(i);
                    savePackageInfos(context, infos);
                    AppJumpLogger.logAppJump("installed", info.getString(executeUrlKey));
                    // Only the first matching entry is consumed, so a second recording of the same
                    // package waits for a later install.
                    break;
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing field in an entry, is logged and the broadcast is
            // ignored.
            Log.e("bodlebook", "install check error");
        }
    }
}
