package com.ixrivia.pdflib;

import com.ixrivia.util.Hashtable;

/**
 * An annotation on a page: its rectangle, flags and structure parent; the subclass writes the rest.
 */
public abstract class Annot extends PDFObject {

    /** Border style names (upper case) to the index of their /S value in "SDBIU". */
    static final Hashtable border_styles = new Hashtable();
    static {
        String[] s = {"SOLID", "DASHED", "DOTTED", "DOUBLE", "GROOVE", "RIDGE", "INSET", "OUTSET", "BEVELED", "UNDERLINE"};
        short[] v = {0, 1, 1, 0, 3, 2, 3, 2, 2, 4};
        for (int i = 0; i < s.length; i++) border_styles.put(s[i], Short.valueOf(v[i]));
    }

    float x1, y1, x2, y2;
    private int annotFlags;
    private int structParent = -1;

    Annot(IndirectObject id, float x1, float y1, float x2, float y2) {
        super(id);
        this.x1 = Math.min(x1, x2);
        this.y1 = Math.min(y1, y2);
        this.x2 = Math.max(x1, x2);
        this.y2 = Math.max(y1, y2);
    }

    abstract String getSubType();

    abstract void writeAnnotBody(PDFOutputStream out);

    void setAnnotProperties(int flags) {
        annotFlags |= flags;
    }

    int getAnnotProperties() {
        return annotFlags;
    }

    void setStructParent(int key) {
        structParent = key;
    }

    int getStructParent() {
        return structParent;
    }

    /** A screen annotation (PDFMediaAnnot) writes its /Type and /F itself. */
    void writeBody(PDFOutputStream out) {
        if (!(this instanceof PDFMediaAnnot))
            out.println("/Type /Annot" + (annotFlags != 0 ? " /F " + annotFlags : ""));
        out.println("/Subtype /" + getSubType() + " /Rect [" + PDFOutputStream.pdf_float(x1) + " " + PDFOutputStream.pdf_float(y1)
            + " " + PDFOutputStream.pdf_float(x2) + " " + PDFOutputStream.pdf_float(y2) + "]");
        if (structParent >= 0) out.println("/StructParent " + structParent);
        writeAnnotBody(out);
    }
}
