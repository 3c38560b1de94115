/*
 * Drives the movie player's on-screen controls: a control bar and a navigation bar that slide in
 * and out on touch, a seek bar with time labels kept current by a one-second loop on the shared
 * static uiHandler, a slide-to-unlock layer whose state persists in Prefs, and a translation
 * prompt. Touches and clicks call animateControls and animateNavigation, which record the
 * direction, run a 350 ms slide and may arm 2.5 s CountDownTimers that slide the bars away again.
 * Prev and next go through a 500 ms TouchTimer whose TouchTimerTask calls back into this class.
 * The first construction needs a thread with a Looper, since it creates the Handler.
 */
package kr.co.sysavan.bodlebookiap;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.halib.SSImgProgressBar;

class PlaybackControls {
	/**
	 * playState follows the play/pause button: FLAG_IDLE while playing with the pause icon shown,
	 * FLAG_BUSY after the user paused and the play icon is shown.
	 */
	private static final int FLAG_IDLE = 0;
	private static final int FLAG_BUSY = 1;

	MovieActivity activity = null;
	private int playState;

	// Animation, Layout
	public enum AnimDirection {None, FromHideToShow, FromShowToHide}
	/**
	 * Direction last requested for each bar; a request in the same direction is ignored, so a bar
	 * must be asked the opposite way before it animates again.
	 */
	private AnimDirection controlDirection = AnimDirection.None;
	private AnimDirection navDirection = AnimDirection.None;
	/**
	 * Set only when a bar's animation ends; while controlState is None, a tap on the touch layer
	 * toggles neither bar.
	 */
	private ControlState controlState = ControlState.None;
	private ControlState navState = ControlState.None;

	private Animation controlAnimation = null;
	private Animation navAnimation = null;
	private Animation touchAnimation = null;

	/**
	 * True from an animation's start callback to its end callback; new requests for that bar are
	 * dropped meanwhile.
	 */
	private boolean controlAnimating = false;
	private boolean navAnimating = false;

	private RelativeLayout controlLayout = null;
	private RelativeLayout navLayout = null;
	private RelativeLayout touchLayout = null;
	private View lockedControls;

	private CountDownTimer navHideTimer = null;
	private CountDownTimer controlHideTimer = null;
	private CountDownTimer touchTimer = null;
	/**
	 * Pixel size of the touched drawable, used to center the touch image on the finger.
	 */
	private int touchWidth;
	private int touchHeight;
	private ImageView touchImage = null;
    private SeekBar seekBar = null;
    private SSImgProgressBar progressBar;
	private TextView currentTimeText = null;
	private TextView totalTimeText = null;
	/**
	 * True while the user drags the seek bar thumb; the progress loop then stops overwriting the
	 * bar and the current-time label shows the thumb position.
	 */
	private boolean seeking = false;

	private RelativeLayout rootLayout = null;
	/**
	 * Non-null while the translation prompt is on screen; the touch layer then passes touches
	 * through and a pause click only swaps the icon.
	 */
	View translationView = null;
	private View translationDialog = null;
	private LockSlider lockSlider;
	private boolean screenLocked = false;


	public enum ControlState {
		None, Hide, Show
	}

	public PlaybackControls(MovieActivity activity) {
		// The Handler is static and shared with TouchTimer, and is created once, on the thread of
		// the first construction.
		if (uiHandler == null)
			uiHandler = new Handler();

		this.playState = FLAG_IDLE;
		this.activity = activity;

		// 컨트롤
		this.controlLayout = activity.findViewById(R.id.rl_control);
		this.navLayout = activity.findViewById(R.id.rl_navi_control);
		this.touchLayout = activity.findViewById(R.id.rl_touch);
		this.touchImage = activity.findViewById(R.id.iv_touch);
		touchImage.setVisibility(View.GONE);
		this.seekBar = activity.findViewById(R.id.sb_current_playpos);
        this.progressBar = activity.findViewById(R.id.pb_current_playpos);
		this.currentTimeText = activity.findViewById(R.id.tv_current_playtime);
		this.totalTimeText = activity.findViewById(R.id.tv_total_playtime);
		rootLayout = activity.findViewById(R.id.rl_movie_view_root);

		lockedControls = activity.findViewById(R.id.ll_control_unlocked);
		ViewScaler.scaleView(ScreenMetrics.uiScale, lockedControls, true);

		// 화면 잠금
		lockSlider = new LockSlider(activity);

		// 버튼
		loadTouchSize();

		// Runs after the LockSlider exists because it may call lockScreen, which shows the
		// slider's layer; initTouchListener runs last and makes both bars INVISIBLE even if
		// unlockScreen just made the navigation bar visible.
		setupButtons();

		// 프로그래스 바 설정
		setupSeekBar();

		// 터치 관련
		initTouchListener();
	}

