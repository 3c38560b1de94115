/*
 * Wraps one JSON value, keeping both its text and its parsed form. Some factories take an existing
 * JSONObject or JSONArray directly. The others produce JSON text from a number, a boolean, a
 * quoted string or raw text, and the private constructor parses that text through parseValue.
 * getType and the is and as methods inspect the parsed object, while toString returns the stored
 * text.
 */
package app.sysavan.api;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonValue {
	private static final String LOG_TAG = "sssapi";
	private String json;
	private Object value;

	public enum JsonType {
		JsonObject,
		JsonArray,
		Value
	}

	private JsonValue(String json) {
		this.json = json;
		// If parsing fails, value is null and getType reports Value, while json still holds the
		// given text.
		this.value = parseValue(json);
	}

	private JsonValue(JSONArray jsonArray) {
		json = jsonArray.toString();
		value = jsonArray;
	}

	private JsonValue(JSONObject jsonObject) {
		json = jsonObject.toString();
		value = jsonObject;
	}

	public static JsonValue fromNumber(Number number) {
		try {
			// numberToString throws JSONException for NaN or infinite numbers, in which case this
			// method returns null.
			String json = JSONObject.numberToString(number);
			return new JsonValue(json);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static JsonValue fromJsonArray(JSONArray jsonArray) {
		return new JsonValue(jsonArray);
	}

	public static JsonValue fromJsonObject(JSONObject jsonObject) {
		return new JsonValue(jsonObject);
	}

	public static JsonValue fromBoolean(boolean value) {
		String json = value ? "true" : "false";
		return new JsonValue(json);
	}

	public static JsonValue fromRaw(String json) {
		return new JsonValue(json);
	}

	public static JsonValue fromString(String string) {
		String json = JSONObject.quote(string);
		return new JsonValue(json);
	}

	private static Object parseValue(String json) {
		try {
			// Wrap the raw JSON in an object so any value type can be parsed.
			String jsonObjectString = String.format("{ \"k\" : %s}", json);
			JSONObject jsonObject = new JSONObject(jsonObjectString);
			return jsonObject.get("k");
		}
		catch (JSONException exc) {
			Log.e(LOG_TAG, "", exc);
		}
		return null;
	}

	public JSONArray asJsonArray() {
		// The cast is unchecked. A value that is neither null nor an array throws
		// ClassCastException, so check isArray or getType first; a failed parse returns null.
		return (JSONArray) value;
	}

	public JSONObject asJsonObject() {
		return (JSONObject) value;
	}

	public String getJson() {
		return json;
	}

	/**
	 * Everything that is not an object or an array counts as Value: strings, numbers, booleans,
	 * and the null left by a failed parse.
	 */
	public JsonType getType() {
		if (value instanceof JSONObject) {
			return JsonType.JsonObject;
		}
		else if (value instanceof JSONArray) {
			return JsonType.JsonArray;
		}
		return JsonType.Value;
	}

	public Object getValue() {
		return value;
	}

	public boolean isArray() {
		return value instanceof JSONArray;
	}

	public boolean isObject() {
		return value instanceof JSONObject;
	}

	@Override
	public String toString() {
		return getJson();
	}
}
