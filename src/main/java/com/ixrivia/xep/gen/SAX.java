/*
 * Builds the whole XEPOUT event stream in one traverse call on the handler given to
 * setContentHandler, which must be set first. The font and color fields remember the last font and
 * colour emitted, so a mark only emits them when they change. The open list is always a root-first
 * prefix of the current mark's element ancestry: open extends or trims it, and close trims it at
 * page ends and after each mark's children.
 */
package com.ixrivia.xep.gen;

import com.ixrivia.util.List;
import com.ixrivia.xep.cmp.FO;
import com.ixrivia.xep.cmp.Item;
import com.ixrivia.xep.fmt.Font;
import com.ixrivia.xep.fmt.Mark;
import com.ixrivia.xep.fmt.Page;
import com.ixrivia.xep.lib.Session;
import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.Elem;
import com.ixrivia.xep.pre.PI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Emits the laid-out document as XEPOUT events: the FO's top-level processing instructions, the
 * document with its information and script, the pages with their marks, then the bookmarks. The
 * marks that draw an element's content go inside structure elements, one for it and each of its
 * ancestors up to the root (name, path such as /root[1]/page-sequence[1]/flow[1]/block[2],
 * and language where given), opened again on each page the element is drawn on.
 */
public class SAX {
    private final List pages;
    private final FO fo;
    private ContentHandler h;
    /** The font and colour in force on the page (null: none yet). */
    private Font font;
    private String color;
    /** The elements whose structure elements are open, outermost first. */
    private final ArrayList<Item.Block> open = new ArrayList<Item.Block>();

    public SAX(List pages, FO fo, Session session) {
        this.pages = pages;
        this.fo = fo;
    }

    public void setContentHandler(ContentHandler h) {
        this.h = h;
    }

    /**
     * Events go out in a fixed order: processing instructions before the document element, so a
     * generator such as H4PDF has taken their options before it handles the document element.
     */
    public void traverse() throws SAXException {
        h.startDocument();
        for (Enumeration e = fo.pilist.elements(); e.hasMoreElements(); ) {
            PI pi = (PI) e.nextElement();
            h.processingInstruction(pi.target, pi.data);
        }
        h.startPrefixMapping("xep", H4base.XEPNS);
        String[] n = {"initial-destination", "language", "js-open", "js-willclose", "js-willsave", "js-didsave",
            "js-willprint", "js-didprint"};
        Attr[] v = {fo.initial_destination, fo.language, fo.js_open, fo.js_willclose, fo.js_willsave, fo.js_didsave,
            fo.js_willprint, fo.js_didprint};
        AttributesImpl da = new AttributesImpl();
        // Only the attributes whose value the FO sets are written; a null one is left out rather
        // than written empty.
        for (int i = 0; i < n.length; i++) if (v[i] != null) da.addAttribute("", n[i], n[i], "CDATA", v[i].word());
        h.startElement(H4base.XEPNS, "document", "xep:document", da);
        for (Enumeration e = fo.metainfo.keys.elements(); e.hasMoreElements(); ) {
            Object k = e.nextElement();
            element("info", "name", k, "value", fo.metainfo.get(k));
        }
        if (fo.javascript != null) {
            start("javascript", "name", fo.javascript.name);
            h.characters(fo.javascript.script.toCharArray(), 0, fo.javascript.script.length());
            end("javascript");
        }
        for (Enumeration e = pages.elements(); e.hasMoreElements(); ) {
            Page p = (Page) e.nextElement();
            start("page", "page-number", p.number, "page-id", p.folio, "width", p.width, "height", p.height);
            // The font and colour are cleared for each page, so the first mark on every page emits
            // them again rather than relying on the previous page.
            font = null;
            color = null;
            marks(p.marks);
            // Every structure element still open is closed before the page ends, so an element
            // drawn on several pages is reopened by open on each of them.
            close(0);
            end("page");
        }
        for (Enumeration e = fo.outline.elements(); e.hasMoreElements(); ) {
            Item.Bookmark b = (Item.Bookmark) e.nextElement();
            // A bookmark without a parent gets parent-id 0.
            int parent = b.parent == null ? 0 : b.parent.num;
            if (b.external != null)
                element("external-bookmark", "id", b.num, "parent-id", parent, "label", b.label,
                        "destination", b.external, "collapse", b.collapse);
            else
                element("internal-bookmark", "id", b.num, "parent-id", parent, "label", b.label, "destination", b.page,
                        "destination-x", b.x, "destination-y", b.y, "destination-id", b.internal, "collapse", b.collapse);
        }
        end("document");
        h.endPrefixMapping("xep");
        h.endDocument();
    }

