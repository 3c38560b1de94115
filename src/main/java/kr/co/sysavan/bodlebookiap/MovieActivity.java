/*
 * Plays the songs of an album list as video streamed from a local HTTP server. onResume starts the
 * server, and once it is ready loadMovie downloads the current item's screenshot and fades it in;
 * playMovie then streams the song file into VideoPlayer. playState moves Ready → LoadScreenshot →
 * LoadMovie → Play, and loadMovie, playNext and playPrevious ignore calls that arrive at the wrong
 * stage. When rendering starts, the screenshot fades out; on completion, PlayAll mode advances to
 * the next item and otherwise the activity finishes. onPause stores the playback position in
 * savedPosition, which is kept across recreation and applied after the next load.
 */
package kr.co.sysavan.bodlebookiap;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.halib.haad.HaadConfig;
import com.halib.haad.HaadCtrl;

import org.json.JSONException;
import org.json.JSONObject;

import app.promo.ScreenWakeLock;
import kr.co.sysavan.bodlebookiap.PlaybackControls.AnimDirection;
import kr.co.sysavan.bodlebookiap.LocalFileServer.Callback;
import kr.co.sysavan.bodlebookiap.album.AlbumItem;
import kr.co.sysavan.halib.CachedBitmapDrawable;
import kr.co.sysavan.halib.ImageManager;
import kr.co.sysavan.sspatcher.FileHelper;
import kr.co.sysavan.sspatcher.HttpDownloadTask;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.SingleThreadExecutor;
import kr.co.sysavan.sspatcher.WebLogger;
import kr.co.sysavan.ssiap.PurchaseManager;

public class MovieActivity extends TransitionActivity {
	static final String TAG = "MovieActivity";

	/**
	 * Undefined lasts until the first load; Ready is set when loadMovie accepts a call;
	 * LoadScreenshot when the screenshot download returns; LoadMovie once playMovie's delayed task
	 * has started the song; Play at the first rendered frame.
	 */
	public enum PlayState {
		Undefined, Ready, LoadScreenshot, LoadMovie, Play,
	}

	public static final String SCREENSHOT_FILE = "s.jpg";
	public static final String SONG_FILE = "song.mp4";

	/**
	 * Static and created only by the first onCreate, so every later instance posts through the
	 * same main-thread handler.
	 */
	private static Handler handler;
	/**
	 * Shared by all instances; every screenshot download is submitted to it.
	 */
	private static SingleThreadExecutor executor = new SingleThreadExecutor();
	private ScreenWakeLock screenWakeLock = null;

	private VideoPlayer videoPlayer = null;
	private ImageView screenshotView = null;
	private SurfaceView movieSurface = null;
	/**
	 * True from when a downloaded screenshot is displayed until fadeOutTask starts hiding it.
	 */
	private boolean screenshotShown = false;

	private PlaybackControls bookView = null;

	/**
	 * Position in milliseconds to seek to after the next load; zero means none is pending, and it
	 * is also what makes loadMovie show the screenshot.
	 */
	private int savedPosition = 0;

	private PlayState playState = PlayState.Undefined;

	PlayMovieInfo playList = null;

	/**
	 * Player captured at the last playPath, so completion callbacks from any other player are
	 * ignored.
	 */
	private MediaPlayer mediaPlayer = null;

	private HaadCtrl adController = null;

	private void releasePlayer() {
		if (videoPlayer != null) {
			videoPlayer.release();
		}
	}

