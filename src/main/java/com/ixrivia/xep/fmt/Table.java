package com.ixrivia.xep.fmt;

import com.ixrivia.xep.cmp.Item;
import com.ixrivia.xep.pre.AttList;
import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

/**
 * A table: column widths, rows as boxes that draw their cells' galleys side by side, row and column
 * spans, cell borders in the separating or the collapsing model, and the header and footer drawn again
 * where the table breaks (Seq.fill asks foot and repeat). table-layout="auto" is laid out as fixed. A
 * body row that fits no column is split (Seq.fill asks split); other rows are not. Collapsing: each cell side takes
 * the widest of the borders meeting there (the cell's; the row's, part's and table's on their edges; the
 * neighbouring cells'), drawn once, centred on the grid line (the outer lines half outside the columns).
 */
class Table {
    private final BkMaker bk;
    private final Item.Block t;
    private final boolean collapse;
    /** border-separation: between the cells and around them (0 when collapsing). */
    private final int hsep, vsep;
    /** All rows in drawing order (header, bodies, footer); the header and footer rows drawn again at breaks. */
    private final ArrayList<Row> rows = new ArrayList<Row>(), head = new ArrayList<Row>(), foot = new ArrayList<Row>();
    private final ArrayList<Cell> cells = new ArrayList<Cell>();
    private int n, footH;
    /** Column edges from the reference area's left edge. */
    private int[] cx;
    /** The cell at each row and column, or null. */
    private Cell[][] grid;
    /** Where the last row was drawn (page, left edge, bottom), that row, and the group the backgrounds of its run of rows go in. */
    private Page lp;
    private Row lr;
    private int lx, ly;
    private Mark bgs;

    /** The content of a table-and-caption (the caption before or, with caption-side after or bottom, after the table) or a table. */
    static void content(Galley g, Item.Block b) {
        if (b.elem == 33) {
            new Table(g, b);
            return;
        }
        String side = b.atl.get(Attn.$caption_side).word();
        boolean after = side.equals("after") || side.equals("bottom");
        for (int pass = 0; pass < 2; pass++)
            for (Item.Block k : kids(b)) if (k.elem == (pass == 0 ^ after ? 34 : 33)) g.block(k);
    }

    /** Seq.fill's hook: the height of the footer drawn if the column ends after x, with its footnotes. */
    static int foot(Elt x) {
        return x instanceof Row && ((Row) x).more ? ((Row) x).tb().footRoom() : 0;
    }

    /** The height of the footer drawn at a break, with its footnotes and those of the elements x. */
    private int footRoom(Elt... x) {
        ArrayList<Elt> l = new ArrayList<Elt>(foot);
        l.addAll(Arrays.asList(x));
        return footH + bk.notes.foot(l.toArray(new Elt[0]));
    }

    /**
     * Seq.fill's hook where a column ends before element j: if a table goes on there, its footer ends the
     * column and its header begins the next (kept with the row). A row that does not fit below the header
     * at the top of a column stays there, running past its bottom. Returns the new end of the column.
     */
    static int repeat(ArrayList<Elt> e, int j) {
        if (cont(e, j) && e.get(j - 1) instanceof Row && ((Row) e.get(j - 1)).part.elem == 36) j++;
        if (!cont(e, j)) return j;
        Table t = ((Row) e.get(j)).tb();
        head(e, j);
        e.addAll(j, t.foot);
        return j + t.foot.size();
    }

    /** A table going on at element j begins there with its header (kept with the row). */
    static void head(ArrayList<Elt> e, int j) {
        if (!cont(e, j)) return;
        e.get(j).keep = true;
        e.addAll(j, ((Row) e.get(j)).tb().head);
    }

    /** What a row draws of the galleys of the cells it begins; none for other elements. */
    static ArrayList<List<Elt>> cells(Elt x) {
        ArrayList<List<Elt>> l = new ArrayList<List<Elt>>();
        if (x instanceof Row) for (Cell c : ((Row) x).cells) l.add(c.g.elts.subList(c.from, c.to));
        return l;
    }

