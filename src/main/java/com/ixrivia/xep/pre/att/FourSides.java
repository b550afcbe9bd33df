/*
 * Expands a four-side shorthand into top, right, bottom and left component attributes whose names
 * come from a wildcard pattern. The constructor resolves the four components once. process then
 * distributes one to four value tokens over them, repeating values when fewer than four are given.
 */
package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.AttributeParser;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;
import com.ixrivia.xep.pre.Token;

import java.util.Vector;

public class FourSides extends Attn {
    public FourSides(String name, String middle)
            throws ParserException {
        super(name);
        // Text before the first '*' becomes the prefix and the rest the suffix, so
        // "border-*-width" yields "border-top-width", "border-bottom-width" and so on.
        int p = middle.indexOf('*');
        if (p == -1)
            throw new ParserException("The third argument to create an " + 
                    "AbsoluteSide must contain a wildcard character");
        String prefix = middle.substring(0, p);
        String suffix = middle.substring(p + 1);
        top = (AbsoluteSide) Attn.byName(prefix + "top" + suffix);
        bottom = (AbsoluteSide) Attn.byName(prefix + "bottom" + suffix);
        right = (AbsoluteSide) Attn.byName(prefix + "right" + suffix);
        left = (AbsoluteSide) Attn.byName(prefix + "left" + suffix);
    }

    private AbsoluteSide top;
    private AbsoluteSide bottom;
    private AbsoluteSide left;
    private AbsoluteSide right;

    public void process(String s, ParserContext ctx) throws ParserException {
        // Every token must be a plain value. Zero tokens, like five or more, falls to the default
        // branch and throws.
        Vector tok = AttributeParser.parseShorthand(s);
        switch (tok.size()) {
        case 1:
            Token t0 = (Token) tok.elementAt(0);
            if (t0.type != Token.VALUE)
                throw new ParserException("Incorrect shorthand structure: " + name
                        + "=\"" + s + "\"");
            // One value sets all four sides.
            top.process(t0.value, ctx);
            bottom.process(t0.value, ctx);
            right.process(t0.value, ctx);
            left.process(t0.value, ctx);
            break;
        case 2:
            Token t0a = (Token) tok.elementAt(0);
            Token t1a = (Token) tok.elementAt(1);
            if (t0a.type != Token.VALUE || t1a.type != Token.VALUE)
                throw new ParserException("Incorrect shorthand structure: " + name
                        + "=\"" + s + "\"");
            // Two values: the first sets top and bottom, the second sets left and right. So "1pt
            // 2pt" gives 1pt top and bottom and 2pt left and right.
            top.process(t0a.value, ctx);
            bottom.process(t0a.value, ctx);
            left.process(t1a.value, ctx);
            right.process(t1a.value, ctx);
            break;
        case 3:
            Token t0b = (Token) tok.elementAt(0);
            Token t1b = (Token) tok.elementAt(1);
            Token t2b = (Token) tok.elementAt(2);
            if (t0b.type != Token.VALUE || t1b.type != Token.VALUE || t2b.type != Token.VALUE)
                throw new ParserException("Incorrect shorthand structure: " + name
                        + "=\"" + s + "\"");
            // Three values: top, then left and right together, then bottom. "1pt 2pt 3pt" gives
            // top 1pt, left and right 2pt, and bottom 3pt.
            top.process(t0b.value, ctx);
            left.process(t1b.value, ctx);
            right.process(t1b.value, ctx);
            bottom.process(t2b.value, ctx);
            break;
        case 4:
            Token t0c = (Token) tok.elementAt(0);
            Token t1c = (Token) tok.elementAt(1);
            Token t2c = (Token) tok.elementAt(2);
            Token t3c = (Token) tok.elementAt(3);
            if (t0c.type != Token.VALUE || t1c.type != Token.VALUE || t2c.type != Token.VALUE || t3c.type != Token.VALUE)
                throw new ParserException("Incorrect shorthand structure: " + name
                        + "=\"" + s + "\"");
            // Four values run clockwise from the top: top, right, bottom, left.
            top.process(t0c.value, ctx);
            right.process(t1c.value, ctx);
            bottom.process(t2c.value, ctx);
            left.process(t3c.value, ctx);
            break;
        default:
            throw new ParserException("Too many tokens in shorthand: " + name
                    + "=\"" + s + "\"");
        }
    }
}
