/*
 * Checks AttributeParser.values on single property values (units, arithmetic, functions, colours
 * and words) and checks that malformed values throw a ParserException carrying a message.
 */
package com.ixrivia.xep.pre;

import static org.junit.Assert.*;

import org.junit.Test;

public class AttributeParserTest {
    private static Attr value(String s) throws ParserException {
        // Fails, naming the input, unless the string parses to exactly one value.
        Attr[] v = AttributeParser.values(s);
        assertEquals(s, 1, v.length);
        return v[0];
    }

    @Test
    public void unitsArithmeticAndColors() throws Exception {
        // Each form equals one inch, 72000; in the expression, 1in + 36pt = 108pt, times 2 is
        // 216pt, divided by 3 is 72pt.
        for (String s : new String[] {"1in", "2.54cm", "25.4mm", "6pc", "72pt", "96px", "(1in + 36pt) * 2 div 3"})
            assertEquals(s, 72000, value(s).length(0));
        // The percentage is taken of the argument to length: 100% of 100000 is 100000, minus 10pt
        // (10000) gives 90000.
        assertEquals(90000, value("100% - 10pt").length(100000));
        assertEquals(-2000, value("-2pt").length(0));
        assertEquals(3.5, value("7 div 2").real(), 0);
        assertEquals(1, value("7 mod 2").count());
        assertEquals(2000, value("max(1pt, 2pt)").length(0));
        // Without a space after the minus, "-2pt" is a second token, whereas "1pt - 2pt" below is
        // one subtraction giving -1000.
        assertEquals(2, AttributeParser.parseShorthand("1pt -2pt").size());
        assertEquals(-1000, value("1pt - 2pt").length(0));
        assertEquals("#ff0000", value("rgb(255, 0, 0)").toString());
        assertEquals("#ffcc00", value("#fc0").toString());
        Attr.Color spot = (Attr.Color) value("rgb-icc(0, 0, 255, #SpotColor, 'Pantone 300', 0.5, #CMYK, 1, 0.5, 0, 0)");
        assertEquals("Pantone 300", spot.colorant);
        assertEquals(0.5, spot.c[0], 0);
        assertEquals(Attr.Color.CMYK, spot.alt.space);
        assertEquals("a b.png", value("url('a b.png')").word());
        assertSame(Attr.newWord("auto-even"), value("auto-even"));
        assertEquals("proportional-column-width(2)", value("proportional-column-width(2)").toString());
    }

    @Test
    public void errors() {
        for (String s : new String[] {"12qq", "(1pt", "rgb(1, 2)", "foo(1)", "1pt * 2pt", "'abc", "1pt,", "solid + 1pt"}) {
            try {
                AttributeParser.values(s);
                fail(s);
            } catch (ParserException e) {
                assertNotNull(e.getMessage());
            }
        }
    }
}