    private void marks(List l) throws SAXException {
        for (Enumeration e = l.elements(); e.hasMoreElements(); ) {
            Mark m = (Mark) e.nextElement();
            // An unnamed mark only groups others: its children are emitted in its place, with no
            // element of their own.
            if (m.name == null) {
                marks(m.kids);
                continue;
            }
            // Structure elements are opened before the font and colour, so those switches fall
            // inside the element's structure.
            if (m.elem != null) open(m.elem);
            // Fonts are compared by identity, so an equal but distinct Font object is emitted
            // again.
            if (m.font != null && m.font != font) {
                font = m.font;
                element("font", "family", font.family, "weight", font.weight, "style", font.style, "variant",
                        font.variant, "size", font.size);
            }
            if (m.color != null && !m.color.toString().equals(color)) color(m.color);
            // The cast passes the attribute array itself as the varargs, not as one element.
            start(m.name, (Object[]) m.att);
            // Structure elements that the children open are closed before this mark ends, keeping
            // the nesting well formed.
            int depth = open.size();
            marks(m.kids);
            close(depth);
            end(m.name);
            // A generator may restore at a clip's end the state saved at its start (H4PDF does),
            // dropping the font and colour set inside; clearing them makes the next mark emit them
            // again.
            if (m.name.equals("clip")) {
                font = null;
                color = null;
            }
        }
    }

    /** Closes the open structure elements that are not b or its ancestors, then opens those of them not open. */
    private void open(Item.Block b) throws SAXException {
        ArrayList<Item.Block> chain = new ArrayList<Item.Block>();
        // Builds the ancestry root first, so it lines up with open index by index.
        for (Item.Block a = b; a != null; a = a.parent) chain.add(0, a);
        int k = 0;
        while (k < open.size() && k < chain.size() && open.get(k) == chain.get(k)) k++;
        close(k);
        for (Item.Block a : chain.subList(k, chain.size())) {
            open.add(a);
            // language is given on a where it differs from the one a inherits
            String lang = a.atl.get(Attn.$language).word();
            // The root compares its language with the attribute's default value instead of a
            // parent's.
            Attr up = a.parent != null ? a.parent.atl.get(Attn.$language) : Attn.$language.defaultValue;
            Object[] at = {"name", name(a), "path", path(a), "language", lang};
            // The first four entries are the name and path pairs, so an element with the same
            // language as its parent gets no language attribute.
            start("structure", lang.equals(up.word()) ? Arrays.copyOf(at, 4) : at);
        }
    }

    /** Closes the structure elements open inside the first depth. */
    private void close(int depth) throws SAXException {
        // Closes innermost first, matching the order they were opened.
        while (open.size() > depth) {
            open.remove(open.size() - 1);
            end("structure");
        }
    }

    /** The element's name; a table-cell's tells the part it is in: header-, footer- or body-table-cell. */
    private static String name(Item.Block b) {
        if (b.elem != 40) return Elem.getName(b.elem);
        // The first six characters of the part's name are dropped, so a part named table-footer
        // yields footer-table-cell.
        return Elem.getName((b.parent.elem == 39 ? b.parent.parent : b.parent).elem).substring(6) + "-table-cell";
    }

    private static String path(Item.Block b) {
        // Recurses up to the root, prefixing each ancestor; a root with num 1 yields /root[1].
        return (b.parent == null ? "" : path(b.parent)) + "/" + Elem.getName(b.elem) + "[" + b.num + "]";
    }

    private void color(Attr.Color c) throws SAXException {
        // The string form is stored so that marks compare colours by text, not identity.
        color = c.toString();
        double[] v = c.c;
        switch (c.space) {
            case Attr.Color.GRAY: element("gray-color", "gray", v[0]); break;
            case Attr.Color.CMYK: element("cmyk-color", "cyan", v[0], "magenta", v[1], "yellow", v[2], "black", v[3]); break;
            case Attr.Color.REGISTRATION: element("registration-color", "tint", v[0]); break;
            case Attr.Color.SPOT:
                double[] a = c.alt.c;
                // The alternate colour's space picks the attribute names; any alternate other than
                // gray or CMYK is written as RGB.
                Object[] at = c.alt.space == Attr.Color.GRAY ? new Object[] {"alt-gray", a[0]}
                    : c.alt.space == Attr.Color.CMYK ? new Object[] {"alt-cyan", a[0], "alt-magenta", a[1], "alt-yellow", a[2], "alt-black", a[3]}
                    : new Object[] {"alt-red", a[0], "alt-green", a[1], "alt-blue", a[2]};
                // The colorant and tint come first, followed by the alternate's pairs.
                Object[] all = new Object[at.length + 4];
                all[0] = "colorant";
                all[1] = c.colorant;
                all[2] = "tint";
                all[3] = v[0];
                System.arraycopy(at, 0, all, 4, at.length);
                element("spot-color", all);
                break;
            default: element("rgb-color", "red", v[0], "green", v[1], "blue", v[2]);
        }
    }

    private void element(String name, Object... att) throws SAXException {
        start(name, att);
        end(name);
    }

    private void start(String name, Object... att) throws SAXException {
        AttributesImpl a = new AttributesImpl();
        // Attributes come as name-value pairs; String.valueOf turns numbers into text and a null
        // value into "null".
        for (int i = 0; i < att.length; i += 2) a.addAttribute("", (String) att[i], (String) att[i], "CDATA", String.valueOf(att[i + 1]));
        h.startElement(H4base.XEPNS, name, "xep:" + name, a);
    }

    private void end(String name) throws SAXException {
        h.endElement(H4base.XEPNS, name, "xep:" + name);
    }
}
