package com.ixrivia.graphics;

/**
 * No handler in this build reads the given (or sniffed) MIME type, or a handler cannot draw its
 * image in the requested output.
 */
public class UnregisteredMIMETypeException extends Exception {

	public UnregisteredMIMETypeException(String message) {
		super(message);
	}
}
