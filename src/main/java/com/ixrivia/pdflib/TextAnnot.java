/*
 * Writes a Text annotation. The constructor passes the base class the opposite corner as x+w and
 * y+h, and writeAnnotBody adds the colour and whichever of title and contents are set.
 */
package com.ixrivia.pdflib;

/**
 * A note: an icon that opens its text.
 */
public class TextAnnot extends Annot {

    String title, contents;
    float border_red, border_green, border_blue;

    TextAnnot(IndirectObject id, float x, float y, float w, float h) {
        super(id, x, y, x + w, y + h);
    }

    String getSubType() {
        return "Text";
    }

    void writeAnnotBody(PDFOutputStream out) {
        // /C is always written, so a note whose colour fields are never set gets [0 0 0], which is
        // black.
        out.println("/C [" + PDFOutputStream.pdf_float(border_red) + " " + PDFOutputStream.pdf_float(border_green) + " "
            + PDFOutputStream.pdf_float(border_blue) + "]");
        // A null title or contents leaves its key out.
        if (title != null) {
            out.print("/T ");
            out.print_annotation(title);
        }
        if (contents != null) {
            out.print("/Contents ");
            out.print_annotation(contents);
        }
        out.println();
    }
}
