/*
 * Keeps two parallel lists, ids and attribute lists, filled in the order elements start, and
 * ignores element ends. Warnings and errors from the session's logger go to log, one per line with
 * their level. Tests call compile() once and then look elements up with get().
 */
package com.ixrivia.xep.pre;

import com.ixrivia.sax.XMLReaderFactory;
import com.ixrivia.xep.lib.Conf;
import com.ixrivia.xep.lib.ConsoleLogger;
import com.ixrivia.xep.lib.Session;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Properties;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** Compiles an FO fragment through FOPreprocessor and the compiler, recording the events and messages. */
class Recorder implements ElementHandler {
    /**
     * Index i holds the id of the i-th started element; atls holds its attribute list at the same
     * index.
     */
    final ArrayList<Short> ids = new ArrayList<Short>();
    final ArrayList<AttList> atls = new ArrayList<AttList>();
    final StringBuilder log = new StringBuilder();

    public void startElement(short id, AttList atl) { ids.add(id); atls.add(atl); }
    public void endElement(short id) {}

    /** The n-th element with this id. */
    AttList get(int id, int n) {
        // n is counted down only on a matching id, so n = 1 gives the second match; with fewer
        // matches the result is null.
        for (int i = 0; i < ids.size(); i++) if (ids.get(i) == id && n-- == 0) return atls.get(i);
        return null;
    }

    static Recorder compile(String body) throws Exception {
        Recorder r = new Recorder();
        // Only warning and error are redirected into log; any other logger output keeps the
        // ConsoleLogger behaviour.
        Session session = new Session(new Conf(new Properties()), new ConsoleLogger() {
            public void warning(String m) { r.log.append("[warning] ").append(m).append('\n'); }
            public void error(String m) { r.log.append("[error] ").append(m).append('\n'); }
        });
        session.systemId = "test.fo";
        FOPreprocessor.init();
        XMLReader reader = XMLReaderFactory.createXMLReader();
        reader.setContentHandler(new FOPreprocessor(new Compiler(r, session), session));
        // The body is wrapped in an fo:root that declares the FO namespace, so fragments need no
        // declaration.
        reader.parse(new InputSource(new StringReader("<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format'>"
                + body + "</fo:root>")));
        return r;
    }
}
