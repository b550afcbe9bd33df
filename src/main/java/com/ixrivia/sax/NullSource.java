package com.ixrivia.sax;

/**
 * An input source that carries only a system id: the events come from an XMLReader that
 * reads nothing, such as SAXStorage.
 */
public class NullSource extends org.xml.sax.InputSource {
    public NullSource(String systemId) {
        super(systemId);
    }
}
