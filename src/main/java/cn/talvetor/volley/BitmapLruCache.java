/*
 * Caches bitmaps by URL for Volley's ImageLoader, evicting the least recently used ones once their
 * summed bytes pass the limit given to the constructor.
 */
package cn.talvetor.volley;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader.ImageCache;

/**
 * Image cache for Volley's ImageLoader, bounded by the bytes of the bitmaps it holds.
 */
public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageCache {

	public BitmapLruCache(int maxBytes) {
		super(maxBytes);
	}

	@Override
	protected int sizeOf(String key, Bitmap value) {
		// Bytes per row times rows, so a bitmap 100 rows high with 400-byte rows counts as 40000
		// toward maxBytes.
		return value.getRowBytes() * value.getHeight();
	}

	@Override
	public Bitmap getBitmap(String url) {
		return get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		put(url, bitmap);
	}
}
