package com.ixrivia.xep.fmt;

import com.ixrivia.util.List;
import com.ixrivia.xep.cmp.Master;

/** A laid-out page: its place in the document, its folio, size and the marks drawn on it. */
public class Page {
    /** 1-based index in the document. */
    public final int number;
    /** The formatted page number. */
    public final String folio;
    public int width, height;
    public final List marks = new List();

    /** Layout state: the page number, the master, whether it was inserted blank, and its regions. */
    final int num;
    Master master;
    /** The page-sequence-master reference that chose the master, or null. */
    Object ref;
    final boolean blank;
    /** Regions by index body, before, after, start, end (null if absent); body's columns follow. */
    Area[] regions;

    Page(int number, int num, String folio, Master master, boolean blank, int width, int height) {
        this.number = number;
        this.num = num;
        this.folio = folio;
        this.master = master;
        this.blank = blank;
        this.width = width;
        this.height = height;
    }

    /** A rectangle on the page: left x, top y, width, height; with the region's name and properties. */
    static class Area {
        final int x, top, w, h;
        final String name;
        final com.ixrivia.xep.pre.AttList atl;

        Area(int x, int top, int w, int h, String name, com.ixrivia.xep.pre.AttList atl) {
            this.x = x;
            this.top = top;
            this.w = w;
            this.h = h;
            this.name = name;
            this.atl = atl;
        }
    }
}
