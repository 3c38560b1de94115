package kr.co.sysavan.sspush;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Google FCM: registration asks Firebase Messaging for this device's token and hands it on to the
 * push settings; the lifecycle callbacks are the default listener's.
 */
public class FcmPushListener extends DefaultPushListener {

	@Override
	public void onRegister(final Context context, PushBuilder builder) {
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
			@Override
			public void onComplete(Task<String> task) {
				// A failed token request is dropped without retry. A token can still arrive later
				// through FcmMessagingService.onNewToken.
				if (task.isSuccessful()) {
					// The application context is held instead of the caller's, because the
					// callback may run later.
					PushSettings.setRegistrationId(context.getApplicationContext(), task.getResult());
				}
			}
		});
	}
}
