package kr.co.sysavan.sspush;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One reminder that this device posts to itself: its notification id, when it fires, its text, an
 * optional title (the app's name when empty), an optional picture file and whether it is silent.
 */
public class LocalPushData {
	public final int id;
	public final long time;
	public final String message;
	public final String title;
	public final String imagePath;
	public final boolean silent;

	public LocalPushData(int id, Calendar time, String message, String title, String imagePath, boolean silent) {
		// Only the instant in epoch milliseconds is kept. The Calendar's time zone is not stored.
		this(id, time.getTimeInMillis(), message, title, imagePath, silent);
	}

	private LocalPushData(int id, long time, String message, String title, String imagePath, boolean silent) {
		this.id = id;
		this.time = time;
		this.message = message;
		this.title = title;
		this.imagePath = imagePath;
		this.silent = silent;
	}

	JSONObject toJson() throws JSONException {
		return new JSONObject().put("id", id).put("time", time).put("message", message)
				.put("title", title).put("image", imagePath).put("silent", silent);
	}

	static LocalPushData fromJson(JSONObject json) {
		// Missing keys read as 0, "" or false. A null title or image is dropped by put in toJson,
		// so it reads back here as "".
		return new LocalPushData(json.optInt("id"), json.optLong("time"), json.optString("message"),
				json.optString("title"), json.optString("image"), json.optBoolean("silent"));
	}

	@Override
	public String toString() {
		// %<tR reuses the same time argument. It prints the date, then the hour and minute, in the
		// default zone.
		return String.format(java.util.Locale.US, "LocalPush(%d at %tF %<tR: %s)", id, time, message);
	}
}
