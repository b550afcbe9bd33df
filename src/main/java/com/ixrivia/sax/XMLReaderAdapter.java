package com.ixrivia.sax;

import java.io.IOException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * A SAX1 parser over an XMLReader that does not support the namespace-prefixes feature: the
 * xmlns attributes are made from the prefix mappings instead, and the feature is never set.
 */
public class XMLReaderAdapter extends org.xml.sax.helpers.XMLReaderAdapter {
    private final XMLReader reader;

    public XMLReaderAdapter(XMLReader reader) {
        super(reader);
        this.reader = reader;
    }

    public void parse(InputSource input) throws IOException, SAXException {
        reader.setContentHandler(new XmlnsFilter(this));
        reader.parse(input);
    }
}
