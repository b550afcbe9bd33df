package com.ixrivia.xep.fmt;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.Test;

public class TableTest {
    static String cell(String atts, String text) {
        return "<fo:table-cell" + atts + "><fo:block>" + text + "</fo:block></fo:table-cell>";
    }

    @Test
    public void headerAndFooterRepeatAndColumnsShareTheWidth() throws Exception {
        // 60pt: a 12pt column, the 48pt left shared 1:2; four 12pt lines to a page.
        StringBuilder rows = new StringBuilder();
        for (int i = 1; i <= 5; i++) rows.append("<fo:table-row>").append(cell(i == 1 ? " border='1pt solid'" : "", "" + i)).append("</fo:table-row>");
        String x = LayoutTest.xep(LayoutTest.doc(50, "", "<fo:table><fo:table-column column-width='12pt'/>"
                + "<fo:table-column column-width='proportional-column-width(1)'/><fo:table-column column-width='proportional-column-width(2)'/>"
                + "<fo:table-header>" + cell("", "H") + cell("", "I") + cell("", "J") + "</fo:table-header><fo:table-footer>"
                + cell("", "F") + "</fo:table-footer><fo:table-body>" + rows + "</fo:table-body></fo:table>"), new StringBuilder());
        ArrayList<String> p = LayoutTest.pages(x);
        assertEquals(3, p.size());
        // Row 1's collapsed border: its four sides once; the header repeated over other rows does not take it.
        assertEquals(4, x.split("thickness=\"1000\"").length - 1);
        assertTrue(p.get(0), p.get(0).endsWith("| H@0/0 | I@12000/0 | J@28000/0 | 1@500/1 | 2@0/2 | F@0/3"));
        assertTrue(p.get(1), p.get(1).endsWith("| H@0/0 | I@12000/0 | J@28000/0 | 3@0/1 | 4@0/2 | F@0/3"));
        assertTrue(p.get(2), p.get(2).endsWith("| J@28000/0 | 5@0/1 | F@0/2"));
    }

    @Test
    public void rowSpansTakeTheirRowsAlongAndCollapsedBordersAreDrawnOnce() throws Exception {
        // The span's three lines lengthen its second row; its rows move whole to the next page; y goes to column 2.
        String flow = "<fo:block>p</fo:block><fo:block>q</fo:block><fo:table><fo:table-body><fo:table-row>"
                + cell(" number-rows-spanned='2'", "aaaa bbbb cccc") + cell("", "x") + "</fo:table-row><fo:table-row>"
                + cell("", "y") + "</fo:table-row><fo:table-row>" + cell("", "z") + "</fo:table-row></fo:table-body></fo:table>";
        ArrayList<String> p = LayoutTest.pages(LayoutTest.xep(LayoutTest.doc(50, "", flow), new StringBuilder()));
        assertTrue(p.get(0), p.get(0).endsWith("| p@0/0 | q@0/1"));
        assertTrue(p.get(1), p.get(1).endsWith("| aaaa@0/0 | bbbb@0/1 | cccc@0/2 | x@30000/0 | y@30000/1 | z@0/3"));
        // 2pt table, 1pt cells: 7 outer sides and 6 inner ones (the empty slot beside z has a side of z's).
        String x = LayoutTest.xep(LayoutTest.doc(200, "", flow.replace("<fo:table>", "<fo:table border='2pt solid'>")
                .replace("<fo:table-cell", "<fo:table-cell border='1pt solid'")), new StringBuilder());
        assertEquals(7, x.split("thickness=\"2000\"").length - 1);
        assertEquals(6, x.split("thickness=\"1000\"").length - 1);
    }

    @Test
    public void aRowTallerThanThePageGoesOnOverPagesOfAnotherWidth() throws Exception {
        // Four lines to a page, 60pt and 72pt wide by turns: the six-line cell goes on below the header on each page, then the
        // next row and the block (a footer drawn at a break is not content placed).
        ArrayList<String> p = LayoutTest.pages(LayoutTest.xep("<fo:layout-master-set>" + LayoutTest.master("a", 60, 48)
                + LayoutTest.master("b", 72, 48) + "<fo:page-sequence-master master-name='s'><fo:repeatable-page-master-alternatives>"
                + "<fo:conditional-page-master-reference master-reference='a' odd-or-even='odd'/><fo:conditional-page-master-reference"
                + " master-reference='b' odd-or-even='even'/></fo:repeatable-page-master-alternatives></fo:page-sequence-master>"
                + "</fo:layout-master-set>" + LayoutTest.doc(0, "", "<fo:table><fo:table-header>" + cell("", "H") + "</fo:table-header>"
                + "<fo:table-footer>" + cell("", "F") + "</fo:table-footer><fo:table-body><fo:table-row>"
                + cell(" linefeed-treatment='preserve'", "1\n2\n3\n4\n5\n6") + "</fo:table-row><fo:table-row>" + cell("", "r")
                + "</fo:table-row></fo:table-body></fo:table><fo:block>z</fo:block>").replaceAll(".*</fo:layout-master-set>", "")
                .replace("'m'", "'s'"), new StringBuilder()));
        assertEquals(4, p.size());
        assertTrue(p.get(0), p.get(0).endsWith("| H@0/0 | 1@0/1 | 2@0/2 | F@0/3"));
        assertTrue(p.get(1), p.get(1).endsWith("| H@0/0 | 3@0/1 | 4@0/2 | F@0/3"));
        assertTrue(p.get(2), p.get(2).endsWith("| H@0/0 | 5@0/1 | 6@0/2 | F@0/3"));
        assertTrue(p.get(3), p.get(3).endsWith("| H@0/0 | r@0/1 | F@0/2 | z@0/3"));
    }
}
