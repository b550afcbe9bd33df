package com.ixrivia.xep.pre;

import com.ixrivia.xep.cmp.FO;
import com.ixrivia.xep.cmp.RootHandler;
import com.ixrivia.xep.lib.Session;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/** Compiles an XSL-FO event stream into a formatting-object tree. */
public class Parser {
    private final Session session;

    public Parser(Session session) {
        this.session = session;
    }

    /** The handler to send the document to: FOPreprocessor, then the compiler, then RootHandler filling fo. */
    public ContentHandler createContentHandler(String systemId, FO fo) throws SAXException {
        FOPreprocessor.init();
        session.systemId = systemId;
        return new FOPreprocessor(new Compiler(new RootHandler(fo, session), session), session);
    }
}
