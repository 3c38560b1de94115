/*
 * Lazily created singleton that loops one MediaPlayer over the current theme's background track.
 * play loads the track chosen by ThemeResources and starts it once asynchronous preparation
 * finishes. pause and resume act only when the playing state differs from the one requested.
 */
package kr.co.sysavan.bodlebookiap;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

public class BgmPlayer {

    private static BgmPlayer instance = null;

    private MediaPlayer player = null;

    private BgmPlayer() {
        player = new MediaPlayer();
    }

    public static BgmPlayer getInstance() {
        if (instance == null)
            instance = new BgmPlayer();
        return instance;
    }

    public void pause() {
        if (player.isPlaying())
            player.pause();
    }

    /**
     * Errors while loading or preparing are printed and swallowed, so the caller gets no signal
     * that nothing will play.
     */
    public void play(Context context) {
        try {
            AssetFileDescriptor afd = context.getResources().openRawResourceFd(
                    ThemeResources.getInstance().getBgmRes());
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            player.setLooping(true);

            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });

            // prepareAsync returns at once; the listener above starts playback when preparation
            // completes.
            player.prepareAsync();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void release() {
        player.release();
        player = null;
    }

    public void resume() {
        if (!player.isPlaying())
            player.start();
    }

}
