/*
 * Splits a background-position value into horizontal and vertical component attributes. "inherit"
 * goes to both components. Any other value is tokenized, both axes are preset to 50%, and each
 * token is applied through processToken. There a keyword moves the axis it names, and any other
 * value goes to the component chosen by its position.
 */
package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.AttributeParser;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;
import com.ixrivia.xep.pre.Token;

import java.util.Vector;

/** Expands 'background-position' shorthand. */
public class BackgroundPosition extends Attn {
    public BackgroundPosition(String s) throws ParserException {
        super(s);
    }

    /**
     * The two component attributes that both process and processToken write.
     */
    private final Parsed horz = (Parsed) $background_position_horizontal;
    private final Parsed vert = (Parsed) $background_position_vertical;

    public void process(String s, ParserContext ctx) throws ParserException {
        if (s.trim().equals("inherit")) {
            horz.process("inherit", ctx);
            vert.process("inherit", ctx);
            return;
        }
        // An empty value gives zero tokens and, like three or more, ends in the default branch.
        Vector tok = AttributeParser.parseShorthand(s);
        switch (tok.size()) {
        case 1:
            Token t0 = (Token) tok.elementAt(0);
            if (t0.type != Token.VALUE)
                throw new ParserException("Incorrect shorthand structure: " + name
                        + "=\"" + s + "\"");
            // The presets must come first because a keyword sets only the axis it names. So "top"
            // yields horizontal 50% and vertical 0%, and a single non-keyword such as 10% sets
            // horizontal only.
            horz.process("50%", ctx);
            vert.process("50%", ctx);
            processToken(t0, horz, ctx);
            break;
        case 2:
            Token t0a = (Token) tok.elementAt(0);
            Token t1a = (Token) tok.elementAt(1);
            if (t0a.type != Token.VALUE || t1a.type != Token.VALUE)
                throw new ParserException("Incorrect shorthand structure: " + name
                        + "=\"" + s + "\"");
            // keywords cannot be mixed with other values
            if ((t0a.value instanceof Attr.Word) != (t1a.value instanceof Attr.Word))
                throw new ParserException("Incorrect shorthand structure: " + name
                        + "=\"" + s + "\"");
            horz.process("50%", ctx);
            vert.process("50%", ctx);
            // Position decides the target only for non-keywords: "10% 20%" gives horizontal 10%
            // and vertical 20%, while "top left" sets vertical 0% and horizontal 0% either way
            // round.
            processToken(t0a, horz, ctx);
            processToken(t1a, vert, ctx);
            break;
        default:
            throw new ParserException("Too many tokens in shorthand: " + name
                    + "=\"" + s + "\"");
        }
    }

    /**
     * A keyword overrides its own axis whatever ap is, and any other value goes to ap.
     */
    private void processToken(Token t, Parsed ap, ParserContext ctx) throws ParserException {
        // The logic is: when a keyword appears, the other's preset
        // should be modified. This applies even if the same keyword
        // appears twice. If a non-keyword is encountered, it is used
        // as is.
        if (t.value instanceof Attr.Word) {
            String v = t.value.word();
            if ("center".equals(v)) {
                // both are set to center
            } else if ("top".equals(v)) {
                vert.process("0%", ctx);
            } else if ("bottom".equals(v)) {
                vert.process("100%", ctx);
            } else if ("left".equals(v)) {
                horz.process("0%", ctx);
            } else if ("right".equals(v)) {
                horz.process("100%", ctx);
            } else {
                // An unknown keyword changes nothing, so both axes keep their current values,
                // normally the 50% presets.
                ctx.session.warning("Ignored unexpected token in " + name + ": \"" + v + "\"");
            }
        } else {
            ap.process(t.value, ctx);
        }
    }
}
