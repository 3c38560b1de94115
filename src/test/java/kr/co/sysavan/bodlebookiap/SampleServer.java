package kr.co.sysavan.bodlebookiap;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import contentserver.ContentServer;
import kr.co.sysavan.sspatcher.ServerSetting;

/** The stand-in content server on a copy of its sample folder, with the app pointed at it. */
public class SampleServer extends ExternalResource {
    private final TemporaryFolder tmp = new TemporaryFolder();
    File sample;
    ContentServer server;
    final List<DataSource> played = new ArrayList<>();

    @Override
    protected void before() throws Throwable {
        // The folder must exist before newFolder. Everything the server serves lives in this
        // per-test copy, so replaceInList edits never reach stubs/server/sample.
        tmp.create();
        sample = tmp.newFolder("sample");
        Path from = Paths.get("stubs/server/sample");
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk lists a directory before its contents, so each directory exists before
            // files are copied into it. The root relativizes to an empty path, which maps onto
            // sample itself.
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = sample.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to);
                }
            }
        }
        server = new ContentServer(sample, 0);
        // The app reads the server address from this property, so it must be set before any
        // activity is built. after() clears it so later tests do not inherit it.
        System.setProperty(ServerSetting.PROPERTY, server.baseUrl());
        installMediaPlayer(played);
    }

    @Override
    protected void after() {
        server.stop();
        // Cleared after the server stops, so no later test is pointed at a closed address.
        System.clearProperty(ServerSetting.PROPERTY);
        tmp.delete();
    }

    /**
     * The host's media player: the intro clips play for a second, any other (music that loops,
     * books) for an hour, as Robolectric's player can't loop a clip that ends. Every clip played
     * is added to played.
     */
    static void installMediaPlayer(List<DataSource> played) throws IOException {
        // File-descriptor sources become "fd@" plus their start offset, so the intro resource
        // opened here and the one opened by the app compare equal.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        Set<DataSource> intros = new HashSet<>();
        for (int id : new int[] {R.raw.intro_1920x1080, R.raw.intro_2436x1124}) {
            try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getResources().openRawResourceFd(id)) {
                intros.add(DataSource.toDataSource("fd@" + afd.getStartOffset()));
            }
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            // Durations are in milliseconds: intros end after 1,000 (one second), everything else
            // runs 3,600,000 (one hour). The second argument is the preparation delay, zero here.
            return new ShadowMediaPlayer.MediaInfo(intros.contains(source) ? 1000 : 3_600_000, 0);
        });
    }

    /** Idles the main looper while background work runs, until done says so or time is up. */
    static boolean waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 60 rounds: about 3 s of real time (60 × 50 ms) and 30 s of looper time (60 × 500
        // ms).
        for (int i = 0; i < 60; i++) {
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        }
        // One last check, so a condition met by the final idle still counts. On timeout this
        // returns false and the caller decides whether to assert.
        return done.getAsBoolean();
    }

    /** Runs the cover screen's sync; returns the activity it opens, or null when it opens none. */
    Intent sync() throws InterruptedException {
        Activity cover = Robolectric.buildActivity(CoverActivity.class).setup().get();
        // A one-element array, because the lambda cannot assign a local.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(cover).getNextStartedActivity()) != null);
        return next[0];
    }

    void replaceInList(String from, String to) throws Exception {
        File list = new File(sample, "list.json");
        String text = new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8);
        // A missing from-text fails the test here instead of leaving list.json unchanged. Every
        // occurrence is replaced.
        assertTrue(text.contains(from));
        Files.write(list.toPath(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    /** External storage mounted, with room for the downloads. */
    static void mountStorage() {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // The numbers are total, free and available block counts: 1<<20 (1,048,576) blocks, with
        // 1<<19 (524,288) free and available.
        org.robolectric.shadows.ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null), 1 << 20, 1 << 19, 1 << 19);
    }

    /** A chat app on the device that takes shared text. */
    static android.content.ComponentName installShareTarget() {
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        android.content.ComponentName chat = new android.content.ComponentName("kr.co.sample.chat", "kr.co.sample.chat.Share");
        // The activity must be known to the package manager before a filter can be attached to it.
        pm.addActivityIfNotPresent(chat);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("text/plain");
        } catch (android.content.IntentFilter.MalformedMimeTypeException e) {
            // "text/plain" is well formed, so this checked exception is only rethrown unchecked.
            throw new IllegalStateException(e);
        }
        pm.addIntentFilterForActivity(chat, filter);
        return chat;
    }
}
