/*
 * Appends each character-data event (id 0) inside a javascript element to the JavaScript's script,
 * so split text joins in order onto the initial empty string; any child element raises a
 * CompilerException, and endElement does nothing.
 */
package com.ixrivia.xep.cmp;

import com.ixrivia.xep.lib.Session;
import com.ixrivia.xep.pre.AttList;
import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.CompilerException;
import com.ixrivia.xep.pre.Elem;
import com.ixrivia.xep.pre.ElementHandler;

/** Collects the text of a javascript element. */
class JavaScriptHandler implements ElementHandler {
    private final JavaScript js;

    JavaScriptHandler(JavaScript js, Session session) {
        this.js = js;
    }

    public void startElement(short id, AttList atl) throws CompilerException {
        if (id != 0) throw new CompilerException("fo:" + Elem.getName(id) + " is not allowed in javascript");
        js.script += atl.get(Attn.$TEXT).word();
    }

    public void endElement(short id) {}
}
