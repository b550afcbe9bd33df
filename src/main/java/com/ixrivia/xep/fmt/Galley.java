package com.ixrivia.xep.fmt;

import com.ixrivia.xep.cmp.Item;
import com.ixrivia.xep.pre.AttList;
import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/** Turns block content into a galley: the vertical list of elements for a reference area of the given width. */
class Galley {
    final BkMaker bk;
    final int width;
    final ArrayList<Elt> elts = new ArrayList<Elt>();
    /**
     * Numbers the atoms and elements as made: content numbered below skip is left out (placed before at
     * another width); once laid (millipoints made from skip on) passes limit, further blocks are left out and more is set.
     */
    int n, skip, limit, laid;
    boolean more;
    /** The next elements up to the first non-Glue may not be separated from what precedes them. */
    private boolean keepNext;

    Galley(BkMaker bk, int width) {
        this.bk = bk;
        this.width = width;
    }

    void add(Elt e) {
        if (!(e instanceof Para.Line)) e.src = e instanceof Elt.Glue ? n : ++n;
        if (e.src > skip) laid += e.h; // the first (a row split before, laid again whole) does not count
        if (keepNext) {
            e.keep = true;
            keepNext = e instanceof Elt.Glue;
        }
        elts.add(e);
    }

    /** Space between blocks: adjacent spaces (across zero-height block edges) merge into the larger; retained if one is. */
    void glue(int h, Attr conditionality) {
        if (h <= 0) return;
        boolean retain = conditionality == Attr.newWord("retain");
        for (int i = elts.size() - 1; i >= 0; i--) {
            Elt e = elts.get(i);
            if (e instanceof Elt.Glue) {
                e.h = Math.max(e.h, h);
                ((Elt.Glue) e).retain |= retain;
                return;
            }
            if (e.h != 0 || !(e instanceof Elt.Open || e instanceof Elt.Close)) break;
        }
        add(new Elt.Glue(h, retain));
    }

    /** A block-level formatting object with its spaces, breaks, keeps, borders and content. */
    void block(Item.Block b) {
        if (b.elem == 21 && b.atl.get(Attn.$absolute_position) != Attr.auto) {
            Container.absolute(this, b);
            return;
        }
        Integer u = bk.units.get(b);
        if (u != null && (n + u < skip || limit > 0 && laid > limit)) { // placed, or past the limit: only counted
            more |= n + u >= skip;
            n += u;
            return;
        }
        int n0 = n;
        AttList a = b.atl;
        if (a.get(Attn.$break_before) != Attr.auto) add(new Elt.Break(a.get(Attn.$break_before)));
        if (keep(a, Attn.$keep_with_previous_within_page, Attn.$keep_with_previous_within_column)) keepNext = true;
        glue(a.get(Attn.$space_before_optimum).length(width), a.get(Attn.$space_before_conditionality));
        int start = elts.size();
        Elt.Open o = new Elt.Open(this, b);
        add(o);
        keepNext = true;
        if (b.elem == 32 || b.elem == 33) Table.content(this, b); else if (b.elem == 21) Container.content(this, b); else content(b);
        keepNext = false;
        add(new Elt.Close(o));
        if (keep(a, Attn.$keep_together_within_page, Attn.$keep_together_within_column))
            for (int i = start + 1; i < elts.size(); i++) elts.get(i).keep = true;
        keepNext = keep(a, Attn.$keep_with_next_within_page, Attn.$keep_with_next_within_column);
        glue(a.get(Attn.$space_after_optimum).length(width), a.get(Attn.$space_after_conditionality));
        if (a.get(Attn.$break_after) != Attr.auto) add(new Elt.Break(a.get(Attn.$break_after)));
        bk.units.put(b, n - n0);
    }

    static boolean keep(AttList a, Attn page, Attn column) {
        return a.get(page) != Attr.auto || a.get(column) != Attr.auto;
    }

