package com.ixrivia.xep.fmt;

import com.ixrivia.xep.cmp.Item;
import com.ixrivia.xep.pre.AttList;
import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;

import java.util.ArrayList;

/**
 * fo:leader: an inline atom of its optimum length while lines are broken, then given the room its
 * line has left within its minimum and maximum; drawn as space, a rule, or a repeated pattern
 * (dots: the leader-dot text, "."; use-content: the content, which FOPreprocessor puts there).
 */
class Leader extends Para.Atom {
    private final int min, max;

    /** width: the containing block's, the base of percent lengths. */
    Leader(Item.Block k, Style st, int width) {
        super(WORD, st, "", k);
        AttList a = k.atl;
        min = a.get(Attn.$leader_length_minimum).length(width);
        w = a.get(Attn.$leader_length_optimum).length(width);
        max = a.get(Attn.$leader_length_maximum).length(width);
    }

    static void add(Galley g, Para p, Item.Block k, Style st) {
        if (k.atl.containsKey(Attn.$id)) p.add(new Para.Atom(WORD, st, "", k));
        p.add(new Leader(k, st, g.width));
    }

    /** Shares the room a line has left (negative: lacks) among its leaders within their limits; returns what they took. */
    static int fill(ArrayList<Para.Atom> line, int room) {
        int n = 0, took = 0;
        for (Para.Atom a : line) if (a instanceof Leader) n++;
        for (Para.Atom a : line)
            if (a instanceof Leader) {
                Leader l = (Leader) a;
                int d = Math.max(l.min - l.w, Math.min(l.max - l.w, (room - took) / n--));
                l.w += d;
                took += d;
            }
        return took;
    }

    void draw(BkMaker bk, Page p, int x, int base, Para.Line line) {
        AttList a = ref.atl;
        Attr pat = a.get(Attn.$leader_pattern);
        String u = a.get(Attn.$leader_dot).word();
        int y = base + st.shift, uw = st.font.width(u);
        if (pat == Attr.newWord("rule")) {
            int t = a.get(Attn.$rule_thickness).length(0);
            p.marks.snoc(new Mark("line", null, st.color, "x-from", x, "y-from", y + t / 2, "x-till", x + w, "y-till", y + t / 2,
                    "thickness", t, "style", a.get(Attn.$rule_style).word()));
        } else if (pat != Attr.newWord("space") && uw > 0) {
            Attr lpw = a.get(Attn.$leader_pattern_width);
            int pw = lpw instanceof Attr.Word ? uw : Math.max(uw, lpw.length(0));
            // Aligned patterns start at a multiple of their width from the page's left edge.
            int x1 = a.get(Attn.$leader_alignment) == Attr.newWord("none") ? x : (x + pw - 1) / pw * pw, n = (x + w - x1) / pw;
            for (int i = 0; i < n; i += pw == uw ? n : 1) {
                Mark m = new Mark("text", st.font, st.color, "x", x1 + i * pw, "y", y, "value", pw == uw ? u.repeat(n) : u);
                m.elem = ref;
                p.marks.snoc(m);
            }
        }
    }
}
