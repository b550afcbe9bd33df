/*
 * Splits a border-spacing value into inline-progression and block-progression separation
 * components. "inherit" goes to both, one value is copied to both, and two values go to inline and
 * then block.
 */
package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.AttributeParser;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;
import com.ixrivia.xep.pre.Token;

import java.util.Vector;

public class BorderSpacing extends Attn implements Alias {
    public BorderSpacing(String s) throws ParserException {
        super(s);
    }

    private final Parsed ip = (Parsed) $border_separation_inline_progression_direction;
    private final Parsed bp = (Parsed) $border_separation_block_progression_direction;

    public void process(String s, ParserContext ctx) throws ParserException {
        if (s.trim().equals("inherit")) {
            ip.process("inherit", ctx);
            bp.process("inherit", ctx);
            return;
        }
        // Zero tokens, like three or more, reaches the default branch and throws the "Too many
        // tokens" error.
        Vector tok = AttributeParser.parseShorthand(s);
        switch (tok.size()) {
        case 1:
            Token t0 = (Token) tok.elementAt(0);
            if (t0.type != Token.VALUE)
                throw new ParserException("Incorrect shorthand structure: " + name
                        + "=\"" + s + "\"");
            // For example, "2pt" sets both directions to 2pt, while "2pt 4pt" below gives inline
            // 2pt and block 4pt.
            ip.process(t0.value, ctx);
            bp.process(t0.value, ctx);
            break;
        case 2:
            Token t0a = (Token) tok.elementAt(0);
            Token t1a = (Token) tok.elementAt(1);
            if (t0a.type != Token.VALUE || t1a.type != Token.VALUE)
                throw new ParserException("Incorrect shorthand structure: " + name
                        + "=\"" + s + "\"");
            ip.process(t0a.value, ctx);
            bp.process(t1a.value, ctx);
            break;
        default:
            throw new ParserException("Too many tokens in shorthand: " + name
                    + "=\"" + s + "\"");
        }
    }

    /**
     * When resolved as an alias, this shorthand stands for the block-progression component only.
     */
    public Attn resolveAlias(ParserContext ctx) {
        return bp;
    }
}
