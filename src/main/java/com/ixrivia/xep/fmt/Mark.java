package com.ixrivia.xep.fmt;

import com.ixrivia.util.List;
import com.ixrivia.xep.cmp.Item;
import com.ixrivia.xep.pre.Attr;

/**
 * One element of the output page: its XEPOUT name and attributes (name, value pairs), the font and
 * colour it is drawn in (null: none needed), and children (clip, polygon). A Mark with a null name
 * is a group: its children stand in its place. elem: the element whose text, image or link it draws
 * (or that a clip holds), or null.
 */
public class Mark {
    public String name;
    public final String[] att;
    public final Font font;
    public final Attr.Color color;
    public final List kids = new List();
    public Item.Block elem;

    Mark(String name, Font font, Attr.Color color, Object... att) {
        this.name = name;
        this.font = font;
        this.color = color;
        this.att = new String[att.length];
        for (int i = 0; i < att.length; i++) this.att[i] = String.valueOf(att[i]);
    }

    /** Sets the value of an attribute. */
    void set(String a, Object v) {
        for (int i = 0; i < att.length; i += 2) if (att[i].equals(a)) att[i + 1] = String.valueOf(v);
    }
}
