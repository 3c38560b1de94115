package kr.co.sysavan.bodlebookiap;

import android.os.CountDownTimer;

/**
 * 터치 카운트 타이머
 */
class TouchTimer extends CountDownTimer {
	/**
	 * Timer that fires one track change, previous or next, after the debounce delay.
	 */
	final PlaybackControls controls;
	final boolean previous;
	/**
	 * 
	 * @param millisInFuture 타이머 실행 시간 설정
	 * @param countDownInterval 틱 업데이트시 사용 돼는 시간
	 * tickCount = millisInFuture / countDownInterval 만큼 세어진다
	 */
	TouchTimer(PlaybackControls controls, long millisInFuture, long countDownInterval, boolean previous) {
		super(millisInFuture, countDownInterval);
		this.controls = controls;
		this.previous = previous;
	}

	@Override
	public void onFinish() {
		// The action is posted rather than run here, so it runs as a separate handler message.
		PlaybackControls.uiHandler.post(new TouchTimerTask(this));
	}

	@Override
	public void onTick(long millisUntilFinished) {
	}

}
