package com.ixrivia.xep.cmp;

import com.ixrivia.util.List;

/** All bookmarks, flat and in document order; each one knows its parent. */
public class Outline extends List {
    public void append(Item.Bookmark b) {
        b.num = length() + 1;
        snoc(b);
    }
}
