/*
 * Builds Master objects from layout-master-set events into the shared masters table, keyed by
 * master-name, tracking one open master and one open reference; endElement clears them, so masters
 * cannot nest.
 */
package com.ixrivia.xep.cmp;

import com.ixrivia.util.Hashtable;
import com.ixrivia.xep.lib.Session;
import com.ixrivia.xep.pre.AttList;
import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.CompilerException;
import com.ixrivia.xep.pre.ElementHandler;

/** Compiles the content of fo:layout-master-set into Masters, by master-name. */
class LMSHandler implements ElementHandler {
    private final Hashtable masters;
    private Master master;
    private Master.Ref ref;

    LMSHandler(Hashtable masters, Session session) {
        this.masters = masters;
    }

    public void startElement(short id, AttList atl) throws CompilerException {
        if (id == 5 || id == 10) {
            // A second master opening before the first ends is reported as misplaced inside the
            // open one.
            if (master != null) throw SequenceHandler.misplaced(id, master.regions != null ? 10 : 5);
            String name = atl.get(Attn.$master_name).word();
            if (masters.containsKey(name)) throw new CompilerException("duplicate master-name '" + name + "'");
            masters.put(name, master = new Master(id, atl));
        } else if (id >= 11 && id <= 15 && master != null && master.regions != null) {
            // Element 11 (body) lands in slot 0; a repeated region replaces the earlier one.
            master.regions[id - 11] = atl;
        } else if (id >= 6 && id <= 8 && master != null && master.refs != null && ref == null) {
            // ref == null stops references from nesting.
            master.refs.snoc(ref = new Master.Ref(id, atl));
        } else if (id == 9 && ref != null && ref.elem == 8) {
            ref.alts.snoc(atl);
        } else {
            // The parent named is the open ref, else the open master's kind, else element 4.
            throw SequenceHandler.misplaced(id, ref != null ? ref.elem : master == null ? 4 : master.regions != null ? 10 : 5);
        }
    }

    public void endElement(short id) {
        if (id == 5 || id == 10) master = null;
        else if (id >= 6 && id <= 8) ref = null;
    }
}
