/*
 * Receives the gift alarm broadcast and posts a high-importance notification for the gift's day,
 * with a picture, a custom sound and a tap action that opens IntroView. Before building the
 * notification it asks Prefs to refresh the gift state. The icon and text are chosen by book mode
 * and by whether pendingUrl equals "zh". Every gift notification shares one notification ID, so a
 * newer one replaces the previous one.
 */
package kr.co.sysavan.bodlebookiap.gift;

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

import kr.co.sysavan.bodlebookiap.BookConfig;
import kr.co.sysavan.bodlebookiap.IntroView;
import kr.co.sysavan.bodlebookiap.Prefs;
import kr.co.sysavan.bodlebookiap.R;

public class GiftNotification extends BroadcastReceiver {
    private static final int NOTIFICATION_ID = 200;

    private void showNotification(Context context, String msg, int iconId) {
        // The sound is addressed as a raw resource URI. It is also attached to the channel below,
        // because from Android O onward the channel's sound is used instead of the builder's.
        Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.push_sound);
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), iconId);

        String channelId = context.getString(R.string.bodlebookiap_default_notification_channel_id);
        String channelName = context.getString(R.string.bodlebookiap_default_notification_channel_name);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
            .setAutoCancel(true)
            .setColor(context.getResources().getColor(R.color.sspush_noti_color))
            .setSmallIcon(R.drawable.sspush_noti_icon)
            .setContentTitle((CharSequence)context.getString(R.string.app_name))
            .setContentText((CharSequence)msg)
            .setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(icon)
                    .setBigContentTitle(context.getString(R.string.app_name))
                    .setSummaryText(msg))
            .setTicker((CharSequence)msg)
            .setSound(sound);

        Intent notifyIntent = new Intent(context, IntroView.class);
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With request code 0 and FLAG_CANCEL_CURRENT, each notification replaces the previous
        // PendingIntent for IntroView.
        PendingIntent notifyPendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(notifyPendingIntent);

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // -1 is DEFAULT_ALL, so the default sound, vibration and lights are requested.
            builder.setDefaults(-1);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setSound(sound, audioAttributes);
            // Creating a channel whose ID already exists does not change its sound or importance,
            // so these settings only take effect the first time the channel is created.
            notificationManager.createNotificationChannel(notificationChannel);
        }
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // GiftItem puts its day index in this extra; -1 means the extra is missing, and the
        // broadcast is ignored.
        int day = intent.getIntExtra("day", -1);
        if (day < 0) return;

        Prefs.refreshGiftState(context);

        int[] icons;
        int[] texts;
        if (BookConfig.currentMode == BookConfig.BookMode.SongMode) {
            // Each array has two entries and is indexed by day - 1, so day 1 selects the first
            // entry and day 2 the second.
            icons = new int[] {R.drawable.gift_noti_day1_song, R.drawable.gift_noti_day2_song};
            if (BookConfig.pendingUrl.equals("zh")) {
                texts = new int[] {R.string.gift_day2_alarm_msg_song, R.string.gift_day3_alarm_msg_song};
            } else {
                // Outside "zh", both days use the same message and differ only in their icon.
                texts = new int[] {R.string.giftpushmsg_song, R.string.giftpushmsg_song};
            }
        } else {
            icons = new int[] {R.drawable.gift_noti_day1_story, R.drawable.gift_noti_day2_story};
            if (BookConfig.pendingUrl.equals("zh")) {
                texts = new int[] {R.string.gift_day2_alarm_msg_story, R.string.gift_day3_alarm_msg_story};
            } else {
                texts = new int[] {R.string.giftpushmsg_story, R.string.giftpushmsg_story};
            }
        }
        showNotification(context, context.getString(texts[day - 1]), icons[day - 1]);
    }
}
