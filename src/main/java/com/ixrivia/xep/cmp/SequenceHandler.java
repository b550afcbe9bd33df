package com.ixrivia.xep.cmp;

import com.ixrivia.util.Hashtable;
import com.ixrivia.util.Stack;
import com.ixrivia.xep.lib.Session;
import com.ixrivia.xep.pre.AttList;
import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.CompilerException;
import com.ixrivia.xep.pre.Elem;
import com.ixrivia.xep.pre.ElementHandler;

import java.util.Enumeration;
import java.util.HashMap;

/**
 * Compiles the content of a page-sequence into Item trees: the flow and the static contents (a
 * title is compiled and dropped). change-bar-begin/-end also go on the session's change-bar stack.
 */
class SequenceHandler implements ElementHandler {
    private final Sequence seq;
    private final Session session;
    private final Stack open = new Stack();
    /** The page-sequence as the parent of its flows; how many children of each name each element has so far. */
    private final Item.Block ps;
    private final HashMap<Object, Integer> nums = new HashMap<Object, Integer>();
    private Item.Block anon;

    /** n: the page-sequence's place among the root's children. */
    SequenceHandler(Sequence seq, Item.Block root, int n, Hashtable masters, Session session) throws CompilerException {
        this.seq = seq;
        this.session = session;
        ps = new Item.Block((short) 16, seq, root, n);
        seq.masters = masters;
        String ref = seq.get(Attn.$master_reference).word();
        Master m = (Master) masters.get(ref);
        if (m == null) throw new CompilerException("fo:page-sequence: no master named '" + ref + "'");
        if (m.refs != null)
            for (Enumeration e = m.refs.elements(); e.hasMoreElements(); ) {
                Master.Ref r = (Master.Ref) e.nextElement();
                if (r.elem != 8) check(r.atl, ref, masters);
                for (Enumeration a = r.alts.elements(); a.hasMoreElements(); ) check((AttList) a.nextElement(), ref, masters);
            }
    }

    /** A page-sequence-master's reference must name a simple-page-master. */
    private static void check(AttList a, String psm, Hashtable masters) throws CompilerException {
        String name = a.get(Attn.$master_reference).word();
        Master m = (Master) masters.get(name);
        if (m == null || m.regions == null)
            throw new CompilerException("fo:page-sequence-master " + psm + ": no simple-page-master named '" + name + "'");
    }

    static CompilerException misplaced(int id, int parent) {
        return new CompilerException("fo:" + Elem.getName((short) id) + " is not allowed in fo:" + Elem.getName((short) parent));
    }

    public void startElement(short id, AttList atl) throws CompilerException {
        Item.Block top = (Item.Block) open.car();
        if (top == null) {
            if (id < 17 || id > 19 || id == 17 && seq.flow != null) throw misplaced(id, 16);
            Item.Block b = child(ps, id, atl);
            if (id == 17) seq.flow = b;
            else if (id == 18) seq.statics.put(atl.get(Attn.$flow_name).word(), b);
            open.push(b);
        } else if (id == 0) {
            top.kids.snoc(new Item.Text(top.atl, atl.get(Attn.$TEXT).word()));
        } else if (id < 20 || id > 101 && id < 107 || id == 123) {
            throw misplaced(id, top.elem);
        } else if (id == 111 || id == 112) {
            Item.ChangeBar cb = new Item.ChangeBar(id, atl);
            top.kids.snoc(cb);
            if (id == 111) session.cbStack.push(cb);
            else endChangeBar(cb.cbclass);
        } else {
            // The block FOPreprocessor opens first in each flow, static content and title has no step in paths:
            // its children are the flow's.
            Item.Block b = top.parent == ps ? (anon = new Item.Block(id, atl, top, 0)) : child(top == anon ? top.parent : top, id, atl);
            top.kids.snoc(b);
            open.push(b);
        }
    }

    private Item.Block child(Item.Block parent, short id, AttList atl) {
        return new Item.Block(id, atl, parent, nums.merge(java.util.List.of(parent, id), 1, Integer::sum));
    }

    public void endElement(short id) {
        if (id != 0 && id != 111 && id != 112) open.pop();
    }

    /** Takes the innermost open change bar of the class off the session's stack. */
    private void endChangeBar(String cbclass) {
        Stack above = new Stack();
        while (session.cbStack.isPair() && !((Item.ChangeBar) session.cbStack.car()).cbclass.equals(cbclass))
            above.push(session.cbStack.pop());
        if (session.cbStack.isPair()) session.cbStack.pop();
        else session.warning("change-bar-end of class " + cbclass + " has no change-bar-begin");
        while (above.isPair()) session.cbStack.push(above.pop());
    }
}
