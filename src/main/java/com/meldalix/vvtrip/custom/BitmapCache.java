/*
 * In-memory cache for Volley's ImageLoader, keyed by the loader's URL key, that evicts
 * least-recently-used bitmaps once their total size passes 8 MiB.
 */
package com.meldalix.vvtrip.custom;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader.ImageCache;

/**
 * Volley图片内存缓存
 */
public class BitmapCache implements ImageCache {

	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			// Counts bytes to match the byte limit; a 100x100 bitmap with 400-byte rows counts
			// 40000.
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	};

	public Bitmap getBitmap(String url) {
		return cache.get(url);
	}

	public void putBitmap(String url, Bitmap bitmap) {
		cache.put(url, bitmap);
	}
}
