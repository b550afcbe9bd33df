/*
 * Receives SAX events for XSL-FO elements, computes each element's properties and passes element
 * ids with their lists to an ElementHandler. A stack of Frame objects, linked through up, holds
 * the open elements and the values their children inherit. startElement pushes a frame once the
 * handler has accepted the element, and endElement pops it before telling the handler. Character
 * data is buffered and flushed before the next start tag, end tag or processing instruction, so
 * text keeps its place among the elements. Bad property values are logged and skipped; handler
 * refusals are logged and rethrown.
 */
package com.ixrivia.xep.pre;

import com.ixrivia.util.Hashtable;
import com.ixrivia.xep.lib.Session;

import java.util.Arrays;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * The attribute compiler: turns the preprocessed XSL-FO events into element ids with their
 * computed property lists, and character data into element 0 where text is allowed.
 */
class Compiler implements ContentHandler {
    private static final String EXT = "http://www.ixrivia.com/XSL/Extensions", XML = "http://www.w3.org/XML/1998/namespace";

    /** An open element. */
    private static class Frame {
        final Frame up;
        final String name;
        final Elem.Descriptor desc;
        final AttList atl, listBlock;
        /** The values the children inherit. */
        final Hashtable inherit = new Hashtable();

        Frame(Frame up, String name, Elem.Descriptor desc, AttList atl) {
            this.up = up;
            this.name = name;
            this.desc = desc;
            this.atl = atl;
            // A list-block (id 41) keeps its own list here, any other element takes its parent's,
            // and the root sentinel has none.
            this.listBlock = desc != null && desc.id == 41 ? atl : up != null ? up.listBlock : null;
            // Only inherited properties with a non-null value are copied, so a child starts from
            // these and not from the parent's whole list.
            for (Attn a : atl.keySet())
                if (a.inherited && atl.get(a) != null) inherit.put(a, atl.get(a));
        }
    }

    private final ElementHandler handler;
    private final Session session;
    private Locator locator = null;
    /**
     * Sentinel for the outside of the document: it has no name or descriptor and an empty list, so
     * the first element inherits nothing and where() stops its path here.
     */
    private Frame top = new Frame(null, null, null, new AttList());
    /**
     * SAX may split character data over several characters calls; the pieces gather here until the
     * next flush.
     */
    private final StringBuilder text = new StringBuilder();

    Compiler(ElementHandler handler, Session session) {
        this.handler = handler;
        this.session = session;
    }

    /** Where a message is about: the position if known, else the path of open elements, and the element. */
    private String where(String name, Frame f) {
        String path = "";
        // Runs only without a locator. It walks up from f, prepending each name, so the outermost
        // element comes first, e.g. fo:root/fo:page-sequence/fo:flow/ for a block inside that
        // flow; the sentinel adds nothing.
        for (; locator == null && f != null && f.up != null; f = f.up) path = "fo:" + f.name + "/" + path;
        String systemId = session.systemId;
        return (locator != null ? systemId + ":" + locator.getLineNumber() + ":" + locator.getColumnNumber() : systemId)
                + ": " + path + "fo:" + name;
    }

    /**
     * Logs the message with its location and returns the same exception, so callers can write
     * throw report(...).
     */
    private CompilerException report(CompilerException e, String name, Frame f) {
        session.error(where(name, f) + ": " + e.getMessage());
        return e;
    }

