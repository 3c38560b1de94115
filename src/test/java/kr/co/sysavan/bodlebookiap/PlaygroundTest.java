/*
 * Covers the playground tab built from the synced partner-app list. An installed app is started
 * through its URL scheme, and an app that is not installed opens its store page and is recorded
 * until a package-added broadcast clears it. It also covers the banner pager, noticing an install
 * on resume, and the more-apps dialog's size, page URL and link handling. installGame registers a
 * fake package with the Robolectric package manager, and it has to run before the playground is
 * built for the install to show.
 */
package kr.co.sysavan.bodlebookiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.promo.moreapps.MoreAppsDialog;

import kr.co.sysavan.bodlebookiap.widget.playground.PlaygroundItemView;

/** The playground tab: the partner apps of the synced list, started or shown in their store. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR-w1024dp-h768dp-land-mdpi")
public class PlaygroundTest {
    @Rule
    public SampleServer sample = new SampleServer();

    /**
     * Walks the view tree depth-first and adds every PlaygroundItemView, nested ones included, to
     * found. It returns that same list.
     */
    private static List<PlaygroundItemView> apps(View view, List<PlaygroundItemView> found) {
        if (view instanceof PlaygroundItemView) {
            found.add((PlaygroundItemView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                apps(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /**
     * Syncs, starts the main screen, taps the playground button and idles for one second so the
     * tab can build its items.
     */
    private MainActivity openPlayground() throws Exception {
        Intent next = sample.sync();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        main.findViewById(R.id.button_playground).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return main;
    }

    @Test
    public void anAppInstalledWhileAwayIsNoticedOnReturn() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, sample.sync()).setup();
        // The flag is cleared after setup, so only the pause and resume path can set it again.
        SessionState.getInstance().clearFlag(1);
        installGame();
        main.pause().resume();
        // The playground is marked to be built again with the new app in it.
        assertTrue(SessionState.getInstance().isFlagSet(1));
    }

    @Test
    public void aTappedBannerOpensItsAppsStorePage() throws Exception {
        // A banner listed first without an image gets no page.
        sample.replaceInList("\"banner_list\": [", "\"banner_list\": [{\"app_id\": \"kr.co.sample.other\", "
                + "\"bundle_identifier\": \"kr.co.sample.other\", \"name\": \"Other\", \"state\": 2},");
        MainActivity main = openPlayground();
        ViewGroup pager = main.findViewById(R.id.vp_playground_banner);
        pager.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The started intent is passed as the assertion message, so a failure shows what was
        // actually launched.
        assertTrue(String.valueOf(started), started.getDataString().contains("kr.co.sample.app"));
    }

    /**
     * Returns the first visible item whose label equals name, or null when none matches. isShown
     * skips items that are laid out but hidden.
     */
    private static PlaygroundItemView app(MainActivity main, String name) {
        for (PlaygroundItemView app : apps(main.findViewById(R.id.recycler_view), new ArrayList<>())) {
            if (app.isShown() && name.contentEquals(((TextView) app.findViewById(R.id.tv_pg_itemtext)).getText())) {
                return app;
            }
        }
        return null;
    }

    /** Puts the sample game on the device, answering its URL scheme. */
    private static void installGame() {
        // Installs a package with one activity that answers VIEW intents with the samplegame
        // scheme. CATEGORY_DEFAULT is needed because implicit intents passed to startActivity only
        // resolve to activities whose filter includes it.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName game = new ComponentName("kr.co.sample.game", "kr.co.sample.game.Main");
        PackageInfo info = new PackageInfo();
        info.packageName = game.getPackageName();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = game.getPackageName();
        pm.installPackage(info);
        pm.addActivityIfNotPresent(game);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("samplegame");
        pm.addIntentFilterForActivity(game, filter);
    }

    @Test
    public void anInstalledAppStartsAndAnotherOpensItsStorePage() throws Exception {
        // Installing first means the playground is built already knowing that Game is present.
        installGame();
        MainActivity main = openPlayground();
        // Only the app that is not installed shows its download button and its image as an icon.
        assertEquals(View.INVISIBLE, app(main, "Game").findViewById(R.id.iv_pg_appdown_btn).getVisibility());
        assertEquals(View.VISIBLE, app(main, "App").findViewById(R.id.iv_pg_appdown_btn).getVisibility());
        assertEquals(View.INVISIBLE, app(main, "Game").findViewById(R.id.iv_pg_itemicon).getVisibility());
        assertEquals(View.VISIBLE, app(main, "App").findViewById(R.id.iv_pg_itemicon).getVisibility());
        app(main, "Game").performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The installed app is started through its scheme URL, not through the store.
        assertEquals("samplegame://open", started.getDataString());

        app(main, "App").performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(String.valueOf(started), started.getDataString().contains("kr.co.sample.app"));

        // Installing the app from its store page is noticed, and its record is then done with.
        SharedPreferences records = RuntimeEnvironment.getApplication().getSharedPreferences("appjump", 0);
        assertTrue(records.getString("package_infos", "").contains("kr.co.sample.app"));
        // The install broadcast is delivered straight to the receiver. Afterwards the stored
        // record list is an empty JSON array.
        new PackageInstallReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:kr.co.sample.app")));
        assertEquals("[]", records.getString("package_infos", ""));
    }

    @Test
    public void theMoreAppsDialogShowsItsPageAndOpensAnAppTappedThereInTheStore() throws Exception {
        // A bare Activity hosts the dialog, so nothing from the main screen is involved.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String page = sample.server.baseUrl() + "/moreapps/";
        new MoreAppsDialog(activity, null).show(MoreAppsDialog.StoreType.GOOGLE_PLAY, page, MoreAppsDialog.SizeMode.PERCENT_90);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The box is 90% of the short side tall and 3:4 wide.
        ViewGroup.LayoutParams box = dialog.findViewById(R.id.rl_main).getLayoutParams();
        // The screen qualifier gives 1024×768 px at mdpi. The box is 0.9 × 768 = 691.2 px tall,
        // stored as 691, and 691 × 3/4 = 518.25 px wide, stored as 518.
        assertEquals(691, box.height);
        assertEquals(518, box.width);
        WebView web = dialog.findViewById(R.id.wv_main);
        // The language parameter comes from the ko-rKR locale qualifier.
        assertEquals(page + "?language=ko", shadowOf(web).getLastLoadedUrl());

        // The page lists two apps; the first one tapped opens its store page.
        List<String> links = new ArrayList<>();
        // The page is fetched directly to collect its links. Each &amp; is turned back into &
        // because ampersands are escaped inside HTML attributes.
        try (java.io.InputStream in = new java.net.URL(page).openStream()) {
            Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            while (link.find()) {
                links.add(link.group(1).replace("&amp;", "&"));
            }
        }
        assertEquals(2, links.size());
        // True means the client handled the link itself, so the WebView does not load it. The
        // dialog closes, and the store intent starts once the looper idles.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, links.get(0)));
        assertFalse(dialog.isShowing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("market://details?id=kr.co.sysavan.songtime", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
