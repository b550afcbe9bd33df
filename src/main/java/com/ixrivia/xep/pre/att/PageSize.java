/*
 * Splits a page size value into page width and page height. "inherit" goes to both, and two tokens
 * give width then height. A single token is either portrait or landscape, mapped onto the
 * configured default page dimensions, or a value used for both.
 */
package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.AttributeParser;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;
import com.ixrivia.xep.pre.Token;

import java.util.Vector;

public class PageSize extends Attn {
    public PageSize(String s) throws ParserException {
        super(s);
    }

    private final Parsed width = (Parsed) $page_width;
    private final Parsed height = (Parsed) $page_height;

    public void process(String s, ParserContext ctx) throws ParserException {
        if (s.trim().equals("inherit")) {
            width.process("inherit", ctx);
            height.process("inherit", ctx);
            return;
        }
        // Zero tokens, like three or more, reaches the default branch and throws.
        Vector tok = AttributeParser.parseShorthand(s);
        switch (tok.size()) {
        case 1:
            Token t0 = (Token) tok.elementAt(0);
            if (t0.type != Token.VALUE)
                throw new ParserException("Incorrect shorthand structure: " + name
                        + "=\"" + s + "\"");
            if (t0.value instanceof Attr.Word) {
                String v = t0.value.word();
                // The configured default counts as portrait when its width is smaller than its
                // height; equal sizes count as landscape.
                boolean portraitDefault = ctx.session.config.PAGE_WIDTH < ctx.session.config.PAGE_HEIGHT;
                if (v.equals("portrait")) {
                    // Portrait puts the smaller default dimension in width. With a configured
                    // default 800 wide and 600 high, width gets default-page-height() (600) and
                    // height gets default-page-width() (800).
                    width.process(portraitDefault ? "default-page-width()"
                            : "default-page-height()", ctx);
                    height.process(portraitDefault ? "default-page-height()"
                            : "default-page-width()", ctx);
                    // This break leaves the whole switch, skipping the shared assignment below.
                    break;
                }
                if (v.equals("landscape")) {
                    width.process(portraitDefault ? "default-page-height()"
                            : "default-page-width()", ctx);
                    height.process(portraitDefault ? "default-page-width()"
                            : "default-page-height()", ctx);
                    break;
                }
            }
            // Any other single token, including any other keyword, is applied unchanged to both
            // dimensions.
            width.process(t0.value, ctx);
            height.process(t0.value, ctx);
            break;
        case 2:
            Token t0a = (Token) tok.elementAt(0);
            Token t1a = (Token) tok.elementAt(1);
            if (t0a.type != Token.VALUE || t1a.type != Token.VALUE)
                throw new ParserException("Incorrect shorthand structure: " + name
                        + "=\"" + s + "\"");
            width.process(t0a.value, ctx);
            height.process(t1a.value, ctx);
            break;
        default:
            throw new ParserException("Too many tokens in shorthand: " + name
                    + "=\"" + s + "\"");
        }
    }
}
