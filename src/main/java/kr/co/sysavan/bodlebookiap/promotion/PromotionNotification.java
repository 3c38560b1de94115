/*
 * Receives the alarm that Promotion.scheduleNotification sets and posts a big-picture
 * notification. The title is the app name, the message and image resource come from the intent
 * extras, and the sound comes from the app's raw resources. Tapping the notification opens
 * IntroView. Because the notification id is fixed, each new notification replaces the one still
 * shown.
 */
package kr.co.sysavan.bodlebookiap.promotion;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import kr.co.sysavan.bodlebookiap.IntroView;
import kr.co.sysavan.bodlebookiap.R;

//알림 등록
public class PromotionNotification extends BroadcastReceiver {

	private static final int NOTIFICATION_ID = 200;

	@Override
	public void onReceive(Context context, Intent intent) {
		// This android.resource URI points at the bundled sound, so both the builder and the
		// channel can use it.
		Uri pushSound = Uri.parse("android.resource://" + context.getPackageName() + "/"
				+ R.raw.push_sound);
		String message = intent.getStringExtra("message");
		// Falls back to 0 when the extra is absent.
		int imgResId = intent.getIntExtra("imgResId", 0);
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), imgResId);

		String channelId = context.getString(R.string.sspush_default_notification_channel_id);
		String channelName = context.getString(R.string.sspush_default_notification_channel_name);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
				.setAutoCancel(true)
				.setSmallIcon(R.drawable.sspush_noti_icon)
				.setColor(context.getResources().getColor(R.color.sspush_noti_color))
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(message)
				.setStyle(new NotificationCompat.BigPictureStyle()
						.bigPicture(bitmap)
						.setBigContentTitle(context.getString(R.string.app_name))
						.setSummaryText(message))
				.setPriority(NotificationCompat.PRIORITY_LOW)
				.setTicker(message)
				.setSound(pushSound);

		Intent intentToLaunch = new Intent(context, IntroView.class);
		// NEW_TASK is needed to start an activity from a receiver's context. CLEAR_TOP with
		// SINGLE_TOP reuses an existing IntroView instead of stacking a second one.
		intentToLaunch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, intentToLaunch,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);

		builder.setContentIntent(resultPendingIntent);

		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// From Android O on, the channel's importance and sound govern the notification, and the
		// builder's priority and sound are ignored. Re-creating a channel that already exists does
		// not change its sound or importance.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder.setPriority(NotificationCompat.PRIORITY_LOW);

			AudioAttributes audioAttributes = new AudioAttributes.Builder()
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.setUsage(AudioAttributes.USAGE_NOTIFICATION)
					.build();

			NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
			notificationChannel.setSound(pushSound, audioAttributes);
			manager.createNotificationChannel(notificationChannel);
		}

		manager.notify(NOTIFICATION_ID, builder.build());
	}
}
