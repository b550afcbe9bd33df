/*
 * Lays out compiled FO and reduces the result to compact per-page strings for assertions. xep
 * chains CmpTest.compile, BkMaker.mkBook and a SAX traversal of the pages into a Serializer, with
 * one log for compile and layout. doc builds a single 60pt-wide master of height h with a flow in
 * 10pt Courier on 12pt lines, so each line holds 10 characters. pages turns each XEPOUT page into
 * its attributes followed by each text as value@x/line.
 */
package com.ixrivia.xep.fmt;

import static org.junit.Assert.*;

import com.ixrivia.sax.Serializer;
import com.ixrivia.util.List;
import com.ixrivia.xep.cmp.CmpTest;
import com.ixrivia.xep.cmp.FO;
import com.ixrivia.xep.gen.SAX;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class LayoutTest {
    /** Formats FO (the root's content) through compiler, layout and SAX into XEPOUT text. */
    public static String xep(String body, StringBuilder log) throws Exception {
        FO fo = CmpTest.compile("", body, log);
        // Layout gets a session of its own, separate from the compile's, but both write to the
        // same log.
        List pages = new BkMaker(fo.sequences, fo.outline, CmpTest.session(log)).mkBook();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SAX sax = new SAX(pages, fo, null);
        sax.setContentHandler(new Serializer(out));
        sax.traverse();
        return out.toString("UTF-8");
    }

    /** A page master: 10pt Courier lines 12pt high, a region-body w wide and h high at (0, 0). */
    static String master(String name, int w, int h) {
        return "<fo:simple-page-master master-name='" + name + "' page-width='" + w + "pt' page-height='" + h + "pt'>"
                + "<fo:region-body/></fo:simple-page-master>";
    }

    /**
     * seqAtts is spliced into the page-sequence start tag, for example an initial page number or
     * an id.
     */
    static String doc(int h, String seqAtts, String flow) {
        return "<fo:layout-master-set>" + master("m", 60, h) + "</fo:layout-master-set><fo:page-sequence master-reference='m' "
                + seqAtts + "><fo:flow flow-name='xsl-region-body' font-family='Courier' font-size='10pt' line-height='12pt'>"
                + flow + "</fo:flow></fo:page-sequence>";
    }

    /** Per page: its attributes, then each text as value@x/n, n the number of the 12pt line from the top. */
    static ArrayList<String> pages(String xep) {
        ArrayList<String> r = new ArrayList<String>();
        // Splitting on "<xep:page " leaves a leading chunk that does not start with page-number,
        // and that chunk is skipped; this relies on page-number being the first page attribute.
        for (String p : xep.split("<xep:page ")) {
            if (!p.startsWith("page-number")) continue;
            StringBuilder b = new StringBuilder(p.substring(0, p.indexOf('>')));
            // The non-greedy match takes the first height in the chunk, which is the page's height
            // in thousandths of a point.
            int h = Integer.parseInt(p.replaceAll("(?s).*?height=\"(\\d+)\".*", "$1"));
            Matcher m = Pattern.compile("<xep:text x=\"(\\d+)\" y=\"(\\d+)\" value=\"([^\"]*)\"").matcher(p);
            // The line number is (h - y) / 12000 with integer division, so any y within a 12pt
            // band maps to the same number. With h = 100000, a y of 95000 gives 0 and 83000 gives
            // 1.
            while (m.find()) b.append(" | ").append(m.group(3)).append('@').append(m.group(1)).append('/')
                    .append((h - Integer.parseInt(m.group(2))) / 12000);
            r.add(b.toString());
        }
        return r;
    }

    @Test
    public void breaksAndJustifiesLines() throws Exception {
        // Courier 10pt: 6pt a character, 10 to the 60pt line; a soft hyphen shows nothing; text-transform.
        ArrayList<String> p = pages(xep(doc(100, "", "<fo:block text-align='justify'>aaaa  bbbb\ncc d\u00add"
                + "<fo:inline font-weight='bold'>ee</fo:inline>e</fo:block><fo:block text-align='center' text-transform='uppercase'>ff</fo:block>"
                + "<fo:block white-space='pre'>g  h\ni</fo:block>"), new StringBuilder()));
        assertEquals(1, p.size());
        assertTrue(p.get(0), p.get(0).endsWith(" | aaaa@0/0 | bbbb@36000/0 | cc dd@0/1 | ee@30000/1 | e@42000/1"
                + " | FF@24000/2 | g  h@0/3 | i@0/4"));
        // A region's background lies under its content.
        String x = xep(doc(100, "", "<fo:block>x</fo:block>").replace("<fo:region-body/>", "<fo:region-body background-color='red'/>"), new StringBuilder());
        // The region's background covers the whole 60 × 100pt page and appears before the first
        // text, so it is drawn underneath.
        int r = x.indexOf("<xep:rectangle x-from=\"0\" y-from=\"0\" x-till=\"60000\" y-till=\"100000\"/>");
        assertTrue(x, r > 0 && r < x.indexOf("<xep:text"));
    }

    @Test
    public void pageBreaksAndKeeps() throws Exception {
        // Four 12pt lines fit the 50pt body; the second block's lines break after two (orphans, widows 2).
        String flow = "<fo:block>x</fo:block><fo:block>y</fo:block><fo:block linefeed-treatment='preserve'%s>1\n2\n3\n4</fo:block>";
        ArrayList<String> p = pages(xep(doc(50, "", String.format(flow, "")), new StringBuilder()));
        assertEquals(2, p.size());
        assertTrue(p.get(0), p.get(0).endsWith("| x@0/0 | y@0/1 | 1@0/2 | 2@0/3"));
        assertTrue(p.get(1), p.get(1).endsWith("| 3@0/0 | 4@0/1"));
        // keep-together moves the whole four-line block to page 2.
        p = pages(xep(doc(50, "", String.format(flow, " keep-together.within-page='always'")), new StringBuilder()));
        assertTrue(p.get(0), p.get(0).endsWith("| x@0/0 | y@0/1"));
        assertTrue(p.get(1), p.get(1).endsWith("| 1@0/0 | 2@0/1 | 3@0/2 | 4@0/3"));
        // Spaces at a page top go, also behind a block's start, unless retained.
        p = pages(xep(doc(50, "", "<fo:block space-before='12pt'>x</fo:block><fo:block break-before='page' space-before='6pt'>y</fo:block>"
                + "<fo:block keep-with-previous='always'>z</fo:block><fo:block break-before='page'><fo:block space-before='12pt'"
                + " space-before.conditionality='retain'>w</fo:block></fo:block>"), new StringBuilder()));
        assertTrue(p.get(0), p.get(0).endsWith("| x@0/0"));
        assertTrue(p.get(1), p.get(1).endsWith("| y@0/0 | z@0/1"));
        assertTrue(p.get(2), p.get(2).endsWith("| w@0/1"));
        // A box taller than the page is not put off to a page it would fit no better.
        p = pages(xep(doc(50, "", "<fo:block>x</fo:block><fo:block-container height='60pt'><fo:block>y</fo:block></fo:block-container>"),
                new StringBuilder()));
        // Two pages, with the 60pt container starting at the top of page 2.
        assertEquals(2, p.size());
        assertTrue(p.get(1), p.get(1).endsWith("| y@0/0"));
    }

    @Test
    public void absoluteContainerTakesNoRoom() throws Exception {
        ArrayList<String> p = pages(xep(doc(100, "", "<fo:block-container absolute-position='absolute' left='12pt' top='24pt'>"
                + "<fo:block>a</fo:block></fo:block-container><fo:block>b</fo:block>"), new StringBuilder()));
        assertTrue(p.get(0), p.get(0).endsWith("| a@12000/2 | b@0/0"));
    }

    @Test
    public void mastersAlternate() throws Exception {
        // The four masters differ only in width, 101 to 104pt, so a page's width shows which
        // master it used.
        String lms = "<fo:layout-master-set>" + master("f", 101, 50) + master("o", 102, 50) + master("e", 103, 50)
                + master("b", 104, 50) + "<fo:page-sequence-master master-name='s'><fo:repeatable-page-master-alternatives>"
                + "<fo:conditional-page-master-reference master-reference='f' page-position='first'/>"
                + "<fo:conditional-page-master-reference master-reference='b' blank-or-not-blank='blank'/>"
                + "<fo:conditional-page-master-reference master-reference='o' odd-or-even='odd'/>"
                + "<fo:conditional-page-master-reference master-reference='e' odd-or-even='even'/>"
                + "</fo:repeatable-page-master-alternatives></fo:page-sequence-master>"
                + "<fo:page-sequence-master master-name='t'><fo:repeatable-page-master-alternatives>"
                + "<fo:conditional-page-master-reference master-reference='f' page-position='first'/>"
                + "<fo:conditional-page-master-reference master-reference='e' page-position='last'/>"
                + "<fo:conditional-page-master-reference master-reference='o' page-position='rest'/>"
                + "</fo:repeatable-page-master-alternatives></fo:page-sequence-master></fo:layout-master-set>";
        String blocks = "<fo:block>1</fo:block><fo:block break-before='page'>2</fo:block><fo:block break-before='even-page'>3</fo:block>";
        ArrayList<String> p = pages(xep(lms + "<fo:page-sequence master-reference='s' format='i' force-page-count='odd'>"
                + "<fo:flow flow-name='xsl-region-body'>" + blocks + "</fo:flow></fo:page-sequence>"
                + "<fo:page-sequence master-reference='t'><fo:flow flow-name='xsl-region-body'>"
                + blocks.replace("even-page", "page") + "</fo:flow></fo:page-sequence>", new StringBuilder()));
        StringBuilder got = new StringBuilder();
        // Reduces each page to page-id:width, where page-id is the formatted page number, roman
        // numerals under format 'i'.
        for (String s : p) got.append(s.replaceAll("page-number=\"\\d+\" page-id=\"(\\w+)\" width=\"(\\d+)000\".*", "$1:$2 "));
        // Sequence s: i is first (f), ii is even (e), and even-page leaves iii blank (b) before iv
        // (e); force-page-count odd adds a blank v (b). Sequence t: 6 is first (f), 7 rest (o), 8
        // last (e).
        assertEquals("i:101 ii:103 iii:104 iv:103 v:104 6:101 7:102 8:103 ", got.toString());
    }

    @Test
    public void eachPageBreaksLinesAtItsWidth() throws Exception {
        // The first page is 60pt wide (10 characters), the rest 120pt: the paragraph re-breaks on page 2; a word longer
        // than a line breaks where it fills one and goes on at the new width.
        ArrayList<String> p = pages(xep("<fo:layout-master-set>" + master("f", 60, 24) + master("r", 120, 24)
                + "<fo:page-sequence-master master-name='s'><fo:single-page-master-reference master-reference='f'/>"
                + "<fo:repeatable-page-master-reference master-reference='r'/></fo:page-sequence-master></fo:layout-master-set>"
                + "<fo:page-sequence master-reference='s'><fo:flow flow-name='xsl-region-body' font-family='Courier' font-size='10pt'"
                + " line-height='12pt'><fo:block>aaaa bbbbbbbbbbbbbbbbbbbbbbbbb eeee ffff gggg</fo:block></fo:flow></fo:page-sequence>", new StringBuilder()));
        assertTrue(p.get(0), p.get(0).endsWith("| aaaa@0/0 | bbbbbbbbbb@0/1"));
        assertTrue(p.get(1), p.get(1).endsWith("| bbbbbbbbbbbbbbb eeee@0/0 | ffff gggg@0/1"));
    }

    @Test
    public void citationsResolveAfterAllPages() throws Exception {
        StringBuilder log = new StringBuilder();
        // The sequence starts at 7 and has id s. Block t starts page 8, and its 8 lines at 4 per
        // page end on 9, so the citations give 8 and 9, the missing id gives "?", and s's last
        // page is 9. Each sits 6pt per character along the line.
        ArrayList<String> p = pages(xep(doc(50, "initial-page-number='7' id='s'", "<fo:block><fo:page-number-citation ref-id='t'/>-"
                + "<fo:page-number-citation-last ref-id='t'/> <fo:page-number-citation ref-id='none'/> <fo:page-number-citation-last"
                + " ref-id='s'/></fo:block>"
                + "<fo:block id='t' break-before='page' linefeed-treatment='preserve'>1\n2\n3\n4\n5\n6\n7\n8</fo:block>"), log));
        // Page 7 holds the citations, and t fills pages 8 and 9.
        assertEquals(3, p.size());
        assertTrue(p.get(0), p.get(0).endsWith("| 8@0/0 | -@6000/0 | 9@12000/0 | ?@24000/0 | 9@36000/0"));
        assertTrue(log.toString(), log.toString().contains("no element with id 'none'"));
    }
}
