/*
 * Collects the inline content of one block as atoms and turns it into line elements of the galley.
 * Callers feed `text()` and `add()`, then call `flush()`, which may happen several times per
 * block. Each atom is numbered from the galley counter `g.n`, so `flush()` can drop what a
 * previous layout already placed, up to `g.skip`. `flush()` measures the words, breaks them
 * first-fit into `Line`s and sets keep flags from orphans and widows. `first` carries across
 * flushes so that only the block's first line takes text-indent. `Line.draw` then draws the atoms
 * and link rectangles on a page.
 */
package com.ixrivia.xep.fmt;

import com.ixrivia.xep.cmp.Item;
import com.ixrivia.xep.pre.AttList;
import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;

import java.util.ArrayList;

/**
 * The inline content of a block between block-level children: atoms collected with white-space
 * handling, then broken into lines first-fit by measured widths and aligned.
 */
class Para {
    private final Galley g;
    private final Item.Block block;
    private final Style strut;
    private final ArrayList<Atom> atoms = new ArrayList<Atom>();
    /** No line of the block made yet: the next line takes text-indent. */
    private boolean first = true;

    Para(Galley g, Item.Block block) {
        this.g = g;
        this.block = block;
        strut = new Style(g.bk, block, null, false);
    }

    /**
     * The number comes from the counter shared with the galley's other elements, and `flush()`
     * compares it with `g.skip`.
     */
    void add(Atom a) {
        a.src = ++g.n;
        atoms.add(a);
    }

    /** Nothing but spaces so far. */
    boolean empty() {
        // True as well when there are no atoms at all.
        return atoms.stream().allMatch(a -> a.kind == Atom.SPACE);
    }

    private Atom last() {
        return atoms.isEmpty() ? null : atoms.get(atoms.size() - 1);
    }

