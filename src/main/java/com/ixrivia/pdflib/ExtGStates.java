/*
 * Caches one ExtGState object per distinct opacity or alpha-is-shape entry, keyed by the entry
 * text, so values that format the same share a state. A caller asks for the name and, when it is
 * null, allocates an object id and calls the matching add; later lookups return the stored name
 * and id. write then prints each cached entry as its own indirect object.
 */
package com.ixrivia.pdflib;

import com.ixrivia.util.Hashtable;

import java.util.Enumeration;

/**
 * Graphics state dictionaries for opacity and alpha-is-shape, one per value, named GS0, GS1 ...
 */
public class ExtGStates {

    private final Hashtable states = new Hashtable();   // entry such as "/ca 0.5" -> {name, id}

    private String name(String entry) {
        Object[] s = (Object[])states.get(entry);
        return s == null ? null : (String)s[0];
    }

    private IndirectObject oid(String entry) {
        // Valid only for an entry already added; an unknown entry gives a NullPointerException.
        return (IndirectObject)((Object[])states.get(entry))[1];
    }

    private void add(String entry, IndirectObject id) {
        // The number comes from the table size before insertion, so the first three distinct
        // entries become GS0, GS1 and GS2.
        states.put(entry, new Object[] {"GS" + states.size(), id});
    }

    private static String ais(boolean b) { return "/AIS " + b; }
    private static String ca(double o) { return "/ca " + PDFOutputStream.pdf_float(o); }
    private static String CA(double o) { return "/CA " + PDFOutputStream.pdf_float(o); }

    String getAISName(boolean b) { return name(ais(b)); }
    void addAIS(boolean b, IndirectObject id) { add(ais(b), id); }
    IndirectObject getAIS_OID(boolean b) { return oid(ais(b)); }
    String getFillOpacityName(double o) { return name(ca(o)); }
    void addFillOpacity(double o, IndirectObject id) { add(ca(o), id); }
    IndirectObject getFillOpacityOID(double o) { return oid(ca(o)); }
    String getStrokeOpacityName(double o) { return name(CA(o)); }
    void addStrokeOpacity(double o, IndirectObject id) { add(CA(o), id); }
    IndirectObject getStrokeOpacityOID(double o) { return oid(CA(o)); }

    void write(PDFOutputStream out) {
        for (Enumeration e = states.keys(); e.hasMoreElements();) {
            String entry = (String)e.nextElement();
            out.printObject(oid(entry), "<< /Type /ExtGState " + entry + " >>");
        }
    }
}
