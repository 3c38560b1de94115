/*
 * Holds string settings loaded from a JSON array of objects with "k" (key), "v" (value) and an
 * optional "vt" (type). Values and types sit in two maps keyed by the same key. Getters convert on
 * each read, and getFile uses the type map to decide whether to parse a value as a DownloadItem.
 */
package kr.co.sysavan.bodlebookiap;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kr.co.sysavan.sspatcher.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigMap {
  static final String TAG = "ConfigMap";

  @Deprecated
  public static final String KEY_STORE_MARK = "store_mark";
  public static final String KEY_UI_THEME = "ui_theme";
  public static final String KEY_KAKAO_GIFT_PREFIXES = "kakaogiftprefixes";
  public static final String KEY_SHOW_CAROL_NOTICE = "show_carol_notice";

  @Deprecated
  public static class ValueFlags {
    public static final int ONE = 1;
    public static final int TWO = 1 << 1;
  }

  protected HashMap<String, String> values = new HashMap<String, String>();
  protected HashMap<String, String> valueTypes = new HashMap<String, String>();

  public void load(JSONArray values) {
    // Each load replaces the whole set, so keys missing from the new array are gone afterward.
    this.values.clear();
    this.valueTypes.clear();

    // {k:"key", v:"value", ...}
    for (int i = 0; i < values.length(); i++) {
      try {
        JSONObject item = values.getJSONObject(i);
        if (item == null) {
          continue;
        }
        // A missing "k" or a non-object element throws here; the catch logs it and skips only that
        // item.
        String key = item.getString("k");
        // A missing value is stored as "", so containsKey is still true for it.
        String value = item.optString("v", "");
        String type = item.optString("vt", null);
        this.values.put(key, value);
        // For a duplicate key the later value wins, but an earlier type stays if the later entry
        // has no "vt".
        if (type != null) {
          this.valueTypes.put(key, type);
        }
        Logger.debug(TAG, String.format("%s = %s", key, value));
      } catch (Exception ex) {
        Log.e(TAG, "", ex);
      }
    }
  }

  public boolean containsKey(String key) {
    return this.values.containsKey(key);
  }

  public int getInt(String key) {
    // Throws NumberFormatException for an absent key or non-numeric text.
    return Integer.parseInt(this.values.get(key));
  }

  public ArrayList<String> getKeysByType(String type) {
    ArrayList<String> keys = new ArrayList<String>();
    for (Map.Entry<String, String> entry : valueTypes.entrySet()) {
      // Matches case-insensitively; a null type argument throws here.
      if (type.equalsIgnoreCase(entry.getValue())) {
        keys.add(entry.getKey());
      }
    }
    return keys;
  }

  public String[] getStringArray(String key) {
    String value = getString(key);
    if (value == null) {
      return new String[0];
    }
    // For example, "a, b ,c" gives ["a","b","c"], and an empty value gives one empty string.
    String[] values = value.split(",");
    for (int i = 0; i < values.length; i++) {
      values[i] = values[i].trim();
    }
    return values;
  }

  public String getString(String key) {
    return this.values.get(key);
  }

  public String getStringOrDefault(String key, String defaultValue) {
    String value = this.values.get(key);
    return (value == null) ? defaultValue : value;
  }

  public int getIntOrDefault(String key, int defaultValue) {
    String value = this.values.get(key);
    // A key that is present but not numeric still throws instead of using the default.
    return (value == null) ? defaultValue : getInt(key);
  }

  public DataModels.DownloadItem getFile(String key) {
    // Only keys typed "file", in any case, are parsed, and the value must be JSON object text; a
    // parse failure is logged and gives null.
    if ("file".equalsIgnoreCase(valueTypes.get(key))) {
      String vstr = getStringOrDefault(key, null);
      if (vstr != null) {
        try {
          return DataModels.DownloadItem.fromJson(new JSONObject(vstr));
        } catch (JSONException e) {
          Logger.error(TAG, "", e);
        }
      }
    }
    return null;
  }
}