	/**
	 * While no screenshot is showing yet, it reposts itself every 300 ms until one is. It then
	 * fades it out over 300 ms, and the fill keeps alpha at 0 until the listener hides the view.
	 * Polling stops once the activity is finishing, and exceptions are swallowed.
	 */
	Runnable fadeOutTask = new Runnable() {
		@Override
		public void run() {
			try {
				if (isFinishing()) {
					return;
				}
				if (screenshotShown) {
					screenshotShown = false;

					Animation fadeOut = new AlphaAnimation(1f, 0f);
					fadeOut.setDuration(300);
					fadeOut.setFillEnabled(true);
					fadeOut.setFillAfter(true);
					fadeOut.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							screenshotView.setVisibility(View.INVISIBLE);
						}
					});

					screenshotView.startAnimation(fadeOut);
				}
				else {
					handler.postDelayed(fadeOutTask, 300);
				}
			}
			catch (Exception e) {
			}
		}
	};

	private void setupViews() {

		screenshotView = findViewById(R.id.iv_screenshot);
		screenshotView.setVisibility(View.INVISIBLE);

		movieSurface = findViewById(R.id.movie);

		if (videoPlayer == null) {
			videoPlayer = new VideoPlayer(movieSurface);
		}

		// For the current player only: in PlayAll mode next() moves the list forward and
		// loadMovie(false) is accepted because the state is still Play; at the end of the list, or
		// in other modes, the activity closes.
		videoPlayer.setCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				Logger.debug(TAG, "Movie- onCompletion");
				if (mp == mediaPlayer) {
					if (playList.getPlayMode() == PlayMovieInfo.PlayMode.PlayAll
							&& playList.next() != null) {
						loadMovie(false);
					}
					else {
						finish();
					}
				}
			}
		});
		videoPlayer.setErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Logger.debug(TAG, "Movie- onError " + what + " " + extra);
				// error -38 means the song cannot be played
				if (-38 == what) {
					Prefs.showToast(getString(R.string.can_not_play_song));
				}
				return false;
			}
		});
		videoPlayer.setPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
            public void onPrepared(MediaPlayer mp) {
				Logger.debug(TAG, "Movie- onPrepared");
            }

		});
		// Acts only in LoadMovie, so just the first frame after a load moves to Play. Pending
		// fadeOutTask polls are removed before it runs directly, which keeps a single fade loop.
		videoPlayer.setRenderListener(new VideoPlayer.RenderListener() {
			@Override
			public void onRenderStarted() {
				Logger.debug(TAG, "Movie- onRenderStartFromFirst");
				try {
					if (playState == PlayState.LoadMovie) {
						bookView.startProgressUpdates();
						playState = PlayState.Play;

						handler.removeCallbacks(fadeOutTask);
						if (screenshotShown) {
							runOnUiThread(fadeOutTask);
						}
					}
				}
				catch (Exception e) {
				}
			}
		});

		// Acquired in onResume and released in onPause.
		screenWakeLock = new ScreenWakeLock(this);
	}

	/**
	 * Ads show only while BookConfig.isPlaying is set and no purchased item is active.
	 */
	private boolean shouldShowAd() {
		return BookConfig.isPlaying && PurchaseManager.getInstance().getActiveItemIds().size() == 0;
	}

	/**
	 * savedPosition is applied at most once and cleared even when the seek throws or there is no
	 * player, so an old position never carries over to another item.
	 */
	private void seekToPrevPos() {
		Logger.debug(TAG, "seekToPrevPos() " + savedPosition);

		if (savedPosition != 0) {
			MediaPlayer mp = getMoviePlayer().getPlayer();
			if (mp != null) {
				try {
					mp.seekTo(savedPosition);
				}
				catch (IllegalStateException e) {
					Logger.error("kkk", "", e);
				}
				finally {
					savedPosition = 0;
				}
			}
		}

		savedPosition = 0;
	}

	public PlayState getPlayState() {
		return playState;
	}

	public void seekTo(int msec) {
		Logger.debug(TAG, "seekTo() " + msec);

		getMoviePlayer().seekTo(msec);
	}

	/**
	 * Accepted only from Undefined, Play or LoadScreenshot; calls made while Ready or LoadMovie
	 * return at once, so overlapping loads are dropped. Example: playNext during Play gives
	 * pauseFirst true, so the current video is paused, the state becomes Ready and the next
	 * screenshot download starts.
	 */
	public void loadMovie(boolean isPlay) {
		Logger.debug(TAG, "loadMovie " + isPlay);

		final boolean pauseFirst = (isPlay && playState == PlayState.Play);

		if ((playState == PlayState.Undefined) || (playState == PlayState.Play)
				|| (playState == PlayState.LoadScreenshot)) {
		}
		else {
			return;
		}

		playState = PlayState.Ready;

		if (pauseFirst) {
			if (videoPlayer != null) {
				videoPlayer.pause();
			}
		}
		AlbumItem ai = playList.getCurrentItem();

		String url = ServerManager.getInstance().buildUrl(ai.data.localPath, SCREENSHOT_FILE);

		// Queues an "mp" usage event with the item path; a JSON error only skips the log.
		try {
			JSONObject json = new JSONObject();
			json.put("event", "mp");
			json.put("book_name", ai.data.localPath);
			json.put("time", WebLogger.currentTimestamp());
			WebLogger.getInstance().enqueueLog(json.toString());
		}
		catch (JSONException e) {
		}

		HttpDownloadTask task = new HttpDownloadTask();
		task.setUrlAndTimeouts(url, 10000, 10000);

		task.setListener(new HttpDownloadTask.ResultListener() {
			@Override
			public void onResult(final int httpResponseCode, final Boolean succeeded,
					final Boolean retrying) {
				Logger.debug(TAG, "image load complete");
				// The screenshot is skipped when a position is pending, i.e. when resuming after
				// onPause rather than starting an item.
				boolean showSceenshot = (savedPosition == 0);

				// The screenshot shows only on a final HTTP 200. A failed download still advances
				// the state and falls through to play or fade below.
				if (!retrying && succeeded && succeeded && httpResponseCode == 200) {
					if (showSceenshot) {
						Logger.debug(TAG, "Show ScreenShot");
						byte[] data = task.getResponseBytes();
						screenshotView.setImageDrawable(CachedBitmapDrawable.fromByteArray(ImageManager.getInstance(),
								data, false, true));

						screenshotView.setVisibility(View.VISIBLE);
						screenshotShown = true;
					}
					else {
						screenshotView.setVisibility(View.INVISIBLE);
						screenshotShown = false;
					}
				}

				// Moves forward only from Ready, so a state changed while the download ran is left
				// alone.
				if (playState == PlayState.Ready) {
					playState = PlayState.LoadScreenshot;
				}

				// The 500 ms fade-in ends either in playMovie or, when the book has a translation,
				// in showing the translation with the controls shown and navigation hidden.
				// Playback then waits until resumePlayback sees LoadScreenshot and calls
				// playMovie.
				if (showSceenshot) {
					final AlbumItem ai = playList.getCurrentItem();
					final DataModels.StringPair bookText = DataManager.getInstance().translations
							.get(ai.bookId);
					Animation fadeIn = new AlphaAnimation(0f, 1f);
					fadeIn.setDuration(500);

					fadeIn.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							if (bookText != null) {
								bookView.showTranslation(bookText);
							}
							else {
								playMovie();
							}
						}
					});
					screenshotView.startAnimation(fadeIn);
					if (bookText != null) {
						bookView.scheduleControlHide(true);
						bookView.scheduleNavHide(true);

						bookView.animateControls(AnimDirection.FromHideToShow, false);
						bookView.animateNavigation(AnimDirection.FromShowToHide, false);
					}
					else {
						bookView.animateControls(AnimDirection.FromHideToShow, true);
						bookView.animateNavigation(AnimDirection.FromHideToShow, true);
					}
				}
				else {
					playMovie();
				}
			}
		});

		// An empty parameter array is passed; the URL and timeouts are already set on the task.
		task.executeOnExecutor(executor, new Long[] {});
	}

	public VideoPlayer getMoviePlayer() {
		return videoPlayer;
	}

	/**
	 * Clears the surface background, then after 300 ms starts the current item's song, captures
	 * its player and applies any pending seek. LoadScreenshot moves to LoadMovie so the render
	 * listener can complete the move to Play.
	 */
	public void playMovie() {
		Logger.debug(TAG, "playMovie");
		movieSurface.setBackgroundColor(Color.TRANSPARENT);

		try {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Logger.debug(TAG, "playMovie - run");
					AlbumItem ai = playList.getCurrentItem();
					String url = ServerManager.getInstance().buildUrl(ai.data.localPath, SONG_FILE);
					if (videoPlayer != null) {
						videoPlayer.playPath(url);
						mediaPlayer = videoPlayer.getPlayer();
					}
					seekToPrevPos();
					if (playState == PlayState.LoadScreenshot) {
						playState = PlayState.LoadMovie;
					}
				}

			}, 300);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void closeMovie() {
		finish();
	}

	/**
	 * Works only in Play or LoadScreenshot and returns true once the next item is loading. At the
	 * last item a toast is shown and false is returned; playPrevious follows the same rules
	 * backwards.
	 */
	public boolean playNext() {
		if ((playState == PlayState.Play) || (playState == PlayState.LoadScreenshot)) {
		}
		else {
			return false;
		}

		if (playList.next() != null) {
			loadMovie(true);
			return true;
		}
		else {
			Prefs.showToast(getString(R.string.play_noti_last_song));
		}
		return false;
	}

	public void pausePlayback() {
		if (playState == PlayState.Play) {
			videoPlayer.pause();
		}
	}

	/**
	 * In LoadScreenshot the song has not been started yet, so resuming starts it instead of
	 * resuming the player.
	 */
	public void resumePlayback() {
		if (playState == PlayState.LoadScreenshot) {
			playMovie();
		}
		else if (videoPlayer != null) {
			videoPlayer.resume();
		}
	}

	public boolean playPrevious() {
		if ((playState == PlayState.Play) || (playState == PlayState.LoadScreenshot)) {
		}
		else {
			return false;
		}

		if (playList.previous() != null) {
			loadMovie(true);
			return true;
		}
		else {
			Prefs.showToast(getString(R.string.play_noti_first_song));
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		// While the screen is locked, Back shows the controls instead of leaving.
		if (bookView.isScreenLocked()) {
			bookView.animateControls(AnimDirection.FromHideToShow, true);
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.debug(TAG, "onCreate " + savedInstanceState);
		super.onCreate(savedInstanceState);

		setContentView(shouldShowAd() ? R.layout.movie_view_with_ad
				: R.layout.movie_view);

		if (shouldShowAd()) {
			// The child-directed flag is set before the banner starts. The slot's layout params
			// are copied into LinearLayout params and applied afterwards.
			HaadConfig.getInstance().put("admob_tagForChildDirectedTreatment", true);

			RelativeLayout rl = findViewById(R.id.ad_cpc);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					rl.getLayoutParams());
			adController = new HaadCtrl(this, rl);
			adController.startBanner();
			rl.setLayoutParams(layoutParams);
		}

		if (handler == null) {
			handler = new Handler();
		}

		// A fresh launch reads the list from the intent extra; recreation reads it and the
		// position from the keys written in onSaveInstanceState.
		if (savedInstanceState == null) {
			playList = new PlayMovieInfo(getIntent().getExtras().getString("playmovieinfo"));
			savedPosition = 0;
		}
		else { // restore from saved state.
			playList = new PlayMovieInfo(savedInstanceState.getString("playmovieinfo"));
			savedPosition = savedInstanceState.getInt("mCurrPosition");
		}

		setupViews();
		bookView = new PlaybackControls(this);

		AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		afChangeListener = new OnAudioFocusChangeListener() {
			@Override
			public void onAudioFocusChange(int focusChange) {
			}
		};
		// Audio focus is requested with a listener that ignores every focus change, and given up
		// in onDestroy.
		am.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);
	}

	/**
	 * Kept so onDestroy abandons focus with the same listener object it requested with.
	 */
	private OnAudioFocusChangeListener afChangeListener;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.debug(TAG, "onDestory()");
		releasePlayer();
		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(afChangeListener);

		if (adController != null) {
			adController.destroy();
			adController = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is consumed while the screen is locked.
		if (keyCode == KeyEvent.KEYCODE_MENU && bookView.isScreenLocked()) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger.debug(TAG, "onPause()");
		// The wake lock and local server are released. The position is recorded so the next
		// onResume's loadMovie resumes there without the screenshot.
		screenWakeLock.release();

		ServerManager.getInstance().stopServer();

		if (videoPlayer != null) {
			videoPlayer.pause();
		}

		MediaPlayer mp = videoPlayer.getPlayer();
		if (mp != null) {
			savedPosition = mp.getCurrentPosition();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Prefs.hideSystemUi(getWindow().getDecorView());
		Logger.debug(TAG, "onResume()");
		screenWakeLock.acquire();

		// Every resume restarts the server; its ready callback is posted to the main handler to
		// reload the current item.
		Callback serverCallback = new Callback() {
			@Override
			public void onReady() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						loadMovie(false);
					}
				});
			}
		};
		// The server root is the external folder for BookConfig.language.
		String rootPath = FileHelper.getInstance().getExternalPath(BookConfig.language, "");
		ServerManager.getInstance().startServer(ServerManager.port, rootPath,
				serverCallback);

		if (adController != null) {
			adController.relay_onResume(this);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("playmovieinfo", playList.toJson());
		outState.putInt("mCurrPosition", savedPosition);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Logger.debug(TAG, "onStart()");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Logger.debug(TAG, "onStop()");
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Logger.debug(TAG, "onWindowFocusChanged " + hasFocus);
	}
}
