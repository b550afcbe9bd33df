package com.ixrivia.util;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Stable sorting of Lists by a caller's comparison.
 */
public class Sort {

    /** The comparison: negative, zero or positive as a sorts before, with or after b. */
    public interface Cmp {
        int cmp(Object a, Object b);
    }

    /** Returns a new List with the elements of l in order; equal elements keep their order. */
    public static List sort(List l, Cmp c) {
        ArrayList<Object> v = Collections.list(l.elements());
        v.sort(c::cmp);
        List r = new List();
        for (Object o : v) r.snoc(o);
        return r;
    }
}
