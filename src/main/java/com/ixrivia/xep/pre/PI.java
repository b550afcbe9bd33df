package com.ixrivia.xep.pre;

/** A processing instruction kept for a later stage. */
public class PI {
    public final String target;
    public final String data;

    public PI(String target, String data) {
        this.target = target;
        this.data = data;
    }
}
