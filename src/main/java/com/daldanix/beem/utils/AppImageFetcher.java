package com.daldanix.beem.utils;

import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.daldanix.beem.settings.AppSettings;

/**
 * The app-wide image loader: channel icons, logos and avatars. Every AbstractActivity calls setup
 * when it resumes, so the fetchers cache into the memory cache of the screen in front; before the
 * first setup they load without a cache.
 */
public class AppImageFetcher {

	private static final int IMAGE_SIZE = 100;
	private static AppImageFetcher instance;

	/**
	 * Plain images, e.g. channel icons.
	 */
	public ImageFetcher imageFetcher;
	/**
	 * Images cut to a circle, e.g. avatars.
	 */
	public CircleImageFetcher circleImageFetcher;

	private AppImageFetcher() {
		imageFetcher = new ImageFetcher(AppSettings.ApplicationContext, IMAGE_SIZE);
		imageFetcher.setImageFadeIn(false);
		circleImageFetcher = new CircleImageFetcher(AppSettings.ApplicationContext, IMAGE_SIZE);
		circleImageFetcher.setImageFadeIn(false);
	}

	public static AppImageFetcher getInstance() {
		if (instance == null) {
			instance = new AppImageFetcher();
		}
		return instance;
	}

	public void setup(FragmentActivity activity) {
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(activity, "beem-app-images");
		cacheParams.setMemCacheSizePercent(0.1f);
		imageFetcher.addImageCache(activity.getSupportFragmentManager(), cacheParams);
		circleImageFetcher.addImageCache(activity.getSupportFragmentManager(), cacheParams);
	}

	/**
	 * Shows the image at url whole, as for a logo. The view keeps what it shows until it arrives.
	 */
	public void loadIcon(String url, ImageView imageView) {
		imageFetcher.loadImage(url, imageView, 0);
	}

	/**
	 * Shows the image at url decoded for size pixels. The view keeps what it shows until it
	 * arrives; a null url does nothing.
	 */
	public void loadIcon(String url, ImageView imageView, int size) {
		imageFetcher.loadImage(url, imageView, size);
	}

	/**
	 * Like loadIcon, but the view is cleared to transparent until the icon arrives.
	 */
	public void loadTransparentIcon(String url, ImageView imageView, int size) {
		imageView.setImageDrawable(null);
		imageFetcher.loadImage(url, imageView, size);
	}
}
