package com.ixrivia.xep.fmt;

import com.ixrivia.xep.cmp.Item;
import com.ixrivia.xep.pre.AttList;
import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeMap;

/**
 * What the layout keeps beside the flow (one instance per pass of BkMaker): footnotes, their body
 * laid out apart and drawn at the bottom of the column where the citation's line lands, under the
 * static content "xsl-footnote-separator" (a line whose footnotes do not fit goes to the next
 * column); before-floats, drawn at the top of the column or, if they do not fit, of the next one
 * (side floats stay in the flow as blocks); markers, recorded where they are drawn, and
 * retrieve-marker; change bars beside the content between begin and end; the pages of each
 * index-key and page-index, resolved after the pass like a citation.
 */
class Notes {
    private static final int NONE = Integer.MIN_VALUE;
    private final BkMaker bk;
    /** Pages of each index key by page index; the previous pass's index, or null. */
    private final HashMap<String, TreeMap<Integer, Page>> index = new HashMap<>(), prev;
    /** Index ranges begun and not ended (begin-index-range id, or a block with index-key) -> {key, page}. */
    private final HashMap<Object, Object[]> open = new HashMap<>();
    /** page-index texts drawn (Mark, Item.Block, measured text); the keys found nowhere. */
    final ArrayList<Object[]> cites = new ArrayList<>();
    final LinkedHashSet<String> missing = new LinkedHashSet<>();
    /** Markers of the page-sequence in the order drawn; those whose parent has not ended yet. */
    private final ArrayList<Rec> recs = new ArrayList<>(), live = new ArrayList<>();
    private final ArrayList<Bar> bars = new ArrayList<>();
    /** Footnote bodies whose citations were drawn in the area being placed. */
    private final ArrayList<Galley> foot = new ArrayList<>();
    /** The column Seq.fill is filling, the floats it puts off, whether it counted the separator. */
    private Seq q;
    private Page.Area col;
    private final ArrayList<Elt> deferred = new ArrayList<>();
    private boolean sep;

    Notes(BkMaker bk, Notes last) {
        this.bk = bk;
        prev = last == null ? null : last.index;
    }

    /** A page-sequence is laid out (again) after the first n pages: what was noted on later pages goes. */
    void start(int n) {
        recs.clear();
        live.clear();
        bars.clear();
        for (TreeMap<Integer, Page> m : index.values()) m.tailMap(n, false).clear();
        open.values().removeIf(b -> ((Page) b[1]).number > n);
    }

    /** Galley.walk's case for float, footnote (and its body), marker, retrieve-marker, page-index, index ranges. */
    void walk(Galley g, Para p, Item.Block k, Item.Block link, boolean inline) {
        AttList a = k.atl;
        switch (k.elem) {
            case 46:
                if (a.get(Attn.$float) != Attr.newWord("before")) {
                    g.walk(k, p, link, true);
                    break;
                }
                Galley f = new Galley(bk, g.width);
                f.content(k);
                g.elts.add(new Before(f));
                break;
            case 47:
                g.walk(k, p, link, true);
                Galley b = new Galley(bk, g.width);
                for (Enumeration e = k.kids.elements(); e.hasMoreElements(); ) {
                    Item.Block c = (Item.Block) e.nextElement();
                    if (c.elem == 48) b.block(c);
                }
                put(g, p, new Zero(bk.style(k, link, true), k, (pg, t, y) -> foot.add(b), b));
                break;
            case 50:
                Item.Block o = parent(g.elts);
                String name = a.get(Attn.$marker_class_name).word();
                anchor(g, p, k, (pg, t, y) -> {
                    Rec m = new Rec(k, name, o, pg);
                    recs.add(m);
                    live.add(m);
                });
                break;
            case 51:
                Item.Block m = retrieve(k);
                if (m != null) {
                    inherit(m, a);
                    g.walk(m, p, link, inline);
                }
                break;
            case 108:
                p.add(new Para.Atom(Para.Atom.WORD, bk.style(k, link, true), text(k, prev != null ? prev : index), k));
                break;
            case 109:
                anchor(g, p, k, (pg, t, y) -> open.put(a.get(Attn.$id).word(), new Object[] {a.get(Attn.$index_key).word(), pg}));
                break;
            case 110:
                anchor(g, p, k, (pg, t, y) -> close(a.get(Attn.$ref_id).word(), pg));
        }
    }

