package com.ixrivia.xep.lib;

import org.xml.sax.SAXException;

/**
 * Signals a state the formatter should never reach; thrown from SAX methods.
 */
public class InternalException extends SAXException {
    public InternalException(String message) {
        super(message);
    }
}
