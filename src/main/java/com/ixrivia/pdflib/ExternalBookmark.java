package com.ixrivia.pdflib;

/**
 * An outline item that opens a URI, or a local PDF file (a name ending in .pdf with no "://").
 */
public class ExternalBookmark extends Bookmark {

    private final String target;
    private final boolean newWindow;

    ExternalBookmark(String label, int id, int parentId, String target, boolean open, boolean newWindow) {
        super(null, label, id, parentId, open);
        this.target = target;
        this.newWindow = newWindow;
    }

    void writeBookmarkBody(PDFOutputStream out) {
        if (target.toLowerCase().endsWith(".pdf") && target.indexOf("://") < 0)
            out.println("/A << /S /GoToR /F " + PDFOutputStream.literal(target) + " /D [0 /Fit] /NewWindow " + newWindow + " >>");
        else
            out.println("/A << /S /URI /URI " + PDFOutputStream.literal(target) + " >>");
    }
}
