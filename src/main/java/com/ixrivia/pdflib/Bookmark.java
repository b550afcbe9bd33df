package com.ixrivia.pdflib;

import com.ixrivia.util.List;

import java.util.Enumeration;

/**
 * An outline item. Items are known by the ids the caller gave them (extID, with extParentID 0 at
 * the top level); each holds its children and writes them after itself.
 */
public abstract class Bookmark extends PDFObject {

    private final String title;
    private final int extID, extParentID;
    private final boolean open;
    private IndirectObject parent, prev, next;
    private final List children = new List();

    Bookmark(IndirectObject id, String title, int extID, int extParentID, boolean open) {
        super(id);
        this.title = title;
        this.extID = extID;
        this.extParentID = extParentID;
        this.open = open;
    }

    int getExternalID() { return extID; }
    int getExtParentID() { return extParentID; }
    void setParentID(IndirectObject id) { parent = id; }
    IndirectObject getNextID() { return next; }
    void setNextID(IndirectObject id) { next = id; }
    void setPrevID(IndirectObject id) { prev = id; }

    /** Attaches b as the last child of its parent, this item or one below it; false if none is. */
    boolean addBookmark(Bookmark b) {
        if (b.extParentID == extID) {
            b.parent = obj_id;
            Bookmark last = (Bookmark)children.last();
            if (last != null) {
                last.next = b.obj_id;
                b.prev = last.obj_id;
            }
            children.append(b);
            return true;
        }
        for (Enumeration e = children.elements(); e.hasMoreElements();)
            if (((Bookmark)e.nextElement()).addBookmark(b)) return true;
        return false;
    }

    /** The page number (from 1) of the target, or 0 for none. */
    int getPageNumber() {
        return 0;
    }

    void setPageID(IndirectObject id) {
    }

    /** Finds the page objects of this item and its children. */
    void finish(Pages pages) {
        Page p = (Page)pages.pages.get(Integer.valueOf(getPageNumber() - 1));
        if (p != null) setPageID(p.getID());
        for (Enumeration e = children.elements(); e.hasMoreElements();) ((Bookmark)e.nextElement()).finish(pages);
    }

    /** The items shown below this one when it is open. */
    private int visible() {
        int n = 0;
        for (Enumeration e = children.elements(); e.hasMoreElements();) {
            Bookmark b = (Bookmark)e.nextElement();
            n += 1 + (b.open ? b.visible() : 0);
        }
        return n;
    }

    abstract void writeBookmarkBody(PDFOutputStream out);

    void writeBody(PDFOutputStream out) {
        out.print("/Title ");
        out.print_annotation(title);
        out.println("\n/Parent " + parent.toStringR());
        if (prev != null) out.println("/Prev " + prev.toStringR());
        if (next != null) out.println("/Next " + next.toStringR());
        if (!children.isEmpty()) out.println("/First " + ((Bookmark)children.car()).obj_id.toStringR() + " /Last "
            + ((Bookmark)children.last()).obj_id.toStringR() + " /Count " + (open ? visible() : -visible()));
        writeBookmarkBody(out);
    }

    void writeSubObjects(PDFOutputStream out) {
        for (Enumeration e = children.elements(); e.hasMoreElements();) ((Bookmark)e.nextElement()).write(out);
    }
}
