package com.ixrivia.sax;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.NamespaceSupport;

/**
 * Writes the events it receives as UTF-8 XML. Besides the prefix mappings it is given, it
 * declares on each element the namespaces of the element and its attributes that are not in
 * scope, so a fragment whose mappings were made on an ancestor still comes out with its names
 * in their namespaces. An attribute whose prefix is taken on its element by another namespace
 * gets another prefix. Skipped entities are dropped. endDocument flushes the stream.
 */
public class Serializer implements ContentHandler {
    private final Writer out;
    private final NamespaceSupport namespaces = new NamespaceSupport();
    /** prefix, uri pairs of the mappings started for the next element */
    private final ArrayList<String> mappings = new ArrayList<String>();
    /** names written for the open elements */
    private final ArrayDeque<String> names = new ArrayDeque<String>();
    /** the last start tag still lacks its '>' */
    private boolean open = false;
    private int generated = 0;

    public Serializer(OutputStream out) throws IOException {
        this.out = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
    }

    public void startDocument() throws SAXException {
        write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    }

    public void endDocument() throws SAXException {
        try {
            out.flush();
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    public void startPrefixMapping(String prefix, String uri) {
        mappings.add(prefix);
        mappings.add(uri);
    }

    public void endPrefixMapping(String prefix) {
    }

    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        namespaces.pushContext();
        StringBuilder declarations = new StringBuilder();
        for (int i = 0; i < mappings.size(); i += 2)
            declare(declarations, mappings.get(i), mappings.get(i + 1));
        mappings.clear();
        String name = name(declarations, uri, localName, qName, false);
        StringBuilder tag = new StringBuilder("<").append(name);
        for (int i = 0; i < atts.getLength(); i++) {
            tag.append(' ').append(name(declarations, atts.getURI(i), atts.getLocalName(i), atts.getQName(i), true)).append("=\"");
            escape(tag, atts.getValue(i), "&<\"\t\n\r").append('"');
        }
        write(tag.append(declarations));
        names.push(name);
        open = true;
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        boolean empty = open;
        open = false;
        write(empty ? "/>" : "</" + names.peek() + ">");
        names.pop();
        namespaces.popContext();
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        write(escape(new StringBuilder(), new String(ch, start, length), "&<>\r"));
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        characters(ch, start, length);
    }

    public void processingInstruction(String target, String data) throws SAXException {
        write("<?" + target + " " + data + "?>");
    }

    public void skippedEntity(String name) {
    }

    public void setDocumentLocator(Locator locator) {
    }

    /**
     * Returns the name to write for an element or attribute, adding to declarations what it
     * needs. Unprefixed attributes are in no namespace, so one in a namespace needs a prefix.
     */
    private String name(StringBuilder declarations, String uri, String localName, String qName, boolean attribute) {
        int colon = qName.indexOf(':');
        String prefix = colon < 0 ? "" : qName.substring(0, colon);
        boolean unprefixedAttribute = attribute && prefix.isEmpty();
        String bound = namespaces.getURI(prefix);
        if (unprefixedAttribute ? uri.isEmpty() : uri.equals(bound == null ? "" : bound))
            return qName;
        if (unprefixedAttribute || Collections.list(namespaces.getDeclaredPrefixes()).contains(prefix)) {
            prefix = namespaces.getPrefix(uri);
            if (prefix != null)
                return prefix + ":" + localName;
            do
                prefix = "ns" + ++generated;
            while (namespaces.getURI(prefix) != null);
        }
        declare(declarations, prefix, uri);
        return prefix.isEmpty() ? localName : prefix + ":" + localName;
    }

    private void declare(StringBuilder declarations, String prefix, String uri) {
        namespaces.declarePrefix(prefix, uri);
        declarations.append(prefix.isEmpty() ? " xmlns=\"" : " xmlns:" + prefix + "=\"");
        escape(declarations, uri, "&<\"\t\n\r").append('"');
    }

    /**
     * Appends s, writing the characters listed in special as references.
     */
    private static StringBuilder escape(StringBuilder b, String s, String special) {
        for (char c : s.toCharArray()) {
            if (special.indexOf(c) < 0)
                b.append(c);
            else
                b.append(c == '&' ? "&amp;" : c == '<' ? "&lt;" : "&#" + (int)c + ";");
        }
        return b;
    }

    /**
     * Writes s, closing first a start tag left open.
     */
    private void write(CharSequence s) throws SAXException {
        try {
            if (open)
                out.write('>');
            open = false;
            out.append(s);
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }
}