    /** change-bar-begin or -end in parent's content. */
    void bar(Galley g, Para p, Item.Block parent, Item.ChangeBar c) {
        anchor(g, p, parent, c.elem == 111 ? (pg, t, y) -> bars.add(new Bar(c, t)) : (pg, t, y) -> {
            for (int i = bars.size() - 1; i >= 0; i--)
                if (bars.get(i).till == NONE && bars.get(i).cb.cbclass.equals(c.cbclass)) {
                    bars.get(i).till = y;
                    return;
                }
        });
    }

    /** An inline element with an index-key: the page where it starts. */
    void key(Galley g, Para p, Item.Block k) {
        anchor(g, p, k, (pg, t, y) -> key(k.atl.get(Attn.$index_key).word(), pg));
    }

    /** A place told where it is drawn. */
    private void anchor(Galley g, Para p, Item.Block at, Hook h) {
        put(g, p, new Zero(bk.style(at, null, true), at, h, null));
    }

    /** Puts z in p's line, or between blocks (in a line of no height) if p has no text yet. */
    private static void put(Galley g, Para p, Zero z) {
        if (!p.empty()) {
            p.add(z);
            return;
        }
        Para.Line l = new Para.Line(new Para.Atom[] {z}, 0, 0, 0, ++g.n);
        l.keep = true;
        g.elts.add(l);
    }

    /** The block open at the end of a galley being built. */
    private static Item.Block parent(ArrayList<Elt> e) {
        for (int k = e.size() - 1, d = 0; k >= 0; k--)
            if (e.get(k) instanceof Elt.Close) d++;
            else if (e.get(k) instanceof Elt.Open && d-- == 0) return ((Elt.Open) e.get(k)).b;
        return null;
    }

    /** Seq.fill begins to fill column a. */
    void fill(Seq q, Page.Area a) {
        this.q = q;
        col = a;
        deferred.clear();
        sep = false;
    }

    /**
     * Seq.fill's hook: the height element x takes in the column besides x.h (as read before the call),
     * given the height used so far: a before-float's, if it fits (or begins the column; floats keep
     * their order), and the footnotes of a line with the separator above the first.
     */
    int room(Elt x, int used) {
        if (x instanceof Before) {
            int in = x.h, h = Container.height(((Before) x).g.elts);
            x.h = 0; // the float leaves the flow: it takes no height there from now on
            if (deferred.isEmpty() && (used == 0 || used + h <= col.h)) return h - in;
            deferred.add(x);
            return -in;
        }
        int h = foot(x);
        sep |= h > 0;
        return h;
    }

    /** The height of the footnotes in the elements x, with the separator above them if the column has none yet. */
    int foot(Elt... x) {
        int h = 0;
        for (Elt y : x) for (Zero z : notes(y)) h += height(z.g);
        Galley s = h > 0 && !sep ? separator(q, col.w) : null;
        return s == null ? h : h + Container.height(s.elts);
    }

    /** Seq.fill's hook where the column ends before j: floats put off go after the break, to the next column's top. */
    int defer(ArrayList<Elt> e, int j) {
        deferred.removeIf(f -> e.indexOf(f) >= j);
        int k = j;
        while (k < e.size() && (e.get(k) instanceof Elt.Glue || e.get(k) instanceof Elt.Break)) k++;
        e.removeAll(deferred);
        e.addAll(k - deferred.size(), deferred);
        return j - deferred.size();
    }

    /** The footnotes in a line, or in the cells of a table row (a header's each time it is repeated). */
    private static ArrayList<Zero> notes(Elt x) {
        ArrayList<Zero> l = new ArrayList<>();
        if (x instanceof Para.Line)
            for (Para.Atom t : ((Para.Line) x).atoms) if (t instanceof Zero && ((Zero) t).g != null) l.add((Zero) t);
        for (List<Elt> e : Table.cells(x)) for (Elt y : e) l.addAll(notes(y));
        return l;
    }

    /** The height of a footnote body and of the bodies of the footnotes it cites. */
    private static int height(Galley g) {
        int h = Container.height(g.elts);
        for (Elt x : g.elts) for (Zero z : notes(x)) h += height(z.g);
        return h;
    }

    private Galley separator(Seq q, int w) {
        Item.Block s = (Item.Block) q.s.statics.get("xsl-footnote-separator");
        if (s == null) return null;
        Galley g = new Galley(bk, w);
        g.content(s);
        return g;
    }

