/*
 * Formats an XSL FO document that arrives as SAX events and sends the result to an output
 * generator. A ContentHandlerDriver, made for each document, either compiles incoming events
 * straight into an FO tree or buffers them in a SAXStorage. When the document ends, the driver
 * replays that buffer through the configured stages: an XSL 1.1 to 1.0 stylesheet, a footnote
 * reordering stylesheet, and validation by ValidatorCore, followed by compilation. It then lays
 * out pages with BkMaker and streams them through SAX into the generator, which createGenerator
 * builds by reflection from a configured backend class. All stages share one Session that records
 * states, events and messages, and a driver needs startDocument before endDocument and serves one
 * document only.
 */
package com.ixrivia.xep;

import com.ixrivia.sax.NullSource;
import com.ixrivia.sax.SAXStorage;
import com.ixrivia.util.List;
import com.ixrivia.xep.cmp.FO;
import com.ixrivia.xep.fmt.BkMaker;
import com.ixrivia.xep.gen.H4base;
import com.ixrivia.xep.gen.SAX;
import com.ixrivia.xep.lib.Conf;
import com.ixrivia.xep.lib.ConfigurationException;
import com.ixrivia.xep.lib.FormatterException;
import com.ixrivia.xep.lib.Logger;
import com.ixrivia.xep.lib.Session;
import com.ixrivia.xep.pre.Parser;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class is an implementation of the common functionality of the different formatter classes that use
 * layout specification provided by XSL FO. 
 */
public class FormatterCore {

    /**
     * Configuration template for the formatter.
     */
    protected final Conf config;

    /**
     * Constructor is for the internal usage only.
     */
    public FormatterCore(Conf config) {
        // The configuration is shared by every driver and generator this formatter creates, and
        // drivers read their switches and stylesheet locations from it while running.
        this.config = config;
    }

    /**
     * Synchronized on this formatter, so concurrent cleanup calls on one instance run one at a
     * time; the work is done entirely by the configuration.
     */
    public synchronized void cleanup() {
        config.cleanup();
    }


    /**
     * Parses the source with the given reader and formats it;
     * the result is sent to the generator content handler.
     * @param in the source document.
     * @param parser the reader used to parse the source.
     * @param generator the output SAX2 ContentHandler that receives the formatted result.
     * @param con the logger for the formatting session.
     */
    public void render(InputSource in, XMLReader parser, ContentHandler generator, Logger con) throws SAXException, IOException {
        // A new driver is made for each call because its Session is dropped at the end of
        // endDocument, so a driver can serve only one parse.
        ContentHandlerDriver contentHandlerDriver = new ContentHandlerDriver(this, in.getSystemId(), generator, con);

        parser.setContentHandler(contentHandlerDriver);
        // The driver is also the error handler, so parse warnings and errors reach the same
        // session log and a fatal error can close the stage in progress.
        parser.setErrorHandler(contentHandlerDriver);

        // All formatting runs inside this call, triggered by the parser's endDocument event, and
        // an exception from any stage propagates out of parse.
        parser.parse(in);
    }

    /**
     * Returns a content handler that formats the SAX events it receives
     * and sends the result to the generator content handler.
     * @param systemId the source document's system id.
     * @param generator the output SAX2 ContentHandler that receives the formatted result.
     */
    public ContentHandler createContentHandler(String systemId, ContentHandler generator, Logger con) throws ConfigurationException {
        // Unlike render, here the caller drives the returned handler and must send startDocument
        // before endDocument; a second startDocument after completion throws.
        return new ContentHandlerDriver(this, systemId, generator, con);
    }

    /**
     * Builds the summary logged after validation and pluralises each count. For example, err=1 and
     * warn=2 give "total: 1 error, 2 warnings", err=0 and warn=3 give "total: 3 warnings", and
     * both zero give "OK".
     */
    private static String makingNumString(int err, int warn) {
        String s = "OK";
        if (err > 0 || warn > 0) {
            s = "total: ";
            if (err > 0) {
                s += "" + err + " error";
                if (err > 1)
                    s += "s";
                // The comma separator is added only when a warning count will follow the error
                // count.
                if (warn > 0)
                    s += ", ";
            }
            if (warn > 0) {
                s += "" + warn + " warning";
                if (warn > 1)
                    s += "s";
            }
        }
        return s;
    }

