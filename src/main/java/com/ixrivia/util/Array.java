package com.ixrivia.util;

import java.util.Arrays;

/**
 * A growable sparse vector. Unset slots, and slots past the end, read as
 * null; the length is the highest index ever put plus one.
 */
public class Array {

    private Object[] a;
    private int n;

    public Array() { this(16); }

    public Array(int initialCapacity) { a = new Object[initialCapacity]; }

    public Object get(int i) { return i < n ? a[i] : null; }

    public void put(int i, Object o) {
        if (i >= a.length) a = Arrays.copyOf(a, Math.max(i + 1, 2 * a.length));
        a[i] = o;
        if (i >= n) n = i + 1;
    }

    public int length() { return n; }
}
