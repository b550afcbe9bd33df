/*
 * Writes a borderless link annotation whose action opens another PDF file at one page, fitted to
 * the window.
 */
package com.ixrivia.pdflib;

/**
 * A link to a page (numbered from 1) of another PDF file.
 */
public class PDFLink extends Annot {

    private final int page;
    private final String file;

    PDFLink(IndirectObject id, float x, float y, float w, float h, int page, String file) {
        super(id, x, y, x + w, y + h);
        this.page = page;
        this.file = file;
    }

    String getSubType() {
        return "Link";
    }

    void writeAnnotBody(PDFOutputStream out) {
        // Page 3 becomes index 2, and page 0 or a negative page gives index 0.
        out.println("/Border [0 0 0] /A << /S /GoToR /F " + PDFOutputStream.literal(file) + " /D [" + Math.max(page - 1, 0) + " /Fit] >>");
    }
}
