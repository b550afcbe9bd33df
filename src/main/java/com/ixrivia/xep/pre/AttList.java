package com.ixrivia.xep.pre;

import java.util.HashMap;

/**
 * The properties of one formatting object. get falls back to the property's initial value, so
 * containsKey tells what was specified or inherited and get gives the value in force.
 */
public class AttList extends HashMap<Attn, Attr> {
    public Attr get(Object key) {
        Attr a = super.get(key);
        return a != null ? a : ((Attn) key).defaultValue;
    }
}
