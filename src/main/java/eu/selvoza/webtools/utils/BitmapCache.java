package eu.selvoza.webtools.utils;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.Log;

/**
 * Singleton bitmap cache, just holds the bitmaps in memory while the app is running.
 */
public class BitmapCache {

	/**
	 * Lazily created and unsynchronised, so first use is expected from a single thread.
	 */
	private static BitmapCache instance;
	private static final String TAG = BitmapCache.class.getSimpleName();
	private LruCache<String, Bitmap> bitmapCache;

	public static BitmapCache getInstance() {
		if (instance == null) {
			instance = new BitmapCache();
		}
		return instance;
	}

	/**
	 * Returns null until initCache has run, and for a null or unknown key.
	 */
	public Bitmap getBitmap(String key) {
		Bitmap bitmap = null;
		if (bitmapCache != null && key != null) {
			Log.d(TAG, "Key is: " + key);
			bitmap = bitmapCache.get(key);
		}
		return bitmap;
	}

	public void putBitmap(String key, Bitmap bitmap) {
		if (bitmapCache != null) {
			// An existing entry for the key is never replaced. Storing a new bitmap under an old
			// key has no effect.
			if (bitmapCache.get(key) == null) {
				bitmapCache.put(key, bitmap);
			}
		}
	}

	public void initCache() {
		// Get max available VM memory, exceeding this amount will throw an
		// OutOfMemory exception. Stored in kilobytes as LruCache takes an
		// int in its constructor.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = maxMemory / 8;
		// For example, a 64 MB heap gives 65536 KB, so the limit is 8192 KB. A 100x100 ARGB_8888
		// bitmap counts as 400*100/1024 = 39 KB.
		bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in kilobytes rather than
				// number of items.
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
		};
	}
}
