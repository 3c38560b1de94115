/*
 * Keeps local reminders as JSON strings in private SharedPreferences, keyed by the decimal
 * notification id, and pairs each with an RTC_WAKEUP alarm whose broadcast to LocalPushReceiver
 * carries that id. schedule writes the entry first and then sets the alarm. cancel removes both.
 * take reads the entry and deletes it, so a reminder is handed out at most once. getPushes returns
 * whatever entries are still kept.
 */
package kr.co.sysavan.sspush;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import kr.co.sysavan.sspatcher.Logger;

/**
 * Reminders that the device posts to itself. Each is kept by its notification id until it fires
 * or is cancelled, and an alarm wakes LocalPushReceiver at its time; scheduling an id again
 * replaces it.
 */
public class SSLocalPush {
	private static final String PREFS_NAME = "kr.co.sysavan.sspush.local";
	/**
	 * Extra key under which the alarm intent carries the reminder id; the id is also the
	 * preferences key.
	 */
	static final String EXTRA_ID = "local_push_id";

	private SSLocalPush() {
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The id doubles as the request code, so each id gets its own PendingIntent, and cancel
	 * rebuilds one equal to the one schedule set. FLAG_UPDATE_CURRENT refreshes the extras of an
	 * existing match.
	 */
	private static PendingIntent alarmIntent(Context context, int id) {
		Intent intent = new Intent(context, LocalPushReceiver.class).putExtra(EXTRA_ID, id);
		return PendingIntent.getBroadcast(context, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	public static ArrayList<LocalPushInfo> getPushes(Context context) {
		ArrayList<LocalPushInfo> pushes = new ArrayList<>();
		// Each stored value is cast to String and parsed; an entry that fails to parse is logged
		// and skipped, so the list can be shorter than the stored count. Order follows the map,
		// not the reminder times.
		for (Object value : prefs(context).getAll().values()) {
			try {
				pushes.add(new LocalPushInfo(LocalPushData.fromJson(new JSONObject((String) value))));
			} catch (JSONException e) {
				Logger.e(PushSettings.TAG, "", e);
			}
		}
		return pushes;
	}

	public static void schedule(Context context, int id, Calendar time, String message, String title) {
		// Convenience form: fills the two remaining fields with an empty string and false.
		schedule(context, new LocalPushData(id, time, message, title, "", false));
	}

	public static void schedule(Context context, LocalPushData data) {
		try {
			// Stored before the alarm is set. If serialising fails, the method returns without
			// setting an alarm.
			prefs(context).edit().putString(String.valueOf(data.id), data.toJson().toString()).apply();
		} catch (JSONException e) {
			Logger.e(PushSettings.TAG, "", e);
			return;
		}
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// data.time is wall-clock milliseconds. Setting an alarm with a matching PendingIntent
		// replaces the earlier one, so rescheduling an id keeps one alarm.
		alarmManager.set(AlarmManager.RTC_WAKEUP, data.time, alarmIntent(context, data.id));
	}

	public static void cancel(Context context, int id) {
		prefs(context).edit().remove(String.valueOf(id)).apply();
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(alarmIntent(context, id));
	}

	/** Removes the reminder from the kept list and returns it, or null when it was cancelled. */
	static LocalPushData take(Context context, int id) {
		String value = prefs(context).getString(String.valueOf(id), null);
		// No entry means the reminder was cancelled or already taken.
		if (value == null) {
			return null;
		}
		// Removed before parsing, so a corrupt entry is dropped as well, and a second delivery for
		// the same id gets null.
		prefs(context).edit().remove(String.valueOf(id)).apply();
		try {
			return LocalPushData.fromJson(new JSONObject(value));
		} catch (JSONException e) {
			Logger.e(PushSettings.TAG, "", e);
			return null;
		}
	}
}
