/*
 * Checks SAXStorage, which records SAX events and replays them, and Serializer, which writes
 * events as XML. names() reparses XML into a flat list of namespace URIs, local names and text, so
 * two documents compare equal when they carry the same names and content, whatever their prefixes.
 * serialize() sends stored events to a Serializer either by play() or through a SAX1 Parser
 * wrapped by ParserAdapter.
 */
package com.ixrivia.sax;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Parser;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

public class SaxTest {

    /** Parses xml and lists each element and attribute as {uri}local, with the text. */
    private static String names(String xml) throws Exception {
        StringBuilder b = new StringBuilder();
        XMLReader reader = XMLReaderFactory.createXMLReader();
        reader.setContentHandler(new DefaultHandler() {
            public void startElement(String uri, String local, String qName, Attributes atts) {
                // Attributes are listed in reader order with their namespace, so a prefix bound to
                // the wrong URI changes the result.
                b.append(" {").append(uri).append('}').append(local);
                for (int i = 0; i < atts.getLength(); i++)
                    b.append(" @{").append(atts.getURI(i)).append('}').append(atts.getLocalName(i)).append('=').append(atts.getValue(i));
            }
            public void characters(char[] ch, int start, int length) {
                b.append(' ').append(ch, start, length);
            }
        });
        reader.parse(new InputSource(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
        return b.toString();
    }

    private static String serialize(SAXStorage storage, Parser sax1) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ContentHandler serializer = new Serializer(out);
        if (sax1 == null) {
            storage.setContentHandler(serializer);
            storage.play();
        } else {
            // the validation chain: XMLReader -> SAX1 Parser -> XMLReader with namespaces
            ParserAdapter reader = new ParserAdapter(sax1);
            reader.setContentHandler(serializer);
            reader.parse(new NullSource("x.fo"));
        }
        return out.toString("UTF-8");
    }

    @Test
    public void storageReplaysTheSameEventsEachTime() throws Exception {
        // The input mixes a prefixed root with a default namespace, a prefixed and an unprefixed
        // attribute, an escaped quote and ampersand, a non-ASCII letter and a processing
        // instruction.
        String xml = "<fo:root xmlns:fo='urn:fo' xmlns='urn:d'><x fo:k='1' k='&quot;'>a&amp;b\u00e9</x><?p q?></fo:root>";
        SAXStorage storage = new SAXStorage();
        XMLReader reader = XMLReaderFactory.createXMLReader();
        reader.setContentHandler(storage);
        reader.parse(new InputSource(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));

        String first = serialize(storage, null);
        // The names and text must match the source, though prefixes may differ.
        assertEquals(names(xml), names(first));
        // Both XMLReaderAdapter classes turn the storage into a SAX1 Parser, and the round trip
        // through ParserAdapter must give the same bytes as a direct replay.
        assertEquals(first, serialize(storage, new XMLReaderAdapter(storage)));
        assertEquals(first, serialize(storage, new org.xml.sax.helpers.XMLReaderAdapter(storage)));
        // A fourth replay equal to the first shows that play() leaves the stored events in place.
        assertEquals(first, serialize(storage, null));
    }

    @Test
    public void serializerDeclaresNamespacesMappedOutsideTheFragment() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Serializer s = new Serializer(out);
        s.startDocument();
        AttributesImpl atts = new AttributesImpl();
        // xlink:href here and svg:svg below use prefixes that no startPrefixMapping call declares.
        atts.addAttribute("urn:xlink", "href", "xlink:href", "CDATA", "#a");
        atts.addAttribute("", "w", "w", "CDATA", "1");
        s.startElement("urn:svg", "svg", "svg:svg", atts);
        s.startElement("urn:svg", "g", "g", new AttributesImpl());
        // the prefix is mapped here to one namespace while an attribute uses it for another
        s.startPrefixMapping("rx", "urn:fo");
        atts = new AttributesImpl();
        // Here rx names urn:ext, while on the element it names urn:fo, so one of the two needs
        // another prefix; the expected names check only the URIs.
        atts.addAttribute("urn:ext", "key", "rx:key", "CDATA", "v");
        s.startElement("urn:fo", "block", "rx:block", atts);
        s.characters("t".toCharArray(), 0, 1);
        s.endElement("urn:fo", "block", "rx:block");
        s.endPrefixMapping("rx");
        s.endElement("urn:svg", "g", "g");
        s.endElement("urn:svg", "svg", "svg:svg");
        s.endDocument();
        assertEquals(" {urn:svg}svg @{urn:xlink}href=#a @{}w=1 {urn:svg}g {urn:fo}block @{urn:ext}key=v t",
                names(out.toString("UTF-8")));
    }
}
