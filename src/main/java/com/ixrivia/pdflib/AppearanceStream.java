package com.ixrivia.pdflib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * One appearance of a form field: a form XObject drawn in page space over the field's rectangle.
 * The drawing is collected through contentStream while the field is open.
 */
public class AppearanceStream extends PDFObject {

    boolean initiallySelected;
    Resources formResources;
    /** The appearance state: the field's name, or "Off". */
    String streamName;
    PDFOutputStream contentStream;
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private final float[] rect;

    AppearanceStream(IndirectObject id, float[] rect, PDFDocument doc) {
        super(id);
        this.rect = rect;
        try {
            contentStream = new PDFOutputStream(data, doc);
        } catch (IOException e) {
            throw new PDFException(e);
        }
    }

    String getType() {
        return "XObject";
    }

    void writeBody(PDFOutputStream out) {
        out.println("/Subtype /Form /BBox [" + PDFOutputStream.pdf_float(Math.min(rect[0], rect[2])) + " "
            + PDFOutputStream.pdf_float(Math.min(rect[1], rect[3])) + " " + PDFOutputStream.pdf_float(Math.max(rect[0], rect[2]))
            + " " + PDFOutputStream.pdf_float(Math.max(rect[1], rect[3])) + "] /Resources " + formResources.getID().toStringR());
    }

    void writeTail(PDFOutputStream out) {
        out.printStream(data.toByteArray());
    }

    void writeSubObjects(PDFOutputStream out) {
        formResources.write(out);
    }
}
