package kr.co.sysavan.sspush;

import android.content.Context;

/**
 * A push provider's side of registration and of the app's lifecycle.
 */
public interface PushListener {
	/**
	 * builder is null when PushSettings.register runs before setServerInfo.
	 */
	void onRegister(Context context, PushBuilder builder);

	void onInit(Context context);

	void onPause(Context context);

	void onDestroy(Context context);
}
