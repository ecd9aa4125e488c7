/*
 * Codes for how a request ended: success, no network connection, or any other failure.
 */
package com.daldanix.beem.model;

public enum RequestResultCodeEnum {
	Ok,
	NoNetworkConnection,
	OtherError
}
