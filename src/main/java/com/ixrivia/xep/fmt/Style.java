package com.ixrivia.xep.fmt;

import com.ixrivia.xep.cmp.Item;
import com.ixrivia.xep.pre.AttList;
import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;

import java.util.HashMap;

/** How the text of one element looks: font, colour, line height, decoration, shift, link. */
class Style {
    final Font font;
    final Attr.Color color, background;
    /** line-height in millipoints; baseline shift upwards. */
    final int lineHeight, shift;
    final boolean underline, overline, strike;
    /** The enclosing basic-link, or null; the element whose text it is. */
    final Item.Block link, elem;

    Style(BkMaker bk, Item.Block k, Item.Block link, boolean inline) {
        AttList a = k.atl;
        elem = k;
        font = bk.font(a);
        color = color(a.get(Attn.$color));
        background = inline ? color(a.get(Attn.$background_color)) : null;
        lineHeight = lineHeight(a, font.size);
        String d = " " + a.get(Attn.$text_decoration).word();
        underline = d.contains(" underline ");
        overline = d.contains(" overline ");
        strike = d.contains(" line-through ");
        Attr s = a.get(Attn.$baseline_shift);
        shift = s == Attr.newWord("super") ? font.size / 2 : s == Attr.newWord("sub") ? -font.size / 4
                : s instanceof Attr.Word ? 0 : s.length(lineHeight);
        this.link = link;
    }

    /** This style in another font, by font. */
    private final HashMap<Font, Style> alts = new HashMap<Font, Style>();

    private Style(Style s, Font f) {
        font = f;
        color = s.color;
        background = s.background;
        lineHeight = s.lineHeight;
        shift = s.shift;
        underline = s.underline;
        overline = s.overline;
        strike = s.strike;
        link = s.link;
        elem = s.elem;
    }

    /** The style of character c: this one, or if its font lacks c, this in the first family of the list that has it. */
    Style glyph(BkMaker bk, char c) {
        if (font.m.ucm(c) != null) return this;
        for (String f : font.family.split(",")) {
            Font g = bk.font(f, font.weight, font.style, font.variant, font.size);
            if (g.m.ucm(c) != null) return alts.computeIfAbsent(g, k -> new Style(this, k));
        }
        bk.warnOnce(String.format("no glyph for U+%04X in font-family '%s'", (int) c, font.family));
        return this;
    }

    static Attr.Color color(Attr a) {
        return a instanceof Attr.Color ? (Attr.Color) a : null;
    }

    static int lineHeight(AttList a, int size) {
        Attr h = a.get(Attn.$line_height);
        return h instanceof Attr.Real ? (int) Math.round(h.real() * size) : h.length(size);
    }

    /** Height above and below the baseline of a line box holding this style's text (half-leading). */
    int above() { return (lineHeight + font.ascent() - font.descent()) / 2 + shift; }

    int below() { return (lineHeight - font.ascent() + font.descent()) / 2 - shift; }
}
