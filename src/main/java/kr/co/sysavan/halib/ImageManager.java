/*
 * Keeps a keyed, reference-counted cache of bitmaps whose total pixel count is tracked against a
 * budget. Callers get an entry from obtainEntry, ask for its bitmap with requestBitmap, and hand
 * it back with releaseEntry. A missing bitmap is loaded by the entry's BitmapCallback on one
 * background executor, and the entry's listeners are told when it arrives. Before a load, and
 * after a failed one, loadBitmap frees memory in rising steps: recycleOlds, then recycleNonRef,
 * then recycleAll. The manager lock guards the key map and each entry's own lock guards its
 * bitmap, task and refCount; where both are held, the manager lock is taken first.
 */
package kr.co.sysavan.halib;

import android.graphics.Bitmap;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kr.co.sysavan.sspatcher.BackgroundTask;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.SingleThreadExecutor;

public class ImageManager {

	public static final String TAG = "SSImageManager";
	/**
	 * Loads run one at a time on this executor; MIN_PRIORITY + 2 is priority 3, below the default
	 * of 5.
	 */
	final public static SingleThreadExecutor LOGGER = new SingleThreadExecutor(
			TAG);
	static {
		LOGGER.setThreadPriority(Thread.MIN_PRIORITY + 2);
	}
	
	/**
	 * Cache slot for one key; its monitor guards bitmap, loadTask and refCount, while listeners
	 * has a lock of its own. refCount starts at 1 for the caller that created it.
	 */
	public static class CacheEntry {
		public Bitmap bitmap = null;

		public BackgroundTask<Long, Long, Long> loadTask = null;
		/**
		 * Listeners are held weakly, so one the caller keeps no strong reference to can vanish
		 * before the load ends; the map values are always null.
		 */
		public WeakHashMap<BitmapListener, Object> listeners = new WeakHashMap<BitmapListener, Object>();
		public BitmapCallback loader;
		public String key;
		public int refCount;
		public long lastAccess;
		public Object lock = null;

		public CacheEntry(String key, BitmapCallback loader) {
			this.key = key;
			this.refCount = 1;
			this.lastAccess = System.currentTimeMillis();
			this.loader = loader;
		}

		/**
		 * Leaves usedPixels unchanged; recycleEntry subtracts the pixels first and then calls
		 * this.
		 */
		public void clear() {
			synchronized (this) {
				if ( loadTask != null) {
					if  ( loadTask.getStatus() != BackgroundTask.Status.FINISHED) {
						Logger.d(TAG, "Task Canceled! " + key + " " + loadTask.getStatus() );
						loadTask.cancel(true);
					}
				}
				loadTask = null;
				if (bitmap != null && bitmap.isRecycled() == false) {
					bitmap.recycle();
				}
				bitmap = null;
			}
		}

		public void touch() {
			lastAccess = System.currentTimeMillis();
		}

		@Override
		protected void finalize() throws Throwable {
			synchronized (this) {
				clear();
			}
			super.finalize();
		}

		public String toString() {
			return String.format(Locale.US, "[%s] ref:%d", key, refCount);
		}
	}

	/**
	 * A null return counts as a finished load, while a thrown exception or OutOfMemoryError makes
	 * loadBitmap evict and try once more.
	 */
	public static interface BitmapCallback {
		public Bitmap load(CacheEntry entry, BackgroundTask<Long, Long, Long> task);
	}

	private static ImageManager instance = null;

	/**
	 * The first call creates the instance, and with it a Handler bound to the calling thread's
	 * Looper, so that thread must have one.
	 */
	public static ImageManager getInstance() {
		if (instance == null) {
			instance = new ImageManager();
		}
		return instance;
	}

	HashMap<String, CacheEntry> cache = new HashMap<String, CacheEntry>();

	/**
	 * Budget in pixels, not bytes: 5 * 1024 * 1024 = 5,242,880 pixels, about 2.5 images of
	 * 1920x1080. It is checked only at the start of loadBitmap, so lowering it evicts nothing
	 * until the next load.
	 */
	int maxSize = 5 * 1024 * 1024;