    private static String formatSAXParserMessage(String message, String publicId, String systemId, int lineNumber, int columnNumber) {
        String fullmessage = (systemId == null) ? "" : systemId + ": ";
        if (lineNumber != -1) {
            fullmessage += "line " + lineNumber;
            if (columnNumber != -1)
                fullmessage += ", column " + columnNumber;
        }
        // The colon after the position is added only when a line number was printed, so a message
        // with no system id and no position comes back unchanged.
        if (lineNumber != -1)
            fullmessage += ": ";
        fullmessage += message;
        return fullmessage;
    }

    /**
     * Used by the driver's parse callbacks, while ValidationLogger uses the other overload, so
     * parser and validator messages share one layout.
     */
    private static String formatSAXParserMessage(SAXParseException e) {
        return formatSAXParserMessage(e.getMessage(), e.getPublicId(), e.getSystemId(), e.getLineNumber(), e.getColumnNumber());
    }


    /**
     * Creates a generator for the given output format.
     */
    public ContentHandler createGenerator(OutputStream out, String outformat, Properties outopts, Logger con) throws ConfigurationException {
        // Each generator built through this public form gets its own Session over the shared
        // configuration.
        return createGenerator(out, outformat, outopts, new Session(config, con));
    }

    /**
     * Resolves the format name to a backend class through Conf, checks that the class extends
     * H4base, merges the options and instantiates the class reflectively; every failure is
     * reported as a ConfigurationException that names the format.
     */
    protected ContentHandler createGenerator(OutputStream out, String outformat, Properties outopts, Session sess) throws ConfigurationException {
        if (outformat == null)
            throw new ConfigurationException("Format cannot be 'null'");
        Class h = null;
        String n = Conf.getBackendClassName(outformat);
        if (n == null)
            throw new ConfigurationException("Unknown output format: " + outformat);
        try {
            h = Class.forName(n);
        } catch (ClassNotFoundException y) {
            throw new ConfigurationException("Cannot locate generator for '" + outformat + "': class " + n + " not found in the classpath");
        } catch (Exception y) {
            throw new ConfigurationException("Cannot access generator class for '" + outformat + "' (class " + n + ")", y);
        }
        // Checked before instantiation, so a configured class of the wrong type fails with a
        // readable message instead of a cast error.
        if (!H4base.class.isAssignableFrom(h))
            throw new ConfigurationException("Invalid generator for '" + outformat + "': class " + h.getName() + " is not a subclass of com.ixrivia.xep.gen.H4base");
        // Options go into a new Properties: configured backend options first, then caller options,
        // so a caller value replaces a configured one of the same name. For example, configured
        // compress=true and caller compress=false give compress=false.
        Properties opts = new Properties();
        Properties cnf = config.getBackendOptions(outformat);
        if (cnf != null)
            for (Enumeration ne = cnf.propertyNames(); ne.hasMoreElements();) {
                String en = (String) ne.nextElement();
                opts.put(en, cnf.get(en));
            }
        if (outopts != null)
            for (Enumeration ne = outopts.propertyNames(); ne.hasMoreElements();) {
                String en = (String) ne.nextElement();
                opts.put(en, outopts.getProperty(en));
            }
        try {
            // The backend must declare a constructor taking exactly (OutputStream, Session,
            // Properties); a missing constructor, or one that throws, is wrapped together with its
            // cause.
            return (H4base) h.getDeclaredConstructor(OutputStream.class, Session.class, Properties.class).newInstance(out, sess, opts);
        } catch (Exception y) {
            throw new ConfigurationException("Cannot instantiate generator for '" + outformat + "' (class " + h.getName() + ")", y);
        }

    }


