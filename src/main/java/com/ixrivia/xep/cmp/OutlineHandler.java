/*
 * Turns outline element events into a tree of bookmarks. Opening a bookmark element creates a
 * Bookmark whose parent is the one currently open and appends it to the outline, text extends the
 * open bookmark's label, and closing the element restores the enclosing bookmark. The current
 * bookmark and the stack of its ancestors are shared between startElement and endElement, so start
 * and end events must arrive balanced.
 */
package com.ixrivia.xep.cmp;

import com.ixrivia.util.Stack;
import com.ixrivia.xep.lib.Session;
import com.ixrivia.xep.pre.AttList;
import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.CompilerException;
import com.ixrivia.xep.pre.Elem;
import com.ixrivia.xep.pre.ElementHandler;

/**
 * Outline compiler. This special-purpose compiler constructs the
 * outline from a restricted set of XSL FO structures.
 */
class OutlineHandler implements ElementHandler {
    private final Session session;
    private final Outline outline;

    OutlineHandler(Outline outline, Session session) {
        this.outline = outline;
        this.session = session;
    }

    public void startElement(short elem, AttList atl) throws CompilerException {
        switch (elem) {
            case 0:
                // Text content is appended to the current bookmark's label
                b.label += atl.get(Attn.$TEXT).word();
                return;
            case 22:
            case 102:
                return;
            case 103:
                // Saving the enclosing bookmark first lets endElement restore it when this one
                // closes.
                bstack.push(b);
                b = new Item.Bookmark(atl, b, session);
                outline.append(b);
                return;
            default:
                throw new CompilerException("Invalid element " + Elem.getName(elem) + " in outline");
        }
    } /* startElement */

    public void endElement(short id) throws CompilerException {
        switch (id) {
            case 0:
            case 22:
            case 102:
                return;
            case 103:
                // Restores the enclosing bookmark, or null once a top-level bookmark closes.
                b = (Item.Bookmark) bstack.pop();
                return;
            default:
                throw new CompilerException("Invalid element " + Elem.getName(id) + " in outline");
        }
    } /* endElement */

    private Stack bstack = new Stack();
    private Item.Bookmark b = null;
}
