/*
 * Robolectric tests of the app's push paths, run against the sample content server that the
 * SampleServer rule starts for each test. The first test syncs and backgrounds the main screen,
 * reads back the alarms aimed at the local push receiver, and fires the earliest one. The second
 * feeds RemoteMessage bundles built by push() straight into the messaging service and counts what
 * the notification manager's shadow holds through posted(). The last two poll the subscription
 * forms the server records; one stops that server, puts a fresh one on the same folder, and reruns
 * the application's onCreate to act as later starts.
 */
package kr.co.sysavan.bodlebookiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import com.google.firebase.messaging.RemoteMessage;

import contentserver.ContentServer;

import kr.co.sysavan.sspatcher.ServerSetting;
import kr.co.sysavan.sspush.FcmMessagingService;

/** Local reminders, pushes received through the messaging service, and the device's push subscription. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR-w1024dp-h768dp-land-mdpi")
public class PushTest {
    /**
     * Points ServerSetting.PROPERTY at a freshly copied sample server before each test; the retry
     * test replaces sample.server, and after() stops whichever server the field then holds.
     */
    @Rule
    public SampleServer sample = new SampleServer();

    /**
     * The runner's Application; its notification and alarm services are shadowed, so what the app
     * posts or schedules can be read back here.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every notification posted so far in this test; the tests index and count this list directly.
     */
    private List<Notification> posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void remindersAreSetForSevenAndFourteenDaysAndPostedWhenTheyFire() throws Exception {
        SampleServer.mountStorage();
        // The sync's result intent opens the main screen, which is then taken to stopped, so the
        // reminders checked below are the ones set when the app leaves the foreground.
        Robolectric.buildActivity(MainActivity.class, sample.sync()).setup().pause().stop();
        // Only alarms whose PendingIntent targets a class ending in LocalPushReceiver count.
        // Sorting by trigger time puts the 7-day reminder at index 0 and the 14-day one at index
        // 1.
        List<ShadowAlarmManager.ScheduledAlarm> reminders = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()
                .stream().filter(a -> shadowOf(a.operation).getSavedIntent().getComponent().getClassName().endsWith("LocalPushReceiver"))
                .sorted(Comparator.comparingLong(a -> a.triggerAtTime)).collect(Collectors.toList());
        assertEquals(2, reminders.size());
        for (int i = 0; i < 2; i++) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(reminders.get(i).triggerAtTime);
            Calendar day = Calendar.getInstance();
            // For i = 0 the expected day is today plus 7; for i = 1 it is today plus 14. Only the
            // day of the year is compared, not the hour.
            day.add(Calendar.DAY_OF_YEAR, 7 * (i + 1));
            assertEquals(day.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
            int minutes = at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE);
            // Minutes since midnight must lie in [570, 630): 09:45 gives 585 and passes, while
            // 10:30 gives 630 and fails.
            assertTrue(minutes >= 9 * 60 + 30 && minutes < 10 * 60 + 30);
        }

        // Sending the PendingIntent by hand delivers the broadcast; idling the main looper then
        // lets the receiver run and post its notification.
        reminders.get(0).operation.send();
        ShadowLooper.idleMainLooper();
        Notification reminder = posted().get(0);
        assertEquals(app.getString(R.string.no_visit_7days_song), shadowOf(reminder).getContentText().toString());
        assertEquals(IntroView.class.getName(), shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /**
     * Builds the data bundle the service reads. A null sspushJson makes a text-only push; JSON
     * carrying img_url makes a picture push.
     */
    private static RemoteMessage push(String id, String sspushJson) {
        Bundle data = new Bundle();
        data.putString("msg_id", id);
        data.putString("title", "Songs");
        data.putString("msg", "A new song arrived");
        data.putString("sspush_json", sspushJson);
        return new RemoteMessage(data);
    }

    @Test
    public void pushesHandedToTheMessagingServicePostNotificationsThatOpenTheApp() throws Exception {
        FcmMessagingService service = Robolectric.setupService(FcmMessagingService.class);
        service.onMessageReceived(push("msg-1", null));
        // The provider delivers the same message again: it is not shown twice.
        service.onMessageReceived(push("msg-1", null));
        // The picture URL is served by the test's own server, so the service has to download it
        // before posting.
        service.onMessageReceived(push("msg-2", "{\"img_url\": \"" + sample.server.baseUrl() + "/ko/gals/banner_1.png\"}"));
        // Posting runs in background work, so waitFor keeps idling the main looper until both
        // notifications exist.
        assertTrue(SampleServer.waitFor(() -> posted().size() == 2));
        // The extra half second gives a late duplicate time to appear before the count is checked
        // again.
        Thread.sleep(500);
        assertEquals(2, posted().size());
        for (Notification push : posted()) {
            assertEquals("A new song arrived", shadowOf(push).getContentText().toString());
            assertEquals(IntroView.class.getName(), shadowOf(push.contentIntent).getSavedIntent().getComponent().getClassName());
        }
        // The text push has no picture; the picture push has its image from the server.
        assertEquals(1, posted().stream().filter(push -> push.extras.get(Notification.EXTRA_PICTURE) != null).count());
    }

    @Test
    public void theFirstStartSubscribesThisDevicesTokenWithThePushServer() throws Exception {
        // The application registered with the provider as it started; its token comes back now.
        ShadowLooper.idleMainLooper();
        // The token arrives on the main looper, but the form is sent in the background, so the
        // server's recorded subscriptions are polled.
        assertTrue(SampleServer.waitFor(() -> !sample.server.subscriptions().isEmpty()));
        // The first subscription request's form fields, keyed by name.
        Map<String, String> form = sample.server.subscriptions().get(0);
        assertEquals(BookConfig.defaultUrl, form.get("app_id"));
        assertEquals("subscribe", form.get("method"));
        assertFalse(form.get("devicetoken").isEmpty());
        assertEquals("active", form.get("status"));
        assertEquals("ko", form.get("language"));
    }

    @Test
    public void aSubscriptionThatFailedIsSentAgainAtTheNextStart() throws Exception {
        // The first start finds the push server down.
        sample.server.stop();
        // Lets the registration run and fail against the stopped server; the sleep gives that
        // failed send time to finish.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Thread.sleep(1000);
        // The next start reaches it: the same token is subscribed, and one more start sends nothing.
        sample.server = new ContentServer(sample.sample, 0);
        System.setProperty(ServerSetting.PROPERTY, sample.server.baseUrl());
        // Calling onCreate again acts as the next start, which finds the unsent subscription and
        // sends it.
        app.onCreate();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(SampleServer.waitFor(() -> !sample.server.subscriptions().isEmpty()));
        Thread.sleep(1000);
        app.onCreate();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Thread.sleep(1000);
        // Exactly one form arrived: the retry was sent once, and the third start had nothing
        // pending.
        assertEquals(1, sample.server.subscriptions().size());
    }
}
