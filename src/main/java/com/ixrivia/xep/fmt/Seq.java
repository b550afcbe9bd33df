/*
 * Lays out one page-sequence into pages of the book held by bk. The constructor fixes the first
 * page number; run calls lay, which opens pages through newPage, lays the flow into a Galley and
 * lets paginate break it into columns with fill and relay. If a page-sequence-master would give
 * the last page a different master, run removes everything this sequence added to bk and lays it
 * out again with lastIndex marking the last page. num, the ref/used cursor into the master's
 * references, and frames are shared state across these calls.
 */
package com.ixrivia.xep.fmt;

import com.ixrivia.xep.cmp.Item;
import com.ixrivia.xep.cmp.Master;
import com.ixrivia.xep.cmp.Sequence;
import com.ixrivia.xep.pre.AttList;
import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;

import java.util.ArrayList;
import java.util.Enumeration;

/** Lays out one page-sequence: master selection, page numbers, the flow in columns, static content. */
class Seq {
    private final BkMaker bk;
    final Sequence s;
    /** The next page number. */
    int num;
    private final int first;
    private final ArrayList<Page> pages = new ArrayList<Page>();
    private final Master master;
    private Object[] refs;
    private int ref, used;
    private boolean warned;
    /** The index of the page to lay out as the last one (page-position="last"), or -1. */
    private int lastIndex = -1;
    /** The flow goes on past the elements being paginated (laid out again in part). */
    private boolean more;
    /** Blocks open across the current column. */
    final ArrayList<Galley.Frame> frames = new ArrayList<Galley.Frame>();

    Seq(BkMaker bk, Sequence s, int prev) {
        this.bk = bk;
        this.s = s;
        master = (Master) s.masters.get(s.get(Attn.$master_reference).word());
        Attr ip = s.get(Attn.$initial_page_number);
        // An explicit initial-page-number wins; otherwise numbering goes on from the previous
        // sequence, e.g. prev 4 gives 5, which auto-even then raises to 6.
        num = ip instanceof Attr.Count ? ip.count() : prev + 1;
        if (ip == Attr.newWord("auto-odd") && num % 2 == 0 || ip == Attr.newWord("auto-even") && num % 2 == 1) num++;
        // Kept so that a second layout pass restarts at the same number.
        first = num;
    }

    void run() {
        // Sizes before this sequence, so a second pass can cut bk's lists back to them.
        int n0 = bk.pages.size(), c0 = bk.cites.size(), l0 = bk.links.size();
        lay();
        Page last = pages.get(pages.size() - 1);
        // Asking again with last=true shows whether the last page should have used another master;
        // only then is the layout redone.
        if (master.refs != null && choose((Master.Ref) last.ref, last, true) != last.master) {
            bk.pages.subList(n0, bk.pages.size()).clear();
            // A page's number is bk.pages.size()+1 when made, so targets on this sequence's pages
            // have numbers above n0.
            bk.ids.values().removeIf(t -> t.page.number > n0);
            bk.lastIds.values().removeIf(t -> t.page.number > n0);
            bk.cites.subList(c0, bk.cites.size()).clear();
            bk.links.subList(l0, bk.links.size()).clear();
            // On the second pass newPage treats the page at this index as last.
            lastIndex = pages.size() - 1;
            pages.clear();
            // The master cursor and the page numbers restart as at the first pass.
            ref = used = 0;
            num = first;
            lay();
        }
        // The sequence's id and the root's (given to the last sequence) end on its last page; the root's starts on the first.
        Page end = pages.get(pages.size() - 1), start = bk.pages.get(0);
        // Each id in lids starts on the book's first page and ends at the bottom of this
        // sequence's last page.
        for (Enumeration e = s.lids.elements(); e.hasMoreElements(); ) {
            String id = ((Attr) e.nextElement()).word();
            bk.target(id, start, 0, start.height);
            bk.lastIds.put(id, new BkMaker.Target(end, 0, end.height));
        }
        // Static content is drawn after any second pass, so only the pages kept get it.
        for (Page p : pages) statics(p);
    }

