package com.ixrivia.xep.cmp;

import com.ixrivia.util.Hashtable;
import com.ixrivia.util.List;
import com.ixrivia.xep.pre.Attr;

/** The compiled document: page masters, page sequences, outline and document-level data. */
public class FO {
    /** Sequence, in document order. */
    public List sequences = new List();
    public Outline outline = new Outline();
    /** master-name -> Master. */
    public Hashtable masters = new Hashtable();
    public Attr initial_destination, id, language, country,
        js_didprint, js_didsave, js_open, js_willprint, js_willsave, js_willclose;
    /** The last fo:javascript element, or null. */
    public JavaScript javascript;
    /** meta-field name -> value, in document order. */
    public final Meta metainfo = new Meta();
    /** Top-level processing instructions (pre.PI). */
    public List pilist = new List();

    /** A table that remembers the order in which its names were first put. */
    public static class Meta extends Hashtable {
        public final List keys = new List();

        public synchronized Object put(Object k, Object v) {
            if (!containsKey(k)) keys.snoc(k);
            return super.put(k, v);
        }
    }
}
