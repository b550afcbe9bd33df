package com.ixrivia.pdflib;

import com.ixrivia.fonts.FontDescriptor;
import com.ixrivia.fonts.Metric;

/**
 * A font resource. Type 1 and TrueType programs are embedded as subsets, which carry a tag made
 * from the font name and the glyphs used; the same font gives the same tag in every object that
 * names it.
 */
public abstract class PDFFont extends PDFObject {

    FontDescriptor descriptor;
    boolean enableSubset = true;
    int encoding;
    String subsetName = "";

    PDFFont(IndirectObject id, FontDescriptor descriptor) {
        super(id);
        this.descriptor = descriptor;
    }

    String getType() {
        return "Font";
    }

    /** CFF programs (datatypes 3 and 4) are embedded whole, so they get no tag. */
    void subsetName() {
        int type = descriptor.record.datatype;
        if (type != 1 && type != 2) return;
        long h = descriptor.record.getMetric().fontName.hashCode();
        for (int c = 0; c < 65536; c++)
            if (descriptor.used.checkGlyph((char)c)) h = h * 31 + c;
        char[] tag = new char[6];
        for (int i = 0; i < 6; i++, h /= 26) tag[i] = (char)('A' + Math.floorMod(h, 26));
        subsetName = new String(tag) + "+";
    }

    /** Italic (64) from the angle; Symbolic (4) for CID fonts and symbol fonts, else Nonsymbolic (32). */
    int make_fontflags() {
        Metric m = descriptor.record.getMetric();
        return (m.italicAngle != 0 ? 64 : 0) | (getSubType().startsWith("CID") || m.isSymbolic ? 4 : 32);
    }

    /** A font file embedded whole carries no subset tag. */
    void setEnableSubset(boolean b) {
        enableSubset = b;
        if (!b) subsetName = "";
    }

    abstract String getSubType();

    abstract void writeAddInfo(PDFOutputStream out);

    void writeBody(PDFOutputStream out) {
        out.println("/Subtype /" + getSubType());
        out.println("/BaseFont /" + subsetName + descriptor.record.getMetric().fontName.replaceAll("\\s", ""));
        writeAddInfo(out);
    }
}
