package com.ixrivia.xep.fmt;

import com.ixrivia.xep.cmp.Item;
import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;

import java.util.ArrayList;
import java.util.List;

/**
 * fo:list-item-label and fo:list-item-body. Both measure their indents from the list's reference
 * area (body-start(), label-end()), so they share its width: the label is laid out apart and
 * becomes this zero-height element, drawn at the item's top beside the body, whose elements stay in
 * the galley (a long body breaks across pages). The item is as tall as the taller of the two.
 */
class ListItem extends Elt {
    final ArrayList<Elt> label;
    /** How far below the item's top the label is drawn (relative-align="baseline": first baselines meet). */
    int dy;

    ListItem(ArrayList<Elt> label) {
        this.label = label;
    }

    void draw(BkMaker bk, Page p, int x, int top) {
        Galley.draw(bk, p, label, x, top - dy);
    }

    /** Adds the label (44) or the body (43) of a list-item to g; the label comes first. */
    static void part(Galley g, Item.Block k) {
        if (k.elem == 44) {
            Galley sub = new Galley(g.bk, g.width);
            sub.block(k);
            g.add(new ListItem(sub.elts));
            return;
        }
        int i = g.elts.size();
        g.block(k);
        if (i == 0 || !(g.elts.get(i - 1) instanceof ListItem)) return; // no label: the body is a plain block
        ListItem l = (ListItem) g.elts.get(i - 1);
        List<Elt> body = g.elts.subList(i, g.elts.size());
        if (k.atl.get(Attn.$relative_align) == Attr.newWord("baseline")) l.dy = Container.baseline(body) - Container.baseline(l.label);
        // No break between the label and the body's first line (or other box).
        for (Elt e : body) {
            e.keep = true;
            if (!(e instanceof Elt.Glue || e instanceof Elt.Open || e instanceof Elt.Close)) break;
        }
        int rest = Container.height(l.label) + l.dy - Container.height(body);
        if (rest > 0) {
            Elt f = new Elt() {};
            f.h = rest;
            f.keep = true;
            g.elts.add(f); // not numbered: made or not by the width
        }
    }
}
