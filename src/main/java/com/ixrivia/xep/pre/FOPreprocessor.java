/*
 * Rewrites a SAX stream of XSL-FO into a simpler XSL-FO stream before it reaches the next
 * ContentHandler. Unknown or unsupported elements are dropped, some elements are replaced by
 * equivalent wrapper, inline or bidi-override constructs, and others are rebuilt from content
 * collected until their end tag. Each startElement either forwards the element, replaces it, or
 * enters a capture mode: skipping a subtree, buffering leader text, serializing an embedded image
 * to base64, or recording a marker into a SAXStorage. Depth counters track each capture mode, and
 * the matching endElement calls unwind them. Each recorded marker is emitted once per retrieval of
 * its class counted so far, and every copy gets a numbered class name that matches one retrieval.
 * Character data is buffered and flushed as one chunk before the next structural event.
 */
package com.ixrivia.xep.pre;

import com.ixrivia.sax.InputSource;
import com.ixrivia.sax.SAXStorage;
import com.ixrivia.sax.Serializer;
import com.ixrivia.sax.XMLReaderFactory;
import com.ixrivia.util.Base32;
import com.ixrivia.util.Base64OutputStream;
import com.ixrivia.util.DefaultErrorHandler;
import com.ixrivia.util.ErrorHandler;
import com.ixrivia.util.Hashtable;
import com.ixrivia.xep.lib.InternalException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.Enumeration;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Works as a filter: an XMLReader feeds events in, and they go out through handler, which is
 * parent except while a marker is being recorded.
 */
public class FOPreprocessor implements ContentHandler {

    /**
     * Prepended to the class names of marker copies that proliferateMarker replays in ghost mode.
     */
    public static final String GHOST_MARKER_PREFIX = "[ghost]";
    /**
     * Builds the index tag placed before a marker class name; generateId(2) gives "[2]", so the
     * third retrieval of class "x" refers to "[2]x".
     */
    private static final String generateId(int i) {
        StringBuffer id = new StringBuffer();
        id.append("[");
        id.append(i);
        id.append("]");
        return id.toString();
    }

    /**
     * Final downstream handler; handler is reset to it once a marker recording ends, and
     * endDocument goes straight to it.
     */
    private final ContentHandler parent;
    /**
     * Current output target; it points at markerData while a marker is being recorded.
     */
    private ContentHandler handler = null;
    private final ErrorHandler errorHandler;
    /**
     * Depth inside a dropped subtree: set to 1 on the dropped element, raised by each nested start
     * and lowered by each end. A dropped element with one child goes 1, 2, 1, 0, and its own end
     * brings it back to 0.
     */
    private int skip = 0;
    /**
     * Counts every open element, dropped ones included; it is used only to discard character data
     * outside the root.
     */
    private int treeDepth = 0;
    private final StringBuffer pcdata = new StringBuffer();
    private int storeMarker = 0; // nesting depth inside the marker being stored; 0 when not storing
    /**
     * Holds the events of the marker being recorded, starting with the wrapper opened for it.
     */
    private SAXStorage markerData = null;
    /**
     * Maps a retrieve class name to the number of retrievals seen since the last end of a
     * descriptor-16 element; the count is also the index for the next retrieval.
     */
    private final Hashtable markerTable = new Hashtable();
    /**
     * Recorded marker content keyed by class name, replayed as ghost copies when elements 17 to 19
     * start.
     */
    private final Hashtable markerHistory = new Hashtable();
    private String markerClassName = null;
    /**
     * Depth inside an embedded image: 1 at the image element and one more per nested open element;
     * the image is encoded when it returns to 0.
     */
    private int storeImage = 0;
    /**
     * The image pipeline chains Serializer into Base64OutputStream into StringWriter, so once the
     * streams close the writer holds the base64 text of the serialized subtree.
     */
    private Serializer imageData = null;
    private StringWriter imageWriter = null;
    private Base64OutputStream imageFilter = null;
    private AttributesImpl imageAttributes = null;
    /**
     * Depth inside a leader; nested elements only change this count, and their text is collected
     * in leaderData.
     */
    private int storeLeader = 0;
    private StringBuffer leaderData = null;
    private AttributesImpl leaderAttributes = null;
    /**
     * True only right after the start of a descriptor-52 element; a descriptor-53 element is kept
     * only when it starts while this holds.
     */
    private boolean multiSwitch = false;
    /**
     * True while the last dispatched start was a descriptor 36, 37 or 38 element; if it still
     * holds at that element's end, no child element was started.
     */
    private boolean emptyRowGroup = false;
    /**
     * Same idea for descriptor 108: true at its end only if no child element started after it.
     */
    private boolean emptyPageIndex = false;
    /**
     * The ref-key of the latest descriptor-108 start, used at its end to build an index-item.
     */
    private String refKey = null;

