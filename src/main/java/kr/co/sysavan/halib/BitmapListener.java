package kr.co.sysavan.halib;

import android.graphics.Bitmap;

/**
 * Told by ImageManager when a requested bitmap has loaded: once on the loading thread with
 * loadedOnWorker true, then again on the main thread with false.
 */
public interface BitmapListener {
	/**
	 * Called twice per load; UI work belongs in the call with loadedOnWorker false.
	 */
	void onBitmapLoaded(Bitmap bitmap, boolean loadedOnWorker);
}