    /** The children of a block: runs of inline content become lines, block-level children blocks. */
    void content(Item.Block b) {
        Para p = new Para(this, b);
        walk(b, p, null, false);
        p.flush();
    }

    /** Walks inline content; link is the enclosing basic-link; inline: parent is an inline element. */
    void walk(Item.Block parent, Para p, Item.Block link, boolean inline) {
        for (Enumeration e = parent.kids.elements(); e.hasMoreElements(); ) {
            Item it = (Item) e.nextElement();
            if (it instanceof Item.Text) {
                p.text(((Item.Text) it).text, it.atl, bk.style(parent, link, inline));
            } else if (it instanceof Item.Block) {
                Item.Block k = (Item.Block) it;
                switch (k.elem) {
                    case 20: case 21: case 32: case 33: case 34: case 36: case 37: case 38: case 39:
                    case 40: case 41: case 42:
                        p.flush();
                        block(k);
                        break;
                    case 25: Graphic.add(this, p, k, bk.style(k, link, true)); break;
                    case 28: Container.inline(this, p, k, bk.style(k, link, true)); break;
                    case 29: Leader.add(this, p, k, bk.style(k, link, true)); break;
                    case 43: case 44: p.flush(); ListItem.part(this, k); break;
                    case 30: case 31: case 201:
                        p.add(new Para.Atom(Para.Atom.WORD, bk.style(k, link, true), bk.measure(k), k));
                        break;
                    case 46: case 47: case 48: case 50: case 51: case 108: case 109: case 110:
                        bk.notes.walk(this, p, k, link, inline);
                        break;
                    default:
                        if (k.atl.containsKey(Attn.$id)) p.add(new Para.Atom(Para.Atom.WORD, bk.style(k, link, true), "", k));
                        if (k.atl.containsKey(Attn.$index_key)) bk.notes.key(this, p, k);
                        walk(k, p, k.elem == 45 ? k : link, true);
                }
            } else {
                bk.notes.bar(this, p, parent, (Item.ChangeBar) it);
            }
        }
    }

    /**
     * Draws elements i to j - 1 from top down; x is the left edge of the reference area. The blocks'
     * backgrounds and borders lie under their content; open: the blocks open across the area, which
     * keeps those still open at j.
     */
    static void draw(BkMaker bk, Page p, List<Elt> e, int i, int j, int x, int top, ArrayList<Frame> open) {
        for (Frame f : open) f.begin(bk, p, x, top);
        for (int k = i; k < j; k++) {
            Elt t = e.get(k);
            if (t instanceof Elt.Open) {
                Frame f = new Frame((Elt.Open) t);
                f.begin(bk, p, x, top);
                open.add(f);
            } else if (!(t instanceof Elt.Close)) {
                t.draw(bk, p, x, top);
            } else if (!open.isEmpty()) { // a block begun above i (in a split row) is not decorated
                open.remove(open.size() - 1).end(top - t.h, true);
            }
            top -= t.h;
        }
        for (Frame f : open) {
            f.end(top, false);
            f.first = false;
        }
    }

    /** Draws a galley whole from top (the spaces at its start left out). */
    static void draw(BkMaker bk, Page p, List<Elt> e, int x, int top) {
        draw(bk, p, e, Container.from(e), e.size(), x, top, new ArrayList<Frame>());
    }

    /** A block being drawn: its decorations go into a group made when its part in an area begins. */
    static class Frame {
        Elt.Open o;
        boolean first = true;
        private Mark group;
        private int x, top;

        Frame(Elt.Open o) {
            this.o = o;
        }

        void begin(BkMaker bk, Page p, int x, int top) {
            this.x = x;
            this.top = top;
            p.marks.snoc(group = new Mark(null, null, null));
            if (o.b.atl.containsKey(Attn.$id)) bk.target(o.b.atl.get(Attn.$id).word(), p, x + o.l, top);
        }

        void end(int bottom, boolean last) {
            o.decorate(group.kids, x, top, bottom, first, last);
        }
    }
}
