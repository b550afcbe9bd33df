package com.ixrivia.pdflib;

import com.ixrivia.util.Hashtable;

import java.util.Arrays;
import java.util.Enumeration;

/**
 * The Separation colour spaces of the document, one per colorant and alternate colour, named
 * CS0, CS1 ... in the resources.
 */
public class SpotColors {

    private final Hashtable spots = new Hashtable();   // key -> {name, id, colorant, alternate}

    private static String key(String colorant, float[] alt) {
        return colorant + Arrays.toString(alt);
    }

    String getPDFSpotColorName(String colorant, float[] alt) {
        Object[] s = (Object[])spots.get(key(colorant, alt));
        return s == null ? null : (String)s[0];
    }

    IndirectObject getSpotColorOID(String colorant, float[] alt) {
        return (IndirectObject)((Object[])spots.get(key(colorant, alt)))[1];
    }

    /** The tint belongs to the use, not to the colour space. */
    void addSpotColor(float tint, String colorant, float[] alt, IndirectObject id) {
        spots.put(key(colorant, alt), new Object[] {"CS" + spots.size(), id, colorant, alt});
    }

    void write(PDFOutputStream out) {
        for (Enumeration e = spots.elements(); e.hasMoreElements();) {
            Object[] s = (Object[])e.nextElement();
            new PDFSeparateColorSpace((IndirectObject)s[1], (String)s[2], (float[])s[3]).write(out);
        }
    }
}
