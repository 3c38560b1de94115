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
        Intent next = sample.sync();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(5, DataManager.getInstance().getItems().size());
        assertTrue(FileHelper2.getInternalFile("gals_store_900.png").exists());
        // Bundled ahead of the sync, under the names the list gives them.
        assertTrue(FileHelper2.getInternalFile("gals_cover_103.png").exists());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        main.findViewById(R.id.button_store).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The hidden item and the one kept out of Korea are not listed.
        assertEquals(3, countStoreViews(main.findViewById(R.id.recycler_view)));
    }

    @Test
    public void aChangedListIsPickedUpAndItsNewFilesDownloaded() throws Exception {
        assertNotNull(sample.sync());
        assertNull(DataManager.getInstance().findSong(105));

        Files.copy(new File(sample.sample, "ko/gals/cover_104.png").toPath(), new File(sample.sample, "ko/gals/cover_105.png").toPath());
        sample.replaceInList("\"song_list\": [", "\"song_list\": [{\"book_id\": 105, "
                + "\"book_img\": {\"url\": \"{{base}}/ko/gals/cover_105.png\", \"checksum\": \"{{md5:ko/gals/cover_105.png}}\", \"size\": {{size:ko/gals/cover_105.png}}}, "
                + "\"book_data\": {\"url\": \"{{base}}/ko/books/song_104.npk\", \"checksum\": \"{{md5:ko/books/song_104.npk}}\", \"size\": {{size:ko/books/song_104.npk}}}},");
        assertNotNull(sample.sync());
        assertNotNull(DataManager.getInstance().findSong(105));
    }

    @Test
    public void aFileWhoseChecksumDoesNotMatchIsNotKept() throws Exception {
        FileHelper2.getInternalFile("gals_store_102.png").delete();
        sample.replaceInList("{{md5:ko/gals/store_102.png}}", "0123456789abcdef0123456789abcdef");
        assertNotNull(sample.sync());
        assertFalse(FileHelper2.getInternalFile("gals_store_102.png").exists());
        assertTrue(FileHelper2.getInternalFile("gals_store_101.png").exists());
    }

    @Test
    public void aServerThatIsDownGivesTheRetryOrExitDialogOnAFirstStart() throws Exception {
        // A first start has no synced version to fall back on.
        FileHelper2.getInternalFile("version.json").delete();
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
}