	/**
	 * Sum of width*height over loaded bitmaps; atomic because loads update it under an entry lock,
	 * not the manager lock.
	 */
	AtomicInteger usedPixels = new AtomicInteger(0);

	Handler handler = null;

	/**
	 * Access times are counted from here, so the eviction boundary falls within the cache's life.
	 */
	final long createdAt = System.currentTimeMillis();

	public ImageManager() {
		handler = new Handler();
	}

	
	/**
	 * Loads synchronously through the entry's loader when no live bitmap exists; requestBitmap
	 * runs this on the executor. It makes at most two attempts and returns null once refCount has
	 * reached 0 or both attempts fail.
	 */
	public Bitmap loadBitmap(final CacheEntry entry,
			BackgroundTask<Long, Long, Long> task) {
		// Each step runs only if the one before freed nothing or usage is still at the limit, e.g.
		// recycleOlds freeing 3 bitmaps but leaving usage over budget still leads to
		// recycleNonRef.
		if (usedPixels.get() >= maxSize ) {
			synchronized (this) {
				if (recycleOlds() == 0 || usedPixels.get() >= maxSize) {
					if (recycleNonRef() == 0 || usedPixels.get() >= maxSize) {
						recycleAll();
					}
				}
			}
		}
		Bitmap bitmap = null;
				
		for (int i = 0; i < 2; i++) {
			boolean loaded = false;
			String errMsg = null;
			Throwable t = null;
			// Another thread may have loaded the bitmap meanwhile, and an entry released to
			// refCount 0 is not worth loading.
			synchronized (entry) {
				bitmap = entry.bitmap;
				entry.touch();
				if (bitmap != null && bitmap.isRecycled() == false) {
					return bitmap;
				}
				if (entry.refCount == 0) { // reffered count == 0. skip this load bitmap
					return null; 
				}
			}

			// The loader runs outside the entry lock so requestBitmap and releaseEntry on this
			// entry are not blocked for the whole load.
			try {
				bitmap = entry.loader.load(entry, task);
				loaded = true;

			} catch (OutOfMemoryError e) {
				errMsg = "OutofMemory";
				t = e;
			} catch (Exception e) {
				errMsg = "Unknown error";
				t = e;
			}
			if ( t != null) {
				Logger.e(TAG, errMsg, t);
				bitmap = null;
			}
			synchronized (entry) {
				entry.bitmap = bitmap;
				if (entry.bitmap != null) {
					usedPixels.addAndGet((entry.bitmap.getWidth()
							* entry.bitmap.getHeight()));
				}
				// The entry was released during the load, so the new bitmap is recycled at once
				// and its pixels are taken back off usedPixels.
				if (entry.refCount == 0 && bitmap != null) {
					recycleEntry(entry);
					return bitmap;
				}
			}
			// A load that returned normally, even with null, ends here; only a thrown error leads
			// to eviction and a second attempt.
			if ( loaded ) {
				return bitmap;
			}
			
			synchronized (this) {
				if (recycleOlds() == 0) {
					if (recycleNonRef() == 0) {
						recycleAll();
					}
				}
			}

		}
		
		return bitmap;
	}

