/*
 * Formats one FO document through xep: it has metadata, a script, a nested outline, a link and a
 * styled target block. The test checks that the XEPOUT carries each expected fragment in order and
 * that nothing is written to the StringBuilder log.
 */
package com.ixrivia.xep.gen;

import static org.junit.Assert.*;

import com.ixrivia.xep.fmt.LayoutTest;

import org.junit.Test;

public class SAXTest {
    @Test
    public void emitsDocumentPagesAndBookmarks() throws Exception {
        StringBuilder log = new StringBuilder();
        String x = LayoutTest.xep("<?xep-pdf-compress false?><rx:meta-info><rx:meta-field name='title' value='T'/></rx:meta-info>"
                + "<rx:javascript name='j'>go()</rx:javascript><rx:outline><rx:bookmark internal-destination='b'>"
                + "<rx:bookmark-label>B</rx:bookmark-label><rx:bookmark external-destination='http://e.org/'>"
                + "<rx:bookmark-label>E</rx:bookmark-label></rx:bookmark></rx:bookmark></rx:outline>"
                + "<fo:layout-master-set><fo:simple-page-master master-name='m' page-width='100pt' page-height='100pt'>"
                + "<fo:region-body/></fo:simple-page-master></fo:layout-master-set><fo:page-sequence master-reference='m'>"
                + "<fo:flow flow-name='xsl-region-body'><fo:block><fo:basic-link internal-destination='b'>to b</fo:basic-link>"
                + "</fo:block><fo:block id='b' break-before='page' color='red' font-size='10pt'>b</fo:block></fo:flow></fo:page-sequence>", log);
        assertEquals("", log.toString());
        // Fragments in the order they must appear, with any output allowed between them. The link
        // points to page 2 at y 100000, the top of the 100pt page where block b starts after its
        // page break. The bookmarks follow the last page, and E's parent-id 1 nests it under B.
        String[] order = {"<?xep-pdf-compress false?><xep:document", "<xep:info name=\"title\" value=\"T\"/>",
            "<xep:javascript name=\"j\">go()</xep:javascript>", "<xep:page page-number=\"1\" page-id=\"1\" width=\"100000\" height=\"100000\">",
            "<xep:internal-link x-from=\"0\" y-from=\"85600\" x-till=\"20016\" y-till=\"100000\" destination=\"2\" destination-x=\"0\""
                + " destination-y=\"100000\" destination-id=\"b\"/>", "<xep:page page-number=\"2\"",
            "<xep:target x=\"0\" y=\"100000\" name=\"b\"/>",
            "<xep:font family=\"Helvetica\" weight=\"400\" style=\"normal\" variant=\"normal\" size=\"10000\"/><xep:rgb-color red=\"1.0\""
                + " green=\"0.0\" blue=\"0.0\"/><xep:text", "</xep:page><xep:internal-bookmark id=\"1\" parent-id=\"0\" label=\"B\""
                + " destination=\"2\" destination-x=\"0\" destination-y=\"100000\" destination-id=\"b\" collapse=\"false\"/>"
                + "<xep:external-bookmark id=\"2\" parent-id=\"1\" label=\"E\" destination=\"http://e.org/\" collapse=\"false\"/></xep:document>"};
        int at = 0;
        for (String s : order) {
            // Each search starts past the previous match, so a fragment that occurs only earlier
            // yields -1 and fails the check below.
            int i = x.indexOf(s, at);
            assertTrue(s + "\n in " + x, i >= at);
            at = i + s.length();
        }
    }
}
