package com.ixrivia.pdflib;

import java.util.LinkedHashSet;

/**
 * A resource dictionary (of a page, form or pattern). Entries are full "/Name n 0 R" strings,
 * added once per use and kept once. Writing it takes no object numbers.
 */
public class Resources extends PDFObject {

    private static final String[] KINDS = {"Font", "XObject", "ExtGState", "Pattern", "ColorSpace"};
    @SuppressWarnings("unchecked")
    private final LinkedHashSet<String>[] entries = new LinkedHashSet[KINDS.length];

    Resources(IndirectObject id) {
        super(id);
        for (int i = 0; i < KINDS.length; i++) entries[i] = new LinkedHashSet<String>();
    }

    void addFont(String entry) { entries[0].add(entry); }
    void addImage(String entry) { entries[1].add(entry); }
    void addExtGState(String entry) { entries[2].add(entry); }
    void addPattern(String entry) { entries[3].add(entry); }
    void addSpotColor(String entry) { entries[4].add(entry); }

    void writeBody(PDFOutputStream out) {
        out.println("/ProcSet [/PDF /Text /ImageB /ImageC /ImageI]");
        for (int i = 0; i < KINDS.length; i++)
            if (!entries[i].isEmpty()) out.println("/" + KINDS[i] + " << " + String.join(" ", entries[i]) + " >>");
    }
}
