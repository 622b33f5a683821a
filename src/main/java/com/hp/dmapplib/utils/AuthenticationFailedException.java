package com.hp.dmapplib.utils;

import org.json.JSONObject;

/**
 * Thrown when the server refuses the device's or the user's credentials (HTTP 401), or when there
 * are no credentials to authenticate with. The type is always AUTHENTICATION_FAILED.
 */
public class AuthenticationFailedException extends MDMException {

	private static final long serialVersionUID = 1L;

	public AuthenticationFailedException() {
		super(AUTHENTICATION_FAILED);
	}

	/**
	 * @param msg
	 *            String Error text from the server
	 * @param response
	 *            JSONObject Server response, kept as the exception's response data
	 */
	public AuthenticationFailedException(String msg, JSONObject response) {
		super(AUTHENTICATION_FAILED, msg, response, null);
	}
}
