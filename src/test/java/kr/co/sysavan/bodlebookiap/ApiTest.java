package kr.co.sysavan.bodlebookiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.sysavan.api.ApiFacade;
import app.sysavan.api.JsonValue;
import app.sysavan.api.PlayerApi;
import app.sysavan.api.VideoApi;
import kr.co.sysavan.sspatcher.SSApi;

/** The account, event, counter and video API clients against the stand-in API server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR-w1024dp-h768dp-land-mdpi")
public class ApiTest {
    @Rule
    public SampleServer sample = new SampleServer();

    private final Application app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();

    /** The next answer that a callback gave, on whichever thread it ran. */
    private Object answer() throws InterruptedException {
        Object answer = answers.poll(10, TimeUnit.SECONDS);
        assertTrue(answer != null);
        return answer;
    }

    /**
     * The API clients are process-wide and keep the address they were made with, so each test
     * points them at its own server with their setters, as a caller may.
     */
    private void init() {
        ApiFacade.init(app);
        ApiFacade.getEventApi().setBaseUrl(sample.server.baseUrl());
        ApiFacade.getCounterApi().setBaseUrl(sample.server.baseUrl());
        ApiFacade.getVideoApi().setBaseUrl(sample.server.baseUrl());
    }

    /** A player of a realm that no other test uses. */
    private PlayerApi registered(String realm) throws Exception {
        init();
        PlayerApi player = ApiFacade.getNamedConfig(realm);
        player.register((ok, isNew) -> answers.add(ok && isNew));
        assertEquals(true, answer());
        return player;
    }

    @Test
    public void aPlayerRegistersLogsInAndKeepsMetaOnTheServer() throws Exception {
        PlayerApi player = registered("songbook");
        player.setInfo(null, "kid@example.com", "secret", null, (ok, message) -> answers.add(ok));
        assertEquals(true, answer());
        player.login("kid@example.com", "wrong", ok -> answers.add(ok));
        assertEquals(false, answer());
        player.login("kid@example.com", "secret", ok -> answers.add(ok));
        assertEquals(true, answer());

        player.setMeta("level", JsonValue.fromNumber(3), ok -> answers.add(ok));
        assertEquals(true, answer());
        player.getMeta("level", (ok, value) -> answers.add(ok ? value.getJson() : "failed"));
        assertEquals("3", answer());

        // The older client reads the same player's meta with the same keys.
        SSApi ssApi = new SSApi();
        ssApi.setApplication(app);
        ssApi.restoreSession("songbook", player.getPrivateKey(), player.getPublicKey(), "");
        ssApi.getMeta("level", (ok, value) -> answers.add(ok ? value : "failed"));
        assertEquals("3", answer());
    }

    @Test
    public void eventsCountAppliesAndRefuseASecondOneWhereOnlyOneIsAllowed() throws Exception {
        PlayerApi player = registered("songclub");
        int[][] applies = {{1, 1}, {1, 0}, {2, 1}, {2, 2}};
        for (int[] apply : applies) {
            ApiFacade.getEventApi().applyEvent(player, apply[0], (ok, count) -> answers.add(ok ? count : 0));
            assertEquals(apply[1], answer());
        }
        ApiFacade.getEventApi().listEvents(player, false, (ok, list) -> answers.add(list.length()));
        assertEquals(1, answer());
    }

    @Test
    public void countersCountAndEpisodesComeFromTheServer() throws Exception {
        init();
        for (int total : new int[] {2, 5}) {
            ApiFacade.getCounterApi().updateCounter("songbook_likes", total == 2 ? 2 : 3, null, null,
                    (ok, name, result) -> answers.add(ok ? result.optInt("value") : -1));
            assertEquals(total, answer());
        }
        ApiFacade.getVideoApi().fetchEpisodesByUid("101", files -> answers.add(files));
        List<?> files = (List<?>) answer();
        VideoApi.VideoFile file = (VideoApi.VideoFile) files.get(0);
        assertEquals(sample.server.baseUrl() + "/ko/books/song_101.npk", file.url);
        ApiFacade.getVideoApi().fetchEpisodesByUid("999", files2 -> answers.add(files2 == null ? "none" : files2));
        assertEquals("none", answer());
    }

    @Test
    public void callsWithoutAValidKeyAreRefused() throws Exception {
        init();
        PlayerApi stranger = ApiFacade.getNamedConfig("stranger");
        stranger.getMeta("level", (ok, value) -> answers.add(ok));
        assertEquals(false, answer());
        ApiFacade.getEventApi().applyEvent(stranger, 2, (ok, count) -> answers.add(ok));
        assertEquals(false, answer());
    }
}
