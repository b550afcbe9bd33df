package com.ixrivia.xep.cmp;

import com.ixrivia.util.Hashtable;
import com.ixrivia.util.List;
import com.ixrivia.xep.pre.AttList;

/** A page-sequence: its properties, its flow and static contents. */
public class Sequence extends AttList {
    /** ids (Attr) that end on the sequence's last page: its own, and the root's on the last sequence. */
    public final List lids = new List();
    /** master-name -> Master. */
    public Hashtable masters;
    public Item.Block flow;
    /** flow-name -> static-content. */
    public final Hashtable statics = new Hashtable();

    public Sequence(AttList atl) {
        putAll(atl);
    }
}
