/*
 * Bundles the screen width and a BeemServerApi handle into one object so they travel together; the
 * width can be changed after construction, the API handle cannot.
 */
package com.daldanix.beem.model;

import com.daldanix.beem.connection.BeemServerApi;

public class LoginTaskParam {

	private int screenWidth;
	private BeemServerApi beemServerApi;

	public LoginTaskParam(int screenWidth, BeemServerApi beemServerApi) {
		this.screenWidth = screenWidth;
		this.beemServerApi = beemServerApi;
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}

	public BeemServerApi getBeemServerApi() {
		return beemServerApi;
	}
}
