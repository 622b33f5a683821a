package com.hp.dmapplib.utils;

import org.json.JSONObject;

/**
 * Checked exception carrying an int type code from the constants below, plus optional attached
 * data.
 */
public class MDMException extends Exception {

	/**
	 * No constructor in this class assigns NO_ERROR.
	 */
	public static final int NO_ERROR = -1;
	public static final int UNSPECIFIED_EXCEPTION = 0;
	/**
	 * IO_EXCEPTION (1) and IOERROR (13) are different codes; checks must compare against the exact
	 * one used.
	 */
	public static final int IO_EXCEPTION = 1;
	public static final int ILLEGAL_ARGUMENTS_EXCEPTION = 2;
	public static final int ACTIVITY_NOT_FOUND_EXCEPTION = 3;
	public static final int SECURITY_EXCEPTION = 4;
	public static final int CERTIFICATE_EXCEPTION = 5;
	public static final int JSON_EXCEPTION = 6;
	public static final int PROTOCOL_EXCEPTION = 7;
	public static final int ILLEGAL_STATE_EXCEPTION = 8;
	public static final int AUTHENTICATION_FAILED = 9;
	public static final int ERROR_SERVER = 10;
	public static final int SSL_PEER_UNVERIFIED_EXCEPTION = 11;
	public static final int NETWORK_NOT_AVAILABLE = 12;
	public static final int IOERROR = 13;

	private static final long serialVersionUID = 1L;

	protected JSONObject mResponseData;
	protected Object mExceptionData;
	protected int mExceptionType;

	/**
	 * Exception with general message, hides the nature of the exception
	 * 
	 * @param msg
	 *            String Message describing the exception
	 */
	public MDMException(String msg) {
		// Message-only constructors default the type to UNSPECIFIED_EXCEPTION, which is 0.
		super(msg);
		mExceptionType = UNSPECIFIED_EXCEPTION;
	}

	/**
	 * Exception with general message, hides the nature of the exception
	 * 
	 * @param msg
	 *            String Message describing the exception
	 * @param cause
	 *            Exception Actual cause of exception
	 */
	public MDMException(String msg, Throwable cause) {
		super(msg, cause);
		mExceptionType = UNSPECIFIED_EXCEPTION;
	}

	/**
	 * Exception without message, carrying only the exception type
	 * 
	 * @param exThrown
	 *            int Type of Exception thrown
	 */
	public MDMException(int exThrown) {
		// No message is passed, so getMessage() returns null for this form.
		super();

		mExceptionType = exThrown;
	}

	/**
	 * Exception with message and exception type
	 * 
	 * @param errno
	 *            int Error type constants
	 * @param msg
	 *            String Message describing the exception
	 */
	public MDMException(int errno, String msg) {
		super(msg);

		mExceptionType = errno;
	}

	/**
	 * Exception with message, exception type and cause
	 * 
	 * @param errno
	 *            int Error type constants
	 * @param msg
	 *            String Message describing the exception
	 * @param e
	 *            Throwable
	 */
	public MDMException(int errno, String msg, Throwable e) {
		super(msg, e);

		mExceptionType = errno;
		// mExceptionData is non-null only when built through the two constructors that take extra
		// data.
		mExceptionData = null;
	}

	public MDMException(int errno, String msg, Throwable e, Object data) {
		super(msg, e);

		mExceptionType = errno;
		mExceptionData = data;
	}

	/**
	 * The only constructor that sets mResponseData, and it takes no cause. There is no getter
	 * here, so only subclasses can read it.
	 */
	public MDMException(int errno, String msg, JSONObject data, Object orgData) {
		super(msg);

		mExceptionType = errno;
		mResponseData = data;
		mExceptionData = orgData;
	}

	/**
	 * Returns the exception type.
	 * 
	 * @return int Error type constant
	 */
	public int getExceptionType() {
		return mExceptionType;
	}

	/**
	 * Returns the exception data.
	 * 
	 * @return Object Data attached to the exception
	 */
	public Object getExceptionData() {
		return mExceptionData;
	}

}
