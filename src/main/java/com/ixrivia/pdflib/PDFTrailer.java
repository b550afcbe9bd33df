package com.ixrivia.pdflib;

/**
 * The end of the file: the page tree, the cross-reference table and the trailer dictionary.
 */
public class PDFTrailer {

    Catalog catalog;
    Info info;
    PDFObject encrypt;
    public final XRef xref = new XRef();
    /** The file identifier, also part of the encryption key. */
    final byte[] id = Encrypt.md5(PDFOutputStream.latin1(
        System.currentTimeMillis() + " " + System.nanoTime() + " " + System.identityHashCode(this)));

    /**
     * The page tree is written here, after the outlines were resolved against it (they need its
     * page table, which writing it drops).
     */
    void write(PDFOutputStream out) {
        catalog.pages.write(out);
        out.crypt = null;
        int start = out.size();
        xref.write(out, out.lastObjectNumber);
        String fid = "<" + Encrypt.hex(id) + ">";
        out.println("trailer");
        out.println("<< /Size " + out.lastObjectNumber + " /Root " + catalog.getID().toStringR()
            + " /Info " + info.getID().toStringR() + " /ID [" + fid + fid + "]"
            + (encrypt != null ? " /Encrypt " + encrypt.getID().toStringR() : "") + " >>");
        out.println("startxref");
        out.println("" + start);
        out.println("%%EOF");
    }
}
