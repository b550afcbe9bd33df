package com.ixrivia.xep.gen.backends;

import com.ixrivia.sax.Serializer;
import com.ixrivia.xep.gen.H4base;
import com.ixrivia.xep.lib.Session;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * H4XEP: writes the XEPOUT events as an XML document, each start tag on a new line. Processing
 * instructions and the text of the javascript elements are kept, so the file carries the whole
 * event stream that the other back ends read.
 */
public class H4XEP extends H4base {
    private final Serializer out;

    public H4XEP(OutputStream os, Session session, Properties o) throws IOException {
        super(os, session, o);
        out = new Serializer(os);
    }

    protected void setOption(String key, String value) {}

    public String outFormat() { return "xep"; }

    protected String getPropertyPrefix() { return "com.ixrivia.xep.H4XEP."; }

    protected String getProcessingInstructionPrefix() { return "xep-xep-"; }

    protected void resetDefaultOptions() {}

    public void startDocument() throws SAXException {
        super.startDocument();
        out.startDocument();
    }

    public void endDocument() throws SAXException {
        out.characters(NEWLINE, 0, 1);
        out.endDocument();
        super.endDocument();
    }

    public void processingInstruction(String target, String data) throws SAXException {
        super.processingInstruction(target, data);
        out.characters(NEWLINE, 0, 1);
        out.processingInstruction(target, data);
    }

    public void startPrefixMapping(String prefix, String uri) {
        out.startPrefixMapping(prefix, uri);
    }

    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        out.characters(NEWLINE, 0, 1);
        out.startElement(uri, localName, qName, atts);
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        out.endElement(uri, localName, qName);
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        out.characters(ch, start, length);
    }

    private static final char[] NEWLINE = { '\n' };
}
