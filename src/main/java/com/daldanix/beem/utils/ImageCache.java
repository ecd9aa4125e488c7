package com.daldanix.beem.utils;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

import androidx.fragment.app.FragmentManager;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Memory cache of decoded images, sized in kilobytes of bitmap data; the least recently used
 * images go first when it is full. There is one cache per screen (FragmentManager) and name, and
 * it goes away with its screen.
 */
public class ImageCache {

	private static final Map<FragmentManager, Map<String, ImageCache>> caches = new WeakHashMap<>();

	private final LruCache<String, BitmapDrawable> memoryCache;

	private ImageCache(ImageCacheParams params) {
		memoryCache = new LruCache<String, BitmapDrawable>(params.memCacheSize) {
			@Override
			protected int sizeOf(String key, BitmapDrawable value) {
				int kilobytes = value.getBitmap().getByteCount() / 1024;
				return kilobytes == 0 ? 1 : kilobytes;
			}
		};
	}

	/**
	 * The cache of this screen with the name of params, made on first use.
	 */
	static synchronized ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams params) {
		Map<String, ImageCache> screenCaches = caches.get(fragmentManager);
		if (screenCaches == null) {
			screenCaches = new HashMap<>();
			caches.put(fragmentManager, screenCaches);
		}
		ImageCache cache = screenCaches.get(params.name);
		if (cache == null) {
			cache = new ImageCache(params);
			screenCaches.put(params.name, cache);
		}
		return cache;
	}

	BitmapDrawable getBitmapFromMemCache(String key) {
		return memoryCache.get(key);
	}

	void addBitmapToCache(String key, BitmapDrawable value) {
		memoryCache.put(key, value);
	}

	public static class ImageCacheParams {
		private final String name;
		/**
		 * In kilobytes; 5 MB unless setMemCacheSizePercent says otherwise.
		 */
		private int memCacheSize = 5 * 1024;

		/**
		 * cacheName tells the caches of one screen apart.
		 */
		public ImageCacheParams(Context context, String cacheName) {
			this.name = cacheName;
		}

		/**
		 * Sizes the cache as a share of the memory the app may use, e.g. 0.25f for a quarter.
		 */
		public void setMemCacheSizePercent(float percent) {
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}
}
