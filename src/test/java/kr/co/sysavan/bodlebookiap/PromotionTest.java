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

    @Test
    public void aSharePromotionGrantsItsBookOnce() throws Exception {
        java.text.SimpleDateFormat time = new java.text.SimpleDateFormat("yyyyMMddHHmm");
        long now = System.currentTimeMillis();
        sample.replaceInList("\"config\": [", "\"config\": [{\"k\": \"share_promotions\", \"v\": \"[{\\\"start\\\": \\\""
                + time.format(now - 3600000) + "\\\", \\\"end\\\": \\\"" + time.format(now + 86400000)
                + "\\\", \\\"book_id\\\": 102, \\\"share_msg\\\": \\\"Songs\\\"}]\"},");
        SampleServer.installShareTarget();
        Intent main = sample.sync();
        kr.co.sysavan.ssiap.PurchaseManager.getInstance().saveRestoreHistory(true);
        org.robolectric.android.controller.ActivityController<MainActivity> activity =
                Robolectric.buildActivity(MainActivity.class, main).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // The server's alert event comes first; the user closes it.
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        android.app.Dialog promotion = ShadowDialog.getLatestDialog();
        promotion.findViewById(R.id.btn_event_dialog_share_button).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity.get()).getNextStartedActivity().getAction());
        assertTrue(DataManager.getInstance().isItemBought(102));

        // Shared once: the promotion is not offered again.
        activity.pause().resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(ShadowDialog.getLatestDialog() == promotion);
    }
}
