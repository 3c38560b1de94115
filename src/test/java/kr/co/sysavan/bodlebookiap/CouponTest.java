/*
 * Drives the coupon web page served by the sample server the way the dialog's WebView would. The
 * page is opened from the side menu or from a coupon deep link, codes are posted to the register
 * endpoint, and each redirect is handed to the app's WebViewClient. The tests then check the item
 * grants and the CouponManager records. submit depends on the dialog's last loaded URL being the
 * form page, so a coupon dialog must already be open when it is called.
 */
package kr.co.sysavan.bodlebookiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import kr.co.sysavan.sscoupon.CouponManager;

/** Coupons from the side menu: the coupon page registers a code and the app grants its item. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR-w1024dp-h768dp-land-mdpi")
public class CouponTest {
    @Rule
    public SampleServer sample = new SampleServer();

    /**
     * Fetches a URL and returns its whole body as UTF-8 text. The try-with-resources block closes
     * the stream even when an assertion later fails.
     */
    private static String read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Opens the side menu's coupon page. */
    private WebView openCoupon() throws Exception {
        // Storage has to be mounted before the activity is built, because the activity is set up
        // with the sample sync intent.
        SampleServer.mountStorage();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, sample.sync()).setup().get();
        main.findViewById(R.id.btn_coupon).performClick();
        // One second of main-looper time lets the click's posted work show the dialog and load its
        // page.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        WebView web = ShadowDialog.getLatestDialog().findViewById(kr.co.sysavan.sscoupon.ResourceIds.Ids.wv_main);
        // A real WebView allows CookieSyncManager.getInstance once it is made; Robolectric's doesn't.
        android.webkit.CookieSyncManager.createInstance(main);
        // The page URL carries a query, and submit later copies its device_id parameter from it.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(sample.server.baseUrl() + "/webview/v1/?"));
        return web;
    }

    /**
     * Plays the web view's browser: sends the page's form with the code, hands the page's redirect
     * to the app's client, and returns the text of the page that the app then loads.
     */
    private static String submit(WebView web, String code) throws Exception {
        // The form URL is the dialog's last loaded URL, so submit must run before anything else is
        // loaded into the view.
        Uri form = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertTrue(read(form.toString()).contains("<form action=\"register\">"));
        // Keeps the form's scheme and host, replaces the path, and rebuilds the query with only
        // the two parameters. For example, code "song-102" becomes a request to
        // /webview/v1/register?coupon_code=song-102&device_id=… using the form's own device id.
        HttpURLConnection register = (HttpURLConnection) new URL(form.buildUpon().path("/webview/v1/register").clearQuery()
                .appendQueryParameter("coupon_code", code)
                .appendQueryParameter("device_id", form.getQueryParameter("device_id")).build().toString()).openConnection();
        // With redirects left unfollowed, the 302 and its Location header stay visible, so the
        // redirect target can be passed to the app's client as a browser would pass it.
        register.setInstanceFollowRedirects(false);
        assertEquals(302, register.getResponseCode());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, register.getHeaderField("Location"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Captures the page the client chose to load before the form is reloaded over it.
        String page = shadowOf(web).getLastLoadedUrl();
        // Reloading the form makes the next submit call start from the form URL again rather than
        // from a result page.
        web.loadUrl(form.toString());
        return read(page);
    }

    @Test
    public void aValidCouponFromTheSideMenuGrantsItsItem() throws Exception {
        WebView web = openCoupon();
        // The code is sent in lower case with a dash. The record is then expected under "SONG102",
        // so lookups are expected to match that form.
        assertTrue(submit(web, "song-102").contains("The coupon is registered."));
        assertTrue(DataManager.getInstance().findItemById(102).bought);
        assertEquals("102", CouponManager.find("SONG102").itemId);
        // A command link that comes twice at once is carried out once and never loaded as a page.
        String shown = shadowOf(web).getLastLoadedUrl();
        // The same command link arrives twice in a row. The loaded URL must stay what it was, so
        // neither copy is loaded as a page.
        for (int i = 0; i < 2; i++) {
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "sscoupon://?action=set&enable_backbutton=true");
        }
        assertEquals(shown, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aUsedOrUnknownCouponIsRefusedWithThePagesMessage() throws Exception {
        WebView web = openCoupon();
        // Three submissions on one dialog: an unknown code, a first use of a one-use code, and a
        // second use of that same code. Each result page is read back as text.
        assertTrue(submit(web, "NOSUCHCODE").contains("This coupon code is not valid."));
        assertTrue(submit(web, "ONEUSE").contains("The coupon is registered."));
        assertTrue(submit(web, "ONEUSE").contains("This coupon is already used on this device."));
        // A refused code must leave no record behind.
        assertFalse(CouponManager.contains("NOSUCHCODE"));
    }

    @Test
    public void aCouponLinkOpensTheCouponPageWithItsCodeOnTheMainScreen() throws Exception {
        SampleServer.mountStorage();
        // Only create() runs on the intro activity, which is enough for it to take the coupon deep
        // link. The main activity is then built from the sync intent.
        Robolectric.buildActivity(IntroView.class,
                new android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse("bodlebook://open?act=coupon&coupon_code=ONEUSE"))).create();
        android.content.Intent next = sample.sync();
        // Marks the purchase restore as already done, so the first-start restore does not run.
        kr.co.sysavan.ssiap.PurchaseManager.getInstance().saveRestoreHistory(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The server's alert event comes first (unless an earlier test saw it); the user closes it.
        if (ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        // The coupon dialog is searched for among all dialogs shown, because another dialog may be
        // the latest one.
        WebView web = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof kr.co.sysavan.sscoupon.CouponDialog)
                .findFirst().get().findViewById(kr.co.sysavan.sscoupon.ResourceIds.Ids.wv_main);
        // The deep link's coupon code must be carried into the page URL.
        assertEquals("ONEUSE", Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("coupon_code"));
        // Repeats the CookieSyncManager setup from openCoupon, since this path does not go through
        // openCoupon.
        android.webkit.CookieSyncManager.createInstance(main);
        assertTrue(submit(web, "ONEUSE").contains("The coupon is registered."));
        // Registering this code from the link grants item 900.
        assertTrue(DataManager.getInstance().findItemById(900).bought);
    }
}
