/*
 * Walks the app from its launcher activity, one screen at a time, saving a numbered PNG of each.
 * The main loop idles the looper, answers each new dialog once, grants each new permission
 * request, and builds whatever activity the current one started. When the main screen shows its
 * store tab with no dialog open, a fixed script runs: the store, buyPaidItem, previewPackage, the
 * playground, the more-apps dialog and playFreeSong. The loop then ends. Shared state is the
 * screens list, which numbers the files, and answeredRequest, which keeps a permission prompt from
 * being answered twice.
 */
package kr.co.sysavan.bodlebookiap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The start command: launches the manifest's launcher activity in Robolectric and lets the app run
 * its own flow, playing the user (and the system's permission prompt) where the app waits for one.
 * Each screen it reaches is saved as a PNG under target/start/. Run by the README's start command,
 * not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR-w1024dp-h768dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Output folder, relative to the working directory of the run.
     */
    private static final File OUT = new File("target/start");

    /**
     * File names in the order saved; its size gives the next file's two-digit prefix.
     */
    private final List<String> screens = new ArrayList<>();
    /**
     * The last permission request answered, compared by identity so the same request is not
     * granted on every step.
     */
    private Object answeredRequest;

    @Test
    public void start() throws Exception {
        OUT.mkdirs();
        // The list of played clips is thrown away; only the player's clip durations matter here.
        SampleServer.installMediaPlayer(new java.util.ArrayList<>());
        SampleServer.mountStorage();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first activity matching the launcher intent. Its class is set on the intent so
        // start() can load it by name.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);

        Activity activity = start(launch);
        Dialog answered = null;
        boolean storeShown = false;
        // At most 40 steps, each 100 ms of real sleep plus 500 ms of looper time. The loop stops
        // early if no activity is held.
        for (int step = 0; step < 40 && activity != null; step++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The latest dialog is still returned after it is dismissed, so checking isShowing and
            // identity keeps one dialog from being answered twice.
            if (dialog != null && dialog.isShowing() && dialog != answered) {
                answer(activity, dialog);
                answered = dialog;
            }
            grantRequestedPermissions(activity);
            View storeTab = activity.findViewById(R.id.button_store);
            // The script runs only once the main screen is up with its store tab and no open
            // dialog. The break below ends the loop after it.
            if (activity instanceof MainActivity && storeTab != null && !storeShown && (dialog == null || !dialog.isShowing())) {
                storeTab.performClick();
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                save(activity, null, "MainActivity-store");
                buyPaidItem(activity);
                previewPackage(activity);
                activity.findViewById(R.id.button_playground).performClick();
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                save(activity, null, "MainActivity-playground");
                // The more-apps dialog, opened on the stand-in's page of two apps as the README shows.
                app.promo.moreapps.MoreAppsDialog moreApps = new app.promo.moreapps.MoreAppsDialog(activity, null);
                // The page's base URL comes from the sysavan.server system property, so this run
                // needs that property set.
                moreApps.show(app.promo.moreapps.MoreAppsDialog.StoreType.GOOGLE_PLAY,
                        System.getProperty("sysavan.server") + "/moreapps/", app.promo.moreapps.MoreAppsDialog.SizeMode.PERCENT_90);
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                save(activity, ShadowDialog.getLatestDialog(), "MainActivity-moreapps");
                moreApps.dismiss();
                playFreeSong(activity);
                storeShown = true;
                break;
            }
            // Only explicit intents are followed. The current screen is saved before the next
            // activity is built.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                save(activity, null, activity.getClass().getSimpleName());
                activity = start(next);
            }
        }
        // The final activity gets two more seconds, then a last picture together with whatever
        // dialog is latest.
        if (activity != null) {
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            save(activity, ShadowDialog.getLatestDialog(), activity.getClass().getSimpleName() + "-last");
        }
        System.out.println("Screens saved: " + screens);
    }

    /** Saves the dialog and answers it as a user who agrees. */
    private void answer(Activity activity, Dialog dialog) throws Exception {
        save(activity, dialog, activity.getClass().getSimpleName() + "-dialog");
        // The permission library's confirm view is tapped if present. Otherwise an AlertDialog
        // gets its positive button when it is visible, else its negative one.
        View confirm = dialog.findViewById(kr.co.sysavan.sspermission.R.id.confirm);
        if (confirm != null) {
            confirm.performClick();
        } else if (dialog instanceof AlertDialog) {
            Button ok = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
            Button close = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
            (ok != null && ok.getVisibility() == View.VISIBLE ? ok : close).performClick();
        }
    }

    /**
     * Taps the store's paid song and runs the store activities that the main screen starts (the
     * first start's restore, then the purchase) until they close; the billing stand-in answers
     * unpaid.
     */
    private void buyPaidItem(Activity main) throws Exception {
        // Index 1 in the store's package list is the paid song.
        StoreTest.find(main.findViewById(R.id.recycler_view), kr.co.sysavan.bodlebookiap.widget.store.PackageItemView.class,
                new ArrayList<>()).get(1).performClick();
        org.robolectric.android.controller.ActivityController<? extends Activity> store = null;
        Dialog answered = null;
        // Thirty rounds of 500 ms. The first started activity is built as GoogleStore and torn
        // down once it finishes itself; intents read while a store is open are consumed and
        // dropped.
        for (int step = 0; step < 30; step++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog != answered) {
                answer(main, dialog);
                answered = dialog;
            }
            Intent next = shadowOf(main).getNextStartedActivity();
            if (next != null && store == null) {
                store = Robolectric.buildActivity(kr.co.sysavan.ssiap.GoogleStore.class, next).setup();
            }
            if (store != null && store.get().isFinishing()) {
                store.pause().stop().destroy();
                store = null;
            }
        }
    }

    /**
     * Opens the store's package in its preview, picks its second song and taps its buy button: the purchase recommend
     * dialog shows, the user closes it, and the kids lock that follows is closed unanswered.
     */
    private void previewPackage(Activity main) throws Exception {
        main.findViewById(R.id.button_store).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Index 2 in the store's list is the package that opens the preview.
        StoreTest.find(main.findViewById(R.id.recycler_view), kr.co.sysavan.bodlebookiap.widget.store.PackageItemView.class,
                new ArrayList<>()).get(2).performClick();
        org.robolectric.android.controller.ActivityController<PackagePreviewActivity> preview =
                Robolectric.buildActivity(PackagePreviewActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The second song is picked: its clip streams and its highlight shows.
        ((android.view.ViewGroup) preview.get().findViewById(R.id.package_preview_recycler_view)).getChildAt(1).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        save(preview.get(), null, "PackagePreviewActivity");
        preview.get().findViewById(R.id.price).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        save(preview.get(), ShadowDialog.getLatestDialog(), "PackagePreviewActivity-recommend");
        // Closing the purchase recommend brings up the kids lock, which is saved next.
        ShadowDialog.getLatestDialog().findViewById(R.id.purchase_popup_close_button).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        save(preview.get(), ShadowDialog.getLatestDialog(), "PackagePreviewActivity-kidslock");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_close).performClick();
        // The preview is taken to destroyed before the main screen is used again.
        preview.pause().stop().destroy();
    }

    /**
     * Takes the store's free song, downloads it from My Album (agreeing to use mobile data) and
     * plays it: MovieActivity fetches it from the local server once the host makes its surface.
     */
    private void playFreeSong(Activity main) throws Exception {
        main.findViewById(R.id.button_store).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        StoreTest.find(main.findViewById(R.id.recycler_view), kr.co.sysavan.bodlebookiap.widget.store.PackageItemView.class,
                new ArrayList<>()).get(0).performClick();
        // Tapping the free song opens a dialog, which is answered by agreeing.
        answer(main, ShadowDialog.getLatestDialog());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        main.findViewById(R.id.button_myalbum).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View tile = StoreTest.find(main.findViewById(R.id.recycler_view), kr.co.sysavan.bodlebookiap.widget.myalbum.AlbumItemView.class,
                new ArrayList<>()).get(0);
        tile.performClick();
        answer(main, ShadowDialog.getLatestDialog());
        save(main, null, "MainActivity-download");
        // The method reference is bound now to song 101's object, so the wait polls that same
        // object until the download marks it checked.
        SampleServer.waitFor(DataManager.getInstance().findSong(101)::isChecked);
        save(main, null, "MainActivity-myalbum");
        tile.performClick();
        // A second tap on the now downloaded tile starts MovieActivity.
        Activity movie = start(shadowOf(main).getNextStartedActivity());
        android.view.SurfaceView surface = movie.findViewById(R.id.movie);
        // The host never creates the surface itself, so each registered callback is told by hand,
        // which lets playback begin.
        for (android.view.SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        save(movie, null, "MovieActivity");
    }

    /**
     * Loads the activity class named by the intent's component, so the intent must be explicit.
     */
    private Activity start(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        save(activity, null, type.getSimpleName() + "-start");
        return activity;
    }

    /** Answers the system's permission prompt as a user who allows. */
    private void grantRequestedPermissions(Activity activity) {
        // Answers only a request that has not already been handled.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answeredRequest) {
            return;
        }
        answeredRequest = request;
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // PERMISSION_GRANTED is 0, so a fresh int array reports every requested permission as
        // granted.
        int[] results = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private void save(Activity activity, Dialog dialog, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A width of 0 means the window is not laid out, so nothing is written and the numbering
        // does not advance.
        if (root.getWidth() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            // A dialog's window is centred on the screen.
            View decor = dialog.getWindow().getDecorView();
            // For example, a 1024-pixel-wide screen and a 600-pixel-wide dialog shift the drawing
            // right by 212 pixels.
            canvas.translate((root.getWidth() - decor.getWidth()) / 2f, (root.getHeight() - decor.getHeight()) / 2f);
            decor.draw(canvas);
        }
        // For example, the third file saved is named "02-MainActivity-store.png".
        String file = String.format("%02d-%s.png", screens.size(), name);
        try (FileOutputStream out = new FileOutputStream(new File(OUT, file))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        screens.add(file);
    }
}