    private void lay() {
        bk.notes.start(bk.pages.size());
        Page p = newPage(false);
        // The sequence's id points to the top of its first page.
        if (s.containsKey(Attn.$id)) bk.target(s.get(Attn.$id).word(), p, 0, p.height);
        // The flow is laid out as wide as the first column; paginate lays it out again where a
        // column differs.
        Galley g = new Galley(bk, column(p, 0).w);
        if (s.flow != null) g.content(s.flow);
        paginate(g.elts, p, g.width);
        Attr f = s.get(Attn.$force_page_count);
        // num is the next page number, so last is the number of the final page.
        int last = num - 1;
        // For example, 3 pages with force-page-count="even" add a blank fourth; "end-on-even" adds
        // one when the last number is odd.
        if (f == Attr.newWord("even") ? pages.size() % 2 == 1 : f == Attr.newWord("odd") ? pages.size() % 2 == 0
                : f == Attr.newWord("end-on-even") ? last % 2 == 1 : f == Attr.newWord("end-on-odd") && last % 2 == 0)
            newPage(true);
    }

    /** Breaks e, laid out w wide, into columns and pages. */
    private void paginate(ArrayList<Elt> e, Page p, int w) {
        int i = 0;
        while (true) {
            Attr brk = null;
            // Columns go on after a column break; any other break kind, or none, ends the page.
            for (int c = 0; c < columns(p) && (brk == null || brk == Attr.newWord("column")); c++) {
                brk = null;
                Page.Area a = column(p, c);
                // Relaying happens when the column width differs from the width laid out, or when
                // the flow was laid out only in part and less than two columns' height of it is
                // left; the new layout reaches three columns deep.
                if (a.w != w || more && Container.height(e.subList(i, e.size())) < 2 * a.h) relay(e, i, w = a.w, 3 * a.h);
                int j = fill(e, i, a, p);
                while (j < e.size() && e.get(j) instanceof Elt.Glue) j++;
                // The break element itself is consumed so the next column starts past it.
                if (j < e.size() && e.get(j) instanceof Elt.Break) brk = ((Elt.Break) e.get(j++)).kind;
                // Returns only when every element is placed and no flow remains beyond them.
                if ((i = j) >= e.size() && !more) return;
            }
            // A page-parity break that would land on the wrong parity inserts a blank page first,
            // e.g. odd-page with next number 6.
            if (brk == Attr.newWord("odd-page") && num % 2 == 0 || brk == Attr.newWord("even-page") && num % 2 == 1)
                newPage(true);
            p = newPage(false);
        }
    }

    /**
     * Lays the flow out again w wide in place of e's elements from i on: from the first content not
     * placed (a paragraph broken there re-breaks its remaining words) to the first block past limit
     * millipoints; the open blocks take their new starts; floats put off stay; a table going on begins
     * with its header.
     */
    private void relay(ArrayList<Elt> e, int i, int w, int limit) {
        // The rest of a split row must be taken before the old elements are cut away.
        Elt old = Table.rest(e, i);
        Galley g = new Galley(bk, w);
        g.limit = limit;
        // skip ends one past the highest source index already placed; footer rows are left out, as
        // a footer repeated at a break is numbered after the rows that go on.
        for (int k = 0; k < i; k++) if (!Table.footer(e.get(k))) g.skip = Math.max(g.skip, e.get(k).src + 1);
        g.content(s.flow);
        int j = i, k = 0;
        // Old elements at or past i whose source is already placed are dropped, but deferred
        // floats (Notes.Before) are moved up and kept.
        for (; j < e.size() && e.get(j).src < g.skip; j++) if (e.get(j) instanceof Notes.Before) e.set(i++, e.get(j));
        e.subList(i, e.size()).clear();
        // New elements for content already placed are skipped; their Opens replace the Opens of
        // the same blocks in frames.
        for (; k < g.elts.size() && g.elts.get(k).src < g.skip; k++)
            for (Galley.Frame f : frames)
                if (g.elts.get(k) instanceof Elt.Open && ((Elt.Open) g.elts.get(k)).b == f.o.b) f.o = (Elt.Open) g.elts.get(k);
        e.addAll(g.elts.subList(k, g.elts.size()));
        Table.resume(e, i, old);
        Table.head(e, i);
        more = g.more;
    }

