/*
 * A control button whose artwork follows the current book mode, and whose select mode disables it
 * and dims its icon. The pressed tint and the disabled state are set together, so the button looks
 * inactive while it cannot be tapped.
 */
package kr.co.sysavan.bodlebookiap.widget.myalbum;

import android.content.Context;

import kr.co.sysavan.bodlebookiap.BookConfig;
import kr.co.sysavan.bodlebookiap.BookConfig.BookMode;
import kr.co.sysavan.bodlebookiap.R;

public class AddSongsButton extends ControlButton {

	public AddSongsButton(Context context) {
		super(context);
	}
	/**
	 * Swaps to the mode's "_d" artwork; this is separate from the enabled state that setSelectMode
	 * sets.
	 */
	public void setDisabledIcon() {
		iconView.setImageResource(BookConfig.currentMode == BookMode.SongMode ? R.drawable.songalbum_add_songs_d : R.drawable.talealbum_add_songs_d);
	}
	@Override
	protected int getImageResource() {
		return BookConfig.currentMode == BookMode.SongMode ? R.drawable.songalbum_add_songs : R.drawable.talealbum_add_songs;
	}
	/**
	 * true disables the button and keeps the pressed tint on; false re-enables it and clears the
	 * tint.
	 */
	public void setSelectMode(boolean enableFlag) {
		setEnabled(!enableFlag);
		if (enableFlag) {
			applyPressedFilter();
		}
		else {
			iconView.clearColorFilter();
		}
	}

}
