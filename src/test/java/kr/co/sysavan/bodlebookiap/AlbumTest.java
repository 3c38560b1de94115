/*
 * Robolectric tests of My Album against a sample server. They cover purchasing and downloading
 * book packages, the play-all selection, share and KakaoTalk gifts, and the size rule that makes a
 * package playable. They also cover how PlayMovieInfo builds and walks a playlist, and playing
 * packages in MovieActivity through the local server. Helpers find views, place sample packages
 * where a download would put them, and stand in for host events such as surface creation and the
 * decoder's video-size report. Each test calls sample.sync() before touching DataManager, and the
 * setup method below runs before each test.
 */
package kr.co.sysavan.bodlebookiap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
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
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import kr.co.sysavan.bodlebookiap.album.AlbumItem;
import kr.co.sysavan.bodlebookiap.widget.myalbum.AlbumItemView;
import kr.co.sysavan.sspatcher.FileHelper;

/** My Album: downloading a bought book's package and playing it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR-w1024dp-h768dp-land-mdpi")
public class AlbumTest {
    @Rule
    public SampleServer sample = new SampleServer();

    @Before
    public void mountStorage() {
        // The storage permission that the intro asked for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Runs before each test, after the storage permission is granted.
        SampleServer.mountStorage();
    }

    /**
     * Depth-first search in child order: it returns the view itself if it matches, otherwise the
     * first match found among its children, or null when there is none.
     */
    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens My Album, taps its first tile and accepts the dialog that the tap brings up. */
    private static AlbumItemView tapFirstTileAndAccept(MainActivity main) {
        main.findViewById(R.id.button_myalbum).performClick();
        // Advances the main looper clock by one second so the posted work that fills the album
        // list runs before the tiles are looked up.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AlbumItemView tile = first(main.findViewById(R.id.recycler_view), AlbumItemView.class);
        tile.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return tile;
    }

    /** Puts the sample packages of these bought books where a download leaves them. */
    private void downloaded(int... ids) throws Exception {
        // For each id, copies ko/books/song_<id>.npk from the sample folder over the book's
        // external path. For example, id 104 copies song_104.npk.
        DataManager dm = DataManager.getInstance();
        for (int id : ids) {
            AlbumItem book = dm.findSong(id);
            File file = new File(FileHelper.getInstance().getExternalPath(BookConfig.language, book.data.localPath));
            java.nio.file.Files.copy(new File(sample.sample, "ko/books/song_" + id + ".npk").toPath(), file.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            // The book is marked checked only if isCounterReached accepts the copied file; the
            // size test below shows this needs the file length to equal the listed size.
            book.setChecked(dm.isCounterReached(book));
        }
    }

    @Test
    public void playAllPlaysTheBooksLeftSelectedInTheSideMenuOrder() throws Exception {
        // The sync comes first, so DataManager holds the server's list before any book is looked
        // up or purchased.
        Intent next = sample.sync();
        DataManager dm = DataManager.getInstance();
        for (int id : new int[] {101, 102, 104}) {
            dm.purchase(dm.findItemById(id));
        }
        downloaded(101, 102, 104);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The side menu's play-all order: in order.
        main.findViewById(R.id.btn_radio_playall_inorder).performClick();
        main.findViewById(R.id.button_myalbum).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View list = main.findViewById(R.id.recycler_view);

        // Long-pressing the selection button and tapping the second tile is expected to leave book
        // 102 unselected; the plain click after that comes before play.
        first(list, kr.co.sysavan.bodlebookiap.widget.myalbum.SelectSongsButton.class).performLongClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        List<AlbumItemView> tiles = StoreTest.find(list, AlbumItemView.class, new java.util.ArrayList<>());
        tiles.get(1).performClick();
        assertFalse(kr.co.sysavan.bodlebookiap.album.MyAlbumStore.isSelected(102));
        first(list, kr.co.sysavan.bodlebookiap.widget.myalbum.SelectSongsButton.class).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        first(main.findViewById(R.id.recycler_view), kr.co.sysavan.bodlebookiap.widget.myalbum.PlaySongButton.class).performClick();
        // The playlist travels as JSON in the "playmovieinfo" extra and is rebuilt here.
        PlayMovieInfo playlist = new PlayMovieInfo(shadowOf(main).getNextStartedActivity().getStringExtra("playmovieinfo"));
        assertEquals(PlayMovieInfo.PlayMode.PlayAll, playlist.getPlayMode());
        List<Integer> order = new java.util.ArrayList<>();
        // Walks from the current item through next until it returns null.
        for (AlbumItem book = playlist.getCurrentItem(); book != null; book = playlist.next()) {
            order.add(book.bookId);
        }
        assertFalse(order.contains(102));
        assertTrue(order.containsAll(java.util.Arrays.asList(101, 104)));
        // The order must equal its own sorted copy, so the in-order mode gives 101 then 104.
        assertEquals(order.stream().sorted().collect(java.util.stream.Collectors.toList()), order);
    }

    @Test
    public void aShareGiftIsGrantedWhenTheShareReturns() throws Exception {
        // Puts share-gift entries at the front of the config array the server lists, making item
        // 102 both the store gift and the album gift.
        sample.replaceInList("\"config\": [", "\"config\": [{\"k\": \"sharegiftprefixes\", \"v\": \"share\"},"
                + " {\"k\": \"share_gift_store_item_id\", \"v\": \"102\"}, {\"k\": \"share_gift_album_item_id\", \"v\": \"102\"},"
                + " {\"k\": \"share_alertmsg\", \"v\": \"Share to get a song\"}, {\"k\": \"share_sendmsg\", \"v\": \"Songs\"},");
        android.content.ComponentName chat = SampleServer.installShareTarget();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, sample.sync()).setup();
        tapFirstTileAndAccept(main.get());
        // Picks the first entry of the dialog, which must start the installed share target.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals(chat, shadowOf(main.get()).getNextStartedActivity().getComponent());
        // Nothing is granted when the share starts; only the pause and resume that follow,
        // standing for the return from the share, grant book 102.
        assertFalse(DataManager.getInstance().isItemBought(102));

        main.pause().resume();
        assertTrue(DataManager.getInstance().isItemBought(102));
    }

    @Test
    public void aKakaoTalkGiftIsGrantedWhenTheInviteLinkOpensTheApp() throws Exception {
        // Puts KakaoTalk gift entries, with install and execute URLs, at the front of the config
        // array.
        sample.replaceInList("\"config\": [", "\"config\": [{\"k\": \"kakaogiftprefixes\", \"v\": \"kakao\"},"
                + " {\"k\": \"kakao_gift_store_item_id\", \"v\": \"102\"}, {\"k\": \"kakao_gift_album_item_id\", \"v\": \"102\"},"
                + " {\"k\": \"kakao_alertmsg\", \"v\": \"Invite a friend\"}, {\"k\": \"kakao_aos_executeurl\", \"v\": \"bodlebook://gift\"},"
                + " {\"k\": \"kakao_aos_installurl\", \"v\": \"market://details\"}, {\"k\": \"kakao_ios_installurl\", \"v\": \"itms://app\"},"
                + " {\"k\": \"kakao_ios_executeurl\", \"v\": \"bodlebook://gift\"},");
        // Registers a package named com.kakao.talk with the shadow package manager, so the tap
        // sends the invite link there.
        android.content.pm.PackageInfo kakaoTalk = new android.content.pm.PackageInfo();
        kakaoTalk.packageName = "com.kakao.talk";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(kakaoTalk);

        Intent next = sample.sync();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        tapFirstTileAndAccept(main);
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals("com.kakao.talk", link.getPackage());
        // The execute URL is read from the first object of the JSON array in the link's metainfo
        // query parameter.
        String executeUrl = new org.json.JSONArray(link.getData().getQueryParameter("metainfo"))
                .getJSONObject(0).getString("executeurl");

        // The invited friend's tap comes back through the app's URL scheme.
        Robolectric.buildActivity(IntroView.class, new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(executeUrl))).create();
        // Opening the intro with the link grants nothing yet; the grant shows once MainActivity is
        // set up again with the same sync intent.
        assertFalse(DataManager.getInstance().isItemBought(102));
        Robolectric.buildActivity(MainActivity.class, next).setup();
        assertTrue(DataManager.getInstance().isItemBought(102));
    }

    @Test
    public void aBoughtBookDownloadsThenPlaysFromTheLocalServer() throws Exception {
        Intent next = sample.sync();
        // A bought song without a translation, so it plays as soon as its screenshot is up.
        DataManager.getInstance().purchase(DataManager.getInstance().findItemById(102));
        AlbumItem book = DataManager.getInstance().findSong(102);
        // Book 102 is purchased but not yet downloaded, so it is still unchecked.
        assertFalse(book.isChecked());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // On mobile data the download waits for the user's go-ahead.
        AlbumItemView view = tapFirstTileAndAccept(main);
        // Polls until the download has marked the book checked; the file must then have exactly
        // the listed size.
        assertTrue(SampleServer.waitFor(book::isChecked));
        File data = new File(FileHelper.getInstance().getExternalPath(BookConfig.language, book.data.localPath));
        assertEquals(book.data.size, data.length());

        // A second tap on the now-downloaded tile starts MovieActivity.
        view.performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(MovieActivity.class.getName(), play.getComponent().getClassName());
        MovieActivity movie = Robolectric.buildActivity(MovieActivity.class, play).setup().get();
        // Nothing is paid through the store, so the banner ad shows.
        assertEquals(1, ((ViewGroup) movie.findViewById(R.id.ad_cpc)).getChildCount());
        // The host makes the video surface once the screen shows.
        SurfaceView surface = movie.findViewById(R.id.movie);
        // Robolectric's fake surface never creates itself, so its callbacks are called by hand to
        // let the player start.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // The local server serves the song entry of the package at this URL.
        String song = ServerManager.getInstance().buildUrl(book.data.localPath, MovieActivity.SONG_FILE);
        // sample.played holds the data sources handed to the player; the test waits until the song
        // URL is among them.
        assertTrue(SampleServer.waitFor(() -> sample.played.contains(DataSource.toDataSource(song))));
        try (InputStream served = new URL(song).openStream();
             ZipFile pack = new ZipFile(data);
             InputStream entry = pack.getInputStream(pack.getEntry(MovieActivity.SONG_FILE))) {
            // The bytes served over HTTP must equal the song entry read straight from the package.
            assertArrayEquals(readAll(entry), readAll(served));
        }
    }

    /**
     * Writes count zero bytes, creating parent folders and replacing any earlier file.
     */
    private static void writeBytes(File file, int count) throws java.io.IOException {
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), new byte[count]);
    }

    @Test
    public void onlyABookWhoseFileHasTheListedSizeIsPlayable() throws Exception {
        assertNotNull(sample.sync());
        DataManager dm = DataManager.getInstance();
        AlbumItem book = dm.findSong(103);
        File file = new File(FileHelper.getInstance().getExternalPath(BookConfig.language, book.data.localPath));

        // One byte short: not playable, and the file is kept, presumably as a partial download.
        writeBytes(file, book.data.size - 1);
        assertFalse(dm.isCounterReached(book));
        assertTrue(file.exists());
        // One byte over: not playable, and the check deletes the file.
        writeBytes(file, book.data.size + 1);
        assertFalse(dm.isCounterReached(book));
        assertFalse(file.exists());
        // Exactly the listed size: playable.
        writeBytes(file, book.data.size);
        assertTrue(dm.isCounterReached(book));
    }

    @Test
    public void thePlaylistStartsAtTheTappedBookAndKeepsOnlyPlayableSelectedBooks() throws Exception {
        assertNotNull(sample.sync());
        DataManager dm = DataManager.getInstance();
        // Books 101, 102 and 104 are playable and 103 is not, while all four are selected.
        for (int id : new int[] {101, 102, 104}) {
            dm.findSong(id).setChecked(true);
        }
        dm.findSong(103).setChecked(false);
        List<Integer> selected = java.util.Arrays.asList(101, 102, 103, 104);
        kr.co.sysavan.bodlebookiap.album.MyAlbumStore.init(RuntimeEnvironment.getApplication(), selected);

        PlayMovieInfo single = new PlayMovieInfo();
        // Starting at 102 gives 102, then 104, skipping unplayable 103, then wraps to 101 before
        // the list ends with null.
        assertTrue(single.setPlaylist(102, selected, false));
        assertEquals(102, single.getCurrentItem().bookId);
        assertEquals(104, single.next().bookId);
        assertEquals(101, single.next().bookId);
        assertNull(single.next());
        // The null from next leaves the position at 101, so previous gives 104.
        assertEquals(104, single.previous().bookId);

        PlayMovieInfo shuffled = new PlayMovieInfo();
        // A shuffled list still starts at the tapped book.
        assertTrue(shuffled.setPlaylist(104, selected, true));
        assertEquals(104, shuffled.getCurrentItem().bookId);

        PlayMovieInfo all = new PlayMovieInfo();
        // With -1 there is no tapped book: the mode is PlayAll, starting at the first playable
        // book, 101.
        assertTrue(all.setPlaylist(-1, selected, false));
        assertEquals(PlayMovieInfo.PlayMode.PlayAll, all.getPlayMode());
        assertEquals(101, all.getCurrentItem().bookId);
    }

    /**
     * Counts how many times this URL was handed to the player, repeats included.
     */
    private static int playCount(SampleServer sample, String url) {
        return java.util.Collections.frequency(sample.played, DataSource.toDataSource(url));
    }

    /** The host's decoder reports the video's size once it is prepared, which starts playback. */
    private static void reportVideoSize(MovieActivity movie) throws Exception {
        // Reads MediaPlayer's private listener field by reflection and calls it with a 160 by 90
        // size. This depends on that field's name in the platform class Robolectric loads.
        android.media.MediaPlayer player = movie.getMoviePlayer().getPlayer();
        java.lang.reflect.Field field = android.media.MediaPlayer.class.getDeclaredField("mOnVideoSizeChangedListener");
        field.setAccessible(true);
        ((android.media.MediaPlayer.OnVideoSizeChangedListener) field.get(player)).onVideoSizeChanged(player, 160, 90);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Taps the screen first when the controls have hidden themselves, as a user would. */
    private static void pressControl(MovieActivity movie, int id) {
        // A down and an up at (500, 300), 10 ms apart on the touch area, show the controls; idling
        // 500 ms lets them appear before the click.
        if (movie.findViewById(R.id.rl_control).getVisibility() != View.VISIBLE) {
            View screen = movie.findViewById(R.id.rl_touch);
            screen.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 500, 300, 0));
            screen.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, 500, 300, 0));
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        }
        movie.findViewById(id).performClick();
    }

    @Test
    public void thePlayerStepsThroughThePlaylistAndItsScreenLockOpensBySliding() throws Exception {
        assertNotNull(sample.sync());
        DataManager dm = DataManager.getInstance();
        List<Integer> books = java.util.Arrays.asList(102, 104);
        downloaded(102, 104);
        // Book 104's package has no screenshot: its song plays all the same, and the player goes on.
        File noScreenshot = new File(FileHelper.getInstance().getExternalPath(BookConfig.language, dm.findSong(104).data.localPath));
        // Opens the package as a zip file system and deletes the screenshot entry; the zip is
        // rewritten when it closes.
        try (java.nio.file.FileSystem pack = java.nio.file.FileSystems.newFileSystem(noScreenshot.toPath(), (ClassLoader) null)) {
            java.nio.file.Files.delete(pack.getPath(MovieActivity.SCREENSHOT_FILE));
        }
        // The deletion changes the file's length, so 104 is marked checked by hand instead of
        // through the size check.
        dm.findSong(104).setChecked(true);
        kr.co.sysavan.bodlebookiap.album.MyAlbumStore.init(RuntimeEnvironment.getApplication(), books);
        PlayMovieInfo info = new PlayMovieInfo();
        assertTrue(info.setPlaylist(-1, books, false));
        // The playlist goes in as the same JSON extra that My Album sends.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MovieActivity.class).putExtra("playmovieinfo", info.toJson());

        // A paid store item: no banner ad.
        kr.co.sysavan.ssiap.PurchaseManager.getInstance().addPendingItem("ko_googlemarket_900");
        ActivityController<MovieActivity> player = Robolectric.buildActivity(MovieActivity.class, intent).setup();
        MovieActivity movie = player.get();
        assertNull(movie.findViewById(R.id.ad_cpc));
        SurfaceView surface = movie.findViewById(R.id.movie);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // Waits until 102's song has been handed to the player once; next then plays 104 once, and
        // previous plays 102 a second time.
        assertTrue(SampleServer.waitFor(() -> playCount(sample, ServerManager.getInstance().buildUrl(dm.findSong(102).data.localPath, MovieActivity.SONG_FILE)) == 1));
        // The size report starts playback before the controls are pressed.
        reportVideoSize(movie);
        pressControl(movie, R.id.iv_next);
        assertTrue(SampleServer.waitFor(() -> playCount(sample, ServerManager.getInstance().buildUrl(dm.findSong(104).data.localPath, MovieActivity.SONG_FILE)) == 1));
        reportVideoSize(movie);
        pressControl(movie, R.id.iv_prev);
        assertTrue(SampleServer.waitFor(() -> playCount(sample, ServerManager.getInstance().buildUrl(dm.findSong(102).data.localPath, MovieActivity.SONG_FILE)) == 2));

        pressControl(movie, R.id.iv_screen_lock);
        View locked = movie.findViewById(R.id.rl_control_locked);
        assertEquals(View.VISIBLE, locked.getVisibility());
        assertEquals(View.GONE, movie.findViewById(R.id.ll_control_unlocked).getVisibility());
        View thumb = movie.findViewById(R.id.iv_lock);
        // Sliding the thumb 5000 pixels to the right goes past the end of any track and unlocks
        // the controls.
        thumb.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
        thumb.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_MOVE, 5000, 0, 0));
        thumb.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 20, android.view.MotionEvent.ACTION_UP, 5000, 0, 0));
        assertEquals(View.GONE, locked.getVisibility());
        assertEquals(View.VISIBLE, movie.findViewById(R.id.ll_control_unlocked).getVisibility());
        // Locked again, a tap on the thumb without a slide leaves it locked.
        pressControl(movie, R.id.iv_screen_lock);
        thumb.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 30, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
        thumb.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 40, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(View.VISIBLE, locked.getVisibility());

        // Leaving the player gives the audio focus back.
        player.pause().stop().destroy();
        assertNotNull(shadowOf((android.media.AudioManager) movie.getSystemService(android.content.Context.AUDIO_SERVICE))
                .getLastAbandonedAudioFocusListener());
    }

    /**
     * Copies the stream in 8 KB chunks until read returns -1.
     */
    private static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
