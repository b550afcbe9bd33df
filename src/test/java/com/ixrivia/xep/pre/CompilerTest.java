/*
 * Compiles FO fragments through Recorder and checks the attribute lists the compiler hands on. The
 * checks cover inheritance, em and percentage resolution, from-parent, the font shorthand, margins
 * folded into indents, the list functions, and the messages and fallbacks for bad input. Elements
 * are picked by id and by order of appearance.
 */
package com.ixrivia.xep.pre;

import static org.junit.Assert.*;

import org.junit.Test;

public class CompilerTest {
    /**
     * Lengths resolve against 100000, so a percentage is a share of 100pt.
     */
    private static int len(AttList a, Attn n) { return a.get(n).length(100000); }

    @Test
    public void inheritsAndResolvesEm() throws Exception {
        Recorder r = Recorder.compile("<fo:block font-size='10pt' color='red' space-before='1em'>a"
                + "<fo:block font-size='150%' space-after='2em' text-indent='from-parent(space-before.optimum) + 1pt'>b"
                + "<fo:inline font-size='larger' line-height='1.5em'>c</fo:inline></fo:block>"
                + "<fo:block font='italic bold 8pt/2 Times New Roman, serif'/></fo:block>");
        // The three blocks are numbered by document order: the outer block, the nested block, then
        // the empty block with the font shorthand.
        AttList outer = r.get(20, 0), inner = r.get(20, 1), font = r.get(20, 2), inline = r.get(27, 0);
        // 1em is taken at the block's own 10pt font size, giving 10000.
        assertEquals(10000, len(outer, Attn.$space_before_optimum));
        // 150% of the inherited 10pt gives 15pt.
        assertEquals(15000, len(inner, Attn.$font_size));
        // 2em at the nested block's 15pt gives 30pt, and the minimum component gets it too.
        assertEquals(30000, len(inner, Attn.$space_after_minimum));
        // from-parent reads the outer block's 10pt, plus 1pt, giving 11000.
        assertEquals(11000, len(inner, Attn.$text_indent));
        assertFalse(inner.containsKey(Attn.$space_before_optimum));
        // space-before is not inherited, so the nested list has no entry, yet get still yields a
        // zero length.
        assertEquals(0, len(inner, Attn.$space_before_optimum));
        assertEquals("#ff0000", inner.get(Attn.$color).toString());
        // larger turns 15pt into 18pt, a factor of 1.2, and 1.5em at 18pt gives the 27pt below.
        assertEquals(18000, len(inline, Attn.$font_size));
        assertEquals(27000, len(inline, Attn.$line_height));
        // The last text event carries "c", because the block after the inline is empty.
        assertEquals("c", r.atls.get(r.ids.lastIndexOf((short) 0)).get(Attn.$TEXT).word());
        assertEquals(700, font.get(Attn.$font_weight).count());
        assertSame(Attr.newWord("italic"), font.get(Attn.$font_style));
        // The /2 after the size is kept as the plain number 2.0, not as a length.
        assertEquals(2.0, font.get(Attn.$line_height).real(), 0);
        // The family list is stored joined by a comma with no space.
        assertEquals("Times New Roman,serif", font.get(Attn.$font_family).word());
        assertEquals("", r.log.toString());
    }

    @Test
    public void marginsBordersAndLists() throws Exception {
        Recorder r = Recorder.compile("<fo:block start-indent='5pt'><fo:block margin-left='10%' padding-left='2pt'"
                + " border-left-style='solid' border-right-width='3pt' margin-top='4pt'/>"
                + "<fo:list-block provisional-distance-between-starts='30pt'><fo:list-item>"
                + "<fo:list-item-label end-indent='label-end()'/><fo:list-item-body start-indent='body-start()'/>"
                + "</fo:list-item></fo:list-block></fo:block>");
        AttList b = r.get(20, 1);
        // A solid style with no width gives the start border 1pt, and a width with no style leaves
        // the end border at 0.
        assertEquals(1000, len(b, Attn.$border_start_width));
        assertEquals(0, len(b, Attn.$border_end_width));
        // margin-top becomes space-before, and the maximum takes the 4pt too.
        assertEquals(4000, len(b, Attn.$space_before_maximum));
        // The inherited 5pt plus 10% of 100pt, plus 2pt of padding, plus the 1pt border.
        assertEquals(5000 + 10000 + 2000 + 1000, len(b, Attn.$start_indent));
        // body-start() is the inherited 5pt plus the 30pt provisional distance, giving 35pt.
        assertEquals(35000, len(r.get(43, 0), Attn.$start_indent));
        // label-end() gives 100pt minus the 35pt body start plus 6pt, which is 71pt.
        assertEquals(100000 - 35000 + 6000, len(r.get(44, 0), Attn.$end_indent));
    }

    @Test
    public void reportsErrorsAndTextWhereNotAllowed() throws Exception {
        Recorder r = Recorder.compile("<fo:layout-master-set>stray</fo:layout-master-set>"
                + "<fo:block font-size='huge' foo='1' space-before='2pt 3pt'/>");
        String log = r.log.toString();
        assertTrue(log, log.contains("fo:layout-master-set: text not allowed"));
        assertTrue(log, log.contains("fo:block font-size=\"huge\": Invalid font size"));
        assertTrue(log, log.contains("unknown property foo"));
        assertTrue(log, log.contains("space-before=\"2pt 3pt\": One value expected"));
        // The invalid size is reported and the block falls back to 12pt.
        assertEquals(12000, len(r.get(20, 0), Attn.$font_size));
        // The stray text inside layout-master-set produces no text event.
        assertFalse(r.ids.contains((short) 0));
    }
}
