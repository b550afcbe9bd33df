package com.ixrivia.sax;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Passes events on, adding to each element an xmlns attribute for each prefix mapping that
 * started with it, as a reader does with namespace-prefixes on. SAX1 consumers see namespaces
 * only through these attributes. An attribute already present is not added again.
 */
class XmlnsFilter extends XMLFilterImpl {
    private final AttributesImpl declarations = new AttributesImpl();

    XmlnsFilter(ContentHandler handler) {
        setContentHandler(handler);
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        declarations.addAttribute("", "", prefix.isEmpty() ? "xmlns" : "xmlns:" + prefix, "CDATA", uri);
        super.startPrefixMapping(prefix, uri);
    }

    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        AttributesImpl all = new AttributesImpl(atts);
        for (int i = 0; i < declarations.getLength(); i++) {
            if (atts.getIndex(declarations.getQName(i)) < 0)
                all.addAttribute("", "", declarations.getQName(i), "CDATA", declarations.getValue(i));
        }
        declarations.clear();
        super.startElement(uri, localName, qName, all);
    }
}
