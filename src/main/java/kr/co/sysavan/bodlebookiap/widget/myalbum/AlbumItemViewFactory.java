/*
 * Hands out one lazily made shared instance whose createItemView builds a default-sized
 * AlbumItemView already put in STATE_NORMAL.
 */
package kr.co.sysavan.bodlebookiap.widget.myalbum;

import android.content.Context;

public class AlbumItemViewFactory {
	
	private static AlbumItemViewFactory instance;
	private AlbumItemViewFactory() {
		
	}
	public static AlbumItemViewFactory getInstance() {
		if (instance == null) {
			instance = new AlbumItemViewFactory();
		}
		return instance;
	}
	public static final int TYPE_ALBUM = 0;
	public static final int TYPE_PLAY = 1;
	public AlbumItemView createItemView(Context context, int type) {
		AlbumItemView aiv = new AlbumItemView(context);
		// STATE_NORMAL hides the shade and the download layer.
		aiv.setState(AlbumItemView.STATE_NORMAL);
		return aiv;
	}
}
