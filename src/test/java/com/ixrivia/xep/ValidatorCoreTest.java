/*
 * Checks ValidatorCore against a small XSLT stylesheet written to a temporary file. The document
 * is parsed once into a SAXStorage, and validate replays those stored events through the
 * stylesheet with strictness 2 as its parameter. Each xsl:message reaches the handler as a warning
 * or an error according to its leading tag, with the tag removed.
 */
package com.ixrivia.xep;

import static org.junit.Assert.assertEquals;

import com.ixrivia.sax.NullSource;
import com.ixrivia.sax.SAXStorage;
import com.ixrivia.sax.XMLReaderFactory;
import com.ixrivia.util.URLSpec;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class ValidatorCoreTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The validation chain of FormatterCore: stored events, the XT stand-in, message counting. */
    @Test
    public void countsTheStylesheetMessagesByTag() throws Exception {
        File xsl = tmp.newFile("v.xsl");
        // The stylesheet emits one [warning] message carrying the strictness parameter, one
        // [error] message for each f:bad element, and one message with no tag.
        Files.writeString(xsl.toPath(), "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
            + "<xsl:param name='strictness'/><xsl:template match='/'>"
            + "<xsl:message>[warning] strictness <xsl:value-of select='$strictness'/></xsl:message>"
            + "<xsl:for-each select='//f:bad' xmlns:f='urn:f'><xsl:message>[error] bad</xsl:message></xsl:for-each>"
            + "<xsl:message>untagged</xsl:message></xsl:template></xsl:stylesheet>");
        SAXStorage doc = new SAXStorage();
        XMLReader reader = XMLReaderFactory.createXMLReader();
        reader.setContentHandler(doc);
        // The stored document holds two f:bad elements, so two error messages are expected.
        reader.parse(new InputSource(new StringReader("<f:doc xmlns:f='urn:f'><f:bad/><f:bad/></f:doc>")));

        StringBuilder log = new StringBuilder();
        // The 2 given here reaches the stylesheet's strictness parameter, which is why the warning
        // reads "strictness 2".
        ValidatorCore v = new ValidatorCore(new URLSpec(xsl.toURI().toString()), 2);
        v.setValidationEventHandler(new ValidationEventHandler() {
            public void warning(String message, String publicId, String systemId, int line, int column) {
                log.append("W:").append(message).append(';');
            }
            public void error(String message, String publicId, String systemId, int line, int column) {
                log.append("E:").append(message).append(';');
            }
        });
        // The count of 3 is the two tagged errors plus the untagged message, which is handled as
        // an error; the single warning is counted separately.
        assertEquals(3, v.validate(new NullSource("a.fo"), doc));
        assertEquals(1, v.getWarningCount());
        assertEquals("W:strictness 2;E:bad;E:bad;E:untagged;", log.toString());
    }
}
