/*
 * Each test edits what the SampleServer rule serves, either the item list through replaceInList or
 * version.json by rewriting the file, and then calls sync(). sync() returns the Intent of the next
 * screen, or null when the sync does not get through. Results are read from the DataManager
 * singleton, from the files FileHelper2 keeps in internal storage, from PatchManager's popup
 * events, or from MainActivity and its dialogs. An edit only reaches a sync called after it, so a
 * second sync in the same test is what picks up changes to a list that was already synced.
 */
package kr.co.sysavan.bodlebookiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import kr.co.sysavan.bodlebookiap.widget.store.PackageItemView;
import kr.co.sysavan.bodlebookiap.widget.store.SingleItemView;
import kr.co.sysavan.sspatcher.FileHelper2;
import kr.co.sysavan.sspatcher.PatchManager;

/** The start-up sync against the stand-in content server, on a copy of its sample folder. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR-w1024dp-h768dp-land-mdpi")
public class SyncTest {
    @Rule
    public SampleServer sample = new SampleServer();

    /**
     * Counts visible store item views. A match returns 1 without looking inside it, while a
     * non-matching group is searched even when it is hidden.
     */
    private static int countStoreViews(View view) {
        if ((view instanceof PackageItemView || view instanceof SingleItemView) && view.getVisibility() == View.VISIBLE) {
            return 1;
        }
        int count = 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                count += countStoreViews(((ViewGroup) view).getChildAt(i));
            }
        }
        return count;
    }

    @Test
    public void syncReachesMainWhoseStoreTabListsTheVisibleItems() throws Exception {
        // An item listed for other countries only.
        sample.replaceInList("\"book_id\": 102,\n   \"book_app_id\"", "\"book_id\": 102, \"include_country\": \"jp,us\",\n   \"book_app_id\"");
        Intent next = sample.sync();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(5, DataManager.getInstance().getItems().size());
        // Downloaded files are kept under their folder and file name joined by an underscore, so
        // ko/gals/store_900.png is stored as gals_store_900.png.
        assertTrue(FileHelper2.getInternalFile("gals_store_900.png").exists());
        // Bundled ahead of the sync, under the names the list gives them.
        assertTrue(FileHelper2.getInternalFile("gals_cover_103.png").exists());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        main.findViewById(R.id.button_store).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The hidden item, the one kept out of Korea and the one for other countries are not listed.
        assertEquals(2, countStoreViews(main.findViewById(R.id.recycler_view)));
    }

    @Test
    public void aChangedListIsPickedUpAndItsNewFilesDownloaded() throws Exception {
        assertNotNull(sample.sync());
        assertNull(DataManager.getInstance().findSong(105));

        // The new entry's cover is a copy of cover_104, made before the list names it so the file
        // it refers to exists.
        Files.copy(new File(sample.sample, "ko/gals/cover_104.png").toPath(), new File(sample.sample, "ko/gals/cover_105.png").toPath());
        // Prepended as the list's first song, with a trailing comma before the existing entries,
        // and reusing song_104's data file under the new id 105.
        sample.replaceInList("\"song_list\": [", "\"song_list\": [{\"book_id\": 105, "
                + "\"book_img\": {\"url\": \"{{base}}/ko/gals/cover_105.png\", \"checksum\": \"{{md5:ko/gals/cover_105.png}}\", \"size\": {{size:ko/gals/cover_105.png}}}, "
                + "\"book_data\": {\"url\": \"{{base}}/ko/books/song_104.npk\", \"checksum\": \"{{md5:ko/books/song_104.npk}}\", \"size\": {{size:ko/books/song_104.npk}}}},");
        assertNotNull(sample.sync());
        assertNotNull(DataManager.getInstance().findSong(105));
    }

    @Test
    public void aFileWhoseChecksumDoesNotMatchIsNotKept() throws Exception {
        // Removed first, so its absence after the sync can only come from a rejected download;
        // File.delete just returns false if the file is not there.
        FileHelper2.getInternalFile("gals_store_102.png").delete();
        // Thirty-two hex digits, the form of an MD5, that do not match the served file.
        sample.replaceInList("{{md5:ko/gals/store_102.png}}", "0123456789abcdef0123456789abcdef");
        assertNotNull(sample.sync());
        assertFalse(FileHelper2.getInternalFile("gals_store_102.png").exists());
        // The sync still succeeds and keeps the other files, so one bad checksum costs only that
        // file.
        assertTrue(FileHelper2.getInternalFile("gals_store_101.png").exists());
    }

    @Test
    public void aServerThatIsDownGivesTheRetryOrExitDialogOnAFirstStart() throws Exception {
        // A first start has no synced version to fall back on.
        FileHelper2.getInternalFile("version.json").delete();
        // With the server stopped and no version.json, sync() returns null and the app shows its
        // fatal connection dialog.
        sample.server.stop();
        assertNull(sample.sync());
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sspatcher_fatal_failed_to_connect_to_server),
                dialog.getMessage().toString());
    }

    @Test
    public void eventsShowAsTheirExposureAllows() throws Exception {
        assertNotNull(sample.sync());
        PatchManager patchManager = PatchManager.getInstance();
        // The image event links out of the app, so it waits out the first hours after install;
        // the alert shows once.
        PatchManager.PopupEvent event = patchManager.getPopupToShow(false);
        assertEquals("notice_monthly", event.eventId);
        event.markShown();
        assertNull(patchManager.getPopupToShow(false));
    }

    @Test
    public void theMainScreensNoticesFollowOneAnotherAsEachIsClosed() throws Exception {
        SampleServer.mountStorage();
        // After a first sync, the server has a newer version with its notice; the next start is
        // the second, when the review is asked.
        assertNotNull(sample.sync());
        File version = new File(sample.sample, "version.json");
        String text = new String(Files.readAllBytes(version.toPath()), java.nio.charset.StandardCharsets.UTF_8);
        // The exact text of version 1.0 with an empty notice becomes version 2.0 with a notice;
        // the match depends on the file's newline and two-space indent.
        Files.write(version.toPath(), text.replace("\"version\": 1.0,\n  \"notice\": \"\"", "\"version\": 2.0,\n  \"notice\": \"Version 2\"")
                .getBytes(java.nio.charset.StandardCharsets.UTF_8));
        Intent next = sample.sync();
        // The image event is let through without the first hours' wait.
        PatchManager.getInstance().setApplyFirstLaunchDelay(false);
        // These settings are written after the sync and before MainActivity is built, so its first
        // resume sees them.
        kr.co.sysavan.ssiap.PurchaseManager.getInstance().saveRestoreHistory(true);
        Prefs.put("data_play_count", 2);
        org.robolectric.android.controller.ActivityController<MainActivity> main =
                Robolectric.buildActivity(MainActivity.class, next).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // The update notice's button opens the store, and the image event follows.
        android.app.AlertDialog notice = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("Version 2", shadowOf(notice).getMessage().toString());
        notice.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        kr.co.sysavan.sspatcher.popup.DefaultImagePopupView popup = StoreTest.find(main.get().getWindow().getDecorView(),
                kr.co.sysavan.sspatcher.popup.DefaultImagePopupView.class, new java.util.ArrayList<>()).get(0);
        // Its OK area lies where the image draws it: 150 of the image's pixels from the left.
        View ok = popup.getChildAt(1);
        int imageWidth = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) popup.getChildAt(0)).getDrawable())
                .getBitmap().getWidth();
        // The margin scales 150 image pixels to the popup's width. For an image 600 pixels wide
        // shown 900 wide, 150 × 900 / 600 = 225, within 1 for rounding.
        assertEquals(150.0 * popup.getLayoutParams().width / imageWidth,
                ((android.widget.RelativeLayout.LayoutParams) ok.getLayoutParams()).leftMargin, 1);
        ok.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // Then the review, which Back closes; the next return to the screen shows what is due.
        android.app.AlertDialog review = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(main.get().getString(R.string.review_dlg_msg), shadowOf(review).getMessage().toString());
        // cancel() is what Back does to a dialog: it closes the dialog without pressing a button.
        review.cancel();
        // The recommendation's time is set one second in the past, so it is due at the next
        // resume.
        Prefs.put("ptv_recommend_show_time", System.currentTimeMillis() - 1000);
        // pause() then resume() runs the same callbacks as leaving the screen and coming back.
        main.pause().resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof kr.co.sysavan.bodlebookiap.recommend.TodayRecommendDialog);
    }

    @Test
    public void anEventOfAnUnknownExposureShowsWithoutAStateKept() throws Exception {
        File version = new File(sample.sample, "version.json");
        String text = new String(Files.readAllBytes(version.toPath()), java.nio.charset.StandardCharsets.UTF_8);
        // Every "times" exposure with value 1 becomes "weekly", an exposure this test treats as
        // unknown.
        Files.write(version.toPath(), text.replace("\"times\",\n    \"value\": 1", "\"weekly\",\n    \"value\": 1")
                .getBytes(java.nio.charset.StandardCharsets.UTF_8));
        assertNotNull(sample.sync());
        PatchManager.getInstance().getPopupToShow(false).markShown();
        // Marking the event shown keeps nothing, so notice_monthly is offered again at once, where
        // a "times" event of value 1 gives null.
        assertEquals("notice_monthly", PatchManager.getInstance().getPopupToShow(false).eventId);
    }
}
