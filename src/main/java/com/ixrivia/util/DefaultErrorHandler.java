package com.ixrivia.util;

/**
 * An ErrorHandler that prints each message on System.err.
 */
public class DefaultErrorHandler implements ErrorHandler {

    public void warning(String message) { System.err.println("[warning] " + message); }

    public void error(String message) { System.err.println("[error] " + message); }

    public void exception(String message, Exception e) { System.err.println("[error] " + message + ": " + e); }
}
