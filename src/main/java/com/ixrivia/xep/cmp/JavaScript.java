package com.ixrivia.xep.cmp;

/** A document-level script (the extension element javascript). */
public class JavaScript {
    public String name;
    public String script = "";
}
