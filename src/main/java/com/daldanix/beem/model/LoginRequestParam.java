/*
 * Holds the values a login request sends, all fixed at construction; BeemTemplate.login sends them
 * as email, device_id and fcm_token.
 */
package com.daldanix.beem.model;

public class LoginRequestParam {

	private String email;
	private String deviceId;
	private String fcmToken;

	public LoginRequestParam(String email, String deviceId, String fcmToken) {
		this.email = email;
		this.deviceId = deviceId;
		this.fcmToken = fcmToken;
	}

	public String getEmail() {
		return email;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getFcmToken() {
		return fcmToken;
	}
}