    /**
     * Shared empty attribute list, only passed along and never changed here.
     */
    private static final Attributes emptyAttributes = new AttributesImpl();
    /**
     * Attributes of the bidi-override wrapper that forces left-to-right embedding around replaced
     * elements.
     */
    private static final Attributes ltrOverrideAttributes = new AttributesImpl();
    static {
        ((AttributesImpl)ltrOverrideAttributes).addAttribute("", "unicode-bidi", "unicode-bidi", "CDATA", "embed");
        ((AttributesImpl)ltrOverrideAttributes).addAttribute("", "direction", "direction", "CDATA", "ltr");
    }

    private static final short PREDEFINED_META_FIELD = 0;
    private static final short CUSTOM_META_FIELD = 1;
    /**
     * Meta field names, upper-cased, that pass through unchanged; any other name is treated as
     * custom.
     */
    private static final Hashtable metafields = new Hashtable();
    static {
        metafields.put("AUTHOR", new Short(PREDEFINED_META_FIELD));
        metafields.put("CREATOR", new Short(PREDEFINED_META_FIELD));
        metafields.put("PRODUCER", new Short(PREDEFINED_META_FIELD));
        metafields.put("PUBLISHER", new Short(PREDEFINED_META_FIELD));
        metafields.put("KEYWORDS", new Short(PREDEFINED_META_FIELD));
        metafields.put("SUBJECT", new Short(PREDEFINED_META_FIELD));
        metafields.put("TITLE", new Short(PREDEFINED_META_FIELD));
    }

    private static boolean initialized = false;

    /**
     * Loads the descriptor and attribute tables once; the flag and synchronized keep repeated or
     * concurrent calls from loading them again. main calls it before parsing.
     */
    public static synchronized void init() throws InternalException {
    	if (initialized) return;
        AttributeParser.init();
        Elem.init();
        initialized = true;
    }

    /**
     * The same handler is stored both as parent and as the current target; the error handler
     * receives warnings about dropped elements.
     */
    public FOPreprocessor(ContentHandler handler, ErrorHandler errorHandler) {
        this.parent = handler;
        this.handler = handler;
        this.errorHandler = errorHandler;
    }

    /**
     * Keeps the prefix of qName with a new local name: ("wrapper", "fo:marker") gives
     * "fo:wrapper", ("wrapper", "marker") gives "wrapper", and a null qName gives null.
     */
    private String makeQName(String localName, String qName) {
        if (qName == null)
            return null;
        int i = qName.indexOf(':');
        if (i == -1)
            return localName;
        else
            return qName.substring(0, i+1)+localName;
    }

    /**
     * Sends the buffered text as one characters call to the current handler and empties the
     * buffer; it does nothing when the buffer is empty.
     */
    private void flushText() throws SAXException {
        int size = pcdata.length();
        if (size > 0) {
            char[] buf = new char[size];
            pcdata.getChars(0, size, buf, 0);
            handler.characters(buf, 0, size);
            pcdata.setLength(0);
        }
    }