    /**
     * This class controls rendering process.
     */
    private static class ContentHandlerDriver extends DefaultHandler {
        /**
         * The final destination of the formatted pages, written only during the generate stage of
         * endDocument.
         */
        private final ContentHandler generator;
        private String systemId = null;
        /**
         * Non-null from construction until endDocument finishes; startDocument treats null as an
         * attempt to reuse the driver.
         */
        private Session session = null;
        /**
         * Set in startDocument only when validation is configured and its stylesheet loads. While
         * it is set, every path buffers events and compilation waits until validation is done.
         */
        private ValidatorCore validator = null;
        /**
         * Buffer holding the document's events between stages. A stage may replace it with the
         * buffer of its own output, and it is cleared once compiled.
         */
        private SAXStorage storage = null;
        /**
         * FO tree built through the Parser's content handler and read by the format and generate
         * stages.
         */
        private FO fo = null;
        /**
         * Target of incoming parse events: either the storage or the direct compiler. It is null
         * before startDocument and after endDocument or a fatal error, which makes the forwarding
         * methods do nothing.
         */
        private ContentHandler handler = null;

        private final FormatterCore formatter;

        ContentHandlerDriver(FormatterCore formatter, String systemId, ContentHandler generator, Logger logger) {
            super();
            this.formatter = formatter;
            this.generator = generator;
            this.systemId = systemId;
            // The session is created at construction, so error callbacks that arrive before
            // startDocument can still log.
            session = new Session(formatter.config, logger);
        }

        /**
         * Implements org.xml.sax.ContentHandler.startDocument
         */
        public void startDocument() throws SAXException {
            // endDocument sets session to null, so a second document on the same driver stops
            // here.
            if (session == null)
                throw new RuntimeException("Attempt to reuse a ContentHandlerDriver object returned by com.ixrivia.xep.FormatterCore");
            session.openDocument();
            if (this.systemId != null)
                session.event("system-id", this.systemId);

            // If validation is required - we'll create validator
            if (formatter.config.VALIDATE) {
                try {
                    // If the validator cannot be built, the failure is logged and validator stays
                    // null, so formatting continues without validation instead of aborting.
                    validator = new ValidatorCore(formatter.config.VALIDATOR_STYLESHEET, formatter.config.STRICTNESS);
                    validator.setValidationEventHandler(new ValidationLogger(session));
                } catch (Exception e) {
                    session.exception("Cannot initialize validator; validation is turned off", e);
                }
            }

            // XSL 1.1
            if (formatter.config.SUPPORT_XSL11) {
                // The XSL 1.1 path transforms the whole document in endDocument, so events must be
                // buffered rather than compiled as they arrive; the footnote reordering branch
                // below buffers for the same reason.
                storage = new SAXStorage();
                handler = storage;
            } else if (formatter.config.FOOTNOTE_REORDERING) {
                storage = new SAXStorage();
                handler = storage;
            } else {
                // If validation is enabled, all events are stored
                // so that compilation can be postponed until after validation.
                if (validator == null) {
                    // On this direct path the compile state opened here is closed in endDocument's
                    // validator == null branch, or in fatalError.
                    session.openState("compile");
                    Parser parser_doc = new Parser(session);
                    fo = new FO();
                    handler = parser_doc.createContentHandler(this.systemId, fo);
                } else {
                    storage = new SAXStorage();
                    handler = storage;
                }
            }

            // The chosen handler receives startDocument itself; later content events are forwarded
            // only while handler is set.
            handler.startDocument();
        }

        /**
         * Implements org.xml.sax.ContentHandler.startElement
         */
        public void startElement(String namespaceURI, String localName, String rawName, Attributes atts) throws SAXException {
            if (handler != null) {
                handler.startElement(namespaceURI, localName, rawName, atts);
            }
        }

        /**
         * Implements org.xml.sax.ContentHandler.characters
         */
        public void characters(char cbuf[], int off, int len) throws SAXException {
            if (handler != null) {
                handler.characters(cbuf, off, len);
            }
        }

        /**
         * Implements org.xml.sax.ContentHandler.endElement
         */
        public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
            if (handler != null) {
                handler.endElement(namespaceURI, localName, qName);
            }
        }

