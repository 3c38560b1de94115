/*
 * A PushListener whose onRegister resets the stored registration id to an empty string through
 * PushSettings; the init, pause and destroy callbacks do nothing.
 */
package kr.co.sysavan.sspush;

import android.content.Context;

public class DefaultPushListener implements PushListener {

	@Override
	public void onRegister(Context context, PushBuilder builder) {
		PushSettings.setRegistrationId(context.getApplicationContext(), "");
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
