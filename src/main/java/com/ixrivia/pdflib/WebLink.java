package com.ixrivia.pdflib;

/**
 * A link to a URI. A URI action has no window choice, so newWindow has no effect.
 */
public class WebLink extends Annot {

    private final String url;

    WebLink(IndirectObject id, float x, float y, float w, float h, int unused, String url, boolean newWindow) {
        super(id, x, y, x + w, y + h);
        this.url = url;
    }

    String getSubType() {
        return "Link";
    }

    void writeAnnotBody(PDFOutputStream out) {
        out.println("/Border [0 0 0] /A << /S /URI /URI " + PDFOutputStream.literal(url) + " >>");
    }
}
