package com.ixrivia.graphics;

/**
 * An image or media file that its handler cannot read: a wrong signature, a truncated file or an
 * unsupported variant of the format. Checked, and not an IOException: callers catch the two apart.
 */
public class ImageFormatException extends Exception {

	public ImageFormatException(String message) {
		super(message);
	}

	/** The MIME type of the handler is not kept: every message already names the file. */
	public ImageFormatException(String message, String mimeType) {
		super(message);
	}
}
