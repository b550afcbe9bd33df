package com.ixrivia.pdflib;

/**
 * A link to a place in this document: a page (numbered from 1) and a point on it, or a named
 * destination.
 */
public class LocalLink extends Annot {

    private final Destination dest;

    LocalLink(IndirectObject id, float x, float y, float w, float h, int page, float destX, float destY, String name) {
        super(id, x, y, x + w, y + h);
        dest = new Destination(page, destX, destY);
    }

    LocalLink(IndirectObject id, String destId, float x, float y, float w, float h, String name) {
        super(id, x, y, x + w, y + h);
        dest = new Destination(destId);
    }

    String getSubType() {
        return "Link";
    }

    /** The pages are written after the links, so the page table is still there. */
    void writeAnnotBody(PDFOutputStream out) {
        out.println("/Border [0 0 0]");
        dest.resolve(out.trailer.catalog.pages, out);
        dest.write(out);
    }
}
