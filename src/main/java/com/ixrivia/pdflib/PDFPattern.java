/*
 * Writes a pattern dictionary with its type, then the subclass's content, then the paint server's
 * matrix if there is one.
 */
package com.ixrivia.pdflib;

import com.ixrivia.graphics.vector.PaintServer;

/**
 * A pattern made from a paint server: a shading (gradient) or a tiling (pattern) one.
 */
public abstract class PDFPattern extends PDFObject {

    PaintServer paintServer;

    PDFPattern(IndirectObject id, PaintServer paintServer) {
        super(id);
        this.paintServer = paintServer;
    }

    String getType() {
        return "Pattern";
    }

    abstract String getPatternType();

    abstract void writePatternContent(PDFOutputStream out);

    void writeBody(PDFOutputStream out) {
        out.println("/PatternType " + getPatternType());
        writePatternContent(out);
        // Without a matrix the pattern gets no /Matrix entry, which PDF takes as the identity.
        double[] m = paintServer.matrix;
        if (m != null) {
            StringBuilder b = new StringBuilder("/Matrix [");
            // The six values each get at most three decimals, so {1,0,0,1,10.5,0} gives [1 0 0 1
            // 10.5 0].
            for (int i = 0; i < 6; i++) b.append(PDFOutputStream.pdf_float(m[i])).append(i < 5 ? " " : "]");
            out.println(b.toString());
        }
    }
}
