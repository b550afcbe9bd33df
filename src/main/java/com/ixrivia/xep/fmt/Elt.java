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
        final Item.Block b;
        /** Border-box left and right, from the reference area's left edge. */
        int l, r;
        /** Border widths, colours and styles: before, after, start, end. */
        final int[] bw = new int[4];
        final Attr.Color[] bc = new Attr.Color[4];
        final String[] bs = new String[4];
        final Attr.Color bg;
        final Graphic.Background image;
        /** Padding and border after: the height of the Close. */
        final int after;

        /** Opens b in galley g. */
        Open(Galley g, Item.Block b) {
            this.b = b;
            AttList a = b.atl;
            int width = g.width;
            Attn[] w = {Attn.$border_before_width, Attn.$border_after_width, Attn.$border_start_width, Attn.$border_end_width},
                c = {Attn.$border_before_color, Attn.$border_after_color, Attn.$border_start_color, Attn.$border_end_color},
                s = {Attn.$border_before_style, Attn.$border_after_style, Attn.$border_start_style, Attn.$border_end_style},
                pad = {Attn.$padding_before, Attn.$padding_after, Attn.$padding_start, Attn.$padding_end};
            int[] p = new int[4];
            for (int i = 0; i < 4; i++) {
                bw[i] = a.get(w[i]).length(width);
                bc[i] = Style.color(a.get(c[i]));
                bs[i] = a.get(s[i]).word();
                p[i] = a.get(pad[i]).length(width);
            }
            h = bw[0] + p[0];
            after = bw[1] + p[1];
            l = a.get(Attn.$start_indent).length(width) - p[2] - bw[2];
            r = width - a.get(Attn.$end_indent).length(width) + p[3] + bw[3];
            bg = Style.color(a.get(Attn.$background_color));
            image = Graphic.background(g.bk.session, a);
        }

        /** Background and borders of the part of the block between top and bottom; first/last: the part begins/ends the block. */
        void decorate(List into, int x, int top, int bottom, boolean first, boolean last) {
            int L = x + l, R = x + r;
            if (bg != null) into.snoc(new Mark("rectangle", null, bg, "x-from", L, "y-from", bottom, "x-till", R, "y-till", top));
            if (image != null) image.draw(into, L, bottom, R, top);
            if (first) border(into, 0, L, top - bw[0] / 2, R, top - bw[0] / 2);
            if (last) border(into, 1, L, bottom + bw[1] / 2, R, bottom + bw[1] / 2);
            border(into, 2, L + bw[2] / 2, bottom, L + bw[2] / 2, top);
            border(into, 3, R - bw[3] / 2, bottom, R - bw[3] / 2, top);
        }

        private void border(List into, int i, int x1, int y1, int x2, int y2) {
            if (bw[i] > 0 && bc[i] != null)
                into.snoc(new Mark("line", null, bc[i], "x-from", x1, "y-from", y1, "x-till", x2, "y-till", y2,
                        "thickness", bw[i], "style", bs[i]));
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
