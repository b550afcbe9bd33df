/*
 * Writes an encoding dictionary whose /Differences list the glyph name of each named code from 0
 * to 255.
 */
package com.ixrivia.pdflib;

import com.ixrivia.fonts.Encoding;

/**
 * A custom encoding: the glyph name of each code as /Differences.
 */
public class PDFEncoding extends PDFObject {

    private final Encoding encoding;

    PDFEncoding(IndirectObject id, Encoding encoding) {
        super(id);
        this.encoding = encoding;
    }

    String getType() {
        return "Encoding";
    }

    void writeBody(PDFOutputStream out) {
        StringBuilder b = new StringBuilder("/Differences [");
        for (int i = 0, prev = -2; i < 256; i++)
            if (encoding.table[i] != null && encoding.table[i].n != null) {
                // For named codes 65, 66 and 70, the output is 65 and its name, then 66's name,
                // then a new line with 70 and its name: a number is written only after a gap, and
                // prev = -2 makes code 0 start with its number.
                b.append(i == prev + 1 ? "" : "\n" + i).append(" /").append(encoding.table[i].n);
                prev = i;
            }
        out.println(b.append("]").toString());
    }
}
