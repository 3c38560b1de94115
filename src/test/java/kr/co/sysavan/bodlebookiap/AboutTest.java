/*
 * Robolectric test on a Korean landscape tablet configuration. It builds MainActivity from the
 * intent that sample.sync() returns and taps the parents button. Robolectric only records the
 * started intent, so the test builds AboutActivity from that intent by hand. It then checks the
 * URL that the WebView loaded and fetches it from the sample server to see the page text.
 */
package kr.co.sysavan.bodlebookiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The side menu's page for parents. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR-w1024dp-h768dp-land-mdpi")
public class AboutTest {
    /**
     * Each test gets its own sample server through this rule.
     */
    @Rule
    public SampleServer sample = new SampleServer();

    @Test
    public void theParentsButtonOpensTheNoticePageFromTheServer() throws Exception {
        // Storage is mounted before the activity is built.
        SampleServer.mountStorage();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, sample.sync()).setup().get();
        main.findViewById(R.id.btn_parents).performClick();
        Intent about = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());

        AboutActivity page = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        String url = shadowOf((WebView) page.findViewById(R.id.about_web)).getLastLoadedUrl();
        // The expected URL combines the server's base address with the notices path and the Korean
        // language parameter.
        assertEquals(sample.server.baseUrl() + "/notices/?language=ko", url);
        // A real HTTP fetch from the sample server confirms the page it serves contains the
        // expected text.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("To parents"));
        }
    }
}
