package com.daldanix.beem.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A BitmapDrawable that counts the views showing it (RecyclingImageView tells it) and recycles its
 * bitmap once the last of them lets it go. It must therefore not be kept in a cache for reuse.
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {

	private int displayRefCount = 0;
	private boolean hasBeenDisplayed;

	public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);
	}

	public void setIsDisplayed(boolean isDisplayed) {
		synchronized (this) {
			if (isDisplayed) {
				displayRefCount++;
				hasBeenDisplayed = true;
			} else {
				displayRefCount--;
			}
		}
		checkState();
	}

	private synchronized void checkState() {
		// Never recycles a drawable that was not shown yet.
		if (displayRefCount <= 0 && hasBeenDisplayed) {
			Bitmap bitmap = getBitmap();
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
	}
}
