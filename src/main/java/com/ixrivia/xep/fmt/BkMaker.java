package com.ixrivia.xep.fmt;

import com.ixrivia.util.List;
import com.ixrivia.xep.cmp.Item;
import com.ixrivia.xep.cmp.Outline;
import com.ixrivia.xep.cmp.Sequence;
import com.ixrivia.xep.lib.Session;
import com.ixrivia.xep.pre.AttList;
import com.ixrivia.xep.pre.Attn;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;

/**
 * Lays out the page sequences into pages. Page numbers and citations are measured with the values
 * known so far and drawn with the values found once all pages exist; if any differs, the book is
 * laid out again with the new values (at most three passes).
 */
public class BkMaker {
    final Session session;
    private final List sequences;
    private final Outline outline;
    final ArrayList<Page> pages = new ArrayList<Page>();
    /** The page being made: page-number text measured while building a galley takes its folio. */
    Page page;
    /** Where each id starts, and where it last appears (for page-number-citation-last); and the same of the previous pass. */
    final HashMap<String, Target> ids = new HashMap<String, Target>(), lastIds = new HashMap<String, Target>();
    private HashMap<String, Target> prevIds = new HashMap<String, Target>(), prevLast = prevIds;
    /** Page numbers of the flows drawn in the previous pass, by page-number item. */
    private final IdentityHashMap<Item, String> known = new IdentityHashMap<Item, String>();
    /** Citations (Mark, Item.Block, measured text) and internal links to resolve after the pass. */
    final ArrayList<Object[]> cites = new ArrayList<Object[]>();
    final ArrayList<Mark> links = new ArrayList<Mark>();
    private boolean again;
    Notes notes;
    /** How many atoms and elements (Galley.n) each block makes. */
    final IdentityHashMap<Item.Block, Integer> units = new IdentityHashMap<Item.Block, Integer>();
    private final IdentityHashMap<AttList, Style> styles = new IdentityHashMap<AttList, Style>();
    private final HashMap<String, Font> fonts = new HashMap<String, Font>();
    /** Warnings given, each once over the passes. */
    private final HashSet<String> told = new HashSet<String>();

    public BkMaker(List sequences, Outline outline, Session session) {
        this.sequences = sequences;
        this.outline = outline;
        this.session = session;
    }

    public List mkBook() {
        LinkedHashSet<String> missing = new LinkedHashSet<String>();
        for (int pass = 1; ; pass++) {
            again = false;
            notes = new Notes(this, notes);
            pages.clear();
            ids.clear();
            lastIds.clear();
            cites.clear();
            links.clear();
            int num = 0;
            for (Enumeration e = sequences.elements(); e.hasMoreElements(); ) {
                Seq q = new Seq(this, (Sequence) e.nextElement(), num);
                q.run();
                num = q.num - 1;
            }
            missing.clear();
            for (Object[] c : cites) {
                Item.Block k = (Item.Block) c[1];
                Target t = (k.elem == 201 ? lastIds : ids).get(k.atl.get(Attn.$ref_id).word());
                String v = t == null ? "?" : t.page.folio;
                if (t == null) missing.add(k.atl.get(Attn.$ref_id).word());
                ((Mark) c[0]).set("value", v);
                again |= !v.equals(c[2]);
            }
            again |= notes.resolve();
            if (!again || pass == 3) break;
            prevIds = new HashMap<String, Target>(ids);
            prevLast = new HashMap<String, Target>(lastIds);
        }
        for (String id : missing) session.warning("page-number-citation: no element with id '" + id + "'");
        for (String k : notes.missing) session.warning("page-index: no index-key '" + k + "'");
        for (Mark m : links) {
            Target t = ids.get(m.att[m.att.length - 1]);
            if (t == null) {
                session.warning("basic-link: no element with id '" + m.att[m.att.length - 1] + "'");
                m.name = null;
            } else {
                m.set("destination", t.page.number);
                m.set("destination-x", t.x);
                m.set("destination-y", t.y);
            }
        }
        for (Enumeration e = outline.elements(); e.hasMoreElements(); ) {
            Item.Bookmark b = (Item.Bookmark) e.nextElement();
            Target t = b.internal == null ? null : ids.get(b.internal);
            if (t != null) {
                b.page = t.page.number;
                b.x = t.x;
                b.y = t.y;
            } else if (b.internal != null) {
                session.warning("bookmark: no element with id '" + b.internal + "'");
            }
        }
        List l = new List();
        for (Page p : pages) l.snoc(p);
        return l;
    }

