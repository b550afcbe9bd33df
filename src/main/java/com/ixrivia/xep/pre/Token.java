package com.ixrivia.xep.pre;

/**
 * One item of a shorthand value: a value (type VALUE) or a stray punctuation character, whose
 * code is its type.
 */
public class Token {
    public static final int VALUE = 8192;

    public final int type;
    public final Attr value;

    Token(int type, Attr value) {
        this.type = type;
        this.value = value;
    }

    public String getTypeName() {
        return type == VALUE ? value.getTypeName() : "'" + (char) type + "'";
    }
}
