/*
 * Marks two listed books with gift days by editing the sample list text, then syncs and starts the
 * main screen as a returning user. It checks that the gift dialog grants only the due book and
 * that nothing else is ready. It then fires the next scheduled alarm and inspects the notification
 * it posts: the screen its tap opens and the audio usage of its channel.
 */
package kr.co.sysavan.bodlebookiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import kr.co.sysavan.bodlebookiap.gift.GiftDialog;

/** Timed gifts: the first day's gift is granted on the main screen, the next one's alarm notifies. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR-w1024dp-h768dp-land-mdpi")
public class GiftTest {
    @Rule
    public SampleServer sample = new SampleServer();

    @org.junit.Before
    public void mountStorage() {
        SampleServer.mountStorage();
    }

    @Test
    public void theDueGiftIsGrantedOnceAndTheNextDaysAlarmNotifies() throws Exception {
        // Each replacement matches the book id, the app id and the price key together with their
        // newline and indentation. A change to the sample list's layout therefore stops the gift
        // field from being inserted. Book 102 gets gift day 1 and book 104 gets day 2.
        sample.replaceInList("\"book_id\": 102,\n   \"book_app_id\": \"ko_googlemarket_102\",\n   \"book_price\"",
                "\"book_id\": 102, \"giftdownload\": 1,\n   \"book_app_id\": \"ko_googlemarket_102\",\n   \"book_price\"");
        sample.replaceInList("\"book_id\": 104,\n   \"book_app_id\": \"ko_googlemarket_104\",\n   \"book_price\"",
                "\"book_id\": 104, \"giftdownload\": 2,\n   \"book_app_id\": \"ko_googlemarket_104\",\n   \"book_price\"");
        Intent main = sample.sync();
        // A returning user: the first start's restore of purchases is behind them.
        kr.co.sysavan.ssiap.PurchaseManager.getInstance().saveRestoreHistory(true);
        Robolectric.buildActivity(MainActivity.class, main).setup();
        // Two seconds of main-looper time let the sync result, the grant and the gift dialog all
        // happen.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(ShadowDialog.getLatestDialog() instanceof GiftDialog);
        // Only the day-1 book is granted. The day-2 book stays unbought.
        assertTrue(DataManager.getInstance().isItemBought(102));
        assertFalse(DataManager.getInstance().isItemBought(104));
        // Claimed once: nothing is left to give until the next day.
        assertFalse(GiftDialog.hasReadyGift());

        Context app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Takes the earliest scheduled alarm, which is expected to be the next gift's.
        PendingIntent next = alarms.getNextScheduledAlarm().operation;
        Intent fired = shadowOf(next).getSavedIntent();
        // A default of -1 makes a missing extra fail the check instead of passing as 0.
        assertEquals(1, fired.getIntExtra("day", -1));
        // Sending the alarm delivers its saved intent. Idling the looper then lets the receiver
        // post its notification.
        next.send();
        ShadowLooper.idleMainLooper();
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        // Tapping the notification opens the intro screen.
        assertEquals(IntroView.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(android.media.AudioAttributes.USAGE_NOTIFICATION, app.getSystemService(NotificationManager.class)
                .getNotificationChannel(shown.getChannelId()).getAudioAttributes().getUsage());
    }
}
