package com.ixrivia.xep.pre;

import com.ixrivia.util.Hashtable;
import com.ixrivia.xep.lib.Session;

/** What the properties of one element are computed from, and what they come to. */
public class ParserContext {
    public final Session session;
    /** The inherited values this element starts from (Attn -> Attr); a property may take its value out. */
    public final Hashtable inherited;
    /** All the parent's properties. */
    final AttList parent;
    /** The nearest enclosing list-block's properties, for body-start() and label-end(). */
    final AttList listBlock;
    final AttList specified = new AttList();
    /** Margins given for the start and end sides, for the indents. */
    final Hashtable margins = new Hashtable();

    ParserContext(Session session, AttList parent, Hashtable inherited, AttList listBlock) {
        this.session = session;
        this.parent = parent;
        this.inherited = inherited;
        this.listBlock = listBlock;
    }

    public void addAttribute(Attn a, Attr v) {
        specified.put(a, v);
    }

    /** The value in force on this element so far. */
    Attr get(Attn a) {
        if (specified.containsKey(a)) return specified.get(a);
        Attr v = (Attr) inherited.get(a);
        return v != null ? v : a.defaultValue;
    }

    /** The font-size em is taken of: the parent's for font-size itself. */
    int fontSize(Attn attn) {
        return (attn == Attn.$font_size ? parent.get(attn) : get(Attn.$font_size)).length(0);
    }

    /** 0 lr-tb, 1 rl-tb, 2 tb-rl. */
    int mode() {
        String m = get(Attn.$writing_mode).word();
        return m.startsWith("rl") ? 1 : m.startsWith("tb") ? 2 : 0;
    }

    /**
     * The element's property list: the inherited values, then what was specified, with the
     * border widths settled by their styles and the indents computed from the margins.
     */
    AttList finish() throws ParserException {
        for (String s : new String[] {"before", "after", "start", "end"}) {
            Attn w = Attn.byName("border-" + s + "-width"), c = Attn.byName("border-" + s + "-color");
            String style = get(Attn.byName("border-" + s + "-style")).toString();
            if (style.equals("none") || style.equals("hidden"))
                specified.remove(w);
            else {
                if (!specified.containsKey(w)) specified.put(w, new Attr.Length(1000));
                if (!specified.containsKey(c)) specified.put(c, get(Attn.$color));
            }
            Attr m = (Attr) margins.get(s);
            Attn indent = Attn.byName(s + "-indent");
            if (m != null && !specified.containsKey(indent))
                specified.put(indent, Attr.op('+', Attr.op('+', Attr.op('+', parent.get(indent), m), get(w)),
                        get(Attn.byName("padding-" + s))));
        }
        AttList atl = new AttList();
        atl.putAll((java.util.Map) inherited);
        atl.putAll(specified);
        return atl;
    }
}
