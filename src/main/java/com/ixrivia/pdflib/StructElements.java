package com.ixrivia.pdflib;

import com.ixrivia.util.Hashtable;

/**
 * The structure elements of a tagged document by their ids, which are paths such as
 * "/root[1]/page-sequence[1]/flow[1]/block[2]".
 */
public class StructElements {

    private final Hashtable elements = new Hashtable();

    StructElem getStructureElement(String id) {
        return (StructElem)elements.get(id);
    }

    /** The element of the nearest ancestor path that has one, or null. */
    StructElem getParentStructureElement(String id) {
        for (int i = id.lastIndexOf('/'); i > 0; i = id.lastIndexOf('/', i - 1)) {
            StructElem e = (StructElem)elements.get(id.substring(0, i));
            if (e != null) return e;
        }
        return null;
    }

    void addStructureElement(String id, StructElem e) {
        elements.put(id, e);
    }
}
