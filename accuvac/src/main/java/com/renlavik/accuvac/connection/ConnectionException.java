/*
 * Checked exception for connection failures that pairs a ConnectionErrorReason with an optional
 * message or cause, so callers can branch on getReason().
 */
package com.renlavik.accuvac.connection;

public class ConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Every constructor stores the reason it is given, and none checks it for null.
	 */
	private ConnectionErrorReason reason;
	
	public ConnectionException(ConnectionErrorReason reason) {
		this.reason = reason;
	}

	public ConnectionException(ConnectionErrorReason reason, String string) {
		super(string);
		this.reason = reason;
	}

	public ConnectionException(ConnectionErrorReason reason, Throwable cause) {
		super(cause);
		this.reason = reason;
	}

	public ConnectionErrorReason getReason() {
		return reason;
	}
}
