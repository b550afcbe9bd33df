/*
 * Compiles blocks and page masters through Recorder and checks how the border, padding, size and
 * text-decoration shorthands spread into side and component properties. It also checks the
 * messages for duplicated parts and for too many tokens. Values are compared through their string
 * form, such as "1.0pt".
 */
package com.ixrivia.xep.pre;

import static org.junit.Assert.*;

import org.junit.Test;

public class ShorthandTest {
    /**
     * Joins the four values in the order before, after, start, end, separated by single spaces.
     */
    private static String sides(AttList a, String prefix, String suffix) {
        StringBuilder b = new StringBuilder();
        for (String s : new String[] {"before", "after", "start", "end"})
            b.append(a.get(Attn.byName(prefix + s + suffix))).append(' ');
        return b.toString().trim();
    }

    @Test
    public void borderSideInAnyOrderAndDuplicates() throws Exception {
        // The first two give width, style and colour in opposite orders; the third has two widths
        // and the fourth two colours.
        Recorder r = Recorder.compile("<fo:block border-top='1pt solid red'/><fo:block border-bottom='red solid 1pt'/>"
                + "<fo:block border='solid 2pt 2pt'/><fo:block border-left='solid blue green'/>");
        assertEquals("1.0pt solid #ff0000", r.get(20, 0).get(Attn.$border_before_width) + " "
                + r.get(20, 0).get(Attn.$border_before_style) + " " + r.get(20, 0).get(Attn.$border_before_color));
        // border-bottom sets only the after side; the other widths read 0.0pt.
        assertEquals("0.0pt 1.0pt 0.0pt 0.0pt", sides(r.get(20, 1), "border-", "-width"));
        assertEquals("#ff0000", r.get(20, 1).get(Attn.$border_after_color).toString());
        String log = r.log.toString();
        // The message for the border shorthand names border-top and quotes its value.
        assertTrue(log, log.contains("Duplicated width specification in shorthand: border-top=\"solid 2pt 2pt\""));
        assertTrue(log, log.contains("Duplicated color specification in shorthand: border-left"));
    }

    @Test
    public void fourSidesTakeOneToFourValues() throws Exception {
        Recorder r = Recorder.compile("<fo:block padding='1pt'/><fo:block padding='1pt 2pt'/>"
                + "<fo:block padding='1pt 2pt 3pt'/><fo:block padding='1pt 2pt 3pt 4pt'/><fo:block padding='1pt 2pt 3pt 4pt 5pt'/>");
        // With two values the first goes to before and after and the second to start and end; with
        // three the third goes to after; with four they go top, right, bottom, left, so before=1,
        // after=3, start=4 and end=2.
        assertEquals("1.0pt 1.0pt 1.0pt 1.0pt", sides(r.get(20, 0), "padding-", ""));
        assertEquals("1.0pt 1.0pt 2.0pt 2.0pt", sides(r.get(20, 1), "padding-", ""));
        assertEquals("1.0pt 3.0pt 2.0pt 2.0pt", sides(r.get(20, 2), "padding-", ""));
        assertEquals("1.0pt 3.0pt 4.0pt 2.0pt", sides(r.get(20, 3), "padding-", ""));
        // The five-value block is reported rather than expanded.
        assertTrue(r.log.toString().contains("Too many tokens in shorthand: padding"));
    }

    @Test
    public void pageSizeOrientation() throws Exception {
        Recorder r = Recorder.compile("<fo:layout-master-set><fo:simple-page-master master-name='a' size='landscape'/>"
                + "<fo:simple-page-master master-name='b' size='portrait'/><fo:simple-page-master master-name='c' size='10cm 20cm'/>"
                + "</fo:layout-master-set>");
        // landscape gives 792pt by 612pt, the portrait sizes swapped.
        assertEquals("792.0pt 612.0pt", r.get(10, 0).get(Attn.$page_width) + " " + r.get(10, 0).get(Attn.$page_height));
        assertEquals("612.0pt 792.0pt", r.get(10, 1).get(Attn.$page_width) + " " + r.get(10, 1).get(Attn.$page_height));
        // 20cm is 20 / 2.54 * 72000 = 566929.13, which comes out as 566929.
        assertEquals(566929, r.get(10, 2).get(Attn.$page_height).length(0));
    }

    @Test
    public void textDecorationInheritsAndCancels() throws Exception {
        Recorder r = Recorder.compile("<fo:block text-decoration='underline'><fo:inline text-decoration='overline no-underline'>"
                + "<fo:inline text-decoration='none'/></fo:inline><fo:inline/></fo:block>");
        // The stored word ends in a space.
        assertEquals("underline ", r.get(20, 0).get(Attn.$text_decoration).word());
        // no-underline removes the underline inherited from the block, and overline is added.
        assertEquals("overline ", r.get(27, 0).get(Attn.$text_decoration).word());
        // none leaves no entry, and get then yields an empty word.
        assertFalse(r.get(27, 1).containsKey(Attn.$text_decoration));
        assertEquals("", r.get(27, 1).get(Attn.$text_decoration).word());
        // The second, empty inline sits beside the first, so it inherits the block's underline.
        assertEquals("underline ", r.get(27, 2).get(Attn.$text_decoration).word());
    }
}
