/*
 * Turns an alarm broadcast into a notification. It looks up the reminder by the intent's id,
 * builds a PushMessage, and posts it with the reminder's id as the notification id.
 */
package kr.co.sysavan.sspush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import kr.co.sysavan.sspatcher.Logger;

/**
 * Posts a scheduled reminder when its alarm fires, through the same path as a received push.
 */
public class LocalPushReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		int id = intent.getIntExtra(SSLocalPush.EXTRA_ID, -1);
		LocalPushData data = SSLocalPush.take(context, id);
		// With no reminder kept for this id, nothing is shown.
		if (data == null) {
			return;
		}
		JSONObject json = new JSONObject();
		try {
			if (!TextUtils.isEmpty(data.imagePath)) {
				// A picture file reaches the message as a file URL in the extra JSON.
				json.put("img_url", "file://" + data.imagePath);
			}
		} catch (JSONException e) {
			Logger.e(PushSettings.TAG, "", e);
		}
		// The message id joins the reminder id and its fire time. An empty title is passed as
		// null.
		PushMessage message = PushMessage.create(context, "local_" + id + "_" + data.time,
				TextUtils.isEmpty(data.title) ? null : data.title, data.message, json.toString());
		PushNotifier.showPush(context, message, id, null, "");
	}
}
