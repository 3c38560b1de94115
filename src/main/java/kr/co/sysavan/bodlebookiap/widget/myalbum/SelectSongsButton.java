/*
 * A control button that toggles between the mode's select artwork and a "complete" image while
 * select mode is on.
 */
package kr.co.sysavan.bodlebookiap.widget.myalbum;

import android.content.Context;

import kr.co.sysavan.bodlebookiap.BookConfig;
import kr.co.sysavan.bodlebookiap.BookConfig.BookMode;
import kr.co.sysavan.bodlebookiap.R;

public class SelectSongsButton extends ControlButton {

	public SelectSongsButton(Context context) {
		super(context);		
	}

	@Override
	protected int getImageResource() {
		return BookConfig.currentMode == BookMode.SongMode ? R.drawable.songalbum_select_songs : R.drawable.talealbum_select_songs;
	}
	public void setSelectMode(boolean enableFlag) {
		// The complete artwork is the song-mode image in every book mode; off, the mode's normal
		// artwork, as in getImageResource, comes back.
		iconView.setImageResource(enableFlag ?
				R.drawable.songalbum_select_songs_complete
				: BookConfig.currentMode == BookMode.SongMode ? R.drawable.songalbum_select_songs : R.drawable.talealbum_select_songs);
	}

}
