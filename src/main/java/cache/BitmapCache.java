package cache;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bitmaps by key, least recently used first out once more than maxEntries are held. Evicted
 * bitmaps are not recycled, as a caller may still draw them.
 */
public class BitmapCache {
	private final LinkedHashMap<String, Bitmap> entries;

	/**
	 * @param initialCapacity entries room is made for at once
	 * @param maxEntries the most entries kept
	 */
	public BitmapCache(int initialCapacity, final int maxEntries) {
		entries = new LinkedHashMap<String, Bitmap>(initialCapacity, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
				return size() > maxEntries;
			}
		};
	}

	public synchronized Bitmap get(String key) {
		return entries.get(key);
	}

	public synchronized void put(String key, Bitmap bitmap) {
		entries.put(key, bitmap);
	}
}
