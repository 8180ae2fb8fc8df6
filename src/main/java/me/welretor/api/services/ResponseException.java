package me.welretor.api.services;

/**
 * Thrown when a server call fails: either the server answered Success=false (its ErrorCode is kept)
 * or the call itself failed (1000 = the server could not be reached).
 */
public class ResponseException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays 0 when the exception is built with the message-only constructor.
	 */
	private int errorCode;

	public ResponseException(String message) {
		super(message);
	}

	public ResponseException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
