package com.ixrivia.sax;

import java.util.ArrayList;
import java.util.Arrays;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Records the events it receives as a ContentHandler and replays them, any number of times, to
 * the handler set with setContentHandler. As an XMLReader, parse ignores its source and replays
 * the record; with namespace-prefixes on, elements then carry xmlns attributes for their prefix
 * mappings, as SAX1 adapters need. The locator is not recorded: it is stale on replay.
 */
public class SAXStorage implements ContentHandler, XMLReader {
    private static final String NAMESPACE_PREFIXES = "http://xml.org/sax/features/namespace-prefixes";

    private interface Event {
        void send(ContentHandler handler) throws SAXException;
    }

    private final ArrayList<Event> events = new ArrayList<Event>();
    private ContentHandler handler = null;
    private boolean prefixes = false;

    public SAXStorage() {
    }

    /**
     * Sends every recorded event to the content handler.
     */
    public void play() throws SAXException {
        play(handler);
    }

    private void play(ContentHandler target) throws SAXException {
        for (Event e : events)
            e.send(target);
    }

    // ContentHandler: recording

    public void setDocumentLocator(Locator locator) {
    }

    public void startDocument() {
        events.add(h -> h.startDocument());
    }

    public void endDocument() {
        events.add(h -> h.endDocument());
    }

    public void startPrefixMapping(String prefix, String uri) {
        events.add(h -> h.startPrefixMapping(prefix, uri));
    }

    public void endPrefixMapping(String prefix) {
        events.add(h -> h.endPrefixMapping(prefix));
    }

    public void startElement(String uri, String localName, String qName, Attributes atts) {
        Attributes copy = new AttributesImpl(atts);
        events.add(h -> h.startElement(uri, localName, qName, copy));
    }

    public void endElement(String uri, String localName, String qName) {
        events.add(h -> h.endElement(uri, localName, qName));
    }

    public void characters(char[] ch, int start, int length) {
        char[] copy = Arrays.copyOfRange(ch, start, start + length);
        events.add(h -> h.characters(copy, 0, copy.length));
    }

    public void ignorableWhitespace(char[] ch, int start, int length) {
        char[] copy = Arrays.copyOfRange(ch, start, start + length);
        events.add(h -> h.ignorableWhitespace(copy, 0, copy.length));
    }

    public void processingInstruction(String target, String data) {
        events.add(h -> h.processingInstruction(target, data));
    }

    public void skippedEntity(String name) {
        events.add(h -> h.skippedEntity(name));
    }

    // XMLReader: replaying

    public void parse(InputSource input) throws SAXException {
        play(prefixes ? new XmlnsFilter(handler) : handler);
    }

    public void parse(String systemId) throws SAXException {
        parse((InputSource)null);
    }

    /**
     * Only namespace-prefixes is recognized; namespace URIs are always reported.
     */
    public boolean getFeature(String name) throws SAXNotRecognizedException {
        if (!NAMESPACE_PREFIXES.equals(name))
            throw new SAXNotRecognizedException(name);
        return prefixes;
    }

    public void setFeature(String name, boolean value) throws SAXNotRecognizedException {
        if (!NAMESPACE_PREFIXES.equals(name))
            throw new SAXNotRecognizedException(name);
        prefixes = value;
    }

    public Object getProperty(String name) throws SAXNotRecognizedException {
        throw new SAXNotRecognizedException(name);
    }

    public void setProperty(String name, Object value) throws SAXNotRecognizedException {
        throw new SAXNotRecognizedException(name);
    }

    public void setContentHandler(ContentHandler handler) {
        this.handler = handler;
    }

    public ContentHandler getContentHandler() {
        return handler;
    }

    // Replay reads nothing: entities, DTD events and errors do not arise.

    public void setEntityResolver(EntityResolver resolver) {
    }

    public EntityResolver getEntityResolver() {
        return null;
    }

    public void setDTDHandler(DTDHandler handler) {
    }

    public DTDHandler getDTDHandler() {
        return null;
    }

    public void setErrorHandler(ErrorHandler handler) {
    }

    public ErrorHandler getErrorHandler() {
        return null;
    }
}