    /**
     * Seq.fill's hook before it places element j with room left in a column col high: a body row of one-row
     * cells that fits no column below the header is split where the room ends, each cell where it may break
     * (else where its content stops fitting); the rest goes on in a row after it. True if split.
     */
    static boolean split(ArrayList<Elt> e, int j, int room, int col) {
        if (!(e.get(j) instanceof Row)) return false;
        Row x = (Row) e.get(j), y;
        Table t = x.tb();
        int hh = 0, band = room - t.footRoom(x) - t.vsep; // room for all the row's footnotes and the footer's
        for (Row r : t.head) hh += r.h;
        if (x.h + hh + foot(x) <= col || x.part.elem != 38 || x.cells.isEmpty()
                || Arrays.stream(t.grid[x.cells.get(0).r]).anyMatch(c -> c != null && c.rs > 1)) return false;
        int[][] at = new int[x.cells.size()][];
        boolean some = false, rest = false;
        for (int k = 0; k < at.length; k++) {
            Cell c = x.cells.get(k);
            at[k] = c.fit(band - c.in[0] - c.in[1]);
            some |= at[k][1] > 0;
            rest |= at[k][0] < c.to;
        }
        if (!some || !rest) return false;
        y = t.new Row(x.row, x.part);
        for (int k = 0; k < at.length; k++) y.cells.add(x.cells.get(k).rest(y, at[k]));
        for (Cell c : y.cells) y.band = Math.max(y.band, c.ch + c.in[0] + c.in[1]);
        y.h = x.h - x.band + y.band;
        x.h = t.vsep + (x.band = band);
        y.src = x.src--; // the row is placed once its rest is
        y.cont = y.rest = true;
        y.more = x.more;
        x.more = true;
        e.add(j + 1, y);
        return true;
    }

    /** A footer row: one drawn where the table breaks is numbered after the rows that go on. */
    static boolean footer(Elt x) {
        return x instanceof Row && ((Row) x).part.elem == 37;
    }

    /** The rest of a split row at element i (after the header drawn again), or null. */
    static Elt rest(ArrayList<Elt> e, int i) {
        while (i < e.size() && e.get(i) instanceof Row && ((Row) e.get(i)).part.elem == 36) i++;
        return i < e.size() && e.get(i) instanceof Row && ((Row) e.get(i)).rest ? e.get(i) : null;
    }

    /** After the flow is laid out again from element i: the row split before (rest is its rest) goes on with it. */
    static void resume(ArrayList<Elt> e, int i, Elt rest) {
        if (rest != null && i < e.size() && e.get(i).src == rest.src) e.set(i, rest);
    }

    private static boolean cont(ArrayList<Elt> e, int j) {
        return j < e.size() && e.get(j) instanceof Row && ((Row) e.get(j)).cont;
    }

