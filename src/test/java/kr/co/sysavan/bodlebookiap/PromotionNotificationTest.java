/*
 * Schedules share promotions from PromotionTest.promotions, syncs and starts the main screen. It
 * then finds the alarm aimed at the promotion-notification receiver and fires it. It checks the
 * posted notification's text, the screen its tap opens and the audio usage of its channel.
 */
package kr.co.sysavan.bodlebookiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** A share promotion still to come is announced by a notification when it starts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR-w1024dp-h768dp-land-mdpi")
public class PromotionNotificationTest {
    @Rule
    public SampleServer sample = new SampleServer();

    @Test
    public void aComingPromotionIsAnnouncedByANotificationAtItsStart() throws Exception {
        SampleServer.mountStorage();
        // Sets up two promotions: one running now and one starting a day from now.
        PromotionTest.promotions(sample);
        SampleServer.installShareTarget();
        Intent main = sample.sync();
        Robolectric.buildActivity(MainActivity.class, main).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        android.app.AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(android.app.AlarmManager.class);
        // Several alarms can be scheduled, so the one whose intent targets a component class
        // ending in PromotionNotification is chosen.
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getScheduledAlarms().stream()
                .filter(a -> shadowOf(a.operation).getSavedIntent().getComponent().getClassName().endsWith("PromotionNotification"))
                .findFirst().get();
        // The coming promotion starts about a day ahead, so its alarm must lie more than an hour
        // in the future.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + 3600000);
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        android.app.NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager.class);
        // The text is the coming promotion's msg field.
        android.app.Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Share a song tomorrow", shadowOf(posted).getContentText().toString());
        // Tapping the notification opens the intro screen.
        assertEquals(IntroView.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        // Its sound plays as a notification's, at the notification volume.
        assertEquals(android.media.AudioAttributes.USAGE_NOTIFICATION,
                notifications.getNotificationChannel(posted.getChannelId()).getAudioAttributes().getUsage());
    }
}
