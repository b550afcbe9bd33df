package com.ixrivia.xep.pre.att;

import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.ParserContext;

/** A property name that stands for another one when its value is asked for. */
public interface Alias {
    public Attn resolveAlias(ParserContext ctx);
}
