/*
 * Plays video into a SurfaceView through a MediaPlayer that is rebuilt for every clip. The holder
 * callbacks track whether the surface exists, and the play methods refuse to start until
 * surfaceCreated has run. Each play call releases any earlier player, sets the source and prepares
 * synchronously; the player starts itself when the video size is first reported. Callers hear of
 * preparation, buffering, completion and errors through their own listeners. The first rendered
 * frame is reported through RenderListener, which a 100 ms poll on a shared Handler fires once the
 * position moves past zero.
 */
package kr.co.sysavan.bodlebookiap;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

import kr.co.sysavan.sspatcher.Logger;

public class VideoPlayer implements SurfaceHolder.Callback {

    public interface RenderListener {
        void onRenderStarted();
    }

    private MediaPlayer player = null;
    private SurfaceView surface = null;
    private SurfaceHolder holder = null;
    /**
     * True only between surfaceCreated and surfaceDestroyed; every play method returns false while
     * it is false.
     */
    private boolean surfaceReady = false;

    private MediaPlayer.OnCompletionListener completionListener = null;
    private MediaPlayer.OnPreparedListener preparedListener = null;
    private MediaPlayer.OnBufferingUpdateListener bufferingListener = null;
    private MediaPlayer.OnErrorListener errorListener = null;

    private RenderListener renderListener = null;

    /**
     * Guards completionListener so completion is reported once per clip; preparePlayer and release
     * clear it again.
     */
    private boolean completed = false;

    /**
     * Shared by all instances and created on the thread that builds the first VideoPlayer, so
     * render polls run on that thread's Looper.
     */
    private static Handler handler = null;

    public VideoPlayer(SurfaceView surfaceView) {
        surface = surfaceView;
        holder = surface.getHolder();
        holder.addCallback(this);
        if (handler == null)
            handler = new Handler();
    }

    /**
     * Any old player is released before a new one is made, and the display is attached before a
     * data source is set. The render poll is removed and then reposted, so each instance runs only
     * one poll chain; early polls see position 0 and keep rescheduling.
     */
    private void preparePlayer() {
        if (player != null)
            release();
        player = new MediaPlayer();
        player.setDisplay(holder);
        completed = false;

        handler.removeCallbacks(renderChecker);
        handler.post(renderChecker);

        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                if (preparedListener != null)
                    preparedListener.onPrepared(mp);
            }
        });

        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (bufferingListener != null)
                    bufferingListener.onBufferingUpdate(mp, percent);
            }
        });

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                // Stopping the poll here ends it for clips that finish before the position is seen
                // to move.
                handler.removeCallbacks(renderChecker);
                if (completionListener != null && !completed)
                    completionListener.onCompletion(mp);
                completed = true;
            }
        });

        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                // Playback begins here, when the player reports the video size, not in the prepare
                // calls.
                player.start();
            }
        });

        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                handler.removeCallbacks(renderChecker);
                if (errorListener != null)
                    errorListener.onError(mp, what, extra);
                // Returning false makes MediaPlayer also call the completion listener, so an error
                // reaches completionListener too unless completion was already reported.
                return false;
            }
        });
    }

    public MediaPlayer getPlayer() {
        return player;
    }

    // Polls until the playback position advances, then notifies the render listener.
    private Runnable renderChecker = new Runnable() {
        public void run() {
            if (player == null)
                return;
            Logger.log("kkk", "renderChecker = " + player.getCurrentPosition());

            // The render listener fires once and the poll then stops; a player released mid-poll
            // ends the chain through the null check above.
            if (player.getCurrentPosition() > 0) {
                if (renderListener != null)
                    renderListener.onRenderStarted();
            } else {
                handler.postDelayed(renderChecker, 100);
            }

        }
    };

    public void setBufferingListener(MediaPlayer.OnBufferingUpdateListener listener) {
        bufferingListener = listener;
    }

    public void setCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setErrorListener(MediaPlayer.OnErrorListener listener) {
        errorListener = listener;
    }

    public void setPreparedListener(MediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setRenderListener(RenderListener listener) {
        renderListener = listener;
    }

    public boolean seekTo(int msec) {
        if (player != null) {
            try {
                player.seekTo(msec);
            } catch (Exception e) {
                return false;
            }
            return true;
        }
        return false;
    }

    public boolean playRawResource(Context context, int resId) {
        if (surfaceReady != true)
            return false;

        preparePlayer();
        try {
            // The raw resource is addressed by its offset and length within the descriptor, which
            // is closed once the player has taken it.
            AssetFileDescriptor afd = context.getResources().openRawResourceFd(resId);
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            // Any failure to set up or prepare the clip returns false.
            player.prepare();
        } catch (IllegalStateException e) {
            return false;
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public boolean playFileDescriptor(FileDescriptor fd) {
        if (surfaceReady != true)
            return false;

        preparePlayer();
        try {
            player.setDataSource(fd);
            player.prepare();

        } catch (IllegalStateException e) {
            return false;
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public boolean playPath(String path) {
        if (surfaceReady != true)
            return false;

        preparePlayer();
        try {
            player.setDataSource(path);
            player.prepare();

        } catch (IllegalStateException e) {
            return false;
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public boolean pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
            return true;
        }

        return false;
    }

    public void release() {
        if (player != null) {
            player.setVolume(0, 0);
            player.stop();
            player.release();
            // After this, getPlayer returns null and pause, resume and seekTo return false until
            // the next play call.
            player = null;
        }

        completed = false;
    }

    /**
     * Returns true only when a player exists and was not already playing, mirroring pause.
     */
    public boolean resume() {
        if (player != null && !player.isPlaying()) {
            player.start();
            return true;
        }
        return false;
    }

    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        surfaceReady = true;
    }

    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        surfaceReady = false;
    }
}