    public void startElement(String namespace, String localName, String qName, Attributes attributes) throws SAXException {
        // Counted before any early return so that every endElement decrement is matched.
        treeDepth++;

        if (skip>0) {
            skip++;
            return;
        }
        // Element children of a leader are counted but not forwarded.
        if (storeLeader > 0) {
            storeLeader++;
            return;
        }
        // Inside an image every element goes unchanged to the serializer.
        if (storeImage > 0) {
            storeImage++;
            imageData.startElement(namespace, localName, qName, attributes);
            return;               
        }

        // Pending text must go to the current handler before this element can switch handler, for
        // example when a marker recording starts.
        flushText();

        // Elements without a namespace are dropped together with their content.
        if (namespace == null || namespace.length() == 0) {
            errorHandler.warning("Invalid element in anonymous namespace: '" + localName + "'; element skipped");
            skip = 1;
            return;
        }

        Elem.Descriptor desc = Elem.getDescriptor(localName);

        // An unknown local name, or one registered under another namespace, is dropped; only the
        // two namespaces tested below produce a warning.
        if (desc == null || !namespace.equals(desc.nsuri)) {
            if ("http://www.w3.org/1999/XSL/Format"
                    .equals(namespace)) {
                errorHandler.warning("Unknown XSL-FO element: '"+localName+"'; element skipped");
            }
            else if ("http://www.ixrivia.com/XSL/Extensions"
                    .equals(namespace)) {
                errorHandler.warning("Invalid RenderX extension element: '"+localName+"'; element skipped");
            }
            skip = 1;
            return;
        }

        switch (desc.id) {
            // A marker nested inside a recording, or one without a class name, is dropped.
            // Otherwise recording starts: handler becomes a new SAXStorage, and the first stored
            // event is a wrapper carrying the marker's attributes.
            case 50 :
                if (storeMarker > 0) // some kind of error here; ignore
                    skip = 1;
                else {
                    markerClassName = attributes.getValue("marker-class-name");
                    if (markerClassName == null) {
                        // some kind of error; ignore
                        skip = 1;
                    }
                    else {
                        storeMarker = 1;
                        markerData = new SAXStorage();
                        handler = markerData;
                        handler.startElement("http://www.w3.org/1999/XSL/Format", "wrapper", makeQName("wrapper", qName), attributes);
                    }
                }
                break;
            // Replaced by a wrapper, which the descriptor-52 branch of endElement closes.
            case 52 :
                handler.startElement("http://www.w3.org/1999/XSL/Format", "wrapper", makeQName("wrapper", qName), attributes);
                break;
            // Kept as a wrapper only when it directly follows the start of a descriptor-52
            // element. After 52, a first 53 child is kept; that start clears multiSwitch, so a
            // second 53 sibling is dropped.
            case 53 :
                if (!multiSwitch)
                    skip = 1;
                else
                    handler.startElement("http://www.w3.org/1999/XSL/Format", "wrapper", makeQName("wrapper", qName), attributes);
                break;
            case 54 :
                handler.startElement("http://www.w3.org/1999/XSL/Format", "wrapper", makeQName("wrapper", qName), attributes);
                break;
            // Dropped together with its content.
            case 55 :
                skip = 1;
                break;
            // A retrieval gets a per-class numbered name and becomes an empty element. The first
            // retrieval of "x" stores 1 and is renamed "[0]x"; the second stores 2 and is renamed
            // "[1]x". A marker of class "x" recorded later is then emitted twice, as "[0]x" and
            // "[1]x".
            case 51 :
                {
                    String cn = attributes.getValue("retrieve-class-name");
                    if (cn == null)
                        skip = 1; // some kind of error; ignore
                    else {
                        Integer retrievals = (Integer)markerTable.get(cn);
                        if (retrievals == null) retrievals = new Integer(0);
                        markerTable.put(cn, new Integer(retrievals.intValue()+1));
                        String id = generateId(retrievals.intValue())+cn;
                        AttributesImpl atts = new AttributesImpl(attributes);
                        // Overwrites the retrieve-class-name value at the same index, so all other
                        // attributes stay as they were.
                        atts.setValue(attributes.getIndex("retrieve-class-name"), id);
                        handler.startElement("http://www.w3.org/1999/XSL/Format", localName, qName, atts);
                        handler.endElement("http://www.w3.org/1999/XSL/Format", localName, qName);
                        skip = 1;
                    }
                }
                break;
            // These elements are forwarded as empty elements, and anything inside them is dropped.
            case 6 :
            case 7 :
            case 9 :
            case 11 :
            case 12 :
            case 13 :
            case 14 :
            case 15 :
            case 24 :
            case 25 :
            case 35 :
            case 107 :
            case 109 :
            case 110 :
            case 111 :
            case 112 :
            case 122 :
                handler.startElement("http://www.w3.org/1999/XSL/Format", localName, qName, attributes);
                handler.endElement("http://www.w3.org/1999/XSL/Format", localName, qName);
                skip = 1;
                break;
            // Opens the element plus an inner block that the matching endElement branch closes.
            // Markers already recorded are replayed into that block as ghost copies.
            case 17 :
            case 18 :
            case 19 :
                handler.startElement("http://www.w3.org/1999/XSL/Format", localName, qName, attributes);
                handler.startElement("http://www.w3.org/1999/XSL/Format", "block", makeQName("block", qName), emptyAttributes);
                {
                    // replay every marker stored so far as ghost copies
                    Enumeration classNames = markerHistory.keys();
                    while (classNames.hasMoreElements()) {
                        String className = (String)classNames.nextElement();
                        SAXStorage storage = (SAXStorage)markerHistory.get(className);
                        // proliferateMarker writes nothing for a class that has no retrievals
                        // counted in markerTable.
                        proliferateMarker(className, makeQName("marker", qName), storage, true);
                    }
                }
                break;
            // A meta field without a name is dropped. Otherwise it is emitted as an empty element
            // carrying only name and value.
            case 105 :
                {
                    String prefix = "";
                    String fieldName = attributes.getValue("name");
                    if (fieldName == null) {
                        skip = 1; // some kind of error; ignore
                        break;
                    }
                    // The lookup ignores case, but the emitted name keeps its original case.
                    // "Title" passes as "Title", while "Revision" becomes "__custom_field__"
                    // followed by the Base32 form of its bytes in the platform default charset.
                    short fieldNameType =
                        metafields.containsKey(fieldName.toUpperCase()) ? ((Short)metafields.get(fieldName.toUpperCase())).shortValue() : CUSTOM_META_FIELD; 
                    switch (fieldNameType) {
                        case PREDEFINED_META_FIELD :
                            break;
                        case CUSTOM_META_FIELD :
                            prefix = "__custom_field__";
                            fieldName = Base32.encode(fieldName.getBytes());
                            break;
                        default :
                            throw new InternalException("Internal error: undefined type of meta-info field: "+fieldName);
                    }
                    AttributesImpl customAttributes = new AttributesImpl();
                    customAttributes.addAttribute("", "name", "name", "CDATA", prefix + fieldName);
                    customAttributes.addAttribute("", "value", "value", "CDATA", attributes.getValue("value"));
                    handler.startElement("http://www.w3.org/1999/XSL/Format", localName, qName, customAttributes);
                    handler.endElement("http://www.w3.org/1999/XSL/Format", localName, qName);
                    skip = 1;
                }
                break;
            // Starts leader capture; the leader is written at its end, once its text is known.
            case 29 :
                leaderData = new StringBuffer();
                leaderAttributes = new AttributesImpl(attributes);
                storeLeader = 1;
                break;
            // Only a character attribute of exactly one char is accepted. It is emitted as the
            // text of an inline that gets all original attributes, and the element's own content
            // is dropped.
            case 23 :
                {
                    String charString = attributes.getValue("character");
                    if (charString == null || charString.length() != 1)
                        skip = 1;
                    else { // emit the single character wrapped in an inline
                        handler.startElement("http://www.w3.org/1999/XSL/Format", "inline", makeQName("inline", qName), attributes);
                        handler.characters(charString.toCharArray(), 0, charString.length());
                        handler.endElement("http://www.w3.org/1999/XSL/Format", "inline", makeQName("inline", qName));
                        skip = 1;
                    }
                }
                break;
            // Replaced by an empty element inside an inline, which holds the original attributes,
            // inside a left-to-right bidi-override.
            case 30 :
                handler.startElement("http://www.w3.org/1999/XSL/Format", "bidi-override", makeQName("bidi-override", qName), ltrOverrideAttributes);
                handler.startElement("http://www.w3.org/1999/XSL/Format", "inline", makeQName("inline", qName), attributes);
                handler.startElement("http://www.w3.org/1999/XSL/Format", localName, qName, emptyAttributes);
                handler.endElement("http://www.w3.org/1999/XSL/Format", localName, qName);
                handler.endElement("http://www.w3.org/1999/XSL/Format", "inline", makeQName("inline", qName));
                handler.endElement("http://www.w3.org/1999/XSL/Format", "bidi-override", makeQName("bidi-override", qName));
                skip = 1;
                break;
            // Same wrapping as descriptor 30, except that the inner element keeps only ref-id, if
            // one is present.
            case 31 :
            case 201 :
                handler.startElement("http://www.w3.org/1999/XSL/Format", "bidi-override", makeQName("bidi-override", qName), ltrOverrideAttributes);
                handler.startElement("http://www.w3.org/1999/XSL/Format", "inline", makeQName("inline", qName), attributes);
                {
                    String refId = attributes.getValue("ref-id");
                    if (refId == null)
                        handler.startElement("http://www.w3.org/1999/XSL/Format", localName, qName, emptyAttributes);
                    else {
                        AttributesImpl refAttributes = new AttributesImpl();
                        refAttributes.addAttribute("", "ref-id", "ref-id", "CDATA", refId);
                        handler.startElement("http://www.w3.org/1999/XSL/Format", localName, qName, refAttributes);
                    }
                    handler.endElement("http://www.w3.org/1999/XSL/Format", localName, qName);
                }
                handler.endElement("http://www.w3.org/1999/XSL/Format", "inline", makeQName("inline", qName));
                handler.endElement("http://www.w3.org/1999/XSL/Format", "bidi-override", makeQName("bidi-override", qName));
                skip = 1;
                break;
            // Starts image capture. The image element itself is not serialized; only its
            // descendants are written between startDocument and endDocument.
            case 26 :
                imageWriter = new StringWriter(); 
                imageFilter = new Base64OutputStream(imageWriter);
                try {
                    imageData = new Serializer(imageFilter);
                } catch (IOException e) {
                    throw new InternalException("Internal error: cannot create a serializer for an embedded image: "+e.toString());
                }
                imageAttributes = new AttributesImpl(attributes);
                storeImage= 1;
                imageData.startDocument();
                break;
            // Opens an inline with the original attributes around the element, which gets no
            // attributes; both are closed at the end, where refKey may add an index-item.
            case 108 :
                handler.startElement("http://www.w3.org/1999/XSL/Format", "inline", makeQName("inline", qName), attributes);
                handler.startElement("http://www.w3.org/1999/XSL/Format", localName, qName, emptyAttributes);
                refKey = attributes.getValue("ref-key");
                break;
            // Any other known element passes through unchanged.
            default :
                handler.startElement("http://www.w3.org/1999/XSL/Format", localName, qName, attributes);
                break;
        }

        // Recomputed after every start that reaches the dispatch, even one dropped by it, so any
        // child start clears these flags.
        multiSwitch = desc.id == 52;
        
        emptyRowGroup = desc.id == 38
                || desc.id == 36
                || desc.id == 37;

        emptyPageIndex = desc.id == 108;
        
        // Only elements forwarded normally add depth to a marker. Ends of dropped, leader and
        // image elements are consumed by their own counters before endElement reaches the marker
        // step, so counting them here would unbalance it.
        if (storeMarker > 0 && desc.id != 50 && skip == 0 && storeLeader == 0 && storeImage == 0) {
            storeMarker++;
        }
    }

