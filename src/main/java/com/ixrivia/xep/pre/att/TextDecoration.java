/*
 * Keeps text-decoration as one word listing the active decorations. process starts from the value
 * inherited for this attribute and sets or clears the four decoration flags per token. It then
 * stores the flags as a space-separated word.
 */
package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.AttributeParser;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;
import com.ixrivia.xep.pre.Token;

import java.util.Enumeration;
import java.util.Vector;

/** This class implements CSS "text-decoration" as shorthand.
    Values are applied in order, so a later "no-*" value cancels
    an earlier "on" value and vice versa.*/
public class TextDecoration extends Attn {
    public TextDecoration(String name, String def) {
        super(name);
        if (def.equals("none"))
            // an empty word stands for no decoration at all
            def = ""; 
        defaultValue = Attr.Word.create(def);
    }

    public void process(String s, ParserContext ctx) throws ParserException {
        boolean underline = false;
        boolean overline = false;
        boolean line_through = false;
        boolean blink = false;
        // The inherited word is read by substring, so an inherited "underline overline " starts
        // with both of those flags on. With nothing inherited, all flags start off.
        Attr inh = (Attr) ctx.inherited.get(this);
        if (inh != null) {
            String v = inh.word();
            underline = v.indexOf("underline") != -1;
            overline = v.indexOf("overline") != -1;
            line_through = v.indexOf("line-through") != -1;
            blink = v.indexOf("blink") != -1;
        }
        Vector tok = AttributeParser.parseShorthand(s);
        Enumeration it;
        for (it = tok.elements(); it.hasMoreElements();) {
            Token t = (Token) it.nextElement();
            if (t.type != Token.VALUE) {
                ctx.session.warning("Unexpected token in " + name
                        + ": " + t.getTypeName());
                continue;
            }
            // Each token is evaluated first, and anything that does not yield a word is warned
            // about and skipped rather than failing the whole value.
            Attr v = t.value.evaluate(ctx, this);
            if (!(v instanceof Attr.Word)) {
                ctx.session.warning("Unexpected token in " + name
                        + ": " + v.toString());
                continue;
            }
            
            String wv = v.word();
            // Only a sole "none" clears the decoration: it removes the inherited entry and returns
            // without adding an attribute. Alongside other tokens, "none" matches no test and is
            // ignored.
            if (tok.size() == 1 && "none".equals(wv)) {
                    ctx.inherited.remove(this);
                    return;
                }
            
            // The exact no-form is checked before the substring test, which it would also match,
            // since "no-underline" contains "underline".
            if ("no-underline".equals(wv))
                underline = false;
            else if (wv.indexOf("underline") != -1)
                underline = true;
            
            if ("no-overline".equals(wv))
                overline = false;
            else if (wv.indexOf("overline") != -1)
                overline = true;
            
            if ("no-line-through".equals(wv))
                line_through = false;
            else if (wv.indexOf("line-through") != -1)
                line_through = true;
            
            if ("no-blink".equals(wv))
                blink = false;
            else if (wv.indexOf("blink") != -1)
                blink = true;
            
        }
        // Flags are written in a fixed order, each followed by a space. Starting from inherited
        // "underline ", the value "overline no-underline" produces "overline ", and all flags off
        // produce an empty word.
        ctx.addAttribute(this, Attr.Word.create((underline ? "underline " : "")
                + (overline ? "overline " : "")
                + (line_through ? "line-through " : "")
                + (blink ? "blink " : "")));
        
    }
}
