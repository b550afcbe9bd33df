/*
 * Runs FOPreprocessor over an FO stream into a Serializer, parses the serialized result back with
 * DOM, and checks the rewritten attributes and the warnings. preprocess() does the run and leaves
 * the warnings in the instance field; attrs() reads one attribute across all elements of an FO
 * name. One test uses the example file on disk, the other an inline document with an unknown
 * element.
 */
package com.ixrivia.xep.pre;

import static org.junit.Assert.*;

import com.ixrivia.sax.Serializer;
import com.ixrivia.sax.XMLReaderFactory;
import com.ixrivia.util.Base32;
import com.ixrivia.util.DefaultErrorHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class FOPreprocessorTest {
    /**
     * JUnit 4 makes a new instance for each test method, so this starts empty in each test.
     */
    private final StringBuilder warnings = new StringBuilder();

    /** Runs FOPreprocessor into a Serializer and reads the output back with DOM. */
    private Document preprocess(InputStream in) throws Exception {
        // init is called before each preprocessor is built, as Recorder also does.
        FOPreprocessor.init();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLReader reader = XMLReaderFactory.createXMLReader();
        reader.setContentHandler(new FOPreprocessor(new Serializer(out), new DefaultErrorHandler() {
            // Only warnings are captured, appended with no separator, so an equality check
            // compares their exact concatenation.
            public void warning(String m) { warnings.append(m); }
        }));
        reader.parse(new InputSource(in));
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for the getElementsByTagNameNS lookup in attrs.
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(out.toByteArray()));
    }

    private static String attrs(Document d, String name, String attr) {
        StringBuilder b = new StringBuilder();
        NodeList l = d.getElementsByTagNameNS("http://www.w3.org/1999/XSL/Format", name);
        // getAttribute returns an empty string for an absent attribute, so ";" means one element
        // with no value.
        for (int i = 0; i < l.getLength(); i++) b.append(((Element) l.item(i)).getAttribute(attr)).append(';');
        return b.toString();
    }

    @Test
    public void rewritesTheExample() throws Exception {
        Document d = preprocess(new FileInputStream("examples/preprocess.fo"));
        // Both class names get a bracketed index prefix, and markers and retrieve-markers get the
        // same one for the same name.
        assertEquals("[0]chapter;[1]chapter;", attrs(d, "retrieve-marker", "retrieve-class-name"));
        assertEquals("[0]chapter;[1]chapter;", attrs(d, "marker", "marker-class-name"));
        assertEquals(". ;", attrs(d, "leader", "leader-dot"));
        // A custom meta-field name is replaced by a fixed prefix plus the Base32 of its bytes,
        // while title stays as it is.
        assertEquals("title;__custom_field__" + Base32.encode("reviewer".getBytes()) + ";", attrs(d, "meta-field", "name"));
        assertEquals(";", attrs(d, "table-row", "id"));
        // The external graphic's source must be rewritten as a base64 SVG data URI.
        assertTrue(attrs(d, "external-graphic", "src").startsWith("data:image/svg+xml;base64,"));
        assertFalse(d.getDocumentElement().getTextContent().contains("Hidden case"));
        assertEquals("", warnings.toString());
    }

    @Test
    public void skipsUnknownElementsWithAWarning() throws Exception {
        Document d = preprocess(new ByteArrayInputStream(("<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format'>"
                + "<fo:frobnicate><fo:block>lost</fo:block></fo:frobnicate><fo:block>kept</fo:block></fo:root>").getBytes()));
        // The unknown element is dropped with its content, so only the second block's text is
        // left.
        assertEquals("Unknown XSL-FO element: 'frobnicate'; element skipped", warnings.toString());
        assertEquals("kept", d.getDocumentElement().getTextContent());
    }
}
