package com.beldelia.common.utils;

/**
 * Outcome of a call: error with a message and the exception behind it, or success with an
 * optional message.
 */
public class CallResult {

	public boolean error = false;
	public String message = "";
	public Exception exception = null;

	public static CallResult success() {
		return new CallResult();
	}

	public static CallResult success(String message) {
		CallResult result = new CallResult();
		result.message = message;
		return result;
	}

	public static CallResult error(String message) {
		return error(message, null);
	}

	public static CallResult error(String message, Exception e) {
		CallResult result = new CallResult();
		result.error = true;
		result.message = message;
		result.exception = e;
		return result;
	}
}
