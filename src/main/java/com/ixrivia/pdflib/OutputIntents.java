/*
 * Collects output intents in the order they are added and writes each one's object in that same
 * order; the collection itself is not a PDF object.
 */
package com.ixrivia.pdflib;

import com.ixrivia.util.List;

import java.util.Enumeration;

/**
 * The output intents of the document (PDF/X, PDF/A).
 */
public class OutputIntents {

    private final List intents = new List();

    void addOutputIntent(OutputIntent intent) {
        intents.append(intent);
    }

    int getOutputIntentsCount() {
        return intents.length();
    }

    void write(PDFOutputStream out) {
        for (Enumeration e = intents.elements(); e.hasMoreElements();) ((OutputIntent)e.nextElement()).write(out);
    }
}
