package com.ixrivia.xepx.ant;

/**
 * A parameter for an XSLT stylesheet.
 * <p>
 **/
public class Param {
    public Param() {
    }

    public void setName(String n) {
        name = n;
    }

    public void setExpression(String v) {
        value = v;
    }

    /**
     * Both stay null unless the nested param element sets that attribute.
     */
    public String name = null;
    public String value = null;
};
