/*
 * Tests of the store, run after the SampleServer rule has synced the app. sync() gives the Intent
 * for the screen that follows the intro, and a null result means the sync failed. Each test then
 * works on the DataManager singleton, on MainActivity's tabs, on PackagePreviewActivity launched
 * from a plain Activity, or on PurchaseManager. After each click the main looper is idled so
 * posted work has run before views are searched with find. In the sample list, 101 is the free
 * item and 900 is a package that buying songs 102, 103 and 104 completes.
 */
package kr.co.sysavan.bodlebookiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import androidx.recyclerview.widget.RecyclerView;

import kr.co.sysavan.bodlebookiap.album.MyAlbumStore;
import kr.co.sysavan.bodlebookiap.product.StoreItem;
import kr.co.sysavan.bodlebookiap.widget.myalbum.AlbumItemView;
import kr.co.sysavan.bodlebookiap.widget.store.PackageItemView;
import kr.co.sysavan.ssiap.PurchaseManager;

/** The store tab, its free items and previews, and the rules a purchase grants by. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR-w1024dp-h768dp-land-mdpi")
public class StoreTest {
    /**
     * JUnit runs the rule around each test; its server, played list and sample folder are what the
     * tests edit and inspect.
     */
    @Rule
    public SampleServer sample = new SampleServer();

    /**
     * Walks the tree depth first and adds, in child order, each view of the type whose own
     * visibility is VISIBLE. It returns the list passed in, so a call can end in get(0). Only the
     * view's own flag counts: a visible child of a GONE group is still added, and a matching group
     * is still searched. SyncTest uses it too.
     */
    static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    @Test
    public void aFreeItemIsGrantedFromItsDialogAndListedInMyAlbum() throws Exception {
        Intent next = sample.sync();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        main.findViewById(R.id.button_store).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // The first item listed is the free one.
        find(main.findViewById(R.id.recycler_view), PackageItemView.class, new ArrayList<>()).get(0).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message shows this is the free-item confirmation rather than a billing flow; its
        // positive button grants the item.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.store_buy_freeitem), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertTrue(DataManager.getInstance().findItemById(101).bought);
        assertTrue(DataManager.getInstance().getBoughtIdsSorted().contains(101));
        assertTrue(MyAlbumStore.isSelected(101));
        main.findViewById(R.id.button_myalbum).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(find(main.findViewById(R.id.recycler_view), AlbumItemView.class, new ArrayList<>()).isEmpty());
    }

    @Test
    public void owningEverySongOfAPackageGrantsThePackage() throws Exception {
        assertNotNull(sample.sync());
        DataManager dm = DataManager.getInstance();
        StoreItem pack = dm.findItemById(900);
        assertFalse(pack.bought);
        dm.purchase(dm.findItemById(102));
        dm.purchase(dm.findItemById(103));
        assertFalse(pack.bought);
        dm.purchase(dm.findItemById(104));
        // Only the last of the three songs flips the package's flag, without 900 itself being
        // bought, and its includedBookIds then all count as bought.
        assertTrue(pack.bought);
        assertTrue(dm.getBoughtIdsSorted().containsAll(pack.includedBookIds));
    }

    @Test
    public void thePackagePreviewShowsItsLikeCountFromTheServer() throws Exception {
        assertNotNull(sample.sync());
        Activity store = Robolectric.buildActivity(Activity.class).setup().get();
        PackagePreviewActivity.launch(store, 900);
        Intent intent = shadowOf(store).getNextStartedActivity();
        PackagePreviewActivity preview = Robolectric.buildActivity(PackagePreviewActivity.class, intent).setup().get();
        TextView likes = preview.findViewById(R.id.like_count);
        // The count comes from the server later than setup, so the test waits until the view holds
        // text and asserts that this happened.
        assertTrue(SampleServer.waitFor(() -> likes.getText().length() > 0));
        assertEquals(String.format(preview.getString(R.string.like_count_string_format), "1,234"), likes.getText().toString());
    }

    @Test
    public void thePreviewStreamsTheSelectedSongsClipFromTheServerAndHighlightsTheSong() throws Exception {
        assertNotNull(sample.sync());
        Activity store = Robolectric.buildActivity(Activity.class).setup().get();
        PackagePreviewActivity.launch(store, 900);
        org.robolectric.android.controller.ActivityController<PackagePreviewActivity> screen =
                Robolectric.buildActivity(PackagePreviewActivity.class, shadowOf(store).getNextStartedActivity()).setup();
        PackagePreviewActivity preview = screen.get();
        // The host makes the player's surface.
        android.view.SurfaceView surface = preview.findViewById(R.id.movie);
        // Robolectric's fake holder does not call its callbacks on its own, so each registered
        // callback is given surfaceCreated by hand, as a real surface would call it.
        for (android.view.SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        RecyclerView songs = preview.findViewById(R.id.package_preview_recycler_view);
        // Clicking child 1, the second row, selects song_103, the clip checked again after the
        // recreate below.
        songs.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Both the clip of song_102 and that of the clicked song_103 must have reached the player,
        // and each URL must also answer 200 from the server.
        for (String song : new String[] {"song_102", "song_103"}) {
            String clip = sample.server.baseUrl() + "/ko/books/" + song + ".mp4";
            assertTrue(sample.played.contains(org.robolectric.shadows.util.DataSource.toDataSource(clip)));
            java.net.HttpURLConnection served = (java.net.HttpURLConnection) new java.net.URL(clip).openConnection();
            assertEquals(200, served.getResponseCode());
        }
        // The selection icon is drawn first (under the songs), just left of the selected song.
        List<Float> drawnAt = new ArrayList<>();
        // This canvas records only the left edge of each drawBitmap(Bitmap, float, float, Paint)
        // call and draws none of them; other drawing goes to Canvas as usual, and entry 0 is the
        // first bitmap drawn.
        songs.draw(new Canvas(Bitmap.createBitmap(songs.getWidth(), songs.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                drawnAt.add(left);
            }
        });
        // Expected: the row's left less 27 scaled and truncated, with a delta of 0. With
        // previewScale 1.5 and a row at 300, 27 × 1.5 = 40.5 becomes 40, giving 260.
        assertEquals(songs.getChildAt(1).getLeft() - (int) (27 * ScreenMetrics.previewScale), drawnAt.get(0), 0);

        // Recreated (turned, say), the screen plays the song that was selected again.
        String selected = sample.server.baseUrl() + "/ko/books/song_103.mp4";
        // recreate() destroys and rebuilds the activity, so the new screen's surface must again be
        // created by hand.
        screen.recreate();
        android.view.SurfaceView again = screen.get().findViewById(R.id.movie);
        for (android.view.SurfaceHolder.Callback callback : shadowOf(again).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(again.getHolder());
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Two plays of song_103: one from the click and one from the rebuilt screen playing the
        // selection again.
        assertEquals(2, java.util.Collections.frequency(sample.played, org.robolectric.shadows.util.DataSource.toDataSource(selected)));
    }

    @Test
    public void aLinkDeliveredToTheRunningMainScreenOpensTheItemsPreview() throws Exception {
        org.robolectric.android.controller.ActivityController<MainActivity> main =
                Robolectric.buildActivity(MainActivity.class, sample.sync()).setup();
        android.content.pm.PackageManager system = RuntimeEnvironment.getApplication().getPackageManager();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("bodlebook://main?mode=songstore&item=900"));
        // The main screen answers it alone: the intro's filter for all of the scheme stands below.
        List<android.content.pm.ResolveInfo> answering = system.queryIntentActivities(link, 0);
        assertEquals(MainActivity.class.getName(), answering.get(0).activityInfo.name);
        assertTrue(answering.size() == 1 || answering.get(1).priority < answering.get(0).priority);
        // The intro keeps the links it reads itself.
        Intent coupon = new Intent(Intent.ACTION_VIEW, Uri.parse("bodlebook://open?act=coupon&code=SONG102"));
        assertEquals(IntroView.class.getName(), system.resolveActivity(coupon, 0).activityInfo.name);

        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("bodlebook://main?mode=songstore&item=12345")));
        // For item 12345 no activity may start; getNextStartedActivity gives null when no start
        // was recorded.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        // A preview link of another scheme without its item opens nothing.
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sample://main/store/preview")));
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        main.newIntent(link);
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(PackagePreviewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(900, opened.getIntExtra("store_item_id", -1));
    }

    @Test
    public void pricesComeFromTheBillingStoreForTheItemsItSells() throws Exception {
        Robolectric.buildActivity(MainActivity.class, sample.sync()).setup();
        List<Map<String, PurchaseManager.ProductDetails>> answers = new ArrayList<>();
        // Each answer's details map is collected; the looper is idled so a callback posted to the
        // main thread has run.
        PurchaseManager.getInstance().queryAllItemDetails((ok, details) -> answers.add(details));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        PurchaseManager.ProductDetails pack = answers.get(0).get("ko_googlemarket_900");
        assertEquals("3,300", pack.displayPrice);
        assertEquals("KRW", pack.currencyCode);
        // The same display price is written onto the StoreItem, so the app shows the billing
        // store's price.
        assertEquals("3,300", DataManager.getInstance().findItemById(900).price);
        // The free item 101 has no billing product, so no details exist for it.
        assertFalse(answers.get(0).containsKey("ko_googlemarket_101"));
    }
}
