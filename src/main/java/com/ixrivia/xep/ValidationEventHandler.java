package com.ixrivia.xep;

/**
 * Receives the messages of the validation stylesheet, with the location they refer to (-1 for
 * an unknown line or column).
 */
public interface ValidationEventHandler {
    public void warning(String message, String publicId, String systemId, int lineNumber, int columnNumber);

    public void error(String message, String publicId, String systemId, int lineNumber, int columnNumber);
}