    /**
     * Places elements i to j - 1 in area a of page p (Galley.draw), the before-floats among them above,
     * the footnotes drawn at the bottom; then notes where markers' parents and index-keyed blocks end,
     * and draws the change bars open in the area.
     */
    void place(Seq q, ArrayList<Elt> e, int i, int j, Page.Area a, Page p) {
        int top = a.top, y;
        for (int k = i; k < j; k++)
            if (e.get(k) instanceof Before) top = draw(((Before) e.get(k)).g, p, a.x, top);
        Galley.draw(bk, p, e, i, j, a.x, top, q.frames);
        if (!foot.isEmpty()) {
            Galley s = separator(q, a.w);
            if (s != null) foot.add(0, s);
            y = a.top - a.h;
            for (Galley g : foot) y += height(g);
            for (int k = 0; k < foot.size(); k++) y = draw(foot.get(k), p, a.x, y); // a body drawn adds the bodies it cites
            foot.clear();
        }
        y = top;
        for (int k = i; k < j; k++) {
            Elt x = e.get(k);
            if (x instanceof Elt.Open && ((Elt.Open) x).b.atl.containsKey(Attn.$index_key))
                open.put(((Elt.Open) x).b, new Object[] {((Elt.Open) x).b.atl.get(Attn.$index_key).word(), p});
            if (x instanceof Elt.Close) {
                Elt.Open o = ((Elt.Close) x).o;
                close(o.b, p);
                for (Iterator<Rec> r = live.iterator(); r.hasNext(); ) {
                    Rec m = r.next();
                    if (m.parent == o.b) {
                        m.last = p;
                        r.remove();
                    }
                }
            }
            y -= x.h;
        }
        for (Iterator<Bar> r = bars.iterator(); r.hasNext(); ) {
            Bar b = r.next();
            b.draw(p, a, b.from == NONE ? top : b.from, b.till == NONE ? y : b.till);
            b.from = NONE;
            if (b.till != NONE) r.remove();
        }
    }

    /** Draws a galley whole from top; returns its bottom. */
    private int draw(Galley g, Page p, int x, int top) {
        Galley.draw(bk, p, g.elts, x, top);
        return top - Container.height(g.elts);
    }

    /**
     * The marker a retrieve-marker shows on the page being made (its static content is laid out after
     * the page-sequence's flow): of its "[n]class", by retrieve-position among those on the page,
     * else the last one on an earlier page within the boundary, else (document) the "[ghost]" copy
     * FOPreprocessor made of the last one in earlier page-sequences.
     */
    private Item.Block retrieve(Item.Block r) {
        String name = r.atl.get(Attn.$retrieve_class_name).word(), pos = r.atl.get(Attn.$retrieve_position).word(),
            bound = r.atl.get(Attn.$retrieve_boundary).word();
        Page p = bk.page;
        Rec got = null;
        for (Rec m : recs)
            if (m.name.equals(name) && (got == null || pos.startsWith("last"))
                    && (pos.equals("last-ending-within-page") ? m.last() == p
                    : pos.equals("first-including-carryover") ? m.first.number <= p.number && m.last().number >= p.number
                    : m.first == p))
                got = m;
        if (got == null && !bound.equals("page"))
            for (Rec m : recs)
                if (m.name.equals(name) && m.first.number < p.number
                        || got == null && bound.equals("document") && m.name.equals("[ghost]" + name))
                    got = m;
        return got == null ? null : got.item;
    }

    /**
     * A marker's content takes the inherited properties it does not specify from retrieve-marker
     * r's (the compiler gave it none from where it stands). Each copy of a marker has one retrieve-marker.
     */
    private static void inherit(Item.Block m, AttList r) {
        for (Enumeration e = m.kids.elements(); e.hasMoreElements(); ) {
            Item it = (Item) e.nextElement();
            for (Attn n : r.keySet()) if (n.inherited) it.atl.putIfAbsent(n, r.get(n));
            if (it instanceof Item.Block) inherit((Item.Block) it, r);
        }
    }

    private void key(String key, Page p) {
        index.computeIfAbsent(key, x -> new TreeMap<>()).put(p.number, p);
    }

    /** Ends an index range on page p: its key gets every page from the one where it began. */
    private void close(Object at, Page p) {
        Object[] b = open.remove(at);
        if (b != null) for (int n = ((Page) b[1]).number; n <= p.number; n++) key((String) b[0], bk.pages.get(n - 1));
    }

