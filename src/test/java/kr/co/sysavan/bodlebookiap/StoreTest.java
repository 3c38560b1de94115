package kr.co.sysavan.bodlebookiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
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

import kr.co.sysavan.bodlebookiap.album.MyAlbumStore;
import kr.co.sysavan.bodlebookiap.product.StoreItem;
import kr.co.sysavan.bodlebookiap.widget.myalbum.AlbumItemView;
import kr.co.sysavan.bodlebookiap.widget.store.PackageItemView;
import kr.co.sysavan.ssiap.PurchaseManager;

/** The store tab, its free items and previews, and the rules a purchase grants by. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR-w1024dp-h768dp-land-mdpi")
public class StoreTest {
    @Rule
    public SampleServer sample = new SampleServer();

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
        assertTrue(SampleServer.waitFor(() -> likes.getText().length() > 0));
        assertEquals(String.format(preview.getString(R.string.like_count_string_format), "1"), likes.getText().toString());
    }

    @Test
    public void pricesComeFromTheBillingStoreForTheItemsItSells() throws Exception {
        Robolectric.buildActivity(MainActivity.class, sample.sync()).setup();
        List<Map<String, PurchaseManager.ProductDetails>> answers = new ArrayList<>();
        PurchaseManager.getInstance().queryAllItemDetails((ok, details) -> answers.add(details));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        PurchaseManager.ProductDetails pack = answers.get(0).get("ko_googlemarket_900");
        assertEquals("3,300", pack.displayPrice);
        assertEquals("KRW", pack.currencyCode);
        assertEquals("3,300", DataManager.getInstance().findItemById(900).price);
        assertFalse(answers.get(0).containsKey("ko_googlemarket_101"));
    }
}
