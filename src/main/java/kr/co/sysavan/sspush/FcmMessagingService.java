package kr.co.sysavan.sspush;

import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * The app's FCM service: a new token goes to the push settings, and a message's data is shown as a
 * push (a repeated msg_id is not shown again).
 */
public class FcmMessagingService extends FirebaseMessagingService {

	@Override
	public void onNewToken(String token) {
		// Every new token goes to the push settings, which subscribe it when it is new or not yet
		// sent.
		PushSettings.setRegistrationId(getApplicationContext(), token);
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Bundle data = new Bundle();
		// Each data entry is copied as a string. A message with no data gives an empty bundle.
		for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
			data.putString(entry.getKey(), entry.getValue());
		}
		PushMessage message = new PushMessage();
		message.fillFromBundle(this, data);
		PushNotifier.showPushWithNewId(this, message, "");
	}
}
