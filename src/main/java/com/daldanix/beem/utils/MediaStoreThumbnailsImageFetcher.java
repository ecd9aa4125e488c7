/*
 * processBitmap runs on ImageFetcher's background thread with a GalleryElement as its data. It
 * picks the video or the image thumbnail call by content type, and on systems before Android 10 it
 * rotates image thumbnails by the element's orientation. getCacheKey keys the memory cache by
 * content type and thumbnail id rather than by the element object.
 */
package com.daldanix.beem.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.provider.MediaStore;

import com.daldanix.beem.model.beemit.GalleryElement;

/**
 * An ImageFetcher for the gallery: loadImage takes a GalleryElement and shows the thumbnail the
 * media store keeps for that picture or video.
 */
public class MediaStoreThumbnailsImageFetcher extends ImageFetcher {

	public MediaStoreThumbnailsImageFetcher(Context context, int imageSize) {
		super(context, imageSize);
	}

	@Override
	protected Bitmap processBitmap(Object data, int size) {
		GalleryElement element = (GalleryElement) data;
		// With no thumbnail id there is no bitmap, so ImageFetcher leaves the view showing what it
		// already has, such as the loading image.
		if (element.getThumbnailId() == null) {
			return null;
		}
		ContentResolver resolver = context.getContentResolver();
		long id = element.getThumbnailId();

		// Video thumbnails are returned as the store gives them, with no rotation.
		if (element.getContentType() == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
			return MediaStore.Video.Thumbnails.getThumbnail(resolver, id, MediaStore.Video.Thumbnails.MINI_KIND, null);
		}

		Bitmap thumbnail = MediaStore.Images.Thumbnails.getThumbnail(resolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
		Float orientation = element.getOrientation();
		// Before Android 10 the store keeps thumbnails unrotated; from 10 on they come upright.
		if (thumbnail != null && orientation != null && orientation != 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			Matrix matrix = new Matrix();
			matrix.postRotate(orientation);
			// For example, orientation 90 turns a 512x384 thumbnail into 384x512. The true flag
			// filters pixels while transforming.
			thumbnail = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), matrix, true);
		}
		return thumbnail;
	}

	@Override
	protected String getCacheKey(Object data, int size) {
		GalleryElement element = (GalleryElement) data;
		// Elements with the same type and thumbnail id share one cached bitmap. Type t and id 42
		// at size 100 give the key "MediaStoreThumbnailsImageFetcher/100/t:42".
		return super.getCacheKey(element.getContentType() + ":" + element.getThumbnailId(), size);
	}
}
