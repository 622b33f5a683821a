/*
 * Bundles the result of one HTTP exchange: status code, a success flag, a parsed JSON body and the
 * raw bytes. Fields keep their Java defaults (0, false, null) until set, and the byte array is
 * stored and returned as the same reference.
 */
package com.hp.dmapplib.model;

import org.json.JSONObject;

/** This class manages the HTTP response data from server. */
public class ResponseData {

	private int mHttpResponseCode;
	private boolean mIsSuccess;
	private JSONObject mResponseJson;
	private byte[] mResponseContent;

	public int getHttpResponseCode() {
		return mHttpResponseCode;
	}

	public void setHttpResponseCode(int httpResponseCode) {
		this.mHttpResponseCode = httpResponseCode;
	}

	public boolean isSuccess() {
		return mIsSuccess;
	}

	public void setSuccess(boolean isSuccess) {
		this.mIsSuccess = isSuccess;
	}

	public JSONObject getResponseJson() {
		return mResponseJson;
	}

	public void setResponseJson(JSONObject responseJson) {
		this.mResponseJson = responseJson;
	}

	public byte[] getResponseContent() {
		return mResponseContent;
	}

	public void setResponseContent(byte[] responseContent) {
		this.mResponseContent = responseContent;
	}

	@Override
	public String toString() {
		// The raw bytes are left out of this text, and a null JSON body prints as null through
		// string concatenation.
		String result = "Http Response code= " + mHttpResponseCode
				+ " mResponseJson= [ " + mResponseJson
				+ " ] mIsSuccess= " + mIsSuccess;
		return result;
	}

}
