/*
 * Exercises buying and restoring through the store activity GoogleStore and the in-app billing
 * helper's test approvals. A purchase is paid only if approveNextPurchaseForTest queued a
 * transaction id before it; otherwise the store reports it canceled. runStore plays the store
 * activity that a tap started and returns its result message. The kids-lock helpers read the
 * lock's digit images and press the matching number buttons.
 */
package kr.co.sysavan.bodlebookiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import kr.co.sysavan.bodlebookiap.album.MyAlbumStore;
import kr.co.sysavan.bodlebookiap.kidslock.KidsLockDialog;
import kr.co.sysavan.bodlebookiap.widget.store.PackageItemView;
import kr.co.sysavan.ssiap.GoogleStore;
import kr.co.sysavan.ssiap.PurchaseManager;
import kr.co.sysavan.ssiap.iab.InAppBillingHelper;
import kr.co.sysavan.sspatcher.WebLogger;

/** Buying and restoring through the store activity and the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR-w1024dp-h768dp-land-mdpi")
public class PurchaseTest {
    @Rule
    public SampleServer sample = new SampleServer();

    /**
     * Runs the store request that activity started in the store activity, confirming the purchase
     * if asked, and closes the store once its result dialog is acknowledged; returns that message.
     */
    private static String runStore(Activity from, boolean confirm) {
        // Takes the next activity started by from, which must be the store, and runs it to
        // completion. The last AlertDialog shown becomes its result. After the positive button is
        // pressed, the store must be finishing before it is torn down.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(GoogleStore.class.getName(), intent.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<GoogleStore> store = Robolectric.buildActivity(GoogleStore.class, intent).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        if (confirm) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        // Dialogs shown earlier stay in the shown list, so the loop keeps the last AlertDialog,
        // the newest one.
        AlertDialog result = null;
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            result = shown instanceof AlertDialog ? (AlertDialog) shown : result;
        }
        String message = shadowOf(result).getMessage().toString();
        result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(store.get().isFinishing());
        // Destroying the store means the next call builds a fresh one rather than reusing this
        // one.
        store.pause().stop().destroy();
        return message;
    }

    @Test
    public void aPaidItemIsGrantedOnlyWhenTheBillingStoreReportsItPaid() throws Exception {
        SampleServer.mountStorage();
        // Adds a survey_url entry to the config, which the survey check below reads back.
        sample.replaceInList("\"config\": [", "\"config\": [{\"k\": \"survey_url\", \"v\": \"https://survey.example/songs\"},");
        Intent next = sample.sync();
        PurchaseManager.getInstance().saveRestoreHistory(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        main.findViewById(R.id.button_store).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Answering no to the store's confirmation closes it with a cancel.
        StoreTest.find(main.findViewById(R.id.recycler_view), PackageItemView.class, new ArrayList<>()).get(1).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        org.robolectric.android.controller.ActivityController<GoogleStore> declined =
                Robolectric.buildActivity(GoogleStore.class, shadowOf(main).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(declined.get().isFinishing());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(sent -> PurchaseManager.ACTION_PURCHASE_CANCELED.equals(sent.getAction())));
        declined.pause().stop().destroy();
        // Two rounds on the same item. In round one nothing is approved, so the store reports a
        // cancel and item 102 stays unbought. In round two a transaction is approved first, so the
        // store reports completion and 102 is bought.
        String[] messages = {main.getString(R.string.ssiap_canceled_purchase), main.getString(R.string.ssiap_complete_purchase)};
        for (String message : messages) {
            if (message.equals(messages[1])) {
                // The approval is queued just before the second attempt so that the first attempt
                // goes unpaid.
                InAppBillingHelper.approveNextPurchaseForTest("GPA.1");
            }
            // The second item listed is the paid single song.
            StoreTest.find(main.findViewById(R.id.recycler_view), PackageItemView.class, new ArrayList<>()).get(1).performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals(message, runStore(main, true));
            assertEquals(message.equals(messages[1]), DataManager.getInstance().findItemById(102).bought);
        }
        // The purchase brings up the survey that the config names.
        android.webkit.WebView survey = ShadowDialog.getLatestDialog().findViewById(R.id.webView);
        assertEquals("https://survey.example/songs", shadowOf(survey).getLastLoadedUrl());
        assertTrue(MyAlbumStore.isSelected(102));
        // The usage log gets the purchase's event.
        WebLogger.getInstance().sendLogsToServer();
        assertTrue(SampleServer.waitFor(() -> sample.server.logs().stream().anyMatch(l -> l.contains("rb_btn"))));
        // Parses the first such body and checks each rb_btn entry in its log array for the
        // transaction id and the store item id of the paid item.
        org.json.JSONArray logs = new org.json.JSONObject(sample.server.logs().stream()
                .filter(l -> l.contains("rb_btn")).findFirst().get()).getJSONArray("log");
        for (int i = 0; i < logs.length(); i++) {
            if ("rb_btn".equals(logs.getJSONObject(i).getString("event"))) {
                assertEquals("GPA.1", logs.getJSONObject(i).getString("tid"));
                assertEquals("ko_googlemarket_102", logs.getJSONObject(i).getString("sid"));
            }
        }
    }

    @Test
    public void restoringFromTheSideMenuGrantsWhatTheAccountOwns() throws Exception {
        SampleServer.mountStorage();
        Intent next = sample.sync();
        PurchaseManager.getInstance().saveRestoreHistory(true);
        // A purchase of item 103 is approved and made directly through the billing helper before
        // the app starts, so the account already owns it when restore runs.
        InAppBillingHelper.approveNextPurchaseForTest("GPA.2");
        new InAppBillingHelper(RuntimeEnvironment.getApplication(), null, null)
                .launchPurchaseFlow(null, "ko_googlemarket_103", 0, (r, p) -> { }, "");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        main.findViewById(R.id.btn_restore).performClick();
        // Restore asks for no confirmation, so runStore is called without confirming.
        assertEquals(main.getString(R.string.restore_all_success), runStore(main, false));
        assertTrue(DataManager.getInstance().findItemById(103).bought);
    }

    /** Answers the kids lock: the digits it asks for, in order. */
    static void unlock(KidsLockDialog lock) {
        for (int i = 0; i < 3; i++) {
            assertTrue(lock.isShowing());
            press(lock, questionDigit(lock));
        }
    }

    private static int questionDigit(KidsLockDialog dialog) {
        return digit(dialog, R.id.current_question_number);
    }

    /**
     * Reads the digit from the name of the image's drawable resource, taking the text after its
     * last underscore. An entry name ending in _7, for example, gives 7.
     */
    private static int digit(KidsLockDialog dialog, int viewId) {
        ImageView image = dialog.findViewById(viewId);
        String name = RuntimeEnvironment.getApplication().getResources()
                .getResourceEntryName(shadowOf(image.getDrawable()).getCreatedFromResId());
        return Integer.parseInt(name.substring(name.lastIndexOf('_') + 1));
    }

    private static void press(KidsLockDialog dialog, int digit) {
        // Finds the button with the id named "number_" plus the digit in the app's package, for
        // example number_3 for 3.
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier("number_" + digit, "id",
                RuntimeEnvironment.getApplication().getPackageName());
        dialog.findViewById(id).performClick();
    }

    @Test
    public void aPackageIsBoughtFromItsPreviewThroughTheRecommendAndTheKidsLock() throws Exception {
        SampleServer.mountStorage();
        // The kids lock's setting left out of the config: the lock stands all the same.
        sample.replaceInList("\"kidslock_purchase_item\"", "\"kidslock_purchase_item_old\"");
        Intent next = sample.sync();
        PurchaseManager.getInstance().saveRestoreHistory(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Opens the preview for package 900 and builds it from the intent the main screen started.
        PackagePreviewActivity.launch(main, 900);
        PackagePreviewActivity preview = Robolectric.buildActivity(PackagePreviewActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // A song of the package is owned already, so buying it asks first.
        DataManager.getInstance().purchase(DataManager.getInstance().findItemById(104));
        // The price is the buy button. The config turns on the purchase recommend; the user closes it.
        preview.findViewById(R.id.price).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ShadowDialog.getLatestDialog().findViewById(R.id.purchase_popup_close_button).performClick();
        // Then the kids lock: a wrong digit keeps it shut, and nothing is bought.
        KidsLockDialog lock = (KidsLockDialog) ShadowDialog.getLatestDialog();
        // (q + 1) % 10 always differs from q. For example, 9 becomes 0.
        press(lock, (questionDigit(lock) + 1) % 10);
        assertTrue(lock.isShowing());
        // A wrong second digit starts a new code, and the question asks for its first digit.
        press(lock, questionDigit(lock));
        press(lock, (questionDigit(lock) + 1) % 10);
        assertTrue(lock.isShowing());
        assertEquals(digit(lock, R.id.input_number_1), questionDigit(lock));
        // No store was started while the lock held.
        assertNull(shadowOf(main).getNextStartedActivity());
        unlock(lock);
        AlertDialog overlap = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.package_item_include_other_item_warning), shadowOf(overlap).getMessage().toString());
        overlap.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(preview.isFinishing());
        // No approval is queued, so the store reports a cancel. The pending purchase still names
        // the package's store id.
        assertEquals(main.getString(R.string.ssiap_canceled_purchase), runStore(main, true));
        assertEquals("ko_googlemarket_900", PurchaseManager.getInstance().getPendingPurchase().storeItemId);
    }
}
