/*
 * Starts video playback of the album as a lazily created singleton. PlayAllEvent and
 * SinglePlayEvent objects posted on an EventBus reach the @Subscribe methods; these only fire
 * while this instance is registered. Each event logs an analytics event and calls playFrom.
 * playFrom stops the item in play, builds a playlist from MyAlbumStore's selected ids, picks
 * random or in-order playback from the option menu setting, and launches MovieActivity.
 */
package kr.co.sysavan.bodlebookiap.album;

import android.content.Context;
import android.content.Intent;

import kr.co.sysavan.bodlebookiap.DataManager;
import kr.co.sysavan.bodlebookiap.MovieActivity;
import kr.co.sysavan.bodlebookiap.OptionMenuView;
import kr.co.sysavan.bodlebookiap.PlayMovieInfo;
import kr.co.sysavan.bodlebookiap.ServiceLauncher;
import kr.co.sysavan.bodlebookiap.analytics.AnalyticsLogger;

import org.greenrobot.eventbus.Subscribe;

public class AlbumPlayer {
    private static AlbumPlayer instance;

    public static AlbumPlayer getInstance() {
        if (instance == null) {
            instance = new AlbumPlayer();
        }
        return instance;
    }

    private void playAll(Context context) {
        // Play-all passes -1 in place of a book id.
        playFrom(context, -1);
    }

    private void playItem(Context context, AlbumItem item) {
        playFrom(context, item.bookId);
    }


    public void playFrom(Context context, int bookId) {
        AlbumItem playing = ServiceLauncher.getInstance().getCurrentItem();
        if (playing != null) {
            ServiceLauncher.getInstance().stopItem(playing);
        }
        PlayMovieInfo info = new PlayMovieInfo();
        boolean randomMode = OptionMenuView.getPlayAllMode(context) == OptionMenuView.PlayAllMode.PlayAllRandom;
        // When setPlaylist returns false, no activity starts and the play count is left unchanged;
        // the playlist travels to MovieActivity as JSON under the "playmovieinfo" extra.
        if (info.setPlaylist(bookId, MyAlbumStore.getSelectedIds(), randomMode)) {
            Intent intent = new Intent(context, MovieActivity.class);
            intent.putExtra("playmovieinfo", info.toJson());
            // With CLEAR_TOP, an existing MovieActivity in the task is brought forward with the
            // activities above it removed, instead of stacking a second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            DataManager.getInstance().incrementPlayCount();
            context.startActivity(intent);
        }

    }

    @Subscribe
    public void onEvent(PlayAllEvent event) {
        event.play(this);
    }

    @Subscribe
    public void onEvent(SinglePlayEvent event) {
        event.play(this);
    }

    public static class PlayAllEvent {
        private Context context;

        public PlayAllEvent(Context context) {
            this.context = context;
        }

        private void play(AlbumPlayer player) {
            AnalyticsLogger.getInstance().logAlbumEvent("play_all");
            player.playAll(context);
        }
    }

    public static class SinglePlayEvent {
        private Context context;
        private AlbumItem item;

        public SinglePlayEvent(Context context, AlbumItem item) {
            this.context = context;
            this.item = item;
        }

        private void play(AlbumPlayer player) {
            AnalyticsLogger.getInstance().logAlbumEvent("play_single_item");
            player.playItem(context, item);
        }
    }
}
