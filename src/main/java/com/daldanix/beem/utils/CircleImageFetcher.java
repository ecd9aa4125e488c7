package com.daldanix.beem.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;

/**
 * An ImageFetcher that shows each image cut to a circle, as for avatars.
 */
public class CircleImageFetcher extends ImageFetcher {

	private float dimmPercentage = 1f;

	public CircleImageFetcher(Context context, int imageSize) {
		super(context, imageSize);
	}

	/**
	 * The circle's diameter as a share of the image's width; 1 (the default) fills it, 0.8 leaves
	 * a transparent rim.
	 */
	public void setDimmPercentage(float dimmPercentage) {
		this.dimmPercentage = dimmPercentage;
	}

	@Override
	protected Bitmap processBitmap(Object data, int size) throws IOException {
		Bitmap bitmap = super.processBitmap(data, size);
		if (bitmap == null) {
			return null;
		}
		Bitmap circle = ImageUtils.getCircleBitmap(bitmap, dimmPercentage);
		bitmap.recycle();
		return circle;
	}

	@Override
	protected String getCacheKey(Object data, int size) {
		return super.getCacheKey(data, size) + "/" + dimmPercentage;
	}
}
