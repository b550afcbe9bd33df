package com.ixrivia.xep.fmt;

import com.ixrivia.fonts.CharMetrics;
import com.ixrivia.fonts.Metric;

/** A font at a size, as the output's font element names it, with its metrics. */
public class Font {
    /** The family list as FontCatalog.getFontRecord takes it. */
    public final String family, style, variant;
    public final int weight, size;
    final Metric m;

    Font(String family, int weight, String style, String variant, int size, Metric m) {
        this.family = family;
        this.weight = weight;
        this.style = style;
        this.variant = variant;
        this.size = size;
        this.m = m;
    }

    /** Advance width of the text in millipoints; a glyph the font lacks counts as its missing glyph or half an em. */
    int width(String s) {
        double w = 0;
        for (int i = 0; i < s.length(); i++) {
            CharMetrics c = m.ucm(s.charAt(i));
            if (c == null) c = m.missingGlyph;
            w += c == null ? 500 : c.wx;
        }
        return (int) Math.round(w * size / 1000);
    }

    int ascent() { return Math.round(m.ascender * size / 1000); }

    int descent() { return Math.round(Math.abs(m.descender) * size / 1000); }
}
