/*
 * Declares one process overload per Item kind, including separate Display and Inline variants of
 * Space and Washer, so that an implementation handles each kind in its own method. Java chooses
 * among overloads by the argument's compile-time type, so a caller must pass the item as its
 * concrete nested type for the matching method to run, and every implementation has to supply all
 * of them.
 */
package com.ixrivia.xep.cmp;

/**
 * <p>An Item dispatcher. The ItemDispatcher
 * interface mandates that one visitor method is implemented for each
 * type of Item.</p>
 */
public
interface ItemDispatcher {
    public void process(Item.Block b);
    public void process(Item.Frame f);
    public void process(Item.ListBlock f);
    public void process(Item.Table f);
    public void process(Item.Endb t);
    public void process(Item.Span s);
    public void process(Item.Anchor a);
    public void process(Item.Ends e);
    public void process(Item.Endl t);
    public void process(Item.Text t);
    public void process(Item.PageId r);
    public void process(Item.Leader l);
    public void process(Item.Image i);
    public void process(Item.Space.Display s);
    public void process(Item.Space.Inline s);
    public void process(Item.Washer.Display w);
    public void process(Item.Washer.Inline w);
    public void process(Item.Exception e);
    public void process(Item.Fork f);
    public void process(Item.Jump j);
    public void process(Item.Label l);
    public void process(Item.Sync s);
    public void process(Item.Softsync s);
    public void process(Item.Empty e);
    public void process(Item.Filled f);
    public void process(Item.Eofl e);
    public void process(Item.Level l);
    public void process(Item.Bookmark b);
    public void process(Item.Wide w);
    public void process(Item.Endw w);
    public void process(Item.FootnotesAppended fna);
    public void process(Item.PI pi);
}
