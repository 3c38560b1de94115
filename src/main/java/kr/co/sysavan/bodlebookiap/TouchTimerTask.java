/*
 * Runs on uiHandler when a TouchTimer ends: asks the activity for the previous or next movie,
 * drops the translation prompt on success, and re-arms the auto-hide timers, the control bar's
 * only when no prompt is showing or the move succeeded.
 */
package kr.co.sysavan.bodlebookiap;

 class TouchTimerTask implements Runnable {
		final TouchTimer timer;

		TouchTimerTask(TouchTimer timer) {
			this.timer = timer;
		}

		@Override
		public void run() {
			boolean playSucceeded;
			PlaybackControls controls = timer.controls;
			boolean previous = timer.previous;

			if (previous)
				playSucceeded = controls.activity.playPrevious();
			else
				playSucceeded = controls.activity.playNext();



			if(controls.translationView == null || playSucceeded) {
				//자동 숨기기 다시 예약
				controls.scheduleNavHide(false);
			}

			if(playSucceeded){
				//이전, 다음 영상으로 넘어가면 TranslationView 삭제
				controls.removeTranslationViews();

			}

			controls.scheduleControlHide(false);
		}

	}
