/*
 * Carries the URL of one image for a bitmap loading task.
 */
package com.daldanix.beem.model;

public class GetBitmapTaskParam {

	private String imageUrl;

	public GetBitmapTaskParam(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}
}