    /** The pages of a page-index's index-items' keys: consecutive pages as ranges; "?" if none. */
    private String text(Item.Block k, HashMap<String, TreeMap<Integer, Page>> idx) {
        TreeMap<Integer, Page> all = new TreeMap<>();
        for (Enumeration e = k.kids.elements(); e.hasMoreElements(); ) {
            String key = ((Item) e.nextElement()).atl.get(Attn.$ref_key).word();
            if (idx.containsKey(key)) all.putAll(idx.get(key));
            else missing.add(key);
        }
        ArrayList<Page> l = new ArrayList<>(all.values());
        String ls = k.atl.get(Attn.$list_separator).word(), rs = k.atl.get(Attn.$range_separator).word();
        StringBuilder b = new StringBuilder();
        for (int i = 0, j; i < l.size(); i = j) {
            for (j = i + 1; j < l.size() && l.get(j).number == l.get(j - 1).number + 1; j++);
            b.append(i > 0 ? ls : "").append(l.get(i).folio);
            if (j - i > 1) b.append(rs).append(l.get(j - 1).folio);
        }
        return b.length() > 0 ? b.toString() : "?";
    }

    /** After a pass: each page-index drawn gets its pages; true if one differs from what it was measured with. */
    boolean resolve() {
        boolean again = false;
        missing.clear();
        for (Object[] c : cites) {
            String v = text((Item.Block) c[1], index);
            ((Mark) c[0]).set("value", v);
            again |= !v.equals(c[2]);
        }
        return again;
    }

    /** Told the page, top and bottom of the place where it is drawn. */
    interface Hook {
        void at(Page p, int top, int bottom);
    }

    /**
     * A before-float: its content, drawn in place and as tall until Seq.fill moves it to the top of
     * the column (in a table cell or a container it stays in place).
     */
    static class Before extends Elt {
        final Galley g;

        Before(Galley g) {
            this.g = g;
            keep = true;
            h = Container.height(g.elts);
        }

        void draw(BkMaker bk, Page p, int x, int top) {
            if (h > 0) Galley.draw(bk, p, g.elts, x, top);
        }
    }

    /** A place in a line, no size (told the line's top and bottom); with g, a footnote's body. */
    static class Zero extends Para.Atom {
        final Hook hook;
        final Galley g;

        Zero(Style st, Item.Block at, Hook hook, Galley g) {
            super(WORD, st, "", at);
            this.hook = hook;
            this.g = g;
        }

        int above() { return 0; }

        int below() { return 0; }

        void draw(BkMaker bk, Page p, int x, int base, Para.Line l) {
            hook.at(p, base + l.asc, base + l.asc - l.h);
        }
    }

    /** A marker drawn: its parent block, the pages where it starts and (once known) where its parent ends. */
    private static class Rec {
        final Item.Block item;
        final String name;
        final Item.Block parent;
        final Page first;
        Page last;

        Rec(Item.Block item, String name, Item.Block parent, Page first) {
            this.item = item;
            this.name = name;
            this.parent = parent;
            this.first = first;
        }

        /** Where the parent ended; one never seen ending (in a table cell, a container) ends where the marker is. */
        Page last() {
            return last == null ? first : last;
        }
    }

    /** A change bar begun: its top in the current area (NONE: the area's top), its bottom once ended. */
    private static class Bar {
        final Item.ChangeBar cb;
        int from, till = NONE;

        Bar(Item.ChangeBar cb, int from) {
            this.cb = cb;
            this.from = from;
        }

        /** Draws the bar from y0 down to y1 beside area a, centred change-bar-offset from its edge. */
        void draw(Page p, Page.Area a, int y0, int y1) {
            AttList t = cb.atl;
            String pl = t.get(Attn.$change_bar_placement).word(), st = t.get(Attn.$change_bar_style).word();
            Attr.Color c = Style.color(t.get(Attn.$change_bar_color));
            if (y0 <= y1 || c == null || st.equals("none") || st.equals("hidden")) return;
            boolean odd = p.num % 2 == 1, end = pl.equals("end") || pl.equals("right") || pl.equals("outside") && odd
                    || pl.equals("inside") && !odd || pl.equals("alternate") && a.x > p.regions[0].x;
            int off = t.get(Attn.$change_bar_offset).length(0), x = end ? a.x + a.w + off : a.x - off;
            p.marks.snoc(new Mark("line", null, c, "x-from", x, "y-from", y1, "x-till", x, "y-till", y0,
                    "thickness", t.get(Attn.$change_bar_width).length(0), "style", st));
        }
    }
}
