package com.ixrivia.fonts;

/**
 * Thrown when the font catalog cannot be built from the configuration.
 */
public class FontConfigurationException extends Exception {

	public FontConfigurationException(String message) {
		super(message);
	}

	public FontConfigurationException(String message, Exception cause) {
		super(message, cause);
	}
}