    /** Fills the column from element i; returns the index of the first element left over. */
    private int fill(ArrayList<Elt> e, int i, Page.Area a, Page p) {
        while (i < e.size() && (e.get(i) instanceof Elt.Glue && !((Elt.Glue) e.get(i)).retain || e.get(i) instanceof Elt.Break)) i++;
        // Spaces at the column top, also behind the starts of blocks without border or padding, go unless retained.
        for (int k = i; k < e.size() && (e.get(k).h == 0 || e.get(k) instanceof Elt.Glue); k++)
            if (e.get(k) instanceof Elt.Glue && !((Elt.Glue) e.get(k)).retain) e.get(k).h = 0;
        // Notes reserve their room in the column before anything is measured.
        bk.notes.fill(this, a);
        int used = 0, last = -1, j = i;
        boolean shown = false; // something of height besides block edges and spaces is in the column
        for (; j < e.size(); j++) {
            Elt x = e.get(j);
            if (x instanceof Elt.Break) break;
            // When x and the table footer do not fit, a table row may be split; x is read again
            // because split can replace the element.
            if (x.h + Table.foot(x) > a.h - used && Table.split(e, j, a.h - used, a.h)) x = e.get(j);
            // The last place the column may end: before an element not kept with the one before
            // it.
            if (j > i && !x.keep) last = j;
            // The height counts the room x's footnotes need.
            int h = x.h + bk.notes.room(x, used);
            if (j > i && h > 0 && !(x instanceof Elt.Glue) && used + h + Table.foot(x) > a.h) {
                // On overflow the column ends at the last allowed break; with none and nothing
                // shown yet, x stays and overflows, since a fresh column would face the same
                // element.
                if (last > i) j = last;
                if (last > i || shown) break; // else it stays: the next column would begin the same way
                bk.warnOnce("page " + p.number + ": content taller than the column runs past its bottom");
            }
            shown |= x.h > 0 && !(x instanceof Elt.Open || x instanceof Elt.Glue);
            used += h;
        }
        // Deferred footnotes and a table's repeated header and footer can move the end index.
        j = bk.notes.defer(e, Table.repeat(e, j));
        bk.notes.place(this, e, i, j, a, p);
        return j;
    }

    /** Static content of the side regions, each galley drawn whole from its region's top. */
    private void statics(Page p) {
        // bk.page is set because drawing goes to the current page.
        bk.page = p;
        // Regions 1 to 4 are the side regions; 0 is the body.
        for (int r = 1; r < 5; r++) {
            Page.Area a = p.regions[r];
            Item.Block sc = a == null ? null : (Item.Block) s.statics.get(a.name);
            if (sc == null) continue;
            Galley g = new Galley(bk, a.w);
            g.content(sc);
            // h is the galley's height from the first element Container.from gives.
            int i = Container.from(g.elts), h = 0;
            for (int k = i; k < g.elts.size(); k++) h += g.elts.get(k).h;
            Attr da = a.atl.get(Attn.$display_align);
            // For example, a 36000-high region with 12000 of content moves down 24000 with
            // display-align="after", 12000 with "center".
            int top = a.top - (da == Attr.newWord("after") ? a.h - h : da == Attr.newWord("center") ? (a.h - h) / 2 : 0);
            // Open blocks from the body flow must not carry into static content.
            frames.clear();
            bk.notes.place(this, g.elts, i, g.elts.size(), new Page.Area(a.x, top, a.w, a.h, a.name, a.atl), p);
        }
    }

    private Page newPage(boolean blank) {
        // The first argument is the page's place in the book, the second its number, the third its
        // folio in the sequence's format.
        Page p = new Page(bk.pages.size() + 1, num, format(num, s.get(Attn.$format).word()), null, blank, 0, 0);
        p.ref = pick(p);
        // With a page-sequence-master the reference picks the master; the page at lastIndex counts
        // as last.
        geometry(p, p.ref instanceof Master.Ref ? choose((Master.Ref) p.ref, p, pages.size() == lastIndex) : master);
        for (Page.Area a : p.regions)
            if (a != null && Style.color(a.atl.get(Attn.$background_color)) != null)
                p.marks.snoc(new Mark("rectangle", null, Style.color(a.atl.get(Attn.$background_color)),
                        "x-from", a.x, "y-from", a.top - a.h, "x-till", a.x + a.w, "y-till", a.top));
        // num moves on only after the page is made, so every page has the number it was given.
        num++;
        pages.add(p);
        bk.pages.add(bk.page = p);
        return p;
    }

