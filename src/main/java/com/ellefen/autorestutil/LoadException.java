package com.ellefen.autorestutil;

/**
 * A resource could not be found or read.
 */
public class LoadException extends UtilException {
	public LoadException(String message, Throwable cause) {
		super(0, message, cause);
	}
}
