/*
 * Validates a document by running an XSLT stylesheet over it and counting the messages that the
 * stylesheet raises. The constructor loads the stylesheet with a strictness parameter. validate
 * resets the counters, points the processor at a reader supplied by the caller, and parses.
 * MessageHandler sorts each message into a warning or an error by its text prefix, passes it to
 * the current ValidationEventHandler and keeps counts that can be read afterwards; until another
 * handler is set, messages are printed to standard error, wrapped at 71 characters.
 */
package com.ixrivia.xep;

import com.jclark.xsl.sax.XSLProcessor;
import com.jclark.xsl.sax.XSLProcessorImpl;
import com.ixrivia.sax.InputSource;
import com.ixrivia.sax.XMLReaderFactory;
import com.ixrivia.util.URLSpec;

import java.io.IOException;
import java.util.StringTokenizer;

import org.xml.sax.ErrorHandler;
import org.xml.sax.HandlerBase;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderAdapter;

/**
 * This class encapsulates validation.
 * The idea: run an XSLT processor with a validation stylesheet and count the messages it reports.
 */
class ValidatorCore {
    private XSLProcessor xt = new XSLProcessorImpl();
    /**
     * Receives every message from the processor, and its counters persist until the next validate.
     */
    private MessageHandler handler = new MessageHandler();

    /**
     * Constructs the ValidatorCore object.
     * @param transform_src The location of the XSLT stylesheet that is used for validation of XSL FO
     * @param strict strictness level
     */
    public ValidatorCore(URLSpec transform_src, int strict) throws SAXException, IOException {

        // A default reader gives the processor a parser before the stylesheet is loaded; validate
        // replaces it with the caller's reader.
        setXMLReader(XMLReaderFactory.createXMLReader());
        ((Parser)xt).setDocumentHandler(new HandlerBase());
        ((Parser)xt).setErrorHandler(handler);
        // Messages go to standard error until a caller installs its own handler.
        handler.setValidationEventHandler(new DefaultValidationEventHandler());

        xt.loadStylesheet(new InputSource(transform_src));
        // The strictness level reaches the stylesheet as a string parameter; for example, 2
        // becomes "2".
        xt.setParameter("strictness", strict + "");
    }

    /**
     * Validates the document read from the given source.
     *
     * @param is the source of the document
     * @param value the reader that supplies the document's events
     * @return the number of errors found
     */

    public int validate(org.xml.sax.InputSource is, XMLReader value) throws SAXException, IOException {
        // Counts restart for each validation, so the count getters afterwards describe only this
        // document.
        handler.reset();
        setXMLReader(value);
        ((Parser)xt).parse(is);
        return handler.getErrorCount();
    }

    public int getErrorCount() {
        return handler.getErrorCount();
    }

    public int getWarningCount() {
        return handler.getWarningCount();
    }

    private void setXMLReader(XMLReader parser) throws SAXException {
        try {
            // Ask the XMLReader to report namespace prefixes; fall back to
            // the RenderX adapter if the feature is not supported
            parser.setFeature("http://xml.org/sax/features/namespace-prefixes", true);

            xt.setParser(new XMLReaderAdapter(parser));
        } catch (SAXException e) {
            // Any SAXException from setFeature, including an unrecognised or unsupported feature,
            // selects this package's own adapter instead.
            xt.setParser(new com.ixrivia.sax.XMLReaderAdapter(parser));
        }
    }

    public void setValidationEventHandler(ValidationEventHandler handler) {
        this.handler.setValidationEventHandler(handler);
    }

    protected static class DefaultValidationEventHandler implements ValidationEventHandler {
        public void warning(String message, String publicId, String systemId, int lineNumber, int columnNumber) {
            formatMessage("warning", message, publicId, systemId, lineNumber, columnNumber);
        }
        public void error(String message, String publicId, String systemId, int lineNumber, int columnNumber) {
            formatMessage("error", message, publicId, systemId, lineNumber, columnNumber);
        }

        /**
         * Prints a header line, then the message words wrapped to 71 characters (80 minus 9). For
         * example, with 68 characters already on a line, a 5-letter word would need 68+1+5=74,
         * which exceeds 71, so it starts a new line; a word longer than 71 characters is printed
         * alone on its line.
         */
        private void formatMessage(String title, String message, String publicId, String systemId, int lineNumber, int columnNumber) {

            System.err.print(systemId);
            if (lineNumber != -1) {
                System.err.print(": line " + lineNumber);
                if (columnNumber != -1) {
                    System.err.print(", column " + columnNumber);
                }
            }
            System.err.println(": " + title);

            int size = 0;
            // A null message prints only the header and the trailing blank lines.
            StringTokenizer tokens = new StringTokenizer(message == null ? "" : message);
            while (tokens.hasMoreTokens()) {
                String token = tokens.nextToken();
                if (size + (size > 0 ? 1 : 0) + token.length() > 80 - 9) {
                    System.err.println();
                    System.err.print(token);
                    size = token.length();
                } else {
                    if (size > 0) {
                        System.err.print(" ");
                        ++size;
                    }
                    System.err.print(token);
                    size += token.length();
                }
            }

            System.err.println();
            System.err.println();
        }
    }

    protected static class MessageHandler implements ErrorHandler {
        private int warningCount = 0;
        private int errorCount = 0;
        private ValidationEventHandler handler = null;

        public void reset() {
            warningCount = errorCount = 0;
        }
        public int getErrorCount() {
            return errorCount;
        }
        public int getWarningCount() {
            return warningCount;
        }

        /**
         * Text starting with "[warning]" counts as a warning and text starting with "[error]" as
         * an error, each with the tag removed and the rest trimmed; any other text, including
         * null, counts as an error and is passed on unchanged. For example, "[warning] odd value"
         * is reported as the warning "odd value".
         */
        protected void dispatchMessage(SAXParseException message) throws SAXParseException {
            String tag = "[warning]";
            String text = message.getMessage();
            if (text != null && text.startsWith(tag)) {
                ++warningCount;
                handler.warning(text.substring(tag.length()).trim(), message.getPublicId(), message.getSystemId(), message.getLineNumber(), message.getColumnNumber());
                return;
            }

            tag = "[error]";
            if (text != null && text.startsWith(tag)) {
                ++errorCount;
                handler.error(text.substring(tag.length()).trim(), message.getPublicId(), message.getSystemId(), message.getLineNumber(), message.getColumnNumber());
            } else {
                ++errorCount;
                handler.error(text, message.getPublicId(), message.getSystemId(), message.getLineNumber(), message.getColumnNumber());
            }
        }

        public void warning(SAXParseException value) throws SAXParseException {
            dispatchMessage(value);
        }
        public void error(SAXParseException value) throws SAXParseException {
            dispatchMessage(value);
        }
        /**
         * Fatal errors are counted and forwarded like the others and are not rethrown here.
         */
        public void fatalError(SAXParseException value) throws SAXParseException {
            dispatchMessage(value);
        }

        public void setValidationEventHandler(ValidationEventHandler handler) {
            this.handler = handler;
        }
    }
}
