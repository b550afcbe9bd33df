package com.ixrivia.xep.cmp;

import com.ixrivia.util.List;
import com.ixrivia.xep.pre.AttList;

/**
 * A simple-page-master (regions set) or a page-sequence-master (refs set). regions are indexed by
 * element id - 11: body, before, after, start, end; an absent region is null.
 */
public class Master {
    public final AttList atl;
    public final AttList[] regions;
    public final List refs;

    Master(short elem, AttList atl) {
        this.atl = atl;
        regions = elem == 10 ? new AttList[5] : null;
        refs = elem == 5 ? new List() : null;
    }

    /** single- (6), repeatable- (7) or repeatable-page-master-alternatives (8). */
    public static class Ref {
        public final short elem;
        public final AttList atl;
        /** conditional-page-master-references of an 8. */
        public final List alts = new List();

        Ref(short elem, AttList atl) {
            this.elem = elem;
            this.atl = atl;
        }
    }
}