    /** The page-sequence-master's reference in force for the page (null for a simple-page-master). */
    private Object pick(Page p) {
        if (master.refs == null) return null;
        if (refs == null) refs = toArray(master.refs);
        // Moves to the next reference once the current one has served its maximum repeats; the
        // final reference is never left.
        while (ref < refs.length - 1 && used >= repeats((Master.Ref) refs[ref])) {
            ref++;
            used = 0;
        }
        // When the final reference is used past its maximum, it is repeated anyway and the warning
        // is given once.
        if (used++ >= repeats((Master.Ref) refs[ref]) && !warned) {
            warned = true;
            bk.session.warning("page-sequence-master " + master.atl.get(Attn.$master_name).word()
                    + ": no page master left; the last one is repeated");
        }
        return refs[ref];
    }

    private static Object[] toArray(com.ixrivia.util.List l) {
        Object[] a = new Object[l.length()];
        Enumeration e = l.elements();
        for (int i = 0; i < a.length; i++) a[i] = e.nextElement();
        return a;
    }

    private static int repeats(Master.Ref r) {
        Attr m = r.atl.get(Attn.$maximum_repeats);
        // A reference of elem 6 serves one page; otherwise maximum-repeats bounds it, with no
        // bound when it is not a count.
        return r.elem == 6 ? 1 : m instanceof Attr.Count ? m.count() : Integer.MAX_VALUE;
    }

    /** The simple-page-master a reference gives the page: for alternatives, the first whose conditions hold. */
    private Master choose(Master.Ref r, Page p, boolean last) {
        // A reference other than elem 8 names its master directly.
        if (r.elem != 8) return (Master) s.masters.get(r.atl.get(Attn.$master_reference).word());
        for (Enumeration e = r.alts.elements(); e.hasMoreElements(); ) {
            AttList c = (AttList) e.nextElement();
            String pos = c.get(Attn.$page_position).word(), oe = c.get(Attn.$odd_or_even).word(),
                bl = c.get(Attn.$blank_or_not_blank).word();
            // A page is first when no page exists yet or it is the sequence's first page.
            boolean first = pages.isEmpty() || pages.get(0) == p;
            if ((pos.equals("any") || pos.equals("first") && first || pos.equals("last") && last
                    || pos.equals("rest") && !first && !last)
                    && (oe.equals("any") || oe.equals("odd") == (p.num % 2 == 1))
                    && (bl.equals("any") || bl.equals("blank") == p.blank))
                return (Master) s.masters.get(c.get(Attn.$master_reference).word());
        }
        // When no alternative holds for the last page, the alternatives are tried again as for a
        // page that is not last.
        if (last) return choose(r, p, false);
        bk.session.warning("repeatable-page-master-alternatives: no condition holds for page " + p.folio);
        // Failing that, the first alternative's master is used.
        return (Master) s.masters.get(((AttList) r.alts.car()).get(Attn.$master_reference).word());
    }

