package kr.co.sysavan.sspush;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Google FCM: registration asks Firebase Messaging for this device's token and hands it on to the
 * push settings; the lifecycle callbacks do nothing.
 */
public class FcmPushListener implements PushListener {

	@Override
	public void onRegister(final Context context, PushBuilder builder) {
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
			@Override
			public void onComplete(Task<String> task) {
				if (task.isSuccessful()) {
					PushSettings.setRegistrationId(context.getApplicationContext(), task.getResult());
				}
			}
		});
	}

	@Override
	public void onInit(Context context) {
	}

	@Override
	public void onPause(Context context) {
	}

	@Override
	public void onDestroy(Context context) {
	}
}
