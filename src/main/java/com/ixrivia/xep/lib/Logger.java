package com.ixrivia.xep.lib;

import com.ixrivia.util.ErrorHandler;

/**
 * Receives the progress of a formatting session: document and state brackets, events and
 * messages. None of the methods may fail.
 */
public interface Logger extends ErrorHandler {
    public void openDocument();
    public void closeDocument();
    /** A named fact about the document, e.g. ("system-id", url) or ("output-format", "pdf"). */
    public void event(String name, String value);
    /** A processing stage starts: compile, validate, format, generate, sequence, ... */
    public void openState(String state);
    public void closeState(String state);
}
