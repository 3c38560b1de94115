/*
 * Puts two share promotions into the synced config: one running and one starting tomorrow. It
 * checks that pressing share in the promotion dialog opens a chooser and grants the running
 * promotion's book. After a pause and resume, no new promotion dialog may appear. promotions is
 * also used by PromotionNotificationTest, so its times and messages are shared by both tests.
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Share promotions: sharing during a running promotion grants its book, once. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR-w1024dp-h768dp-land-mdpi")
public class PromotionTest {
    @Rule
    public SampleServer sample = new SampleServer();

    @org.junit.Before
    public void mountStorage() {
        SampleServer.mountStorage();
    }

    /**
     * Two share promotions: one running now, for book 102, and one that starts tomorrow, for book
     * 104.
     */
    static void promotions(SampleServer sample) throws Exception {
        // Times are written to the minute in the default time zone. now is truncated to a whole
        // minute, so formatted times line up exactly. For example, if now is 12:00 the first
        // promotion runs from 11:00 today to 12:00 tomorrow, and the second runs from 12:00
        // tomorrow to 12:00 the day after.
        java.text.SimpleDateFormat time = new java.text.SimpleDateFormat("yyyyMMddHHmm");
        long now = System.currentTimeMillis() / 60000 * 60000;
        long start = now + 86400000;
        // The promotions are a JSON array held inside the config entry's string value. Each
        // escaped \" in the Java text therefore becomes \" in the list, a quote escaped for the
        // inner JSON. The trailing comma keeps the existing config entries after the new one.
        sample.replaceInList("\"config\": [", "\"config\": [{\"k\": \"share_promotions\", \"v\": \"["
                + "{\\\"start\\\": \\\"" + time.format(now - 3600000) + "\\\", \\\"end\\\": \\\"" + time.format(now + 86400000)
                + "\\\", \\\"book_id\\\": 102, \\\"share_msg\\\": \\\"Songs\\\"},"
                + " {\\\"start\\\": \\\"" + time.format(start) + "\\\", \\\"end\\\": \\\"" + time.format(start + 86400000)
                + "\\\", \\\"book_id\\\": 104, \\\"msg\\\": \\\"Share a song tomorrow\\\"}]\"},");
    }

    @Test
    public void aSharePromotionGrantsItsBookOnce() throws Exception {
        promotions(sample);
        SampleServer.installShareTarget();
        Intent main = sample.sync();
        // Marks the purchase restore as already done, so the first-start restore does not get in
        // the way.
        kr.co.sysavan.ssiap.PurchaseManager.getInstance().saveRestoreHistory(true);
        org.robolectric.android.controller.ActivityController<MainActivity> activity =
                Robolectric.buildActivity(MainActivity.class, main).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // The server's alert event comes first (unless an earlier test saw it); the user closes it.
        if (ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        // After the optional alert is closed, the latest dialog is the running promotion's.
        android.app.Dialog promotion = ShadowDialog.getLatestDialog();
        promotion.findViewById(R.id.btn_event_dialog_share_button).performClick();
        // The share button starts a chooser. The book is already counted as bought right after the
        // press.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity.get()).getNextStartedActivity().getAction());
        assertTrue(DataManager.getInstance().isItemBought(102));

        // Shared once: the promotion is not offered again.
        activity.pause().resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(ShadowDialog.getLatestDialog() == promotion);
    }
}