    /** A place on a page. */
    static class Target {
        final Page page;
        final int x, y;

        Target(Page page, int x, int y) {
            this.page = page;
            this.x = x;
            this.y = y;
        }
    }

    /** Marks where the element with the id starts (the first time) and where it was last seen. */
    void target(String id, Page p, int x, int y) {
        Target t = new Target(p, x, y);
        if (ids.putIfAbsent(id, t) == null) p.marks.snoc(new Mark("target", null, null, "x", x, "y", y, "name", id));
        lastIds.put(id, t);
    }

    void warnOnce(String s) {
        if (told.add(s)) session.warning(s);
    }

    /** The style of an element's text; inline: the element is inline-level (its background is the text's). */
    Style style(Item.Block k, Item.Block link, boolean inline) {
        Style s = styles.get(k.atl);
        if (s == null) styles.put(k.atl, s = new Style(this, k, link, inline));
        return s;
    }

    Font font(AttList a) {
        return font(a.get(Attn.$font_family).word(), a.get(Attn.$font_weight).count(), a.get(Attn.$font_style).word(),
                a.get(Attn.$font_variant).word(), a.get(Attn.$font_size).length(0));
    }

    Font font(String family, int weight, String style, String variant, int size) {
        String key = family + '/' + weight + '/' + style + '/' + variant + '/' + size;
        Font f = fonts.get(key);
        if (f == null)
            fonts.put(key, f = new Font(family, weight, style, variant, size,
                    session.config.fontCatalog.getFontRecord(family, weight, style, variant).getMetric()));
        return f;
    }

    /** The text a page-number (30) or citation (31, 201) is measured with. */
    String measure(Item.Block k) {
        if (known.containsKey(k)) return known.get(k);
        if (k.elem == 30) return page.folio;
        String id = k.atl.get(Attn.$ref_id).word();
        Target t = (k.elem == 201 ? lastIds : ids).get(id);
        if (t == null) t = (k.elem == 201 ? prevLast : prevIds).get(id);
        return t == null ? "0" : t.page.folio;
    }

    /** A page number drawn on p as m: a page-number is final now, a citation once all pages exist. */
    void pageNumber(Item.Block k, Mark m, String measured, Page p) {
        if (k.elem != 30) {
            (k.elem == 108 ? notes.cites : cites).add(new Object[] {m, k, measured});
        } else if (!p.folio.equals(measured)) {
            m.set("value", p.folio);
            known.put(k, p.folio);
            again = true;
        }
    }

    /** The area of a basic-link on a line. */
    void link(Item.Block k, Page p, int x1, int y1, int x2, int y2) {
        String in = k.atl.get(Attn.$internal_destination).word(), ex = k.atl.get(Attn.$external_destination).word();
        Mark m = in.length() > 0
            ? new Mark("internal-link", null, null, "x-from", x1, "y-from", y1, "x-till", x2, "y-till", y2,
                    "destination", 0, "destination-x", 0, "destination-y", 0, "destination-id", in)
            : new Mark("external-link", null, null, "x-from", x1, "y-from", y1, "x-till", x2, "y-till", y2,
                    "destination", ex, "show-destination", k.atl.get(Attn.$show_destination).word());
        m.elem = k;
        if (in.length() > 0) links.add(m);
        if (in.length() > 0 || ex.length() > 0) p.marks.snoc(m);
    }
}