        /**
         * Implements org.xml.sax.ContentHandler.ignorableWhitespace
         */
        public void ignorableWhitespace(char cbuf[], int off, int len) throws SAXException {
            if (handler != null) {
                handler.ignorableWhitespace(cbuf, off, len);
            }
        }

        /**
         * Implements org.xml.sax.ContentHandler.processingInstruction
         */
        public void processingInstruction(String target, String data) throws SAXException {
            if (handler != null) {
                handler.processingInstruction(target, data);
            }
        }

        /**
         * Implements org.xml.sax.ContentHandler.skippedEntity
         */
        public void skippedEntity(String name) throws SAXException {
            if (handler != null) {
                handler.skippedEntity(name);
            }
        }

        /**
         * Implements org.xml.sax.ContentHandler.setDocumentLocator
         * At this moment we are not interested in Document Locator at all
         */
        public void setDocumentLocator(Locator loc) {
        }

        /**
         *  Implements org.xml.sax.ContentHandler.startPrefixMapping
         */
        public void startPrefixMapping(String prefix, String uri) throws SAXException {
            if (handler != null) {
                handler.startPrefixMapping(prefix, uri);
            }
        }

        /**
         *  Implements org.xml.sax.ContentHandler.endPrefixMapping
         */
        public void endPrefixMapping(String prefix) throws SAXException {
            if (handler != null)
                handler.endPrefixMapping(prefix);
        }

        /**
         * Reporting warnings.
         */
        public void warning(SAXParseException exception) throws SAXException {
            session.warning("Parse warning: " + formatSAXParserMessage(exception));
        }

        /**
         * Reporting fatal errors and raising exception.
         */
        public void fatalError(SAXParseException exception) throws SAXException {
            // Logged before any check, so the message is kept even when no stage has begun.
            session.error("Fatal parse error: " + formatSAXParserMessage(exception));
            if (handler == null) { // startDocument() not yet sent?
                // Before startDocument there is nothing to close, so the error is only logged and
                // not rethrown.
                return;
            }
            // terminate the parser:
            handler.endDocument();
            // Clearing handler turns any further events, including the parser's endDocument, into
            // no-ops, so no formatting runs on a broken document.
            handler = null;
            // portionally close the compile state:
            if (storage == null) {
                // direct path: discard the fo tree
                session.closeState("compile");
                fo = null;
            } else {
                // buffered for a later stage: discard SAXStorage
                storage = null;
            }
            // propagate the fatalError:
            throw exception;
        }

        /**
         * Reporting non-fatal errors
         */
        public void error(SAXParseException exception) throws SAXException {
            // Non-fatal errors are only logged; parsing and formatting go on.
            session.error("Parse error: " + formatSAXParserMessage(exception));
        }

        /**
         * Routes XSLT processor messages from the XSL 1.1 and footnote stylesheets into the
         * session. Fatal errors are logged and rethrown so the transformation stops, while
         * warnings and errors are only logged.
         */
        private class XSLTErrorListenerToSessionAdapter implements ErrorListener {
            public void fatalError(TransformerException e) throws TransformerException {
                session.exception(e.getMessage(), e);
                throw e;
            }

            public void warning(TransformerException e) throws TransformerException {
                session.warning(e.getMessage());
            }

            public void error(TransformerException e) throws TransformerException {
                session.error(e.getMessage());
            }
        }