	/**
	 * Returns a live bitmap at once; otherwise records the listener and returns null, starting a
	 * load only if none is pending, so repeated requests share one task. Each listener is called
	 * twice per load: from doInBackground with the loaded bitmap and true, then from onPostExecute
	 * with the entry's bitmap and false.
	 */
	public Bitmap requestBitmap(final CacheEntry entry, BitmapListener listener) {
		synchronized (entry) {
			if (entry.bitmap != null && entry.bitmap.isRecycled() == false) {
				entry.touch();
				return entry.bitmap;
			}
			final Bitmap oldBitmap = entry.bitmap;

			if (listener != null) {
				synchronized(entry.listeners) {
					entry.listeners.put(listener, null);
				}
			}

			if (oldBitmap != null && oldBitmap.isRecycled() == false) {
				return oldBitmap;
			}

			if (entry.loadTask == null) {
				entry.loadTask = new BackgroundTask<Long, Long, Long>() { // load
																			// bitmap
																			// to
																			// background
																			// thread
					@Override
					protected Long doInBackground(Long... params) {
						Logger.d(TAG, "loadBitmap key=" + entry.key + " is loading on thread");
						final Bitmap bitmap = loadBitmap(entry, this); // loading happened

						Set<BitmapListener> copiedListeners = null;
						synchronized(entry.listeners) {
							// The copy lets callbacks run without the listeners lock held and
							// keeps the loop valid if a callback changes the listener set.
							copiedListeners = new HashSet<BitmapListener>(entry.listeners.keySet());
						}
						for ( BitmapListener l : copiedListeners ) {
								l.onBitmapLoaded(bitmap, true);
						}
						copiedListeners.clear();
						return null;
					}

					@Override
					protected void onPostExecute(Long result) {
						super.onPostExecute(result);

						synchronized (entry) {

							// Cleared before notifying so that a later requestBitmap can start a
							// fresh load.
							entry.loadTask = null;

							Set<BitmapListener> copiedListeners = null;
							synchronized(entry.listeners) {
								copiedListeners = new HashSet<BitmapListener>(entry.listeners.keySet());
							}
							for (BitmapListener listener : copiedListeners) {
								Logger.d(TAG, "onloadedBitmap " + entry.key);
								listener.onBitmapLoaded(entry.bitmap, false);
							}
							copiedListeners.clear();
						}
					}
				};
				entry.loadTask.executeOnExecutor(LOGGER, new Long[0]);
			}
			return null;
		}

	}

	public Handler getHandler() {
		return handler;
	}

	/**
	 * Adds one to refCount of the existing entry or creates one at 1; each call needs a matching
	 * releaseEntry. The given callback replaces any earlier loader for the key.
	 */
	public CacheEntry obtainEntry(String key, BitmapCallback callback) {
		synchronized (this) {
			CacheEntry entry = cache.get(key);
			if (entry != null) {
				synchronized (entry) {
					entry.refCount += 1;
					entry.touch();
					entry.loader = callback;
				}
			} else {
				Logger.d("SSBitmapCacheManager", "Alloc :" + key);
				entry = new CacheEntry(key, callback);
				cache.put(key, entry);
			}
			return entry;
		}
	}

	public void setMaxSize(int m) {
		this.maxSize = m;
	}

	/**
	 * Subtracts the pixels from usedPixels before recycling, then clears the entry, which also
	 * cancels an unfinished load; the entry stays in the map.
	 */
	protected void recycleEntry(CacheEntry entry) {
		synchronized (entry) {
			if (entry.bitmap != null && !entry.bitmap.isRecycled()) {
				usedPixels.addAndGet(-(entry.bitmap.getWidth() * entry.bitmap
						.getHeight()));
				entry.bitmap.recycle();
			}
			entry.clear();
		}
	}

	/**
	 * With recycle false a bitmap at refCount 0 stays loaded until recycleNonRef or recycleAll
	 * removes it; with recycle true it is recycled, but the entry stays in the map until
	 * recycleAll.
	 */
	public void releaseEntry(CacheEntry entry, boolean recycle) {
		synchronized (entry) {
			entry.refCount -= 1;
			if (recycle && entry.refCount == 0) {
				recycleEntry(entry);
			}
		}
	}

	public void dump() {
		synchronized (this) {
			Set<Map.Entry<String, CacheEntry>> set = cache.entrySet();
			for (Map.Entry<String, CacheEntry> ent : set) {
				CacheEntry entry = ent.getValue();
				synchronized (entry) {
					Logger.i(TAG, entry.toString());
				}
			}
		}
	}

