/*
 * Formats small FO documents and checks where footnotes, notes in table footers, retrieved markers
 * and a page index land. Each test builds a flow with doc, formats it with xep and splits the
 * result with pages. It then asserts that a page ends with a run of text@x/line items, where x is
 * in thousandths of a point and line is the 12pt line counted from the page top. A page lists its
 * body items first, then its footnote lines, then its static content, so each assertion checks
 * both order and placement.
 */
package com.ixrivia.xep.fmt;

import static com.ixrivia.xep.fmt.LayoutTest.*;
import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.Test;

public class NotesTest {
    @Test
    public void footnoteLandsAtThePageBottomWithItsLine() throws Exception {
        // Four lines a page: "a" with its two-line note does not fit under x and y, so it opens page 2.
        ArrayList<String> p = pages(xep(doc(48, "", "<fo:block>x</fo:block><fo:block>y</fo:block><fo:block>a<fo:footnote>"
                + "<fo:inline>*</fo:inline><fo:footnote-body><fo:block linefeed-treatment='preserve'>n1\nn2</fo:block>"
                + "</fo:footnote-body></fo:footnote></fo:block><fo:block>z</fo:block>"), new StringBuilder()));
        assertTrue(p.get(0), p.get(0).endsWith("| x@0/0 | y@0/1"));
        assertTrue(p.get(1), p.get(1).endsWith("| a@0/0 | *@6000/0 | z@0/1 | n1@0/2 | n2@0/3"));
    }

    @Test
    public void footnoteInAFootnoteBodyGoesBelowIt() throws Exception {
        // Note m, cited in note n, takes its line under n: w no longer fits on page 1.
        ArrayList<String> p = pages(xep(doc(48, "", "<fo:block>a<fo:footnote><fo:inline>*</fo:inline><fo:footnote-body><fo:block>n"
                + "<fo:footnote><fo:inline>+</fo:inline><fo:footnote-body><fo:block>m</fo:block></fo:footnote-body></fo:footnote>"
                + "</fo:block></fo:footnote-body></fo:footnote></fo:block><fo:block>z</fo:block><fo:block>w</fo:block>"), new StringBuilder()));
        assertTrue(p.get(0), p.get(0).endsWith("| a@0/0 | *@6000/0 | z@0/1 | n@0/2 | +@6000/2 | m@0/3"));
        assertTrue(p.get(1), p.get(1).endsWith("| w@0/0"));
    }

    @Test
    public void footnoteOfATableFooterTakesRoomAtTheBreak() throws Exception {
        // Row template with one cell; %s is the content of the cell's block.
        String r = "<fo:table-row><fo:table-cell><fo:block>%s</fo:block></fo:table-cell></fo:table-row>";
        ArrayList<String> p = pages(xep(doc(48, "", "<fo:table><fo:table-footer>" + String.format(r, "f<fo:footnote><fo:inline>*"
                + "</fo:inline><fo:footnote-body><fo:block>n</fo:block></fo:footnote-body></fo:footnote>") + "</fo:table-footer><fo:table-body>"
                + String.format(r, "r1") + String.format(r, "r2") + String.format(r, "r3") + String.format(r, "r4") + "</fo:table-body></fo:table>"), new StringBuilder()));
        assertTrue(p.get(0), p.get(0).endsWith("| r1@0/0 | r2@0/1 | f@0/2 | *@6000/2 | n@0/3"));
    }

    @Test
    public void headerRetrievesFirstAndLastEndingMarkers() throws Exception {
        // Block template: extra attributes, the text of marker class c, then the block's own text.
        String m = "<fo:block%s><fo:marker marker-class-name='c'>%s</fo:marker>%s</fo:block>";
        ArrayList<String> p = pages(xep("<fo:layout-master-set><fo:simple-page-master master-name='m' page-width='60pt'"
                + " page-height='48pt'><fo:region-body margin-top='12pt'/><fo:region-before extent='12pt'/></fo:simple-page-master>"
                + "</fo:layout-master-set><fo:page-sequence master-reference='m' font-family='Courier' font-size='10pt' line-height='12pt'>"
                + "<fo:static-content flow-name='xsl-region-before'><fo:block><fo:retrieve-marker retrieve-class-name='c'/>/"
                + "<fo:retrieve-marker retrieve-class-name='c' retrieve-position='last-ending-within-page'/></fo:block></fo:static-content>"
                + "<fo:flow flow-name='xsl-region-body'>" + String.format(m, " font-size='14pt'", "A", "a") + String.format(m, "", "B", "b")
                + String.format(m, " linefeed-treatment='preserve' orphans='1' widows='1'", "C", "c1\nc2")
                + "</fo:flow></fo:page-sequence>", new StringBuilder()));
        // The header's 10pt, not the 14pt where marker A stands: "/" follows one 6pt character.
        assertTrue(p.get(0), p.get(0).endsWith("| c1@0/3 | A@0/0 | /@6000/0 | B@12000/0"));
        // Page 2 holds only c2, so no marker of class c starts on it; both retrieve-markers give
        // C, whose block ends on this page.
        assertTrue(p.get(1), p.get(1).endsWith("| c2@0/1 | C@0/0 | /@6000/0 | C@12000/0"));
    }

    @Test
    public void pageIndexListsThePagesOfItsKey() throws Exception {
        // The keyed block spans pages 1 and 2, the keyed inline is on page 4: resolved in the second pass.
        ArrayList<String> p = pages(xep(doc(24, "", "<fo:block index-key='k' linefeed-treatment='preserve'>1\n2\n3</fo:block>"
                + "<fo:block break-before='page'>x</fo:block><fo:block break-before='page'><fo:inline index-key='k'>y</fo:inline>"
                + " <rx:page-index ref-key='k'/></fo:block>"), new StringBuilder()));
        // Page 4: the index follows y and a space, at 12000 from the left, and merges the adjacent
        // pages 1 and 2 into a range.
        assertTrue(p.get(3), p.get(3).endsWith("| y@0/0 | 1–2, 4@12000/0"));
    }
}