    public void endElement(String namespace, String localName, String qName) throws SAXException {

        treeDepth--;

        // Ends inside a dropped subtree, and the dropped element's own end, are consumed here.
        if (skip>0) {
            skip--;
            return;
        }
        // When the leader's own end arrives, the depth reaches 0, so localName and qName here name
        // the leader itself.
        if (storeLeader > 0) {
            storeLeader--;
            if (storeLeader == 0) {
                String leaderString = leaderData.toString();
                // With leader-pattern "use-content", the collected text is passed as a leader-dot
                // attribute; the leader is always emitted as an empty element.
                if ("use-content".equals(leaderAttributes.getValue("leader-pattern"))) {
                    if (leaderString == null) leaderString = ""; 
                    leaderAttributes.addAttribute("", "leader-dot", "leader-dot", "CDATA", leaderString);
                }
                handler.startElement("http://www.w3.org/1999/XSL/Format", localName, qName, leaderAttributes);
                handler.endElement("http://www.w3.org/1999/XSL/Format", localName, qName);
                leaderData = null;
                leaderAttributes = null;
            }
            return;
        }

        // At depth 0 the serializer's document is closed and both streams are closed so that the
        // base64 text is complete before the writer is read.
        if (storeImage> 0) {
            storeImage--;
            if (storeImage == 0) {
                imageData.endDocument();
                try {
                    imageFilter.close();
                    imageWriter.close();
                } catch (IOException e) {
                    throw new InternalException(e.toString());
                }
                // The serialized subtree becomes an SVG data URI in the src attribute of an
                // external-graphic that replaces the image element.
                imageAttributes.addAttribute("", "src", "src", "CDATA", "data:image/svg+xml;base64," + imageWriter.toString());
                handler.startElement("http://www.w3.org/1999/XSL/Format", "external-graphic", makeQName("external-graphic", qName), imageAttributes);
                handler.endElement("http://www.w3.org/1999/XSL/Format", "external-graphic", makeQName("external-graphic", qName));

                imageData = null;
                imageFilter = null;
                imageWriter = null; 
            }
            else
                imageData.endElement(namespace, localName, qName);
            return;
        }

        // Text from the element that is closing goes out before its end tag, into the marker
        // storage if a recording is in progress.
        flushText();

        // storeMarker reaches 0 only at the marker's own end. The wrapper is closed inside the
        // storage, output returns to parent, the content is kept for ghost replay, and one copy is
        // emitted per retrieval counted so far. The marker end tag itself is not forwarded.
        if (storeMarker > 0) {
            storeMarker--;
            if (storeMarker == 0) {
                handler.endElement("http://www.w3.org/1999/XSL/Format", "wrapper", makeQName("wrapper", qName));
                handler = parent;
                markerHistory.put(markerClassName, markerData);
                proliferateMarker(markerClassName, qName, markerData, false);
                markerData = null;
                markerClassName = null;
                return;
            }
        }

        // Unknown starts were dropped, so their ends were consumed by skip; an unknown end
        // reaching this point means the start and end events do not match.
        Elem.Descriptor desc = Elem.getDescriptor(localName);
        if (desc == null)
            throw new InternalException("Nesting violation in preprocessor: "+"encountered closing tag for element '"+localName+"', namespace '"+namespace+"'");
    
        switch (desc.id) {
            // Retrieval counts are reset here, so numbering starts again at [0] after each such
            // element.
            case 16 :
                markerTable.clear();
                handler.endElement("http://www.w3.org/1999/XSL/Format", localName, qName);
                break;
            // These ends close the wrapper that replaced the element at its start.
            case 50 :
            case 52 :
            case 53 :
            case 54 :
                handler.endElement("http://www.w3.org/1999/XSL/Format", "wrapper", makeQName("wrapper", qName));
                break;
            case 108 :
                // If no child element started, an empty index-item carrying the stored ref-key is
                // added before the element and its inline are closed.
                if (emptyPageIndex && refKey != null) { // create an empty tag <index-item ref-key="..." />
                    AttributesImpl refAttributes = new AttributesImpl();
                    refAttributes.addAttribute("", "ref-key", "ref-key", "CDATA", refKey);
                    handler.startElement("http://www.w3.org/1999/XSL/Format", "index-item", makeQName("index-item", qName), refAttributes);
                    handler.endElement("http://www.w3.org/1999/XSL/Format", "index-item", makeQName("index-item", qName));
                }
                handler.endElement("http://www.w3.org/1999/XSL/Format", localName, qName);
                handler.endElement("http://www.w3.org/1999/XSL/Format", "inline", makeQName("inline", qName));
                break;
            case 36 :
            case 37 :
            case 38 :
                // A row group with no child elements gets one row holding one cell holding an
                // empty block.
                if (emptyRowGroup) {
                    handler.startElement("http://www.w3.org/1999/XSL/Format", "table-row", makeQName("table-row", qName), emptyAttributes);
                    handler.startElement("http://www.w3.org/1999/XSL/Format", "table-cell", makeQName("table-cell", qName), emptyAttributes);
                    handler.startElement("http://www.w3.org/1999/XSL/Format", "block", makeQName("block", qName), emptyAttributes);
                    handler.endElement("http://www.w3.org/1999/XSL/Format", "block", makeQName("block", qName));
                    handler.endElement("http://www.w3.org/1999/XSL/Format", "table-cell", makeQName("table-cell", qName));
                    handler.endElement("http://www.w3.org/1999/XSL/Format", "table-row", makeQName("table-row", qName));
                    emptyRowGroup = false;
                }
                handler.endElement("http://www.w3.org/1999/XSL/Format", localName, qName);
                break;
            // The inner block opened at the start is closed first.
            case 17 :
            case 18 :
            case 19 :
                handler.endElement("http://www.w3.org/1999/XSL/Format", "block", makeQName("block", qName));
                handler.endElement("http://www.w3.org/1999/XSL/Format", localName, qName);
                break;
            default :
                handler.endElement("http://www.w3.org/1999/XSL/Format", localName, qName);
                break;
        }
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        if (skip>0)
            return;
        // Text before the root element or after it ends is discarded.
        if (treeDepth == 0)
            return;
        if (storeLeader > 0) {
            leaderData.append(ch, start, length);
            return;
        }
        if (storeImage > 0) {
            imageData.characters(ch, start, length);
            return;            
        }
        // Normal text is only buffered here; flushText forwards it at the next start, end,
        // processing instruction, whitespace, entity or prefix mapping event.
        pcdata.append(ch, start, length);
    }

