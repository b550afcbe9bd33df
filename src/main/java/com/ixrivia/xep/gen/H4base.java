package com.ixrivia.xep.gen;

import com.ixrivia.xep.lib.Session;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Properties;

import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Base of the generators: a ContentHandler that receives the XEPOUT events of a formatted
 * document and writes them in one output format. Every subclass declares the constructor
 * (OutputStream, Session, Properties), which FormatterCore.createGenerator looks up.
 */
public abstract class H4base implements ContentHandler {

    /** Namespace of the XEPOUT elements. */
    public static final String XEPNS = "http://www.ixrivia.com/XEP/xep";

    /** XEPOUT element name to its Short id; the ids the generators switch on. */
    protected static final Hashtable idtab = new Hashtable();
    static {
        String[] names = { "document", "page", "rotate", "translate", "transform", "clip", null, null,
            "font-stretch", "font", "text", "line", "rectangle", "polygon", "point", "image",
            "rgb-color", "gray-color", "cmyk-color", "spot-color", "registration-color", "target",
            "internal-link", "external-link", "internal-bookmark", "external-bookmark", "info", "javascript",
            "structure" };
        for (short i = 0; i < names.length; i++)
            if (names[i] != null)
                idtab.put(names[i], Short.valueOf(i));
    }

    protected OutputStream outstream;
    protected Session session;

    /**
     * Sets the defaults, then each given option. The option methods run before the subclass's
     * own field initializers, so a subclass keeps its option fields without initializers.
     */
    protected H4base(OutputStream out, Session session, Properties options) {
        outstream = out;
        this.session = session;
        resetDefaultOptions();
        for (String key : options.stringPropertyNames())
            setOption(key, options.getProperty(key));
    }

    /** The format name, e.g. "pdf". */
    public abstract String outFormat();

    /** Sets an option given without its prefix, e.g. ("compress", "true"). */
    protected abstract void setOption(String key, String value);

    /**
     * Prefix of the system properties that set options, e.g. "com.ixrivia.xep.H4PDF.". Conf
     * reads them with the configuration, and getBackendOptions hands them to the constructor.
     */
    protected abstract String getPropertyPrefix();

    /** Prefix of the processing instructions that set options, e.g. "xep-pdf-". */
    protected abstract String getProcessingInstructionPrefix();

    protected abstract void resetDefaultOptions();

    public void startDocument() throws SAXException {
    }

    /** Flushes the output; subclasses finish their document before calling it. */
    public void endDocument() throws SAXException {
        try {
            outstream.flush();
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    /** A processing instruction whose target has this generator's prefix sets an option. */
    public void processingInstruction(String target, String data) throws SAXException {
        String prefix = getProcessingInstructionPrefix();
        if (target.startsWith(prefix))
            setOption(target.substring(prefix.length()), data.trim());
    }

    public void setDocumentLocator(Locator locator) {
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException {
    }

    public void endPrefixMapping(String prefix) throws SAXException {
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    }

    public void skippedEntity(String name) throws SAXException {
    }

    /** Draws the configured CUSTOM_STAMP text on the current page. */
    protected void putCustomStamp() throws SAXException {
        Stamp.put(this, session, false);
    }

    /**
     * The stamp: a line of small gray text at the bottom left of the page, drawn through the
     * generator's own events before the page ends.
     */
    protected static class Stamp {
        static final String TEXT = "Formatted by the ixrivia XSL-FO formatter";

        /** Draws the default stamp text, or with standard false the configured CUSTOM_STAMP. */
        public static void put(H4base gen, Session session, boolean standard) throws SAXException {
            element(gen, "font", new String[] { "family", "Helvetica", "weight", "400", "style", "normal", "variant", "normal", "size", "8000" });
            element(gen, "gray-color", new String[] { "gray", "0.5" });
            element(gen, "text", new String[] { "x", "18000", "y", "12000", "value", standard ? TEXT : session.config.CUSTOM_STAMP });
        }

        private static void element(ContentHandler gen, String name, String[] atts) throws SAXException {
            AttributesImpl a = new AttributesImpl();
            for (int i = 0; i < atts.length; i += 2)
                a.addAttribute("", atts[i], atts[i], "CDATA", atts[i + 1]);
            gen.startElement(XEPNS, name, "xep:" + name, a);
            gen.endElement(XEPNS, name, "xep:" + name);
        }
    }
}