    private Table(Galley g, Item.Block b) {
        bk = g.bk;
        t = b;
        AttList a = b.atl;
        collapse = a.get(Attn.$border_collapse) != Attr.newWord("separate");
        hsep = collapse ? 0 : a.get(Attn.$border_separation_inline_progression_direction).length(0);
        vsep = collapse ? 0 : a.get(Attn.$border_separation_block_progression_direction).length(0);
        ArrayList<Attr> cols = new ArrayList<Attr>();
        Item.Block footer = null;
        for (Item.Block k : kids(b)) {
            if (k.elem == 35) {
                AttList c = k.atl;
                int i = c.containsKey(Attn.$column_number) ? c.get(Attn.$column_number).count() - 1 : cols.size();
                for (int m = c.get(Attn.$number_columns_repeated).count(); m > 0; m--, i++) {
                    while (cols.size() <= i) cols.add(null);
                    cols.set(i, c.get(Attn.$column_width));
                }
            } else if (k.elem == 37) {
                footer = k;
            } else if (k.elem == 36 || k.elem == 38) {
                part(k);
            }
        }
        if (footer != null) part(footer);
        n = cols.size();
        for (Cell x : cells) n = Math.max(n, x.c + x.cs);
        grid = new Cell[rows.size()][n];
        for (Cell x : cells)
            for (int r = 0; r < x.rs; r++) for (int c = 0; c < x.cs; c++) grid[x.r + r][x.c + c] = x;
        // Column widths: fixed and percentages of the table's width first; the rest shared by proportion (no width = 1).
        int si = a.get(Attn.$start_indent).length(g.width), avail = g.width - si - a.get(Attn.$end_indent).length(g.width);
        Attr tw = a.get(Attn.$inline_progression_dimension_optimum);
        int width = tw instanceof Attr.Word ? avail : tw.length(avail), left = width - (n + 1) * hsep;
        // Galley.block has just added the table's Open: it is as wide as the table; when collapsing, the cells draw its border.
        Elt.Open o = (Elt.Open) g.elts.get(g.elts.size() - 1);
        o.r -= avail - width;
        if (collapse) Arrays.fill(o.bd, Elt.Side.NONE);
        int[] cw = new int[n];
        cx = new int[n + 1];
        double[] u = new double[n];
        double units = 0;
        for (int c = 0; c < n; c++) {
            Attr w = c < cols.size() ? cols.get(c) : null;
            if (w == null || w == Attr.auto) units += u[c] = 1;
            else if (w instanceof Attr.Func) units += u[c] = ((Attr.Func) w).args[0].real();
            else left -= cw[c] = w.length(width);
        }
        cx[0] = si + hsep;
        for (int c = 0; c < n; c++) cx[c + 1] = cx[c] + cw[c] + (u[c] > 0 ? (int) (Math.max(left, 0) * u[c] / units) : 0) + hsep;
        for (Cell x : cells) {
            x.x = cx[x.c];
            x.w = cx[x.c + x.cs] - x.x - hsep;
            for (int i = 0; i < 4; i++) {
                Elt.Side s = collapse ? own(x, i) : new Elt.Side(x.b.atl, i, 0);
                for (int k = 0; collapse && k < (i < 2 ? x.cs : x.rs); k++) {
                    Cell y = i < 2 ? at(i == 0 ? x.r - 1 : x.r + x.rs, x.c + k) : at(x.r + k, i == 2 ? x.c - 1 : x.c + x.cs);
                    if (y != null && (i > 1 || y.row.part == x.row.part)) s = s.wider(own(y, i ^ 1));
                }
                x.bd[i] = s;
                x.in[i] = (collapse ? s.w / 2 : s.w) + x.b.atl.get(Elt.Open.PADDING[i]).length(x.w);
            }
            x.g = new Galley(bk, x.w - x.in[2] - x.in[3]);
            x.g.content(x.b);
            ArrayList<Elt> e = x.g.elts;
            for (x.to = e.size(); x.to > 0 && e.get(x.to - 1) instanceof Elt.Glue; x.to--);
            for (x.from = 0; x.from < x.to && e.get(x.from) instanceof Elt.Glue; x.from++);
            for (int k = x.from; k < x.to; k++) x.ch += e.get(k).h;
            x.need = Math.max(x.ch + x.in[0] + x.in[1], min(x.b));
        }
        // Row heights: the tallest cell; a cell spanning rows lengthens its last row if it needs; its rows stay together.
        for (Row r : rows) r.band = min(r.row);
        for (Cell x : cells) if (x.rs == 1) x.row.band = Math.max(x.row.band, x.need);
        for (Cell x : cells) {
            int have = (x.rs - 1) * vsep;
            for (int k = 0; k < x.rs; k++) have += rows.get(x.r + k).band;
            if (x.need > have) rows.get(x.r + x.rs - 1).band += x.need - have;
            for (int k = 1; k < x.rs; k++) rows.get(x.r + k).keep = true;
        }
        boolean omitHead = a.get(Attn.$table_omit_header_at_break) == Attr.newWord("true"),
            omitFoot = a.get(Attn.$table_omit_footer_at_break) == Attr.newWord("true");
        int body = -1;
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            r.h = vsep + r.band + (i == rows.size() - 1 ? vsep : 0);
            if (r.part.elem == 36) {
                if (!omitHead) head.add(r);
                r.keep |= i > 0;
            } else if (r.part.elem == 37) {
                if (!omitFoot && foot.add(r)) footH += r.h;
                r.keep = true;
            } else {
                r.keep |= body < 0 && i > 0;
                r.cont = body >= 0;
                if (body >= 0) rows.get(body).more = true;
                body = i;
            }
            if (r.row != null && Galley.keep(r.row.atl, Attn.$keep_with_previous_within_page, Attn.$keep_with_previous_within_column)
                    || i > 0 && rows.get(i - 1).row != null
                    && Galley.keep(rows.get(i - 1).row.atl, Attn.$keep_with_next_within_page, Attn.$keep_with_next_within_column))
                r.keep = true;
            g.add(r);
        }
    }

    /** The rows of a table-header, -footer or -body: its table-rows, or its cells grouped by starts-row and ends-row. */
    private void part(Item.Block part) {
        int from = rows.size();
        int[] busy = new int[0];
        Row r = null;
        for (Item.Block k : kids(part)) {
            if (k.elem == 39) {
                rows.add(r = new Row(k, part));
                for (Item.Block c : kids(k)) if (c.elem == 40) busy = cell(r, c, busy);
                r = null;
            } else if (k.elem == 40) {
                if (r == null || r.end || k.atl.get(Attn.$starts_row) == Attr.newWord("true")) rows.add(r = new Row(null, part));
                busy = cell(r, k, busy);
                r.end = k.atl.get(Attn.$ends_row) == Attr.newWord("true");
            }
        }
        for (Cell x : cells) if (x.r >= from) x.rs = Math.min(x.rs, rows.size() - x.r);
    }

    /** Places a cell in row r at its column-number or the next column no cell above spans into; busy[c]: the row column c is free from. */
    private int[] cell(Row r, Item.Block k, int[] busy) {
        AttList a = k.atl;
        int ri = rows.size() - 1, c = a.containsKey(Attn.$column_number) ? a.get(Attn.$column_number).count() - 1 : r.next;
        while (c < busy.length && busy[c] > ri) c++;
        Cell x = new Cell(k, r, ri, c, a.get(Attn.$number_columns_spanned).count(), a.get(Attn.$number_rows_spanned).count());
        cells.add(x);
        r.cells.add(x);
        r.next = c + x.cs;
        if (busy.length < r.next) busy = Arrays.copyOf(busy, r.next);
        for (int i = c; i < r.next; i++) busy[i] = ri + x.rs;
        return busy;
    }

    /** Side i of cell x when collapsing, before it meets its neighbours: its own, or its row's, part's or table's where wider on their edge. */
    private Elt.Side own(Cell x, int i) {
        int ri = i == 1 ? x.r + x.rs - 1 : x.r;
        Row r = rows.get(ri);
        Elt.Side s = new Elt.Side(x.b.atl, i, 0);
        boolean edge = i < 2 || (i == 2 ? x.c == 0 : x.c + x.cs == n);
        if (edge && r.row != null) s = s.wider(new Elt.Side(r.row.atl, i, 0));
        if (edge &= i > 1 || (i == 0 ? ri == 0 || rows.get(ri - 1).part != r.part : ri == rows.size() - 1 || rows.get(ri + 1).part != r.part))
            s = s.wider(new Elt.Side(r.part.atl, i, 0));
        if (edge && (i > 1 || ri == (i == 0 ? 0 : rows.size() - 1))) s = s.wider(new Elt.Side(t.atl, i, 0));
        return s;
    }

    private Cell at(int r, int c) {
        return r < 0 || r >= grid.length || c < 0 || c >= n ? null : grid[r][c];
    }

    /** A minimum height (block-progression-dimension.minimum), 0 if none. */
    private static int min(Item.Block b) {
        Attr m = b == null ? Attr.auto : b.atl.get(Attn.$block_progression_dimension_minimum);
        return m instanceof Attr.Word ? 0 : m.length(0);
    }

    private static ArrayList<Item.Block> kids(Item.Block b) {
        ArrayList<Item.Block> l = new ArrayList<Item.Block>();
        for (Enumeration e = b.kids.elements(); e.hasMoreElements(); ) {
            Object o = e.nextElement();
            if (o instanceof Item.Block) l.add((Item.Block) o);
        }
        return l;
    }

    /** A row: border-separation above it and the height of its tallest cell; draws the cells that begin in it. */
    private class Row extends Elt {
        /** The table-row, or null for cells given without rows; the header, footer or body. */
        final Item.Block row, part;
        final ArrayList<Cell> cells = new ArrayList<Cell>();
        int band, next;
        /** ends-row was met; a body row after the first; a body row before the last; the rest of a split row. */
        boolean end, cont, more, rest;

        Row(Item.Block row, Item.Block part) {
            this.row = row;
            this.part = part;
        }

        Table tb() { return Table.this; }

        void draw(BkMaker bk, Page p, int x, int top) {
            Row above = lp == p && lx == x && ly == top ? lr : null;
            if (above == null) p.marks.snoc(bgs = new Mark(null, null, null));
            lp = p;
            lx = x;
            ly = top - h;
            lr = this;
            for (Cell c : cells) c.draw(p, x, top - vsep, above);
        }
    }

    private class Cell {
        final Item.Block b;
        final Row row;
        final int r, c, cs;
        int rs;
        final Elt.Side[] bd = new Elt.Side[4];
        /** Border (half of it when collapsing) and padding on each side. */
        final int[] in = new int[4];
        Galley g;
        /** The galley's elements from and to drawn (spaces at its ends dropped), their height, the cell's minimum height. */
        int from, to, ch, need;
        /** Left edge from the reference area's, and width. */
        int x, w;

        Cell(Item.Block b, Row row, int r, int c, int cs, int rs) {
            this.b = b;
            this.row = row;
            this.r = r;
            this.c = c;
            this.cs = cs;
            this.rs = rs;
        }

        /** Where the cell's content may end avail high: {the first element left out, the height kept}. */
        int[] fit(int avail) {
            int k = from, sum = 0, brk = from, kept = 0;
            for (; k < to && sum + g.elts.get(k).h <= avail; k++) {
                sum += g.elts.get(k).h;
                if (k + 1 == to || !g.elts.get(k + 1).keep) {
                    brk = k + 1;
                    kept = sum;
                }
            }
            return brk > from ? new int[] {brk, kept} : new int[] {k, sum};
        }

        /** Ends the cell where fit said; the rest, in row y. */
        Cell rest(Row y, int[] at) {
            Cell d = new Cell(b, y, r, c, cs, rs);
            d.g = g;
            d.x = x;
            d.w = w;
            System.arraycopy(bd, 0, d.bd, 0, 4);
            System.arraycopy(in, 0, d.in, 0, 4);
            for (d.from = at[0], d.to = to; d.from < to && g.elts.get(d.from) instanceof Elt.Glue; d.from++);
            for (int k = d.from; k < to; k++) d.ch += g.elts.get(k).h;
            to = at[0];
            ch = at[1];
            return d;
        }

        /** Draws the cell from top; above: the row drawn just above it, or null. */
        void draw(Page p, int x0, int top, Row above) {
            int L = x0 + x, R = L + w, h = (rs - 1) * vsep;
            for (int k = 0; k < rs; k++) h += (k == 0 ? row : rows.get(r + k)).band;
            int B = top - h;
            Attr.Color bg = Style.color(b.atl.get(Attn.$background_color));
            if (bg == null && row.row != null) bg = Style.color(row.row.atl.get(Attn.$background_color));
            if (bg == null) bg = Style.color(row.part.atl.get(Attn.$background_color));
            if (bg != null) bgs.kids.snoc(new Mark("rectangle", null, bg, "x-from", L, "y-from", B, "x-till", R, "y-till", top));
            if (b.atl.containsKey(Attn.$id)) bk.target(b.atl.get(Attn.$id).word(), p, L, top);
            Attr da = b.atl.get(Attn.$display_align);
            int room = h - ch - in[0] - in[1];
            Galley.draw(bk, p, g.elts, from, to, L + in[2], top - in[0]
                    - (da == Attr.newWord("after") ? room : da == Attr.newWord("center") ? room / 2 : 0), new ArrayList<Galley.Frame>());
            // Separating: each line inside the box; collapsing: centred on the box's edge, across the corners.
            int[] o = new int[4];
            for (int i = 0; i < 4; i++) o[i] = bd[i].w / 2;
            int e = collapse ? 0 : 1, Lc = L - (1 - e) * o[2], Rc = R + (1 - e) * o[3];
            // Collapsing under the row above in the grid, that row drew the line; under another part or a repeated
            // header, the line meets, column by column, the cells drawn above.
            int ra = rows.indexOf(above);
            boolean meet = collapse && above != null && (ra != r - 1 || above.part != row.part);
            if (!collapse || above == null || !meet && at(r - 1, c) == null) bd[0].draw(p.marks, Lc, top - e * o[0], Rc, top - e * o[0]);
            for (int k = 0; meet && k < cs; k++)
                (at(ra, c + k) == null ? own(this, 0) : own(this, 0).wider(own(at(ra, c + k), 1)))
                        .draw(p.marks, k == 0 ? Lc : x0 + cx[c + k], top, k == cs - 1 ? Rc : x0 + cx[c + k + 1], top);
            bd[1].draw(p.marks, Lc, B + e * o[1], Rc, B + e * o[1]);
            bd[2].draw(p.marks, L + e * o[2], B, L + e * o[2], top);
            if (!collapse || at(r, c + cs) == null) bd[3].draw(p.marks, R - e * o[3], B, R - e * o[3], top);
        }
    }
}
