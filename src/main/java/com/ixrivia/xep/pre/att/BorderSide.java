/*
 * Expands a border side shorthand into its -width, -color and -style component attributes. The
 * constructor resolves the three components by name and fills two keyword sets. process then
 * classifies up to three tokens in any order and sends each to the one component it fits. A second
 * token for the same component is rejected, and a component with no matching token is left
 * untouched by the call.
 */
package com.ixrivia.xep.pre.att;

import com.ixrivia.util.Hashtable;
import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.AttributeParser;
import com.ixrivia.xep.pre.ParserContext;
import com.ixrivia.xep.pre.ParserException;
import com.ixrivia.xep.pre.Token;

import java.util.Enumeration;
import java.util.Vector;

public class BorderSide extends Attn {

    public BorderSide(String name)
        throws ParserException
    {
        super(name);
        // Component names are built from this attribute's name, so border-top resolves
        // border-top-width, border-top-color and border-top-style.
        widthComponent = (AbsoluteSide) Attn.byName(name + "-width");
        colorComponent = (AbsoluteSide) Attn.byName(name + "-color");
        styleComponent = (AbsoluteSide) Attn.byName(name + "-style");
        
        // Only the keys matter: both tables serve as keyword sets checked with containsKey, and
        // the Boolean values are never read. Each instance builds its own copy.
        widths.put("thin", new Boolean(true));
        widths.put("medium", new Boolean(true));
        widths.put("thick", new Boolean(true));
        
        styles.put("none", new Boolean(true));
        styles.put("hidden", new Boolean(true));
        styles.put("solid", new Boolean(true));
        styles.put("double", new Boolean(true));
        styles.put("dashed", new Boolean(true));
        styles.put("dotted", new Boolean(true));
        styles.put("inset", new Boolean(true));
        styles.put("outset", new Boolean(true));
        styles.put("groove", new Boolean(true));
        styles.put("ridge", new Boolean(true));
    }

    private AbsoluteSide widthComponent;
    private AbsoluteSide colorComponent;
    private AbsoluteSide styleComponent;

    private Hashtable widths = new Hashtable();
    private Hashtable styles = new Hashtable();

    public void process(String s, ParserContext ctx) throws ParserException {
        // One flag per component makes a second token of the same kind, as in "red blue", throw
        // instead of overwriting the first.
        boolean styleSeen = false;
        boolean colorSeen = false;
        boolean widthSeen = false;

        Vector tok = AttributeParser.parseShorthand(s);
        // Three tokens is the limit because each one must fill a different component. An empty
        // value gives no tokens and sets nothing.
        if (tok.size() > 3)
            throw new ParserException("Too many tokens in shorthand: " + name
                    + "=\"" + s + "\"");

        // Token order is free: in "red 1pt solid" the length sets the width, solid sets the style,
        // and red sets the color when it is a predefined color name.
        for (Enumeration it = tok.elements(); it.hasMoreElements();) {
            Token t = (Token) it.nextElement();
            if (t.type != Token.VALUE)
                throw new ParserException("Incorrect shorthand structure: " + name
                        + "=\"" + s + "\"");
            Attr a = t.value;
            if (a instanceof Attr.Color) {
                if (colorSeen)
                    throw new ParserException("Duplicated color specification in shorthand: " + name
                            + "=\"" + s + "\"");
                colorSeen = true;
                colorComponent.process(a, ctx);
            } else if (a instanceof Attr.Length) {
                if (widthSeen)
                    throw new ParserException("Duplicated width specification in shorthand: " + name
                            + "=\"" + s + "\"");
                widthSeen = true;
                widthComponent.process(a, ctx);
            } else if (a instanceof Attr.Word) {
                // A bare word is tried as a predefined color name first, then as a style, then as
                // a width keyword. A word found in more than one set is therefore taken by the
                // earliest check.
                if (ColorSpec.predefinedColors.containsKey(a.word()))
                {
                  if (colorSeen)
                      throw new ParserException("Duplicated color specification in shorthand: " + name
                              + "=\"" + s + "\"");

                  colorSeen = true;

                  colorComponent.process(a, ctx);
                }
                else if (styles.containsKey(a.word()))
                {
                  if (styleSeen)
                      throw new ParserException("Duplicated style specification in shorthand: " + name
                              + "=\"" + s + "\"");

                  styleSeen = true;

                  styleComponent.process(a, ctx);
                }
                else if (widths.containsKey(a.word()))
                {
                  if (widthSeen)
                      throw new ParserException("Duplicated width specification in shorthand: " + name
                              + "=\"" + s + "\"");

                  widthSeen = true;

                  widthComponent.process(a, ctx);
                }
                else
                    throw new ParserException("Unrecognized token " + a.word() + " in shorthand: " + name
                            + "=\"" + s + "\"");
            } else
                throw new ParserException("Incorrect token type " + a.getTypeName() + " in shorthand: " + name
                        + "=\"" + s + "\"");
        }
    }
}
