package com.ixrivia.xep;

import java.io.OutputStream;

import javax.xml.transform.Result;

/**
 * The result of an FOTransformer: the stream the formatted document goes to and its output
 * format ("pdf", "ps", "xep", "xps").
 */
public class FOTarget implements Result {
    final OutputStream out;
    final String format;
    private String systemId;

    public FOTarget(OutputStream out, String format) {
        this.out = out;
        this.format = format;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getSystemId() {
        return systemId;
    }
}
