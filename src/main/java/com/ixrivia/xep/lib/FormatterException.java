package com.ixrivia.xep.lib;

import org.xml.sax.SAXException;

/**
 * Stops the formatting of a document; thrown from SAX methods, hence a SAXException.
 */
public class FormatterException extends SAXException {
    public FormatterException(String message) {
        super(message);
    }

    public FormatterException(Exception cause) {
        super(cause);
    }
}