	/**
	 * Readies the pulsing touch image, starts both bars hidden, and lets each press toggle the
	 * bars and show the touch image under the finger.
	 */
	private void initTouchListener() {
		touchAnimation = AnimationUtils.loadAnimation(activity, R.anim.movie_touched);
		touchAnimation.setRepeatCount(Animation.INFINITE);
		touchAnimation.setRepeatMode(Animation.REVERSE);
		navLayout.setVisibility(View.INVISIBLE);
		controlLayout.setVisibility(View.INVISIBLE);
		touchLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// While the translation prompt is shown, touches are not consumed, so the views
				// beneath it get them.
				if (translationView != null) {
					return false;
				}

				if (event.getAction() == MotionEvent.ACTION_DOWN) {


					// The navigation bar follows the control bar except while the screen is
					// locked; showing arms the auto-hide timers, hiding does not.
					if (controlState == ControlState.Hide) {
						animateControls(AnimDirection.FromHideToShow, true);
						if(!screenLocked) animateNavigation(AnimDirection.FromHideToShow, true);
					} else if (controlState == ControlState.Show) {
						animateControls(AnimDirection.FromShowToHide, false);
						if(!screenLocked) animateNavigation(AnimDirection.FromShowToHide, false);
					}

					touchImage.setVisibility(View.VISIBLE);
					touchImage.startAnimation(touchAnimation);

					moveTouchImage(true, (int) event.getX(), (int) event.getY());

					// Consuming the down event is what makes the later MOVE and UP events of the
					// gesture arrive here.
					return  true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					touchAnimation.cancel();
					touchImage.clearAnimation();
					touchImage.setVisibility(View.INVISIBLE);
					moveTouchImage(false, 0, 0);
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					moveTouchImage(true, (int) event.getX(), (int) event.getY());
				}

				return false;
			}
		});
	}

	/**
	 * Cancelling the pending timer means rapid taps restart the 500 ms wait, and only the last
	 * tap's direction runs, through TouchTimerTask.
	 */
	private void startTouchTimer(boolean isPrev) {
		if (touchTimer != null) {
			touchTimer.cancel();
		}

		touchTimer = new TouchTimer(this,500, 500, isPrev);
		touchTimer.start();
	}

	/**
	 * Decodes the bitmap only to read its size, then recycles it; decodeResource scales by screen
	 * density, so the size is in scaled pixels.
	 */
	private void loadTouchSize() {
		Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.touched);
		touchWidth = bitmap.getWidth();
		touchHeight = bitmap.getHeight();
		bitmap.recycle();
	}

	private void setupButtons() {
		final ImageView homeButton = controlLayout.findViewById(R.id.iv_home);
		final ImageView prevButton = controlLayout.findViewById(R.id.iv_prev);
        final ImageView playPauseButton = controlLayout.findViewById(R.id.iv_play_pause);
		final ImageView nextButton = controlLayout.findViewById(R.id.iv_next);
        final ImageView lockButton = controlLayout.findViewById(R.id.iv_screen_lock);

        final Drawable playDrawable = controlLayout.getResources().getDrawable(R.drawable.selector_btn_play);
        final Drawable pauseDrawable = controlLayout.getResources().getDrawable(R.drawable.selector_btn_pause);

		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks are ignored once the control bar has finished hiding.
				if (controlState == ControlState.Hide)
					return;

				// 종료
				if (homeButton.getId() == v.getId()) {
					activity.closeMovie();
				}
				// 이전 영상 재생
				else if (prevButton.getId() == v.getId()) {
					startTouchTimer(true);
				}
				// 일시정지 및 재생
				else if (playPauseButton.getId() == v.getId()) {
					// Playing: swap to the play icon, pause, and arm both auto-hide timers; with a
					// translation prompt up, only the icon and state change.
					if (playState == FLAG_IDLE) {
						playPauseButton.setImageDrawable(playDrawable);
						playState = FLAG_BUSY;

						if (translationView == null) {
							activity.pausePlayback();

							// 자동 숨기기 작업 예약
							scheduleNavHide(false);
							scheduleControlHide(false);
						}

					} else if (playState == FLAG_BUSY) {
						// Resuming closes any translation prompt first, then re-arms both
						// auto-hide timers and restores the pause icon.
						if (translationView != null)
							removeTranslationViews();

						activity.resumePlayback();

						// 자동 숨기기 작업 다시 예약
						scheduleNavHide(false);
						scheduleControlHide(false);

						playPauseButton.setImageDrawable(pauseDrawable);
						playState = FLAG_IDLE;
					}
				}
				// 다음 영상 재생
				else if (nextButton.getId() == v.getId()) {
					startTouchTimer(false);
				}
				// 화면 잠금
				else if (lockButton.getId() == v.getId()) {
					lockScreen();
				}
			}
		};

		homeButton.setOnClickListener(click);
        prevButton.setOnClickListener(click);
        nextButton.setOnClickListener(click);
        playPauseButton.setOnClickListener(click);
        lockButton.setOnClickListener(click);

		// The lock chosen in an earlier session is restored from Prefs, where lockScreen and
		// unlockScreen write it.
		if (Prefs.getBoolean("screen_locked", false)) {
			lockScreen();
		} else {
			unlockScreen();
		}
	}

	/**
	 * Scales the thumb image to 110 by 102 design pixels times uiScale (0.5 gives 55 by 51) and
	 * wires the seek bar so drags keep the bars up, mirror into progressBar and seek on release.
	 */
	private void setupSeekBar() {
		//슬라이드 바
		Resources resources = activity.getResources();
		BitmapDrawable orgDrawable = (BitmapDrawable)resources.getDrawable(R.drawable.slider_thumb);
		Bitmap orgBitmap = orgDrawable.getBitmap();

		float ratio = ScreenMetrics.uiScale;
		int width = (int) (110 * ratio);
		int height = (int) (102 * ratio);

		BitmapDrawable newDrawable = new BitmapDrawable(activity.getResources(), Bitmap.createScaledBitmap(orgBitmap, width, height, false));

		DisplayMetrics outMetrics = new DisplayMetrics();
		WindowManager wm =(WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(outMetrics);
		seekBar.setThumb(newDrawable);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					// User drags restart both 2.5 s auto-hide timers, so the bars stay up while
					// seeking.
					scheduleNavHide(false);
					scheduleControlHide(false);
				}

                // Every change, from the user or from updateProgress, is copied to the progress
                // bar; updateProgress(false) then refreshes only the time labels.
                PlaybackControls.this.progressBar.setProgress(progress);
				updateProgress(false);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				seeking = true;
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// A drag seeks only while playing; progress is in seconds and seekTo gets
				// milliseconds, so 75 becomes 75000.
				if (seeking && activity.getPlayState() == MovieActivity.PlayState.Play) {
					int progress = seekBar.getProgress();
					activity.seekTo(progress * 1000);
				}
				seeking = false;
			}
		});

		ViewScaler.scaleView(ScreenMetrics.uiScale, activity.findViewById(R.id.rl_navi_control), true);
	}

	/**
	 * Slide-to-unlock thumb: the lock icon's left margin follows the finger between two clamps,
	 * and releasing it at the right clamp unlocks the screen.
	 */
	private class LockSlider {
		/**
		 * Raw screen X of the last event, so each move is measured against the previous event
		 * rather than against the moving icon.
		 */
		private int lastRawX;
		private RelativeLayout lockedLayout;
		private View unlockedLayout;
		private ImageView lockIcon;
		private ImageView unlockIcon;
		private ImageView arrowIcon;
		private Drawable unlockDrawable;
		private Drawable unlockDrawableDim;
		private int minThumbX;
		private int maxThumbX;
		private boolean atEnd = false;

		public LockSlider(MovieActivity activity) {
			lockedLayout = activity.findViewById(R.id.rl_control_locked);
			unlockedLayout = activity.findViewById(R.id.ll_control_unlocked);
			lockIcon = activity.findViewById(R.id.iv_lock);
			unlockIcon = activity.findViewById(R.id.iv_unlock);
			arrowIcon = activity.findViewById(R.id.iv_icon_arrow);
			unlockDrawable = activity.getResources().getDrawable(R.drawable.bar_btn_unlock);
			unlockDrawableDim = activity.getResources().getDrawable(R.drawable.bar_btn_unlock_50);

			ViewScaler.scaleView(ScreenMetrics.uiScale, lockedLayout, true);
			setupLockTouch();

			// Thumb range in scaled pixels: uiScale 1.0 gives 40 to 546, and uiScale 0.5 gives 20
			// to 273.
			minThumbX = (int) (40.0 * ScreenMetrics.uiScale);
			maxThumbX = (int) (546.0 * ScreenMetrics.uiScale);
		}

		/**
		 * Shifts the thumb by dx and clamps it; only a margin equal to maxThumbX counts as the
		 * end, which lights the unlock icon and hides the lock icon. With range 40..546 and margin
		 * 530, dx 30 clamps to 546 and sets atEnd.
		 */
		private void moveThumb(int dx) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) lockIcon.getLayoutParams();
			int newMargin = lp.leftMargin + dx;
			if (newMargin < minThumbX) newMargin = minThumbX;
			if (newMargin > maxThumbX) newMargin = maxThumbX;

			if (newMargin == maxThumbX) {
				atEnd = true;
				unlockIcon.setImageDrawable(unlockDrawable);
				lockIcon.setVisibility(View.INVISIBLE);
			} else {
				atEnd = false;
				unlockIcon.setImageDrawable(unlockDrawableDim);
				lockIcon.setVisibility(View.VISIBLE);
			}

			lp.leftMargin = newMargin;
			lockIcon.setLayoutParams(lp);
		}

		private void setupLockTouch() {
			lockIcon.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int rawX = (int) event.getRawX();
					int action = event.getAction();

					if (action == MotionEvent.ACTION_DOWN) {
						lastRawX = rawX;
						// Each slide starts from the left, so an earlier slide's end no longer counts.
						atEnd = false;

						arrowIcon.setVisibility(View.GONE);

						// Holding the thumb cancels the timer that hides the control bar; the
						// release re-arms it.
						scheduleNavHide(true);
					}
					else if (action == MotionEvent.ACTION_MOVE) {
						int dx = rawX - lastRawX;
						lastRawX = rawX;
						moveThumb(dx);
					}
					else if (action == MotionEvent.ACTION_UP) {
						scheduleNavHide(false);
						// The thumb always springs back to the start; the unlock happens only if
						// the gesture ended at the far clamp.
						resetThumb();
						arrowIcon.setVisibility(View.VISIBLE);

						if (atEnd) {
							unlockScreen();
						}
					}

					return true;
				}
			});
		}

		private void resetThumb() {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) lockIcon.getLayoutParams();
			lp.leftMargin = minThumbX;
			lockIcon.setVisibility(View.VISIBLE);
			unlockIcon.setImageDrawable(unlockDrawableDim);
			lockIcon.setLayoutParams(lp);
		}

		public void hideLockedLayer() {
			lockedLayout.setVisibility(View.GONE);
		}

		public void showLockedLayer() {
			lockedLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides the unlocked control row and the navigation bar, shows the slider layer and persists
	 * the lock; animateNavigation returns early while screenLocked.
	 */
	private void lockScreen() {
		screenLocked = true;
		lockedControls.setVisibility(View.GONE);
		navLayout.setVisibility(View.GONE);

		lockSlider.showLockedLayer();

		Prefs.put("screen_locked", true);
	}

	/**
	 * Reverses lockScreen and persists the unlocked state.
	 */
	private void unlockScreen() {
		screenLocked = false;
		lockSlider.hideLockedLayer();
		lockedControls.setVisibility(View.VISIBLE);
		navLayout.setVisibility(View.VISIBLE);

		Prefs.put("screen_locked", false);
	}

    /**
     * Static so that TouchTimer can post its task through PlaybackControls.uiHandler.
     */
    static Handler uiHandler;

    /**
     * Refreshes the bars and labels while playing and not seeking, then schedules itself again one
     * second later; the loop ends only when the activity is null or finishing.
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
			if (activity != null && !activity.isFinishing()) {
				if (activity.getPlayState() == MovieActivity.PlayState.Play && !seeking) {
					updateProgress(true);
				}
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						uiHandler.postDelayed(progressUpdater, 1000);
					}
				});
			}
        }
    };


	/**
	 * Cancels any pending timer and, unless cancelOnly, starts a single 2.5 s countdown whose
	 * finish slides the control bar away if it is shown; repeated calls therefore push the hide
	 * back.
	 */
	public void scheduleNavHide(boolean cancelOnly) {
		if (navHideTimer != null)
			navHideTimer.cancel();

		navHideTimer = null;

		if (cancelOnly)
			return;

		navHideTimer = new CountDownTimer(2500, 2500) {
			@Override
			public void onFinish() {
				if (controlState == ControlState.Show) {
					animateControls(AnimDirection.FromShowToHide, false);
				}
			}
			@Override
			public void onTick(long millisUntilFinished) {

			}
		};

		navHideTimer.start();
	}

	/**
	 * Same pattern as scheduleNavHide, but its finish slides the navigation bar away when navState
	 * is Show.
	 */
	public void scheduleControlHide(boolean cancelOnly) {
		if (controlHideTimer != null)
			controlHideTimer.cancel();

		controlHideTimer = null;

		if (cancelOnly)
			return;

		controlHideTimer = new CountDownTimer(2500, 2500) {
			@Override
			public void onFinish() {
				if (navState == ControlState.Show) {
					animateNavigation(AnimDirection.FromShowToHide, false);
				}
			}
			@Override
			public void onTick(long millisUntilFinished) {

			}
		};

		controlHideTimer.start();
	}

	/**
	 * Plays the 350 ms slide for the control bar. Requests matching the last direction, or
	 * arriving mid-animation, return early; the previous animation's listener is detached so its
	 * end callback cannot change the state.
	 */
	public void animateControls(final AnimDirection direction, final boolean scheduleAutoHide) {
		if (controlDirection == direction)
			return;

		if (controlAnimating)
			return;

		if (controlAnimation != null) {
			controlAnimation.setAnimationListener(null);
		}

		Animation animation = null;

		controlDirection = direction;

		if (direction == AnimDirection.FromHideToShow) {
			animation = AnimationUtils.loadAnimation(activity, R.anim.slide_down_show);
		} else if (direction == AnimDirection.FromShowToHide) {
			animation = AnimationUtils.loadAnimation(activity, R.anim.slide_up_hide);
		}

		animation.setDuration(350);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				controlAnimating = true;
				// A hide that starts from INVISIBLE keeps the layout hidden; every other start
				// makes it visible so the slide can be seen.
				if (direction != AnimDirection.FromShowToHide || controlLayout.getVisibility() != View.INVISIBLE)
					controlLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				controlAnimating = false;
				// The end callback is the only place controlState changes; a finished hide leaves
				// the layout INVISIBLE.
				if (direction == AnimDirection.FromShowToHide) {
					controlState = ControlState.Hide;
					controlLayout.setVisibility(View.INVISIBLE);
				} else if (direction == AnimDirection.FromHideToShow) {
					controlState = ControlState.Show;
				}
				// Auto-hide goes through scheduleNavHide, whose timer slides this control bar away
				// after 2.5 s.
				if (scheduleAutoHide)
					scheduleNavHide(false);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		// 숨길 때는 보이는 상태에서만, 보일 때는 INVISIBLE 상태에서만 애니메이션 실행
		if (controlLayout.getVisibility() == (direction == AnimDirection.FromShowToHide ? View.VISIBLE : View.INVISIBLE))
			controlLayout.startAnimation(animation);

		controlAnimation = animation;
	}

	/**
	 * Same as animateControls, for the navigation bar. A locked screen stops it after the old
	 * listener is detached and before the direction is recorded, and its auto-hide goes through
	 * scheduleControlHide.
	 */
	public void animateNavigation(final AnimDirection direction, final boolean scheduleAutoHide) {
		if (navDirection == direction)
			return;

		if (navAnimating)
			return;

		if (navAnimation != null) {
			navAnimation.setAnimationListener(null);
		}

		if (screenLocked)
			return;

		Animation animation = null;

		navDirection = direction;

		if (direction == AnimDirection.FromHideToShow) {
			animation = AnimationUtils.loadAnimation(activity, R.anim.slide_up_show);
		} else if (direction == AnimDirection.FromShowToHide) {
			animation = AnimationUtils.loadAnimation(activity, R.anim.slide_down_hide);
		}

		animation.setDuration(350);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				navAnimating = true;
				if (direction != AnimDirection.FromShowToHide || navLayout.getVisibility() != View.INVISIBLE)
					navLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				navAnimating = false;
				if (direction == AnimDirection.FromShowToHide) {
					navState = ControlState.Hide;
					navLayout.setVisibility(View.INVISIBLE);
				} else if (direction == AnimDirection.FromHideToShow) {
					navState = ControlState.Show;
				}
				if (scheduleAutoHide)
					scheduleControlHide(false);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		if (navLayout.getVisibility() == (direction == AnimDirection.FromShowToHide ? View.VISIBLE : View.INVISIBLE))
			navLayout.startAnimation(animation);

		navAnimation = animation;
	}

	/**
	 * Clears the seeking flag, syncs the bar maxima at once, and drops a queued progressUpdater
	 * before posting a new one.
	 */
	public void startProgressUpdates() {
		seeking = false;

		updateProgress(true);

		uiHandler.removeCallbacks(progressUpdater);
		uiHandler.post(progressUpdater);
	}

	/**
	 * Reads position and duration in milliseconds and truncates them to whole seconds; updateMax
	 * also sets both bars' max and progress. Labels use mm:ss with unbounded minutes, so 125 s
	 * gives 02:05 and 6000 s gives 100:00. Does nothing while there is no player.
	 */
	public void updateProgress(boolean updateMax) {
		VideoPlayer videoPlayer = activity.getMoviePlayer();

		if (videoPlayer != null && videoPlayer.getPlayer() != null) {
                int currentSecs = videoPlayer.getPlayer().getCurrentPosition() / 1000;
                int totalSecs = videoPlayer.getPlayer().getDuration() / 1000;

                if (updateMax) {
                    seekBar.setMax(totalSecs);
                    seekBar.setProgress(currentSecs);
                    progressBar.setMax(totalSecs);
                    progressBar.setProgress(currentSecs);
                }

				// While dragging, the label shows the thumb's second rather than the player's.
				if (this.seeking)
					currentSecs = seekBar.getProgress();

				currentTimeText.setText(String.format("%02d:%02d", currentSecs / 60, currentSecs % 60));
				totalTimeText.setText(String.format("%02d:%02d", totalSecs / 60, totalSecs % 60));
		}
	}

	public boolean isScreenLocked(){
		return screenLocked;
	}

	/**
	 * Cancels a pending auto-close before removing both the prompt and the detail dialog, so the
	 * task cannot resume playback later.
	 */
	public void removeTranslationViews() {
		uiHandler.removeCallbacks(hideTranslationTask);

		if (translationView != null) {
			rootLayout.removeView(translationView);
			translationView = null;
		}

		if (translationDialog != null) {
			rootLayout.removeView(translationDialog);
			translationDialog = null;
		}
	}

	/**
	 * Centers the touch image on (x, y) by offsetting the margins by half its size; an 80 by 60
	 * image at (300, 200) gets left 260 and top 170.
	 */
	public void moveTouchImage(Boolean visibility, int x, int y) {
		ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(touchImage.getLayoutParams());
		params.topMargin = y - (touchHeight / 2);
		params.leftMargin = x - (touchWidth / 2);

		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(params);
		touchImage.setLayoutParams(param);
	}


	/**
	 * Closes the prompt and resumes playback, resetting the icon and playState to playing so the
	 * next click pauses, then re-arms the control bar's auto-hide.
	 */
	Runnable hideTranslationTask = new Runnable(){
		@Override
		public void run() {
			removeTranslationViews();
			activity.resumePlayback();
			((ImageView) controlLayout.findViewById(R.id.iv_play_pause)).setImageResource(R.drawable.selector_btn_pause);
			playState = FLAG_IDLE;

			scheduleNavHide(false);
		}
	};

	/**
	 * Replaces any earlier prompt, fills all four title lines with the pair's second value and
	 * adds the prompt to the root layout; in PlayAll mode it closes itself after 4 s and playback
	 * resumes.
	 */
	public void showTranslation(final DataModels.StringPair translationPair){

		removeTranslationViews();

		//전체재생모드일 때만 4초 후 자동으로 닫고 재생 재개
		if(activity.playList.getPlayMode() == PlayMovieInfo.PlayMode.PlayAll)
			uiHandler.postDelayed(hideTranslationTask, 4000);

		translationView = View.inflate(activity, R.layout.translation_or_play_dialog, null);

		TextView[] lines = new TextView[4];
		lines[0] = translationView.findViewById(R.id.tv_booktitle1);
		lines[1] = translationView.findViewById(R.id.tv_booktitle2);
		lines[2] = translationView.findViewById(R.id.tv_booktitle3);
		lines[3] = translationView.findViewById(R.id.tv_booktitle4);

		for(TextView line : lines){
			line.setText(translationPair.second);				//제목
		}

		View showButton = translationView.findViewById(R.id.btn_translation_show);
		showButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//자동 닫기 취소
				uiHandler.removeCallbacks(hideTranslationTask);

				// Opens the detail dialog only if none is open, with the title from second and the
				// body from first; closing the dialog leaves the prompt up.
				if(translationDialog == null)
				{
					//표시되지 않았으면 표시
					translationDialog = View.inflate(activity, R.layout.translation_view_dialog, null);

					TextView tvTitle = translationDialog.findViewById(R.id.tv_book_title);
					tvTitle.setText(translationPair.second);

					TextView tvContent = ((TextView)translationDialog.findViewById(R.id.tv_book_text));
					tvContent.setText(translationPair.first);

					View close = translationDialog.findViewById(R.id.iv_close);
					close.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							rootLayout.removeView(translationDialog);
							translationDialog = null;
						}
					});


					View bg = translationDialog.findViewById(R.id.rl_dialog);
					ViewScaler.scaleView(ScreenMetrics.dialogScale, bg, true);

					rootLayout.addView(translationDialog);
				}
			}
		});

		View playButton = translationView.findViewById(R.id.btn_translation_play);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//자동 닫기 취소
				uiHandler.removeCallbacks(hideTranslationTask);

				// With the detail dialog open, play only cancels the auto-close; otherwise it
				// closes the prompt and resumes at once.
				if(translationDialog == null){
					hideTranslationTask.run();
				}
			}
		});

		View bg = translationView.findViewById(R.id.rl_dialog);
		ViewScaler.scaleView(ScreenMetrics.dialogScale, bg, true);

		rootLayout.addView(translationView);

	}
}