    /**
     * The buffer is cleared so that nothing left over from an earlier parse is emitted.
     */
    public void startDocument() throws SAXException {
        handler.startDocument();
        pcdata.setLength(0);
    }

    /**
     * Sent to parent rather than handler, so the end of the document bypasses marker storage.
     */
    public void endDocument() throws SAXException {
        parent.endDocument();
    }

    public void processingInstruction(String target, String data) throws SAXException {

        if (skip>0)
            return;
        if (storeImage > 0) {
            imageData.processingInstruction(target, data);
            return;            
        }
        // Processing instructions inside a leader are dropped.
        if (storeLeader > 0)
            return;
        flushText();
        handler.processingInstruction(target, data);
    }

    /**
     * Unlike characters, this method does not check treeDepth; inside a leader the whitespace is
     * added to the leader text.
     */
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        if (skip>0)
            return;
        if (storeLeader > 0) {
            leaderData.append(ch, start, length);
            return;
        }
        if (storeImage > 0) {
            imageData.ignorableWhitespace(ch, start, length);
            return;
        }
        flushText();
        handler.ignorableWhitespace(ch, start, length);
    }

    public void skippedEntity(String name) throws SAXException {
        if (skip>0)
            return;
        if (storeImage > 0) {
            imageData.skippedEntity(name);
            return;            
        }
        if (storeLeader > 0)
            return;
        flushText();
        handler.skippedEntity(name);
    }

    /**
     * Given to whatever handler is current at that moment, normally parent, since parsing has not
     * started yet.
     */
    public void setDocumentLocator(Locator locator) {
        handler.setDocumentLocator(locator);
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        if (skip>0)
            return;
        if (storeImage > 0) {
            imageData.startPrefixMapping(prefix, uri);
            return;
        }
        if (storeLeader > 0)
            return;
        // The extension namespace URI is declared as the XSL-FO URI, so prefixes bound to it
        // resolve to standard XSL-FO.
        flushText();
        // Load XSL-FO documents using the RenderX namespace URL as if they were standard XSL-FO documents
        if ("http://www.ixrivia.com/XSL/Extensions"
                .equals(uri))
            uri = "http://www.w3.org/1999/XSL/Format";
        handler.startPrefixMapping(prefix, uri);
    }

    public void endPrefixMapping(String prefix) throws SAXException {
        if (skip>0)
            return;
        if (storeImage > 0) {
            imageData.endPrefixMapping(prefix);
            return;            
        }
        if (storeLeader > 0)
            return;
        flushText();
        handler.endPrefixMapping(prefix);
    }

    /**
     * Emits one marker per counted retrieval of the class, each replaying the stored content to
     * the current handler. With 2 retrievals of "x", a normal call emits classes "[0]x" and
     * "[1]x", and a ghost call emits "[ghost][0]x" and "[ghost][1]x".
     */
    private void proliferateMarker(String className, String qName, SAXStorage storage, boolean ghost) throws SAXException {
        Integer retrievals = (Integer)markerTable.get(className);
        if (retrievals == null)
            return;
        int i = retrievals.intValue();
        // The storage replays into the current handler, which is markerData when a ghost replay
        // runs inside a marker recording.
        storage.setContentHandler(handler);
        String prefix = ghost ? GHOST_MARKER_PREFIX : "";
        for (int j = 0; j < i; j++) {
            AttributesImpl atts = new AttributesImpl();
            atts.addAttribute("", "marker-class-name", "marker-class-name", "CDATA", prefix + generateId(j) + className);
            handler.startElement("http://www.w3.org/1999/XSL/Format", "marker", qName, atts);
            storage.play();
            handler.endElement("http://www.w3.org/1999/XSL/Format", "marker", qName);
        }
    }

    /**
     * Command-line entry point: it preprocesses the first argument's file and writes the result to
     * the second argument's file, or to standard output when no second argument is given.
     */
    public static void main(String[] args) {

        OutputStream out = System.out;

        if (args.length < 1) {
            System.err.println("call: java com.ixrivia.xep.pre.FOPreprocessor source_xml [target_xml]\n");
            System.exit(1);
        }
        try {
            init();
            if ( args.length > 1 ) {
                out = new FileOutputStream(args[1]);
            }
            XMLReader reader = XMLReaderFactory.createXMLReader();
            FOPreprocessor handler = new FOPreprocessor(new Serializer(out), new DefaultErrorHandler());
            reader.setContentHandler(handler);
            reader.parse(new InputSource(new FileInputStream(args[0])));
        }
        catch (Exception ex) {
            System.out.println(ex.toString());
            ex.printStackTrace();
        }
    }
}
