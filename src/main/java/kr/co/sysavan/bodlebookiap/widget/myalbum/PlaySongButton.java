package kr.co.sysavan.bodlebookiap.widget.myalbum;

import android.content.Context;

import kr.co.sysavan.bodlebookiap.BookConfig;
import kr.co.sysavan.bodlebookiap.BookConfig.BookMode;
import kr.co.sysavan.bodlebookiap.R;

/**
 * Play button; in select mode it shows the select-all artwork.
 */
public class PlaySongButton extends ControlButton {

	public PlaySongButton(Context context) {
		super(context);
	}

	@Override
	protected int getImageResource() {
		return BookConfig.currentMode == BookMode.SongMode ? R.drawable.songalbum_play_selected : R.drawable.talealbum_play_selected;
	}
	public void setSelectMode(boolean enableFlag) {
		// The select-all artwork is the song mode's in every book mode; off, the mode's play artwork
		// comes back.
		iconView.setImageResource(enableFlag ? R.drawable.songalbum_select_songs_all : getImageResource());
	}

}
