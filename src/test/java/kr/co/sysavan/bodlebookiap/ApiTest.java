/*
 * Robolectric tests of the account, event, counter, video and address API clients against the
 * sample server. Callbacks may run on any thread, so each pushes its result into a blocking queue
 * and the test thread takes results one by one with a timeout. init points the process-wide
 * clients at this test's server. Most tests use their own realm, since registering must report a
 * new player.
 */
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

import java.util.Arrays;
import java.util.HashSet;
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
    /**
     * Carries callback results from whichever thread ran them to the test thread, in arrival
     * order.
     */
    private final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();

    /** The next answer that a callback gave, on whichever thread it ran. */
    private Object answer() throws InterruptedException {
        // Waits up to 10 seconds; a null means no callback answered, and the test fails.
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
        PlayerApi player = ApiFacade.getPlayerApi(realm);
        // Requires both success and a new player, so the realm must not have been registered on
        // this server before.
        player.register((ok, isNew) -> answers.add(ok && isNew));
        assertEquals(true, answer());
        return player;
    }

    @Test
    public void theReadmeExampleGetsEveryAnswer() throws Exception {
        init();
        // The README's example, its logs given as answers.
        PlayerApi player = ApiFacade.getPlayerApi("songbook");
        SSApi ssApi = new SSApi();
        ssApi.setApplication(app);
        player.register((ok, isNew) -> {
            ApiFacade.getEventApi().applyEvent(player, 1, (applied, count) -> answers.add("applied " + count));
            player.setMeta("level", JsonValue.fromNumber(3), saved -> {
                // Restoring the session with the player's key pair makes SSApi act as the same
                // player before it reads the meta.
                ssApi.restoreSession("songbook", player.getPrivateKey(), player.getPublicKey(), "");
                ssApi.getMeta("level", (read, value) -> answers.add("level " + value));
            });
        });
        // The two nested callbacks answer in no fixed order, so the answers are compared as a set.
        assertEquals(new HashSet<>(Arrays.asList("applied 1", "level 3")), new HashSet<>(Arrays.asList(answer(), answer())));
    }

    @Test
    public void aPlayerRegistersLogsInAndKeepsMetaOnTheServer() throws Exception {
        PlayerApi player = registered("songparty");
        // Sets an email and password; a wrong password must then fail and the right one succeed.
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
        // A tagged save answers the value kept under the key.
        player.setMetaWithTag("best", JsonValue.fromString("a b"), "t1", null, null,
                (ok, value, tag) -> answers.add(ok ? value.getJson() + " " + tag : "failed"));
        assertEquals("\"a b\" t1", answer());
    }

    @Test
    public void eventsCountAppliesAndRefuseASecondOneWhereOnlyOneIsAllowed() throws Exception {
        PlayerApi player = registered("songclub");
        // Pairs of event id and expected answer: event 1 counts once and its second apply answers
        // 0, while event 2 counts 1 and then 2.
        int[][] applies = {{1, 1}, {1, 0}, {2, 1}, {2, 2}};
        for (int[] apply : applies) {
            ApiFacade.getEventApi().applyEvent(player, apply[0], (ok, count) -> answers.add(ok ? count : 0));
            assertEquals(apply[1], answer());
        }
        ApiFacade.getEventApi().listEvents(player, false, (ok, list) -> answers.add(list.length()));
        assertEquals(1, answer());

        // West of UTC the offset goes out as "-18000", which the server reads.
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("America/New_York"));
        try {
            SSApi ssApi = new SSApi();
            ssApi.setApplication(app);
            ssApi.restoreSession("songclub", player.getPrivateKey(), player.getPublicKey(), "");
            ssApi.applyEventForKeys(2, null, null, (ok, count) -> answers.add(ok ? count : 0));
            // A third apply of event 2 through SSApi makes the count 3.
            assertEquals(3, answer());
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }

    @Test
    public void countersCountAndEpisodesComeFromTheServer() throws Exception {
        init();
        for (int total : new int[] {2, 5}) {
            // Adds 2 and then 3, so the totals are 2 and 5.
            ApiFacade.getCounterApi().updateCounter("songbook_likes", total == 2 ? 2 : 3, null, null,
                    (ok, name, result) -> answers.add(ok ? result.optInt("value") : -1));
            assertEquals(total, answer());
            // Reading the counter leaves it as it is.
            for (int read = 0; read < 2; read++) {
                ApiFacade.getCounterApi().queryCounter("songbook_likes", (ok, name, result) -> answers.add(ok ? result.optInt("value") : -1));
                assertEquals(total, answer());
            }
        }
        // A known uid maps to the package URL on the sample server.
        ApiFacade.getVideoApi().fetchEpisodesByUid("101", files -> answers.add(files));
        VideoApi.VideoFile file = (VideoApi.VideoFile) ((List<?>) answer()).get(0);
        assertEquals(sample.server.baseUrl() + "/ko/books/song_101.npk", file.url);
        ApiFacade.getVideoApi().fetchEpisodes(new VideoApi.EpisodeQuery("books", "song", "ko", "1", "102"), files -> answers.add(files));
        file = (VideoApi.VideoFile) ((List<?>) answer()).get(0);
        assertEquals(sample.server.baseUrl() + "/ko/books/song_102.npk", file.url);
        // An unknown uid gives a null list, recorded as "none".
        ApiFacade.getVideoApi().fetchEpisodesByUid("999", files2 -> answers.add(files2 == null ? "none" : files2));
        assertEquals("none", answer());
    }

    @Test
    public void anAddressIsLookedUpWithItsCountry() throws Exception {
        init();
        ApiFacade.getVideoApi().lookupIp((ok, ip, country) -> answers.add(ok + " " + ip + " " + country));
        assertEquals("true 127.0.0.1 KR", answer());
        // An address that the server doesn't know is found, with no country.
        ApiFacade.getVideoApi().lookupIpFor("203.0.113.5", (ok, ip, country) -> answers.add(ok + " " + ip + " " + country));
        assertEquals("true 203.0.113.5 null", answer());
    }

    @Test
    public void callsWithoutAValidKeyAreRefused() throws Exception {
        init();
        // This realm is never registered, so its calls carry no valid key and are refused.
        PlayerApi stranger = ApiFacade.getPlayerApi("stranger");
        stranger.getMeta("level", (ok, value) -> answers.add(ok));
        assertEquals(false, answer());
        ApiFacade.getEventApi().applyEvent(stranger, 2, (ok, count) -> answers.add(ok));
        assertEquals(false, answer());
    }
}
