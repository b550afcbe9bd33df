/*
 * Builds two lookup tables, local name to Descriptor and id to name, from the NAMES and EXTS
 * arrays plus three single entries; init must run before getDescriptor or getName find anything. A
 * trailing '#' on a table name marks an element whose character data goes out as element 0, and
 * add strips it before storing the name.
 */
package com.ixrivia.xep.pre;

import com.ixrivia.util.Hashtable;

/**
 * The formatting objects: ids 1-56 are the XSL 1.0 objects, 0 is character data, 102-123 the
 * extension elements and 201 page-number-citation-last. Lookup is by local name.
 */
public class Elem {
    public static class Descriptor {
        public final short id;
        public final String nsuri;
        /** Character data inside is delivered as element 0. */
        final boolean text;

        Descriptor(short id, String nsuri, boolean text) {
            this.id = id;
            this.nsuri = nsuri;
            this.text = text;
        }
    }

    /**
     * Each descriptor records its namespace in nsuri, but lookup never checks it.
     */
    private static final String FO = "http://www.w3.org/1999/XSL/Format", EXT = "http://www.ixrivia.com/XSL/Extensions";
    /** Names by id from 0, '#' marking those that hold text; the extension ids follow from 102. */
    private static final String[] NAMES = {"#text", "root", "declarations", "color-profile", "layout-master-set",
        "page-sequence-master", "single-page-master-reference", "repeatable-page-master-reference",
        "repeatable-page-master-alternatives", "conditional-page-master-reference", "simple-page-master",
        "region-body", "region-before", "region-after", "region-start", "region-end", "page-sequence", "flow",
        "static-content", "title#", "block#", "block-container", "bidi-override#", "character",
        "initial-property-set", "external-graphic", "instream-foreign-object", "inline#", "inline-container",
        "leader", "page-number", "page-number-citation", "table-and-caption", "table", "table-caption",
        "table-column", "table-header", "table-footer", "table-body", "table-row", "table-cell", "list-block",
        "list-item", "list-item-body", "list-item-label", "basic-link#", "float", "footnote", "footnote-body",
        "wrapper#", "marker#", "retrieve-marker", "multi-switch", "multi-case", "multi-properties",
        "multi-property-set", "multi-toggle#"};
    /**
     * Ids 102 to 112 in this order: bookmark-label is 102 and change-bar-end is 112.
     */
    private static final String[] EXTS = {"bookmark-label#", "bookmark", "outline", "meta-field", "meta-info",
        "index-item", "page-index", "begin-index-range", "end-index-range", "change-bar-begin", "change-bar-end"};

    private static final Hashtable byName = new Hashtable(), byId = new Hashtable();

    /** Run once, from FOPreprocessor.init. */
    public static void init() {
        // The loop starts at 1, so #text gets no descriptor and no element is found by that name;
        // getName answers id 0 itself.
        for (int i = 1; i < NAMES.length; i++) add(NAMES[i], i, FO);
        for (int i = 0; i < EXTS.length; i++) add(EXTS[i], 102 + i, EXT);
        // Ids 113 to 121 get no entry.
        add("pinpoint", 122, EXT);
        add("javascript#", 123, EXT);
        add("page-number-citation-last", 201, FO);
    }

    private static void add(String name, int id, String nsuri) {
        // For example "block#" is stored as block with text true, and "block-container" as
        // block-container with text false.
        boolean text = name.endsWith("#");
        name = text ? name.substring(0, name.length() - 1) : name;
        // A second init replaces each entry with a new descriptor holding the same values.
        byName.put(name, new Descriptor((short) id, nsuri, text));
        // Keyed by the boxed short, the same form getName looks it up by.
        byId.put((short) id, name);
    }

    /** Null for a name that is no formatting object. */
    public static Descriptor getDescriptor(String localName) {
        // The local name alone decides, whatever namespace the element is in.
        return (Descriptor) byName.get(localName);
    }

    public static String getName(short id) {
        return id == 0 ? "#text" : (String) byId.get(id);
    }
}
