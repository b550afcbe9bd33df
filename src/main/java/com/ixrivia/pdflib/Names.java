/*
 * Writes the name dictionary as references to whichever name trees are set, then those trees as
 * objects of their own.
 */
package com.ixrivia.pdflib;

/**
 * The name dictionary: named destinations and document JavaScript.
 */
public class Names extends PDFObject {

    NameTree dests, javascript;

    Names(IndirectObject id) {
        super(id);
    }

    void writeBody(PDFOutputStream out) {
        if (dests != null) out.println("/Dests " + dests.getID().toStringR());
        if (javascript != null) out.println("/JavaScript " + javascript.getID().toStringR());
    }

    /**
     * Called after the dictionary closes, so the trees follow it as separate objects.
     */
    void writeSubObjects(PDFOutputStream out) {
        if (dests != null) dests.write(out);
        if (javascript != null) javascript.write(out);
    }
}
