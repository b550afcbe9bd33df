// Stand-in for the interface of James Clark's XT processor (com.jclark.xsl.sax), which no package
// registry serves; written from its callers here (ValidatorCore). XSLProcessorImpl implements it
// with the JDK's own XSLT (javax.xml.transform).
package com.jclark.xsl.sax;

import java.io.IOException;

import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;

/**
 * An XSLT processor driven as a SAX1 Parser: parse(source) reads the source with the parser
 * given to setParser, transforms it with the loaded stylesheet and sends the result to the
 * DocumentHandler.
 */
public interface XSLProcessor extends Parser {
    void setParser(Parser parser);

    void loadStylesheet(InputSource stylesheet) throws SAXException, IOException;

    void setParameter(String name, Object value);
}
