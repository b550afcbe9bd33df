package com.ixrivia.pdflib;

/**
 * The target of a link or bookmark, written inline: a page (numbered from 1) and a point, or the
 * name of a destination.
 */
public class Destination {

    IndirectObject page_id;
    float page_x, page_y;
    int page_number;
    private String name;

    Destination(int page, float x, float y) {
        page_number = page;
        page_x = x;
        page_y = y;
    }

    Destination(String name) {
        this.name = name;
    }

    /** Finds the page object of page_number, reporting a page that does not exist. */
    void resolve(Pages pages, PDFOutputStream out) {
        if (name != null) return;
        Page p = (Page)pages.pages.get(Integer.valueOf(page_number - 1));
        if (p == null) out.error("Link to page " + page_number + ", which does not exist; link ignored.");
        else page_id = p.getID();
    }

    void write(PDFOutputStream out) {
        if (name != null) {
            out.print("/Dest ");
            out.print_annotation(name);
            out.println();
        } else if (page_id != null)
            out.println("/Dest [" + page_id.toStringR() + " /XYZ " + PDFOutputStream.pdf_float(page_x) + " " + PDFOutputStream.pdf_float(page_y) + " null]");
    }
}
