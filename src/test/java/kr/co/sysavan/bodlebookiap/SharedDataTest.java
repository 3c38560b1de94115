/*
 * Two Robolectric tests of data crossing the app's borders. The first stores a value through
 * SSInterProcessDataProvider and reads it from a ContextWrapper posing as another installed
 * package. One reader is signed with the same key as this app and one with a different key, so the
 * value is reached only when the signatures match. The second points ServerSetting.PROPERTY at a
 * port where nothing listens and logs an event through WebLogger. queuedLogs() confirms the row
 * waits in the logger's ssweblog.db, then the property is moved to the live server and the batch
 * that arrives there is checked field by field. Both tests use the SampleServer rule for the
 * server and the property.
 */
package kr.co.sysavan.bodlebookiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import kr.co.sysavan.sspatcher.SSInterProcessDataProvider;
import kr.co.sysavan.sspatcher.ServerSetting;
import kr.co.sysavan.sspatcher.WebLogger;

/** Data the app shares with the maker's other apps, and the usage log it sends. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR-w1024dp-h768dp-land-mdpi")
public class SharedDataTest {
    @Rule
    public SampleServer sample = new SampleServer();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Creates a SigningInfo by reflection and gives it one signature built from the hex string,
     * then attaches it to the package info so signature checks see that key.
     */
    private static void sign(PackageInfo info, String signature) {
        android.content.pm.SigningInfo signing = org.robolectric.util.ReflectionHelpers.callConstructor(android.content.pm.SigningInfo.class);
        shadowOf(signing).setSignatures(new Signature[] {new Signature(signature)});
        info.signingInfo = signing;
    }

    /** Another app on the device, signed with the given key, as seen from its own context. */
    private ContextWrapper otherApp(String signature) {
        // Registers a separate package with the given key. The wrapper reports that package's
        // name, so calls made through it look like they come from the reader app.
        PackageInfo other = new PackageInfo();
        other.packageName = "kr.co.sample.reader";
        sign(other, signature);
        shadowOf(app.getPackageManager()).installPackage(other);
        return new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "kr.co.sample.reader";
            }
        };
    }

    @Test
    public void anotherAppReadsASharedValueOnlyWhenSignedLikeThisApp() {
        // Signs this app's own installed package with the key the matching reader will use.
        sign(shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()), "0a0b0c");
        SSInterProcessDataProvider.putValue(app, "shared.key", "shared value");

        SSInterProcessDataProvider.KeyValueList read = SSInterProcessDataProvider.collectKeyValuesFor(otherApp("0a0b0c"), "shared.key");
        assertEquals("shared value", read.toMap().get("shared.key"));
        // The entry records which package stored the value: this app.
        assertEquals(app.getPackageName(), read.get(0).packageName);

        // A reader signed with a different key gets an empty list, not the value.
        assertTrue(SSInterProcessDataProvider.collectKeyValuesFor(otherApp("0d0e0f"), "shared.key").isEmpty());
    }

    /** The test's events still queued in the web logger's database. */
    private int queuedLogs() {
        // Counts only rows still queued whose data mentions test_event, so other events the logger
        // records do not change the count.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("ssweblog.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT COUNT(*) FROM weblog WHERE _status = 'queueing' AND _data LIKE '%test_event%'", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void aLoggedEventWaitsWhileTheLogServerIsDownAndIsSentLater() throws Exception {
        // The log server is down: nothing listens where the setting points.
        contentserver.ContentServer down = new contentserver.ContentServer(sample.sample, 0);
        down.stop();
        System.setProperty(ServerSetting.PROPERTY, down.baseUrl());
        WebLogger.getInstance().logEventWithParam("test_event", "item", 102);
        // Gives the logger's send attempt time to fail so the event is left in the queue.
        Thread.sleep(1000);
        assertEquals(1, queuedLogs());

        System.setProperty(ServerSetting.PROPERTY, sample.server.baseUrl());
        // Sends the queue again now that the property points at the live server.
        WebLogger.getInstance().sendLogsToServer();
        assertTrue(SampleServer.waitFor(() -> sample.server.logs().stream().anyMatch(l -> l.contains("test_event"))));
        JSONObject batch = new JSONObject(sample.server.logs().stream().filter(l -> l.contains("test_event")).findFirst().get());
        org.json.JSONArray logs = batch.getJSONArray("log");
        // The last entry of the batch's log array is this test's event; other events may come
        // before it in the same batch.
        JSONObject log = logs.getJSONObject(logs.length() - 1);
        assertEquals("test_event", log.getString("event"));
        assertEquals(102, log.getInt("item"));
        assertEquals("ko", batch.getString("lang"));
        assertEquals(BookConfig.defaultUrl, batch.getString("cms_id"));
        // Once the send succeeds, the row leaves the queueing state.
        assertTrue(SampleServer.waitFor(() -> queuedLogs() == 0));
    }
}