        /**
         * Implements org.xml.sax.ContentHandler.endDocument
         */
        public void endDocument() throws SAXException {
            // Returns early after a fatal error or when startDocument never ran, so no stage works
            // on an incomplete document.
            if (handler == null)
                return;
            // On the direct path this completes the FO tree; on buffered paths it ends the
            // recorded event stream before replay.
            handler.endDocument();
            handler = null;

            // XSL 1.1
            if (formatter.config.SUPPORT_XSL11) {
                SAXResult result = null;
                ContentHandler mediator = null;
                // When footnote reordering or validation follows, the transformed output is
                // buffered again; otherwise it is compiled straight into the FO tree.
                if (validator != null || formatter.config.FOOTNOTE_REORDERING) {
                    mediator = new SAXStorage();
                } else {
                    session.openState("compile");
                    Parser parser_doc = new Parser(session);
                    fo = new FO();
                    mediator = parser_doc.createContentHandler(this.systemId, fo);
                }
                result = new SAXResult(mediator);

                SAXTransformerFactory factory = null;

                try {
                    // The cast requires the default JAXP factory to support SAX, and a factory
                    // configuration error is turned into an unchecked exception.
                    factory = (SAXTransformerFactory)TransformerFactory.newInstance();
                    factory.setErrorListener(new XSLTErrorListenerToSessionAdapter());
                } catch(TransformerFactoryConfigurationError e) {
                    throw new RuntimeException(e.toString());
                }

                TransformerHandler xsl11Transformer = null;
                try {
                    com.ixrivia.sax.InputSource in = new com.ixrivia.sax.InputSource(formatter.config.XSL11_TO_XSL10RX_STYLESHEET);
                    Source source = new SAXSource(in);
                    // The stylesheet location comes from the configuration; a failure to read or
                    // compile it becomes a FormatterException carrying the cause's text.
                    xsl11Transformer = factory.newTransformerHandler(source);
                } catch(TransformerConfigurationException e) {
                    throw new FormatterException("Cannot initialize transformer for XSL-FO 1.1 to XSL-FO 1.0 transformation: " + e.toString());
                } catch(java.io.IOException e) {
                    throw new FormatterException("Cannot retrieve XSL-FO 1.1 to XSL-FO 1.0 stylesheet from `" + formatter.config.XSL11_TO_XSL10RX_STYLESHEET.toString() + "': " + e.toString());
                }
                xsl11Transformer.setResult(result);
                // The factory's listener serves only the stylesheet's compilation; xsl:message and
                // run-time errors go to the transformer's own.
                xsl11Transformer.getTransformer().setErrorListener(factory.getErrorListener());
                // Replays the buffered events through the transformer, whose result is the
                // mediator, so after play the mediator holds the XSL 1.0 form of the document.
                storage.setContentHandler(xsl11Transformer);
                try {
                    storage.play();
                } catch(SAXException e) {
                    throw new FormatterException(e);
                }
                if (validator != null || formatter.config.FOOTNOTE_REORDERING) { // Keep the transformed events for the next stage
                    // The cast holds because the mediator was created as a SAXStorage under this
                    // same condition, and the next stage replays from it.
                    storage = (SAXStorage)mediator;
                }
            }

            // Footnote reordering (if needed)
            if (formatter.config.FOOTNOTE_REORDERING) {
                SAXResult result = null;
                ContentHandler mediator = null;
                // Follows the same pattern as the XSL 1.1 stage. Its input is the original buffer,
                // or the XSL 1.1 output when that stage ran; its output is buffered for validation
                // or else compiled directly.
                if (validator != null) {
                    mediator = new SAXStorage();
                } else {
                    session.openState("compile");
                    Parser parser_doc = new Parser(session);
                    fo = new FO();
                    mediator = parser_doc.createContentHandler(this.systemId, fo);
                }
                result = new SAXResult(mediator);

                SAXTransformerFactory factory = null;

                try {
                    factory = (SAXTransformerFactory)TransformerFactory.newInstance();
                    factory.setErrorListener(new XSLTErrorListenerToSessionAdapter());
                } catch(TransformerFactoryConfigurationError e) {
                    throw new RuntimeException(e.toString());
                }

                TransformerHandler footnote_reordering_transformer = null;
                try {
                    com.ixrivia.sax.InputSource in = new com.ixrivia.sax.InputSource(formatter.config.FOOTNOTE_REORDERING_STYLESHEET);
                    Source source = new SAXSource(in);
                    footnote_reordering_transformer = factory.newTransformerHandler(source);
                } catch(TransformerConfigurationException e) {
                    throw new FormatterException("Cannot initialize transformer for reordering of footnotes transformation: " + e.toString());
                } catch(java.io.IOException e) {
                    throw new FormatterException("Cannot retrieve footnote reordering stylesheet from `" + formatter.config.FOOTNOTE_REORDERING_STYLESHEET.toString() + "': " + e.toString());
                }
                footnote_reordering_transformer.setResult(result);
                footnote_reordering_transformer.getTransformer().setErrorListener(factory.getErrorListener());
                // storage is the buffered input here, whether it came from startDocument or from
                // the XSL 1.1 stage.
                storage.setContentHandler(footnote_reordering_transformer);
                try {
                    storage.play();
                } catch(SAXException e) {
                    throw new FormatterException(e);
                }
                if (validator != null) { // If validation is enabled, restore the storage
                    storage = (SAXStorage)mediator;
                }
            }

            // If validation was carried out, then the parser_doc has not started yet
            if (validator == null) {
                // On each path without validation, exactly one compile state was opened, either in
                // startDocument or in one mediator branch, and it is closed here.
                session.closeState("compile");
            } else {
                // The document is stored in 'storage': validate it,
                // then feed its events into a new parser.
                session.openState("validate");
                try {
                    // The SAXStorage is passed as the reader, so the validator replays the stored
                    // events rather than reading the document again.
                    validator.validate(new NullSource(this.systemId), storage);
                } catch(IOException e) {
                    throw new FormatterException(e);
                }

                int warnCounter = validator.getWarningCount();
                int errorCounter = validator.getErrorCount();

                // Logged through makingNumString, for example "total: 2 errors", whether or not
                // formatting continues.
                session.event("validation", makingNumString(errorCounter, warnCounter));

                // With DISCARD_IF_NOT_VALID set, any error aborts before compilation, while
                // warnings never do. For example, system id "a.fo" with 2 errors gives "Invalid
                // XSL FO source 'a.fo': 2 errors found during validation".
                if (errorCounter != 0 && formatter.config.DISCARD_IF_NOT_VALID) {
                    throw new FormatterException("Invalid XSL FO source" + (this.systemId == null ? ": " : (" '" + this.systemId + "': ")) + errorCounter + " error" + (errorCounter == 1 ? "" : "s") + " found during validation");
                }

                session.closeState("validate");
                session.openState("compile");
                Parser parser_doc = new Parser(session);
                fo = new FO();
                // The validated events are now replayed from the same buffer into the compiler to
                // build the FO tree, and the buffer is released afterwards.
                storage.setContentHandler(parser_doc.createContentHandler(this.systemId, fo));
                storage.play();
                storage = null;
                session.closeState("compile");
            }

            session.openState("format");
            // Lays out the document, building the page list from the FO tree's sequences and
            // outline.
            List page_list = new BkMaker(fo.sequences, fo.outline, this.session).mkBook();
            // Masters and sequences are no longer needed once pages exist, so they are released,
            // while the rest of fo still goes to the SAX feed.
            fo.masters = null;
            fo.sequences = null;
            session.closeState("format");

            // completed evaluating FO tree
            session.openState("generate");
            // Only H4base generators report an output format; any other content handler is
            // accepted without that event.
            if (generator instanceof H4base)
                session.event("output-format", ((H4base)generator).outFormat());
            // Walks the page list and the FO tree and emits SAX events into the generator.
            SAX feed = new SAX(page_list, fo, session);
            feed.setContentHandler(generator);
            feed.traverse();
            session.closeState("generate");
            session.closeDocument();
            // Marks the driver as used, so a later startDocument throws.
            session = null;
        }
    }

    /**
     * Passes validator messages to a Logger in the same layout as parse messages; with a null
     * logger the messages are dropped.
     */
    private static final class ValidationLogger implements ValidationEventHandler {
        private final Logger logger;

        public ValidationLogger(Logger logger) {
            this.logger = logger;
        }

        public void warning(String message, String publicId, String systemId, int lineNumber, int columnNumber) {
            if (logger != null) {
                logger.warning(formatSAXParserMessage(message, publicId, systemId, lineNumber, columnNumber));
            }
        }

        public void error(String message, String publicId, String systemId, int lineNumber, int columnNumber) {
            if (logger != null) {
                logger.error(formatSAXParserMessage(message, publicId, systemId, lineNumber, columnNumber));
            }
        }
    }
}
