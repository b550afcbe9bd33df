package com.ixrivia.pdflib;

/**
 * An object of the PDF file, written as its header, its dictionary body, its tail and then the
 * objects it refers to.
 */
public abstract class PDFObject {

    IndirectObject obj_id;
    int start_offset;

    PDFObject(IndirectObject id) {
        obj_id = id;
    }

    IndirectObject getID() {
        return obj_id;
    }

    /**
     * The offset is registered after writeHead, which sets it (overrides such as
     * PDFSeparateColorSpace's write no dictionary opening).
     */
    void write(PDFOutputStream out) {
        writeHead(out);
        out.trailer.xref.addObjectOffset(obj_id, start_offset);
        writeBody(out);
        writeTail(out);
        writeSubObjects(out);
    }

    void writeHead(PDFOutputStream out) {
        start_offset = out.size();
        out.println(obj_id + " obj");
        out.println("<<");
        if (getType() != null) out.println("/Type /" + getType());
    }

    abstract void writeBody(PDFOutputStream out);

    void writeTail(PDFOutputStream out) {
        out.println(">>");
        out.println("endobj");
    }

    void writeSubObjects(PDFOutputStream out) {
    }

    /** The /Type entry, or null for none. */
    String getType() {
        return null;
    }
}
