// Stand-in for XSLProcessorImpl of James Clark's XT processor (com.jclark.xsl.sax), which no
// package registry serves; written from its callers here (ValidatorCore). It hands the transform
// on to the JDK's own XSLT (javax.xml.transform) and reports each xsl:message to the SAX
// ErrorHandler as a warning.
package com.jclark.xsl.sax;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.DTDHandler;
import org.xml.sax.DocumentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.ParserAdapter;
import org.xml.sax.helpers.XMLFilterImpl;
import org.xml.sax.helpers.XMLReaderAdapter;

public class XSLProcessorImpl implements XSLProcessor {
    private Parser parser;
    private DocumentHandler documentHandler;
    private ErrorHandler errorHandler;
    private Templates stylesheet;
    private final Map<String, Object> parameters = new HashMap<String, Object>();

    /** JDK XSLT reports xsl:message text as a warning; every report goes to the ErrorHandler. */
    private final ErrorListener listener = new ErrorListener() {
        public void warning(TransformerException e) throws TransformerException {
            report(e, 0);
        }
        public void error(TransformerException e) throws TransformerException {
            report(e, 1);
        }
        public void fatalError(TransformerException e) throws TransformerException {
            report(e, 2);
            throw e;
        }
    };

    private void report(TransformerException e, int level) throws TransformerException {
        SAXParseException x = new SAXParseException(e.getMessage(), null);
        try {
            if (level == 0)
                errorHandler.warning(x);
            else if (level == 1)
                errorHandler.error(x);
            else
                errorHandler.fatalError(x);
        } catch (SAXException s) {
            throw new TransformerException(s);
        }
    }

    public void setParser(Parser parser) {
        this.parser = parser;
    }

    public void loadStylesheet(InputSource in) throws SAXException, IOException {
        TransformerFactory factory = TransformerFactory.newInstance();
        factory.setErrorListener(listener);
        try {
            stylesheet = factory.newTemplates(new SAXSource(in));
        } catch (TransformerException e) {
            throw new SAXException(e);
        }
    }

    public void setParameter(String name, Object value) {
        parameters.put(name, value);
    }

    /**
     * Reads the source with the parser, transforms it and sends the result to the
     * DocumentHandler through a SAX2-to-SAX1 adapter.
     */
    public void parse(InputSource in) throws SAXException, IOException {
        Transformer t;
        try {
            t = stylesheet.newTransformer();
        } catch (TransformerException e) {
            throw new SAXException(e);
        }
        t.setErrorListener(listener);
        parameters.forEach(t::setParameter);
        XMLFilterImpl output = new XMLFilterImpl() {
            public void setFeature(String name, boolean value) {}

            public void parse(InputSource ignored) throws SAXException {
                try {
                    t.transform(new SAXSource(new ParserAdapter(parser), in), new SAXResult(getContentHandler()));
                } catch (TransformerException e) {
                    throw new SAXException(e);
                }
            }
        };
        XMLReaderAdapter adapter = new XMLReaderAdapter(output);
        adapter.setDocumentHandler(documentHandler);
        adapter.parse(in);
    }

    public void parse(String systemId) throws SAXException, IOException {
        parse(new InputSource(systemId));
    }

    public void setDocumentHandler(DocumentHandler handler) {
        documentHandler = handler;
    }

    public void setErrorHandler(ErrorHandler handler) {
        errorHandler = handler;
    }

    public void setLocale(Locale locale) {}

    public void setEntityResolver(EntityResolver resolver) {}

    public void setDTDHandler(DTDHandler handler) {}
}
