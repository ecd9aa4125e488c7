package com.daldanix.beem.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import com.daldanix.beem.commons.AppLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

/**
 * Loads images into ImageViews: the image is fetched and decoded on a background thread, kept in
 * the memory cache given by addImageCache, and set on its view on the main thread. A view asked
 * for another image before the first arrived shows only the last one asked for. Call it on the
 * main thread.
 */
public class ImageFetcher {

	private static final String TAG = "ImageFetcher";
	private static final int FADE_IN_TIME = 200;
	private static final Executor executor = android.os.AsyncTask.THREAD_POOL_EXECUTOR;
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * The key of the image each view waits for, whichever fetcher loads it.
	 */
	private static final Map<ImageView, String> pendingViews = new WeakHashMap<>();

	protected final Context context;
	protected final int imageSize;
	private ImageCache imageCache;
	private boolean fadeInBitmap = true;
	private int loadingImageResId;
	private boolean pauseWork;
	private final List<Runnable> pausedTasks = new ArrayList<>();

	/**
	 * imageSize is the size in pixels images are decoded to at least (and at most about twice);
	 * 0 decodes them whole.
	 */
	public ImageFetcher(Context context, int imageSize) {
		this.context = context.getApplicationContext();
		this.imageSize = imageSize;
	}

	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
		imageCache = ImageCache.getInstance(fragmentManager, cacheParams);
	}

	/**
	 * Whether a fetched image fades in (the default) or appears at once. Images from the cache
	 * always appear at once.
	 */
	public void setImageFadeIn(boolean fadeIn) {
		fadeInBitmap = fadeIn;
	}

	/**
	 * The image a view shows while its own is fetched. Without one the view keeps what it shows.
	 */
	public void setLoadingImage(int resId) {
		loadingImageResId = resId;
	}

	/**
	 * While paused, new fetches wait, for example while a list is flung; they start when unpaused.
	 */
	public void setPauseWork(boolean pause) {
		pauseWork = pause;
		if (!pause) {
			for (Runnable task : pausedTasks) {
				executor.execute(task);
			}
			pausedTasks.clear();
		}
	}

	/**
	 * data is what processBitmap fetches, here a URL string. Null data does nothing.
	 */
	public void loadImage(Object data, ImageView imageView) {
		loadImage(data, imageView, imageSize);
	}

	void loadImage(final Object data, final ImageView imageView, final int size) {
		if (data == null || imageView == null) {
			return;
		}
		final String key = getCacheKey(data, size);
		final ImageCache cache = imageCache;
		final Resources resources = imageView.getResources();

		BitmapDrawable cached = cache != null ? cache.getBitmapFromMemCache(key) : null;
		if (cached != null) {
			pendingViews.remove(imageView);
			imageView.setImageDrawable(copyOf(cached, resources));
			return;
		}

		pendingViews.put(imageView, key);
		if (loadingImageResId != 0) {
			imageView.setImageResource(loadingImageResId);
		}

		Runnable task = new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					bitmap = processBitmap(data, size);
				} catch (Exception e) {
					AppLogger.log_e(TAG, "Could not load " + data, e);
				}
				final BitmapDrawable drawable = bitmap == null ? null : new BitmapDrawable(resources, bitmap);
				if (drawable != null && cache != null) {
					cache.addBitmapToCache(key, drawable);
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!key.equals(pendingViews.get(imageView))) {
							return;
						}
						pendingViews.remove(imageView);
						if (drawable != null) {
							setImageDrawable(imageView, copyOf(drawable, resources));
						}
					}
				});
			}
		};
		if (pauseWork) {
			pausedTasks.add(task);
		} else {
			executor.execute(task);
		}
	}

	/**
	 * Runs on a background thread: downloads the URL in data and decodes it for size. Returns
	 * null when the server does not answer 200 or the body is no image.
	 */
	protected Bitmap processBitmap(Object data, int size) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(data.toString()).openConnection();
		// Config.UrlCheck turns redirects off for every new connection, so this one asks again.
		connection.setInstanceFollowRedirects(true);
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				AppLogger.log_e(TAG, "HTTP " + connection.getResponseCode() + " for " + data);
				return null;
			}
			return decodeSampledBitmap(readAll(connection.getInputStream()), size);
		} finally {
			connection.disconnect();
		}
	}

	protected String getCacheKey(Object data, int size) {
		return getClass().getSimpleName() + "/" + size + "/" + data;
	}

	/**
	 * Each view gets its own drawable over the shared bitmap, so a view's tint or alpha stays its
	 * own and the cached one stays clean.
	 */
	private static Drawable copyOf(BitmapDrawable drawable, Resources resources) {
		return drawable.getConstantState().newDrawable(resources);
	}

	private void setImageDrawable(ImageView imageView, Drawable drawable) {
		if (fadeInBitmap) {
			TransitionDrawable transition = new TransitionDrawable(new Drawable[]{
					new ColorDrawable(Color.TRANSPARENT), drawable});
			imageView.setImageDrawable(transition);
			transition.startTransition(FADE_IN_TIME);
		} else {
			imageView.setImageDrawable(drawable);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * Halves the image while both sides stay at least size, so 1000x800 for size 100 decodes at
	 * 125x100.
	 */
	private static Bitmap decodeSampledBitmap(byte[] bytes, int size) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		if (size > 0) {
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
			while (options.outWidth / (options.inSampleSize * 2) >= size
					&& options.outHeight / (options.inSampleSize * 2) >= size) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
		}
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
	}
}