    /** Character data with linefeed-treatment, white-space-treatment and white-space-collapse of its element. */
    void text(String s, AttList a, Style st) {
        Attr lf = a.get(Attn.$linefeed_treatment), wst = a.get(Attn.$white_space_treatment);
        boolean collapse = a.get(Attn.$white_space_collapse) != Attr.newWord("false");
        boolean preserve = wst == Attr.newWord("preserve");
        String tt = a.get(Attn.$text_transform).word();
        // Upper and lower case apply to the whole string at once. Capitalize is applied below, one
        // character at a time.
        if (tt.equals("uppercase") || tt.equals("lowercase")) s = tt.equals("uppercase") ? s.toUpperCase() : s.toLowerCase();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\u00ad') continue; // a soft hyphen shows only where a word is hyphenated, which is never
            Atom l = last();
            // Only a character that does not continue a word atom is title-cased. For "ab cd", 'a'
            // (no atom yet) and 'c' (after a space) become capitals, while 'b' and 'd' stay as
            // they are.
            if (tt.equals("capitalize") && (l == null || l.kind != Atom.WORD)) c = Character.toTitleCase(c);
            if (c == '\n') {
                if (lf == Attr.newWord("preserve")) {
                    while (!preserve && last() != null && last().kind == Atom.SPACE) atoms.remove(atoms.size() - 1);
                    add(new Atom(Atom.BREAK, st, null, null));
                    continue;
                }
                if (lf == Attr.newWord("ignore")) continue;
                if (lf == Attr.newWord("treat-as-zero-width-space")) {
                    // A zero-width space is a break chance with no width.
                    add(new Atom(Atom.SPACE, st, "", null));
                    continue;
                }
                // Any other linefeed treatment makes the linefeed a space, handled like one below.
                c = ' ';
            }
            if (c == ' ' || c == '\t' || c == '\r') {
                // The `l.w > 0` test keeps a zero-width space from absorbing a real space that
                // follows it.
                if (wst == Attr.newWord("ignore") || !preserve && l != null && l.kind == Atom.BREAK
                        || collapse && l != null && l.kind == Atom.SPACE && l.w > 0) continue;
                Atom sp = new Atom(Atom.SPACE, st, " ", null);
                sp.w = st.font.width(" ");
                sp.preserved = preserve;
                add(sp);
            } else if (l != null && l.kind == Atom.WORD && l.st == st.glyph(g.bk, c) && l.ref == null) {
                l.s += c; // each character of a word takes a number: a word broken across widths goes on from the next
                g.n++;
            } else {
                add(new Atom(Atom.WORD, st.glyph(g.bk, c), String.valueOf(c), null));
            }
        }
    }

    /** Breaks the atoms into lines and adds them to the galley. */
    void flush() {
        boolean any = false;
        for (Atom a : atoms)
            if (a.kind == Atom.WORD && plain(a) && a.src < g.skip && a.src + a.s.length() > g.skip) {
                a.s = a.s.substring(g.skip - a.src);
                a.src = g.skip;
                first = false;
            }
        if (atoms.removeIf(a -> a.src < g.skip)) first = false;
        for (Atom a : atoms) {
            if (a.kind != Atom.SPACE) any = true;
            // Words with `ref` were measured when constructed, so they are not measured again
            // here.
            if (a.kind == Atom.WORD && a.ref == null) a.w = a.st.font.width(a.s);
        }
        // Only spaces: nothing is laid out, and `first` stays as it was.
        if (!any) {
            atoms.clear();
            return;
        }
        AttList ba = block.atl;
        // Start and end indents are lengths relative to the galley width. Text-indent is relative
        // to the space left between them.
        int si = ba.get(Attn.$start_indent).length(g.width), avail = g.width - si - ba.get(Attn.$end_indent).length(g.width);
        int indent = first ? ba.get(Attn.$text_indent).length(avail) : 0;
        boolean wrap = ba.get(Attn.$wrap_option) != Attr.newWord("no-wrap");
        ArrayList<Line> lines = new ArrayList<Line>();
        ArrayList<Atom> cur = new ArrayList<Atom>(), pend = new ArrayList<Atom>();
        int curW = 0;
        for (int i = 0; i < atoms.size(); ) {
            Atom a = atoms.get(i);
            if (a.kind != Atom.WORD) {
                // A forced break ends the line as a last line, so text-align-last applies, and
                // spaces pending before it are dropped.
                if (a.kind == Atom.BREAK) {
                    lines.add(line(cur, si, avail, lines.isEmpty() ? indent : 0, true, a));
                    cur = new ArrayList<Atom>();
                    curW = 0;
                    pend.clear();
                } else if (!cur.isEmpty() || a.preserved) {
                    pend.add(a);
                }
                i++;
                continue;
            }
            int k = i, ww = 0, sw = 0;
            while (k < atoms.size() && atoms.get(k).kind == Atom.WORD) ww += atoms.get(k++).w;
            for (Atom p : pend) sw += p.w;
            int lw = avail - (lines.isEmpty() ? indent : 0);
            // A word longer than a line breaks where it fills one.
            if (wrap && k == i + 1 && ww > lw && plain(a) && a.s.length() > 1) {
                int n = 1;
                while (n < a.s.length() - 1 && a.st.font.width(a.s.substring(0, n + 1)) <= lw) n++;
                Atom z = new Atom(Atom.SPACE, a.st, "", null), b = new Atom(Atom.WORD, a.st, a.s.substring(n), null);
                z.src = (b.src = a.src + n) - 1;
                b.w = a.st.font.width(b.s);
                a.w = ww = a.st.font.width(a.s = a.s.substring(0, n));
                atoms.add(i + 1, b);
                atoms.add(i + 1, z);
                k = i + 1;
            }
            // The line breaks before the word if the word and its pending spaces overflow. A word
            // on an empty line is placed even if it overflows. The atom before the word gives the
            // line's end number.
            if (!cur.isEmpty() && wrap && curW + sw + ww > lw) {
                lines.add(line(cur, si, avail, lines.isEmpty() ? indent : 0, false, atoms.get(i - 1)));
                cur = new ArrayList<Atom>();
                curW = sw = 0;
                pend.clear();
            }
            cur.addAll(pend);
            pend.clear();
            curW += sw + ww;
            while (i < k) cur.add(atoms.get(i++));
        }
        if (!cur.isEmpty()) lines.add(line(cur, si, avail, lines.isEmpty() ? indent : 0, true, last()));
        int orphans = ba.get(Attn.$orphans).count(), widows = ba.get(Attn.$widows).count();
        for (int i = 0; i < lines.size(); i++) {
            Line l = lines.get(i);
            if (i > 0) l.keep = i < orphans || lines.size() - i < widows;
            g.add(l);
        }
        first = false;
        atoms.clear();
    }

    /** Positions the atoms of one line: alignment, justification, height; end: the last atom it takes. */
    private Line line(ArrayList<Atom> cur, int si, int avail, int indent, boolean last, Atom end) {
        int natural = 0, spaces = 0;
        for (Atom a : cur) {
            natural += a.w;
            if (a.kind == Atom.SPACE) spaces++;
        }
        String align = block.atl.get(Attn.$text_align).word(), alast = block.atl.get(Attn.$text_align_last).word();
        // On a last line, text-align-last wins unless it is "relative", in which case justify
        // falls back to start.
        if (last) align = !alast.equals("relative") ? alast : align.equals("justify") ? "start" : align;
        int room = avail - indent - natural, x = si + indent;
        // Leaders take their share of the free room before alignment.
        room -= Leader.fill(cur, room);
        if (align.equals("justify") && spaces > 0 && room > 0) {
            for (Atom a : cur)
                if (a.kind == Atom.SPACE) {
                    // The remainder is spread over the spaces one at a time. With room 10 and 3
                    // spaces the extras are 3, 3 and 4, so no unit is lost to rounding.
                    int extra = room / spaces--;
                    a.w += extra;
                    room -= extra;
                }
        } else if (align.equals("end") || align.equals("right")) {
            x += room;
        } else if (align.equals("center")) {
            x += room / 2;
        }
        ArrayList<Atom> runs = new ArrayList<Atom>();
        for (Atom a : cur) {
            Atom r = runs.isEmpty() ? null : runs.get(runs.size() - 1);
            // Adjacent plain atoms of the same style merge into one run, so each run draws as a
            // single text mark.
            if (r != null && plain(r) && plain(a) && r.st == a.st) {
                Atom m = new Atom(Atom.WORD, r.st, r.s + a.s, null);
                m.w = r.w + a.w;
                runs.set(runs.size() - 1, m);
            } else {
                runs.add(a);
            }
        }
        // The block's own style sets the minimum line height. Run x values are relative to the
        // line's x.
        int above = strut.above(), below = strut.below(), ax = 0;
        for (Atom a : runs) {
            a.x = ax;
            ax += a.w;
            above = Math.max(above, a.above());
            below = Math.max(below, a.below());
        }
        int src = end.src + (end.kind == Atom.WORD && plain(end) ? end.s.length() - 1 : 0); // its last character's number
        return new Line(runs.toArray(new Atom[0]), x, above, above + below, src);
    }

    /** Text that can join its neighbours in one run: a word, or a space not widened by justification. */
    private static boolean plain(Atom a) {
        // The exact-class test leaves out `Atom` subclasses. A widened space stops being plain
        // because its width no longer equals one space.
        return a.ref == null && a.getClass() == Atom.class && (a.kind == Atom.WORD
                || a.kind == Atom.SPACE && a.s.length() > 0 && a.w == a.st.font.width(" "));
    }

    /**
     * A piece of inline content: a word fragment in one style, a space, a forced break; a WORD with
     * ref is a page-number or citation of ref (its measured text in s), or, with empty s, the place
     * of ref's id. Features subclass it to draw other things.
     */
    static class Atom {
        static final byte WORD = 0, SPACE = 1, BREAK = 2;
        final byte kind;
        final Style st;
        String s;
        final Item.Block ref;
        int w, x, src;
        boolean preserved;

        Atom(byte kind, Style st, String s, Item.Block ref) {
            this.kind = kind;
            this.st = st;
            this.s = s;
            this.ref = ref;
            // An atom with `ref` and text is measured here, because `flush()` measures only words
            // without `ref`.
            if (ref != null && s.length() > 0) w = st.font.width(s);
        }

        int above() { return st.above(); }

        int below() { return st.below(); }

        /** Draws the atom at x with the line's baseline at base; line is the line box. */
        void draw(BkMaker bk, Page p, int x, int base, Line line) {
            // An empty atom with `ref` only records where `ref`'s id lands, and draws nothing.
            if (ref != null && s.isEmpty()) {
                bk.target(ref.atl.get(Attn.$id).word(), p, x, base + line.asc);
                return;
            }
            // `y` is the baseline after the style's shift. The background spans from the descent
            // below it to the ascent above it.
            int y = base + st.shift, asc = st.font.ascent(), size = st.font.size;
            if (st.background != null)
                p.marks.snoc(new Mark("rectangle", null, st.background, "x-from", x, "y-from", y - st.font.descent(),
                        "x-till", x + w, "y-till", y + asc));
            if (kind == WORD) {
                Mark m = new Mark("text", st.font, st.color, "x", x, "y", y, "value", s);
                m.elem = st.elem;
                p.marks.snoc(m);
                if (ref != null) bk.pageNumber(ref, m, s, p);
            }
            // Underline lies a tenth of the font size below the baseline, overline at the ascent
            // and strike a quarter of the size above, each a twentieth of the size thick.
            if (st.underline) rule(p, x, y - size / 10, size / 20);
            if (st.overline) rule(p, x, y + asc, size / 20);
            if (st.strike) rule(p, x, y + size / 4, size / 20);
        }

        private void rule(Page p, int x, int y, int t) {
            p.marks.snoc(new Mark("line", null, st.color, "x-from", x, "y-from", y, "x-till", x + w, "y-till", y,
                    "thickness", t, "style", "solid"));
        }
    }

    /** A line box: atoms placed from x (from the reference area's left), baseline asc below its top. */
    static class Line extends Elt {
        final Atom[] atoms;
        final int x, asc;

        Line(Atom[] atoms, int x, int asc, int h, int src) {
            this.atoms = atoms;
            this.src = src;
            this.x = x;
            this.asc = asc;
            this.h = h;
        }

        void draw(BkMaker bk, Page p, int x0, int top) {
            int base = top - asc, lx = 0;
            Item.Block link = null;
            // The loop runs one step past the last atom so that a link still open at the line's
            // end gets its rectangle. Each rectangle spans the full line height, from the first
            // atom of the link to the end of its last.
            for (int i = 0; i <= atoms.length; i++) {
                Atom a = i < atoms.length ? atoms[i] : null;
                if ((a == null || a.st.link != link) && link != null)
                    bk.link(link, p, x0 + x + lx, top - h, x0 + x + atoms[i - 1].x + atoms[i - 1].w, top);
                if (a == null) break;
                if (a.st.link != link && (link = a.st.link) != null) lx = a.x;
                a.draw(bk, p, x0 + x + a.x, base, this);
            }
        }
    }
}
