package com.ixrivia.xep.fmt;

import com.ixrivia.util.List;
import com.ixrivia.xep.cmp.Item;
import com.ixrivia.xep.pre.AttList;
import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;

/**
 * An element of a galley, the vertical list a flow becomes: it takes h millipoints of the column;
 * keep forbids a page or column break before it. Boxes (any subclass but Glue, Break, Open and
 * Close) draw themselves.
 */
abstract class Elt {
    /** src: the place in the content (Galley.n) it comes from, the same at any width; a line: its last atom's. */
    int h, src;
    boolean keep;

    /** Draws the box with its top at y = top; x is the left edge of the reference area. */
    void draw(BkMaker bk, Page p, int x, int top) {}

    /** Space between blocks; dropped at the top of a column (unless retained) and at a break. */
    static class Glue extends Elt {
        boolean retain;

        Glue(int h, boolean retain) {
            this.h = h;
            this.retain = retain;
        }
    }

    /** A forced break: page, column, odd-page or even-page. */
    static class Break extends Elt {
        final Attr kind;

        Break(Attr kind) { this.kind = kind; }
    }

    /** The start of a block: its before border and padding, id, and the decorations drawn around its content. */
    static class Open extends Elt {
        static final Attn[] PADDING = {Attn.$padding_before, Attn.$padding_after, Attn.$padding_start, Attn.$padding_end};
        final Item.Block b;
        /** Border-box left and right, from the reference area's left edge. */
        int l, r;
        /** Borders: before, after, start, end. */
        final Side[] bd = new Side[4];
        final Attr.Color bg;
        final Graphic.Background image;
        /** Padding and border after: the height of the Close. */
        final int after;

        /** Opens b in galley g. */
        Open(Galley g, Item.Block b) {
            this.b = b;
            AttList a = b.atl;
            int width = g.width;
            int[] p = new int[4];
            for (int i = 0; i < 4; i++) {
                bd[i] = new Side(a, i, width);
                p[i] = a.get(PADDING[i]).length(width);
            }
            h = bd[0].w + p[0];
            after = bd[1].w + p[1];
            l = a.get(Attn.$start_indent).length(width) - p[2] - bd[2].w;
            r = width - a.get(Attn.$end_indent).length(width) + p[3] + bd[3].w;
            bg = Style.color(a.get(Attn.$background_color));
            image = Graphic.background(g.bk.session, a);
        }

        /** Background and borders of the part of the block between top and bottom; first/last: the part begins/ends the block. */
        void decorate(List into, int x, int top, int bottom, boolean first, boolean last) {
            int L = x + l, R = x + r;
            if (bg != null) into.snoc(new Mark("rectangle", null, bg, "x-from", L, "y-from", bottom, "x-till", R, "y-till", top));
            if (image != null) image.draw(into, L, bottom, R, top);
            if (first) bd[0].draw(into, L, top - bd[0].w / 2, R, top - bd[0].w / 2);
            if (last) bd[1].draw(into, L, bottom + bd[1].w / 2, R, bottom + bd[1].w / 2);
            bd[2].draw(into, L + bd[2].w / 2, bottom, L + bd[2].w / 2, top);
            bd[3].draw(into, R - bd[3].w / 2, bottom, R - bd[3].w / 2, top);
        }
    }

    /** One side of a border (i: 0 before, 1 after, 2 start, 3 end): its width, colour and style. */
    static class Side {
        private static final Attn[] W = {Attn.$border_before_width, Attn.$border_after_width, Attn.$border_start_width, Attn.$border_end_width},
            C = {Attn.$border_before_color, Attn.$border_after_color, Attn.$border_start_color, Attn.$border_end_color},
            S = {Attn.$border_before_style, Attn.$border_after_style, Attn.$border_start_style, Attn.$border_end_style};
        /** No border. */
        static final Side NONE = new Side(0, null, null);
        final int w;
        final Attr.Color c;
        final String s;

        private Side(int w, Attr.Color c, String s) {
            this.w = w;
            this.c = c;
            this.s = s;
        }

        /** Side i of a's border; base: the base of a percent width. */
        Side(AttList a, int i, int base) {
            this(a.get(W[i]).length(base), Style.color(a.get(C[i])), a.get(S[i]).word());
        }

        Side wider(Side o) { return o.w > w ? o : this; }

        /** Draws the side as a line through x1, y1 and x2, y2, if it shows. */
        void draw(List into, int x1, int y1, int x2, int y2) {
            if (w > 0 && c != null)
                into.snoc(new Mark("line", null, c, "x-from", x1, "y-from", y1, "x-till", x2, "y-till", y2, "thickness", w, "style", s));
        }
    }

    /** The end of a block: its after padding and border. */
    static class Close extends Elt {
        final Open o;

        Close(Open o) {
            this.o = o;
            h = o.after;
            keep = true;
        }
    }
}
