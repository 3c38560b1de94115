package kr.co.sysavan.bodlebookiap;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import kr.co.sysavan.bodlebookiap.recommend.RecommendPopupDialog;
import kr.co.sysavan.ssiap.GoogleStore;
import kr.co.sysavan.ssiap.PurchaseManager;

/** The campaign popup of the sample's recommend entry. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR-w1024dp-h768dp-land-mdpi")
public class RecommendTest {
    @Rule
    public SampleServer sample = new SampleServer();

    @Test
    public void theCampaignPopupShowsAtTheFifthPlayAndItsBuyButtonGoesToTheStore() throws Exception {
        SampleServer.mountStorage();
        Intent next = sample.sync();
        PurchaseManager.getInstance().saveRestoreHistory(true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The server's alert event comes first; the user closes it.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // Each book played counts once; the user comes back to the main screen after each.
        for (int play = 1; play <= 5; play++) {
            DataManager.getInstance().incrementPlayCount();
            main.pause().resume();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            if (play == 2) {
                // The second play asks for a review; the user says later.
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            }
            assertEquals(play == 5, ShadowDialog.getLatestDialog() instanceof RecommendPopupDialog);
        }
        Dialog popup = ShadowDialog.getLatestDialog();
        popup.findViewById(R.id.recommend_popup_buy_button).performClick();
        Intent store = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(GoogleStore.class.getName(), store.getComponent().getClassName());
        assertEquals("ko_googlemarket_900", PurchaseManager.getInstance().getPendingPurchase().storeItemId);
    }
}
