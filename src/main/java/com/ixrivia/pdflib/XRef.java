package com.ixrivia.pdflib;

import com.ixrivia.util.Hashtable;

/**
 * The cross-reference table: the file offset of each object written.
 */
public class XRef {

    private final Hashtable offsets = new Hashtable();
    /** The object registered last, which is the one being written. */
    int current;

    public void addObjectOffset(IndirectObject id, long offset) {
        offsets.put(Integer.valueOf(id.num), Long.valueOf(offset));
        current = id.num;
    }

    /**
     * Numbers that were taken but never written (a replaced structure tree root, a radio
     * button's guard) become free entries, linked from object 0.
     */
    void write(PDFOutputStream out, int size) {
        StringBuilder b = new StringBuilder("xref\n0 " + size + "\n");
        int next = 0;
        String[] line = new String[size];
        for (int i = size - 1; i >= 0; i--) {
            Long off = i == 0 ? null : (Long)offsets.get(Integer.valueOf(i));
            if (off != null) line[i] = String.format("%010d 00000 n \n", off);
            else {
                line[i] = String.format("%010d %05d f \n", next, i == 0 ? 65535 : 0);
                next = i;
            }
        }
        for (String l : line) b.append(l);
        out.print(b.toString());
    }
}