    /** Page size and regions from a simple-page-master. */
    private void geometry(Page p, Master m) {
        AttList a = m.atl;
        Attr pw = a.get(Attn.$page_width), ph = a.get(Attn.$page_height);
        p.master = m;
        // A word page size falls back to the configured size, scaled to millipoints.
        p.width = pw instanceof Attr.Word ? (int) (bk.session.config.PAGE_WIDTH * 1000) : pw.length(0);
        p.height = ph instanceof Attr.Word ? (int) (bk.session.config.PAGE_HEIGHT * 1000) : ph.length(0);
        int[] mg = margins(a, p.width);
        // y grows upwards, so the content area's top is the page height less the top margin.
        int cx = mg[2], ctop = p.height - mg[0], cw = p.width - mg[2] - mg[3], ch = p.height - mg[0] - mg[1];
        AttList[] r = m.regions;
        int[] ext = new int[5];
        // Before and after extents take percentages of the content height; start and end of its
        // width.
        for (int i = 1; i < 5; i++) ext[i] = r[i] == null ? 0 : r[i].get(Attn.$extent).length(i < 3 ? ch : cw);
        int[] b = margins(r[0], cw);
        p.regions = new Page.Area[5];
        p.regions[0] = new Page.Area(cx + b[2], ctop - b[0], cw - b[2] - b[3], ch - b[0] - b[1], "xsl-region-body", r[0]);
        for (int i = 1; i < 5; i++) {
            if (r[i] == null) continue;
            // A before or after region with precedence spans the full width; otherwise it sits
            // between start and end. Start and end begin below before and end above after only
            // where those have precedence.
            boolean prec = r[i].get(Attn.$precedence) == Attr.newWord("true");
            boolean top = r[1] != null && r[1].get(Attn.$precedence) == Attr.newWord("true") || i == 1,
                bottom = r[2] != null && r[2].get(Attn.$precedence) == Attr.newWord("true") || i == 2;
            int x = i == 4 ? cx + cw - ext[4] : i == 3 || prec ? cx : cx + ext[3];
            int w = i > 2 ? ext[i] : prec ? cw : cw - ext[3] - ext[4];
            int y = i == 2 ? ctop - ch + ext[2] : i == 1 || !top ? ctop : ctop - ext[1];
            int h = i < 3 ? ext[i] : y - (ctop - ch) - (bottom ? ext[2] : 0);
            String name = r[i].containsKey(Attn.$region_name) ? r[i].get(Attn.$region_name).word()
                : new String[] {null, "xsl-region-before", "xsl-region-after", "xsl-region-start", "xsl-region-end"}[i];
            p.regions[i] = new Page.Area(x, y, w, h, name, r[i]);
        }
    }

    /** Margins before, after, start, end. */
    private static int[] margins(AttList a, int base) {
        // space-*-optimum give the margins, with percentages taken of base.
        return new int[] {a.get(Attn.$space_before_optimum).length(base), a.get(Attn.$space_after_optimum).length(base),
            a.get(Attn.$space_start_optimum).length(base), a.get(Attn.$space_end_optimum).length(base)};
    }

    private static int columns(Page p) {
        return p.regions[0].atl.get(Attn.$column_count).count();
    }

    /** Column c of the page's region-body. */
    private static Page.Area column(Page p, int c) {
        Page.Area b = p.regions[0];
        // For example, a 400000 body with 2 columns and a 12000 gap gives columns 194000 wide, the
        // second starting 206000 from the body's left edge.
        int n = columns(p), gap = b.atl.get(Attn.$column_gap).length(b.w), w = (b.w - (n - 1) * gap) / n;
        return new Page.Area(b.x + c * (w + gap), b.top, w, b.h, b.name, b.atl);
    }

    /** A page number in the format's first alphanumeric token: 1, 01, i, I, a, A. */
    static String format(int n, String f) {
        int i = 0, j;
        while (i < f.length() && !Character.isLetterOrDigit(f.charAt(i))) i++;
        for (j = i; j < f.length() && Character.isLetterOrDigit(f.charAt(j)); j++);
        // A format with no letter or digit keeps its text and appends the number.
        if (i == j) return f + n;
        // The kind of numbering is taken from the token's last character.
        char c = f.charAt(j - 1);
        String v = "";
        if (c == 'i' || c == 'I') {
            String[] r = {"m", "cm", "d", "cd", "c", "xc", "l", "xl", "x", "ix", "v", "iv", "i"};
            int[] d = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
            // Greedy roman numerals: 14 takes x, then iv, giving xiv.
            for (int k = 0, m = n; k < d.length; k++) for (; m >= d[k]; m -= d[k]) v += r[k];
            if (c == 'I') v = v.toUpperCase();
        } else if (c == 'a' || c == 'A') {
            // Letters count 1 to a, 26 to z, 27 to aa, 28 to ab.
            for (int m = n; m > 0; m = (m - 1) / 26) v = (char) (c + (m - 1) % 26) + v;
        } else {
            v = Integer.toString(n);
            while (v.length() < j - i) v = "0" + v;
        }
        // Text around the token stays, so "- 1 -" with 5 gives "- 5 -", and "01" with 7 gives
        // "07".
        return f.substring(0, i) + v + f.substring(j);
    }
}
