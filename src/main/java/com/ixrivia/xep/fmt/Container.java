package com.ixrivia.xep.fmt;

import com.ixrivia.xep.cmp.Item;
import com.ixrivia.xep.pre.AttList;
import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;

import java.util.ArrayList;
import java.util.List;

/**
 * fo:block-container and fo:inline-container: a reference area of its own, whose content is laid
 * out in a galley of the container's width and drawn whole in its box (not broken across pages),
 * placed by display-align, turned by reference-orientation and clipped where it is turned or
 * overflow is hidden.
 */
class Container extends Elt {
    final ArrayList<Elt> elts;
    /** Box left (from the reference area's left edge) and width; the content's offset below the top; degrees. */
    final int left, w, dy, phi;
    final boolean clip;
    final Item.Block b;

    /** The box of b, left from the reference area's left, avail wide unless b gives a width. */
    Container(BkMaker bk, Item.Block b, int left, int avail) {
        this.b = b;
        AttList a = b.atl;
        Attr ipd = a.get(Attn.$inline_progression_dimension_optimum), bpd = a.get(Attn.$block_progression_dimension_optimum);
        this.left = left;
        phi = (a.get(Attn.$reference_orientation).count() % 360 + 360) % 360;
        boolean turn = phi % 180 != 0;
        int bw = ipd instanceof Attr.Word ? avail : ipd.length(avail),
            bh = bpd instanceof Attr.Word || bpd instanceof Attr.Percent ? -1 : bpd.length(0);
        Galley g = new Galley(bk, turn ? (bh < 0 ? avail : bh) : bw);
        g.content(b);
        elts = g.elts;
        int nat = height(elts);
        w = turn && ipd instanceof Attr.Word ? nat : bw;
        h = turn ? g.width : bh < 0 ? nat : bh;
        Attr da = a.get(Attn.$display_align);
        int room = (turn ? w : h) - nat;
        dy = da == Attr.newWord("center") ? room / 2 : da == Attr.newWord("after") ? room : 0;
        clip = phi != 0 || a.get(Attn.$overflow) == Attr.newWord("hidden");
    }

    /** The content of fo:block-container b: the box, after the Open Galley.block has just added (as wide as the box). */
    static void content(Galley g, Item.Block b) {
        int si = b.atl.get(Attn.$start_indent).length(g.width), avail = g.width - si - b.atl.get(Attn.$end_indent).length(g.width);
        Container c = new Container(g.bk, b, si, avail);
        ((Elt.Open) g.elts.get(g.elts.size() - 1)).r += c.w - avail;
        g.add(c);
    }

    /**
     * An absolutely positioned block-container: laid out apart and drawn by left, top, right or bottom in
     * the region-body (fixed: the page), where the flow would have it on an axis given neither; it takes no room.
     */
    static void absolute(Galley g, Item.Block b) {
        Galley s = new Galley(g.bk, g.width);
        Elt.Open o = new Elt.Open(s, b);
        s.add(o);
        content(s, b);
        s.add(new Elt.Close(o));
        AttList a = b.atl;
        Attr L = a.get(Attn.$left), T = a.get(Attn.$top), R = a.get(Attn.$right), B = a.get(Attn.$bottom);
        g.add(new Elt() {
            void draw(BkMaker bk, Page p, int x, int top) {
                Page.Area r = a.get(Attn.$absolute_position) == Attr.newWord("fixed")
                    ? new Page.Area(0, p.height, p.width, p.height, null, null) : p.regions[0];
                x = L != Attr.auto ? r.x + L.length(r.w) - o.l : R != Attr.auto ? r.x + r.w - R.length(r.w) - o.r : x;
                top = T != Attr.auto ? r.top - T.length(r.h)
                    : B != Attr.auto ? r.top - r.h + B.length(r.h) + height(s.elts) : top;
                Galley.draw(bk, p, s.elts, x, top);
            }
        });
    }

    /** fo:inline-container: an atom holding the box, the baseline of its first line on the line's. */
    static void inline(Galley g, Para p, Item.Block k, Style st) {
        if (k.atl.containsKey(Attn.$id)) p.add(new Para.Atom(Para.Atom.WORD, st, "", k));
        Container c = new Container(g.bk, k, 0, g.width);
        int asc = c.phi == 0 ? Math.min(c.h, baseline(c.elts) + c.dy) : c.h;
        p.add(new Para.Atom(Para.Atom.WORD, st, "", k) {
            { w = c.w; }

            int above() { return asc; }

            int below() { return c.h - asc; }

            void draw(BkMaker bk, Page pg, int x, int base, Para.Line line) { c.draw(bk, pg, x, base + asc); }
        });
    }

    void draw(BkMaker bk, Page p, int x, int top) {
        x += left;
        if (!clip) {
            Galley.draw(bk, p, elts, x, top - dy);
            return;
        }
        Mark c = new Mark("clip", null, null, "x-from", x, "y-from", top - h, "x-till", x + w, "y-till", top);
        c.elem = b;
        p.marks.snoc(c);
        if (phi != 0) {
            // The content is drawn with its top left corner at the origin, then turned into the box.
            c.kids.snoc(new Mark("translate", null, null, "x", x + (phi >= 180 ? w : 0), "y", top - (phi <= 180 ? h : 0)));
            c.kids.snoc(new Mark("rotate", null, null, "phi", phi));
            x = top = 0;
        }
        Page q = new Page(p.number, p.num, p.folio, p.master, p.blank, p.width, p.height);
        Galley.draw(bk, q, elts, x, top - dy);
        while (q.marks.isPair()) c.kids.snoc(q.marks.shift());
    }

    /** Index of the first element that is not a space: a galley drawn whole starts there. */
    static int from(List<Elt> e) {
        int i = 0;
        while (i < e.size() && e.get(i) instanceof Elt.Glue) i++;
        return i;
    }

    /** Height of a galley drawn whole: spaces at its ends count nothing. */
    static int height(List<Elt> e) {
        int h = 0, j = e.size();
        while (j > 0 && e.get(j - 1) instanceof Elt.Glue) j--;
        for (int i = from(e); i < j; i++) h += e.get(i).h;
        return h;
    }

    /** Distance from the top of a galley drawn whole to the baseline of its first line (its height if none). */
    static int baseline(List<Elt> e) {
        int y = 0;
        for (int i = from(e); i < e.size(); i++) {
            if (e.get(i) instanceof Para.Line) return y + ((Para.Line) e.get(i)).asc;
            y += e.get(i).h;
        }
        return y;
    }
}
