/*
 * Stand-in for the Facebook SDK 3.x FacebookRequestError: the code and message of a failed Graph
 * answer. The SDK's messages for the user come from its own resources, which the stand-in has
 * none of, so it never asks the app to show one.
 */
package com.facebook;

public class FacebookRequestError {

	private final int errorCode;
	private final String errorMessage;

	FacebookRequestError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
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
