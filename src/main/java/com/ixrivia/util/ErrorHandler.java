package com.ixrivia.util;

/**
 * Receives the messages of the output libraries (PDF, images, fonts) and of
 * the preprocessor. Distinct from org.xml.sax.ErrorHandler.
 */
public interface ErrorHandler {

    void warning(String message);

    void error(String message);

    void exception(String message, Exception e);
}