	/**
	 * Returns how many live bitmaps were recycled; only entries at refCount 0 leave the map, so
	 * referenced entries stay for reuse.
	 */
	public int recycleAll() {
		int cnt = 0;
		ArrayList<String> removedKeys = new ArrayList<String>();
		synchronized (this) {
			Set<Map.Entry<String, CacheEntry>> set = cache.entrySet();
			for (Map.Entry<String, CacheEntry> ent : set) {
				CacheEntry entry = ent.getValue();
				synchronized (entry) {
					// 아직 사용중인 bitmap이라도 recycle 할 수 있다.
					if (entry.bitmap != null && !entry.bitmap.isRecycled()) {
						recycleEntry(entry);
						cnt += 1;
					}
					if (entry.refCount == 0) {
						removedKeys.add(ent.getKey());
					}
				}
			}

			// Keys are removed after the scan because removing from the HashMap while iterating
			// its entry set would throw ConcurrentModificationException.
			for (String key : removedKeys) {
				cache.remove(key);
			}
		}
		Logger.d(TAG, "recycleAll() - recycled cnt =" + cnt
				+ " usedPixel=" + usedPixels);
		return cnt;
	}

	/**
	 * Removes entries that hold a bitmap but no references; those whose bitmap was already
	 * recycled are removed but not counted.
	 */
	public int recycleNonRef() {
		int cnt = 0;
		ArrayList<String> removedKeys = new ArrayList<String>();
		synchronized (this) {
			Set<Map.Entry<String, CacheEntry>> set = cache.entrySet();
			for (Map.Entry<String, CacheEntry> ent : set) {
				CacheEntry entry = ent.getValue();
				synchronized (entry) {
					// 아직 사용중인 bitmap이 아니라면 recycle하고 list에서 삭제한다.
					if (entry.bitmap != null && entry.refCount == 0) {
						if (!entry.bitmap.isRecycled()) {
							recycleEntry(entry);
							cnt += 1;
						}
						removedKeys.add(ent.getKey());
					}
				}
			}

			for (String key : removedKeys) {
				cache.remove(key);
			}
		}
		Logger.d(TAG, "recycleNonRef() - recycled cnt =" + cnt
				+ " usedPixel=" + usedPixels);
		return cnt;
	}

	/**
	 * Evicts entries accessed before 80% of the refCount-weighted mean access time, t counted from
	 * the manager's creation. Example: refCount 1 at t=100 and refCount 3 at t=200 give mean
	 * (100+600)/4=175, boundary 140, so the first is recycled. The scan includes entries with
	 * refCount 0 or no bitmap.
	 */
	public int recycleOlds() {
		int cnt = 0;
		synchronized (this) {
			long sum = 0;
			long weight = 0;
			Set<Map.Entry<String, CacheEntry>> set = cache.entrySet();
			for (Map.Entry<String, CacheEntry> ent : set) {
				CacheEntry entry = ent.getValue();
				synchronized (entry) {
					if (entry.bitmap != null && entry.refCount > 0
							&& !entry.bitmap.isRecycled()) {
						sum += entry.refCount;
						weight += entry.lastAccess * entry.refCount;
					}
				}
			}

			// With no live, referenced bitmap there is no average, so nothing is evicted and 0 is
			// returned, which sends loadBitmap on to recycleNonRef.
			if (sum > 0) {
				long avg = weight / sum;
				long oldBoundary = createdAt + (avg - createdAt) * 4 / 5;
				for (Map.Entry<String, CacheEntry> ent : set) {
					CacheEntry entry = ent.getValue();
					synchronized (entry) {
						// Recycled entries stay in the map with their refCount unchanged, so a
						// later request loads them again.
						if (entry.lastAccess < oldBoundary) {
							recycleEntry(entry);
							cnt += 1;
						}
					}
				}
			}
		}
		Logger.d(TAG, "recycleOlds() - recycled cnt =" + cnt
				+ " usedPixel=" + usedPixels);
		return cnt;
	}

	@Override
	protected void finalize() throws Throwable {
		recycleAll();
		super.finalize();
	}

}
