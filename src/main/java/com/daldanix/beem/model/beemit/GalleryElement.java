/*
 * Plain holder for one gallery item: image path, orientation, content type, thumbnail id, duration
 * in milliseconds and an empty flag, with simple accessors; its text form is just the image path.
 */
package com.daldanix.beem.model.beemit;

public class GalleryElement {

	private String imagePath;
	private Float orientation;
	private int contentType;
	private Integer thumbnailId;
	private int duration;
	private boolean isEmpty;

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public Float getOrientation() {
		return orientation;
	}

	public void setOrientation(Float orientation) {
		this.orientation = orientation;
	}

	public int getContentType() {
		return contentType;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
	}

	public Integer getThumbnailId() {
		return thumbnailId;
	}

	public void setThumbnailId(Integer thumbnailId) {
		this.thumbnailId = thumbnailId;
	}

	public int getDuration() {
		return duration;
	}

	public String getDurationString() {
		// Whole minutes come first, then the leftover milliseconds become whole seconds with any
		// fraction dropped: 125500 gives 2 minutes, (125500 - 120000) / 1000 = 5 seconds, printed
		// as "2:05".
		int minutes = duration / 60000;
		int seconds = (duration - minutes * 60000) / 1000;
		return String.format("%d:%02d", minutes, seconds);
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	@Override
	public String toString() {
		return imagePath;
	}

	public boolean isEmpty() {
		return isEmpty;
	}

	public void setEmpty(boolean isEmpty) {
		this.isEmpty = isEmpty;
	}
}
