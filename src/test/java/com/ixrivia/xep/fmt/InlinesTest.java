/*
 * Layout tests of inline content, namely graphics, list items, leaders and font fallback. They use
 * LayoutTest's doc, xep and pages helpers: a 60pt-wide page with 10pt Courier on 12pt lines, so a
 * character is 6pt wide. Coordinates are in thousandths of a point, and y-from counts up from the
 * page bottom.
 */
package com.ixrivia.xep.fmt;

import static com.ixrivia.xep.fmt.LayoutTest.*;
import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.Test;

public class InlinesTest {
    @Test
    public void graphicTakesIntrinsicSizeScaledByContentWidth() throws Exception {
        // photo.jpg: 48 x 32 pixels at 96 dpi = 36 x 24 pt; an image that cannot be read shows the broken-image picture.
        StringBuilder log = new StringBuilder();
        String x = xep(doc(100, "", "<fo:block>a<fo:external-graphic src='examples/images/photo.jpg'/>"
                + "<fo:external-graphic src='examples/images/photo.jpg' content-width='50%'/></fo:block>"
                + "<fo:block><fo:external-graphic src='missing.png'/></fo:block>"), log);
        // The image follows the one character "a", so it starts at x 6000. On a 100pt page its
        // bottom sits at 100000 - 24000 = 76000.
        assertTrue(x, x.contains("<xep:image src=\"examples/images/photo.jpg\" type=\"image/jpeg\" x-from=\"6000\" y-from=\"76000\""
                + " scale-x=\"1.0\" scale-y=\"1.0\" width=\"36000\" height=\"24000\"/>"));
        // content-width 50% halves both axes to 18 x 12pt, placed at 6000 + 36000 = 42000.
        assertTrue(x, x.contains("x-from=\"42000\" y-from=\"76000\" scale-x=\"0.5\" scale-y=\"0.5\" width=\"18000\" height=\"12000\""));
        // An unreadable source still produces an image, the broken-image picture, and logs a
        // message.
        assertTrue(x, x.matches("(?s).*<xep:image src=\"[^\"]*brokenimage.png\".*"));
        assertTrue(log.toString(), log.toString().contains("cannot show image 'missing.png'"));
    }

    @Test
    public void aClipWithoutASizeOfItsOwnFillsItsArea() throws Exception {
        // An MP3 has no intrinsic size: it takes content-width/-height, or else the viewport's size.
        String x = xep(doc(100, "", "<fo:block><fo:external-graphic src='data:,ID3' content-width='40pt' content-height='10pt'/></fo:block>"
                + "<fo:block><fo:external-graphic src='data:,ID3' width='30pt' height='8pt' content-width='scale-to-fit'/></fo:block>"),
                new StringBuilder());
        // With both content sizes given, the clip takes 40 x 10pt at scale 1.
        assertTrue(x, x.contains("scale-x=\"1.0\" scale-y=\"1.0\" width=\"40000\" height=\"10000\""));
        // With scale-to-fit and no intrinsic size, it takes the viewport's 30 x 8pt, still at
        // scale 1.
        assertTrue(x, x.contains("scale-x=\"1.0\" scale-y=\"1.0\" width=\"30000\" height=\"8000\""));
    }

    @Test
    public void listLabelAndBodySitSideBySide() throws Exception {
        // The second label is two lines, the body one: the item is as tall as its label.
        String item = "<fo:list-item><fo:list-item-label end-indent='label-end()'><fo:block linefeed-treatment='preserve'>%s</fo:block>"
                + "</fo:list-item-label><fo:list-item-body start-indent='body-start()'><fo:block>%s</fo:block></fo:list-item-body></fo:list-item>";
        // provisional-distance-between-starts is 18pt, so body-start() puts each body at x 18000
        // and leaves it 42pt, or 7 characters.
        ArrayList<String> p = pages(xep(doc(100, "", "<fo:list-block provisional-distance-between-starts='18pt'>"
                + String.format(item, "1.", "aa bb cc") + String.format(item, "2.\n+", "dd") + "</fo:list-block><fo:block>x</fo:block>"),
                new StringBuilder()));
        assertTrue(p.get(0), p.get(0).endsWith("| 1.@0/0 | aa bb@18000/0 | cc@18000/1 | 2.@0/2 | +@0/3 | dd@18000/2 | x@0/4"));
    }

    @Test
    public void leaderFillsTheLine() throws Exception {
        // Justifying the last line stretches the leader: "ab" ends at 12pt and "5" sits at 60 - 6
        // = 54pt, so the seven dots span 42pt.
        ArrayList<String> p = pages(xep(doc(100, "", "<fo:block text-align-last='justify'>ab<fo:leader leader-pattern='dots'/>5</fo:block>"
                + "<fo:block>c<fo:leader leader-length='2pt' leader-length.maximum='12pt'/>d</fo:block>"), new StringBuilder()));
        // The second leader grows from its 2pt optimum to its 12pt maximum, putting "d" at 6 + 12
        // = 18pt.
        assertTrue(p.get(0), p.get(0).endsWith("| ab@0/0 | .......@12000/0 | 5@54000/0 | c@0/1 | d@18000/1"));
    }

    @Test
    public void aCharacterTheFontLacksTakesTheNextFamilyThatHasIt() throws Exception {
        StringBuilder log = new StringBuilder();
        String x = xep(doc(100, "", "<fo:block font-family='Courier,DejaVu Sans'>a\u2713b\ue000</fo:block>"), log);
        // The check mark is drawn under a font element for DejaVu Sans alone, and then the listed
        // family is restored for what follows.
        assertTrue(x, x.matches("(?s).*value=\"a\"/>\\s*<xep:font family=\"DejaVu Sans\"[^>]*>\\s*<xep:text [^>]*value=\"\u2713\"/>"
                + "\\s*<xep:font family=\"Courier,DejaVu Sans\".*"));
        // A character that neither family has is logged by its code point.
        assertTrue(log.toString(), log.toString().contains("no glyph for U+E000 in font-family 'Courier,DejaVu Sans'"));
    }
}
