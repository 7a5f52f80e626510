package com.ellefen.autorestutil;

/**
 * A failure in a utility, carrying a numeric code beside its message.
 */
public class UtilException extends Exception {
	private final int code;

	public UtilException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
