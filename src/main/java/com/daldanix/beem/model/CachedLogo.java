package com.daldanix.beem.model;

import android.graphics.Bitmap;

import java.net.URL;

/**
 * The top-bar logo bitmap together with the URL it was loaded from.
 */
public class CachedLogo {

	private Bitmap bitmap;
	private URL imageUrl;

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public URL getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(URL imageUrl) {
		this.imageUrl = imageUrl;
	}
}
