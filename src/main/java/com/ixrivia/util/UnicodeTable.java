package com.ixrivia.util;

/**
 * A table keyed by char, kept in two levels: ranges holds 256 entries, one
 * per high byte, each null or an Array of 256 entries indexed by the low
 * byte. Callers walk ranges directly to visit the set chars in order.
 */
public class UnicodeTable {

    public final Array ranges = new Array(256);

    public void put(char c, Object o) {
        Array r = (Array) ranges.get(c >> 8);
        if (r == null) ranges.put(c >> 8, r = new Array(256));
        r.put(c & 255, o);
    }

    public Object get(char c) {
        Array r = (Array) ranges.get(c >> 8);
        return r == null ? null : r.get(c & 255);
    }
}
