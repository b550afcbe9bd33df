/*
 * Accepts and ignores every start and end event, so a subtree routed here produces nothing.
 */
package com.ixrivia.xep.cmp;

import com.ixrivia.xep.pre.AttList;
import com.ixrivia.xep.pre.ElementHandler;

/** Drops a subtree (fo:declarations). */
class NullHandler implements ElementHandler {
    public void startElement(short id, AttList atl) {}

    public void endElement(short id) {}
}
