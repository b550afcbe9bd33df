package com.ixrivia.xep.pre;

import org.xml.sax.SAXException;

/** A formatting object the compiler cannot accept where it stands. */
public class CompilerException extends SAXException {
    public CompilerException(String message) {
        super(message);
    }
}
