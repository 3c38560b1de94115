/*
 * Tests the today recommend dialog, whose next show time is kept in Prefs under SHOW_TIME. After a
 * sync the main screen opens, the server's alert is closed, and pause/resume cycles stand for
 * returns to the main screen. The stored time is read back and rewritten to check that the dialog
 * stays hidden until that time, then shows once it has passed. Tapping its image goes through
 * KidsLockDialog, unlocked by PurchaseTest.unlock, to a view intent for the store page.
 */
package kr.co.sysavan.bodlebookiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import kr.co.sysavan.bodlebookiap.kidslock.KidsLockDialog;
import kr.co.sysavan.bodlebookiap.recommend.TodayRecommendDialog;
import kr.co.sysavan.ssiap.PurchaseManager;

/** The main screen's today recommend dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR-w1024dp-h768dp-land-mdpi")
public class RecommendTest {
    /**
     * Prefs key holding the epoch millis from which the dialog may next show.
     */
    private static final String SHOW_TIME = "ptv_recommend_show_time";
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    @Rule
    public SampleServer sample = new SampleServer();

    @Test
    public void theTodayRecommendShowsWhenItsTimeHasComeAndGoesThroughTheKidsLockToTheStore() throws Exception {
        SampleServer.mountStorage();
        Intent next = sample.sync();
        PurchaseManager.getInstance().saveRestoreHistory(true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The server's alert event comes first; the user closes it.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The first start puts the first show two hours on.
        assertTrue(Prefs.get(SHOW_TIME, 0L) > System.currentTimeMillis() + HOUR);
        main.pause().resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // With the show time still ahead, returning to the main screen must not open the
        // recommend.
        assertFalse(ShadowDialog.getLatestDialog() instanceof TodayRecommendDialog);

        // Its time comes: the next return to the main screen shows it, and the next one is a day on.
        Prefs.put(SHOW_TIME, System.currentTimeMillis() - 1000);
        main.pause().resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Dialog today = ShadowDialog.getLatestDialog();
        assertTrue(today instanceof TodayRecommendDialog);
        // More than 23 hours ahead shows the show itself moved the next show about a day on.
        assertTrue(Prefs.get(SHOW_TIME, 0L) > System.currentTimeMillis() + 23 * HOUR);

        today.findViewById(R.id.recommend_popup_image).performClick();
        PurchaseTest.unlock((KidsLockDialog) ShadowDialog.getLatestDialog());
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link is a market details URL whose package id is followed by further query
        // parameters, hence the trailing "&".
        assertTrue(store.getDataString().startsWith("market://details?id=kr.co.sysavan.pinkfongtv&"));
    }
}
