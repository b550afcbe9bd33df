package com.ixrivia.xep.pre;

import org.xml.sax.SAXException;

/** A property value that cannot be parsed or evaluated. */
public class ParserException extends SAXException {
    public ParserException(String message) {
        super(message);
    }
}
