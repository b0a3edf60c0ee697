/*
 * Stand-in for the Facebook SDK 3.x FacebookRequestError: why a Graph request failed. The SDK's
 * messages for the user come from its own resources, which the stand-in has none of, so it
 * never asks the app to show one.
 */
package com.facebook;

public class FacebookRequestError {

	private final String errorMessage;

	FacebookRequestError(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public boolean shouldNotifyUser() {
		return false;
	}

	public int getUserActionMessageId() {
		return 0;
	}
}
