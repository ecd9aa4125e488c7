/*
 * Groups one album's id and name with its gallery elements, which are appended one at a time and
 * kept in the order added.
 */
package com.daldanix.beem.model.beemit;

import java.util.ArrayList;
import java.util.List;

/**
 * One media album (a MediaStore bucket) and its gallery elements.
 */
public class GalleryAlbumElement {

	private String albumId;
	private String albumName;
	/**
	 * Starts empty and is never null. The getter returns this same list, so a caller's changes to
	 * it change the album.
	 */
	private List<GalleryElement> beemItGalleryElements = new ArrayList<GalleryElement>();

	public void setAlbumId(String albumId) {
		this.albumId = albumId;
	}

	public void setAlbumName(String albumName) {
		this.albumName = albumName;
	}

	public void addBeemItGalleryElement(GalleryElement element) {
		beemItGalleryElements.add(element);
	}

	public List<GalleryElement> getBeemItGalleryElements() {
		return beemItGalleryElements;
	}
}
