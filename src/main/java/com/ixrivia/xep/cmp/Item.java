package com.ixrivia.xep.cmp;

import com.ixrivia.util.List;
import com.ixrivia.xep.lib.Session;
import com.ixrivia.xep.pre.AttList;
import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;

/**
 * A node of the formatting-object tree the layout consumes: the element id (as pre.Elem numbers it)
 * and its properties. The layout switches on elem.
 */
public abstract class Item {
    public final short elem;
    public final AttList atl;

    Item(short elem, AttList atl) {
        this.elem = elem;
        this.atl = atl;
    }

    /** Any formatting object other than text, with its children in document order. */
    public static class Block extends Item {
        public final List kids = new List();
        /** The parent element (the root's: null); n of the element's step name[n] in a path. */
        public final Block parent;
        public final int num;

        public Block(short elem, AttList atl, Block parent, int num) {
            super(elem, atl);
            this.parent = parent;
            this.num = num;
        }
    }

    /** Character data as written; atl is the enclosing element's. */
    public static class Text extends Item {
        public final String text;

        public Text(AttList atl, String text) {
            super((short) 0, atl);
            this.text = text;
        }
    }

    /** change-bar-begin (111) or change-bar-end (112). */
    public static class ChangeBar extends Item {
        public final String cbclass;

        ChangeBar(short elem, AttList atl) {
            super(elem, atl);
            cbclass = atl.get(Attn.$change_bar_class).word();
        }
    }

    /** An outline entry; the layout fills page, x and y for an internal destination. */
    public static class Bookmark extends Item {
        public String label = "";
        public final Bookmark parent;
        /** internal-destination (an id) or null; external-destination (a URI) or null. */
        public final String internal, external;
        public final boolean collapse;
        /** 1-based position in the outline. */
        public int num;
        /** Physical page index (1-based, 0 = unresolved) and position of the destination. */
        public int page, x, y;

        public Bookmark(AttList atl, Bookmark parent, Session session) {
            super((short) 103, atl);
            this.parent = parent;
            internal = word(atl, Attn.$internal_destination);
            external = word(atl, Attn.$external_destination);
            collapse = atl.get(Attn.$starting_state) == Attr.newWord("hide");
        }

        private static String word(AttList atl, Attn a) {
            return atl.containsKey(a) && atl.get(a).word().length() > 0 ? atl.get(a).word() : null;
        }
    }
}