    public void startElement(String ns, String localName, String qName, Attributes atts) throws SAXException {
        // Text before this start tag belongs to the parent, which top still is.
        flush();
        Elem.Descriptor d = Elem.getDescriptor(localName);
        // A marker's content inherits from the retrieve-marker, not from here: the layout fills that in.
        ParserContext ctx = new ParserContext(session, top.atl, d.id == 50 ? new Hashtable() : (Hashtable) top.inherit.clone(), top.listBlock);
        // Less specific properties first, so more specific ones override them; writing-mode and the
        // font size before everything that depends on them.
        Integer[] order = new Integer[atts.getLength()];
        Attn[] attn = new Attn[order.length];
        // Only attributes with no namespace, the extension namespace or the xml namespace are
        // looked up, xml ones as xml:name; any other keeps a null entry and is skipped without a
        // warning.
        for (int i = 0; i < order.length; i++) {
            String uri = atts.getURI(i);
            order[i] = i;
            if (uri.isEmpty() || uri.equals(EXT) || uri.equals(XML)) {
                attn[i] = Attn.byName(uri.equals(XML) ? "xml:" + atts.getLocalName(i) : atts.getLocalName(i));
                if (attn[i] == null)
                    session.warning(where(localName, top) + ": unknown property " + atts.getQName(i) + " ignored");
            }
        }
        // Descending rank puts writing-mode first, then font, then font-size, then the rest by
        // falling index; unknown ones rank -1 and come last. Sorting an Integer array is stable,
        // so equal ranks keep attribute order.
        Arrays.sort(order, (x, y) -> rank(attn[y]) - rank(attn[x]));
        for (int i : order) {
            if (attn[i] == null) continue;
            // A bad value is reported and skipped, so the element keeps the rest of its
            // properties.
            try {
                attn[i].process(atts.getValue(i), ctx);
            } catch (ParserException | RuntimeException e) {
                session.error(where(localName, top) + " " + atts.getQName(i) + "=\"" + atts.getValue(i) + "\": "
                        + (e instanceof ParserException ? e.getMessage() : "invalid value"));
            }
        }
        // A ParserException from here is not caught, so it ends the parse instead of being logged.
        AttList atl = ctx.finish();
        try {
            handler.startElement(d.id, atl);
        } catch (CompilerException e) {
            throw report(e, localName, top);
        }
        // Pushed only after the handler accepted the element; if the handler throws, no frame is
        // pushed.
        top = new Frame(top, localName, d, atl);
    }

    private static int rank(Attn a) {
        // Ranks are 1048576 for writing-mode, 524288 for font and 262144 for font-size, above any
        // index the other properties carry.
        return a == null ? -1 : a == Attn.$writing_mode ? 1 << 20 : a == Attn.$font ? 1 << 19 : a == Attn.$font_size ? 1 << 18 : a.index;
    }

    public void endElement(String ns, String localName, String qName) throws SAXException {
        flush();
        Frame f = top;
        // Popped before the handler call, so a report builds its path from the parent while naming
        // the closed element.
        top = f.up;
        try {
            handler.endElement(f.desc.id);
        } catch (CompilerException e) {
            throw report(e, f.name, top);
        }
    }

    /** Hands the gathered text on where the element takes text; elsewhere only whitespace may be dropped silently. */
    private void flush() throws SAXException {
        if (text.length() == 0) return;
        String s = text.toString();
        text.setLength(0);
        // The sentinel has no descriptor, so text outside every element is never delivered.
        if (top.desc != null && top.desc.text) {
            AttList atl = new AttList();
            atl.put(Attn.$TEXT, new Attr.Word(s));
            try {
                // Element 0 is opened and closed at once, carrying the text as its $TEXT word.
                handler.startElement((short) 0, atl);
                handler.endElement((short) 0);
            } catch (CompilerException e) {
                throw report(e, top.name, top.up);
            }
        } else if (!s.trim().isEmpty())
            session.warning(where(top.name, top.up) + ": text not allowed here, dropped: \"" + s.trim() + "\"");
    }

    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    public void processingInstruction(String target, String data) throws SAXException {
        // Flushed first so the text before the instruction reaches the handler ahead of it.
        flush();
        // Processing instructions are dropped unless the handler is also a PIHandler.
        if (handler instanceof PIHandler) {
            try {
                ((PIHandler) handler).processingInstruction(target, data);
            } catch (CompilerException e) {
                throw report(e, top.name, top.up);
            }
        }
    }

    public void setDocumentLocator(Locator locator) {
        this.locator = locator;
    }

    /**
     * Ignorable whitespace is not buffered, so it never reaches flush.
     */
    public void ignorableWhitespace(char[] ch, int start, int length) {}
    public void startDocument() {}
    public void endDocument() {}
    public void startPrefixMapping(String prefix, String uri) {}
    public void endPrefixMapping(String prefix) {}
    public void skippedEntity(String name) {}
}
