/*
 * Routes the root's element and processing-instruction events. With no section open, it handles
 * root-level elements itself, copying root attributes into the FO and storing meta-info. For
 * sequence, masters, declarations, outline and JavaScript elements it installs a subhandler, which
 * receives later events until the matching end element clears it. When the root ends, auto
 * force-page-count values are resolved across the collected sequences, the root id joins the last
 * sequence, and unclosed change bars are reported.
 */
package com.ixrivia.xep.cmp;

import com.ixrivia.util.List;
import com.ixrivia.xep.lib.Session;
import com.ixrivia.xep.pre.AttList;
import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Attr;
import com.ixrivia.xep.pre.CompilerException;
import com.ixrivia.xep.pre.ElementHandler;
import com.ixrivia.xep.pre.PI;
import com.ixrivia.xep.pre.PIHandler;

import java.util.Enumeration;

/**
 * The root element handler. Collects the root attributes and delegates
 * child elements to specialized sub-handlers; processing instructions
 * at the top level are collected into the document's PI list.
 */
public
class RootHandler implements ElementHandler, PIHandler {
    public RootHandler(FO fo, Session session) {
      this.fo = fo;
      this.session = session;
    }
    /**
     * While a subhandler is set, every start event goes to it unchanged; otherwise the element
     * number selects root-level handling.
     */
    public void startElement(short elem, AttList atl) throws CompilerException {
      if (subhandler != null) {
        subhandler.startElement(elem, atl);
      }
      else {
        switch (elem) {
          case 1:
            // The root Block has no parent and becomes the parent handed to each sequence's
            // handler.
            root = new Item.Block(elem, atl, null, 1);
            if (atl.containsKey(Attn.$initial_destination)) fo.initial_destination = atl.get(Attn.$initial_destination);
            if (atl.containsKey(Attn.$id)) fo.id = atl.get(Attn.$id);
            if (atl.containsKey(Attn.$language)) fo.language = atl.get(Attn.$language);
            if (atl.containsKey(Attn.$country)) fo.country = atl.get(Attn.$country);
            if (atl.containsKey(Attn.$js_didprint)) fo.js_didprint = atl.get(Attn.$js_didprint);
            if (atl.containsKey(Attn.$js_didsave)) fo.js_didsave = atl.get(Attn.$js_didsave);
            if (atl.containsKey(Attn.$js_open)) fo.js_open = atl.get(Attn.$js_open);
            if (atl.containsKey(Attn.$js_willprint)) fo.js_willprint = atl.get(Attn.$js_willprint);
            if (atl.containsKey(Attn.$js_willsave)) fo.js_willsave = atl.get(Attn.$js_willsave);
            if (atl.containsKey(Attn.$js_willclose)) fo.js_willclose = atl.get(Attn.$js_willclose);
            break;
          case 16:
            session.openState("sequence");
            seq = new Sequence(atl);
            // Sequences are appended only when they close, so this number counts the closed ones
            // plus one: the third sequence gets 3.
            subhandler = new SequenceHandler(seq, root, fo.sequences.length() + 1, fo.masters, session);
            break;
          case 123:
            fo.javascript = new JavaScript();
            fo.javascript.name = atl.get(Attn.$name).word();
            subhandler = new JavaScriptHandler(fo.javascript, session);
            break;
          case 4:
            session.openState("masters");
            subhandler = new LMSHandler(fo.masters, session);
            break;
          case 2:
            session.openState("declarations");
            subhandler = new NullHandler();
            break;
          // Meta-info installs no subhandler, so its 105 children arrive here and are stored
          // directly as name and value pairs in fo.metainfo.
          case 106:
            session.openState("meta-info");
            break;
          case 105:
            fo.metainfo.put(atl.get(Attn.$name).word(), atl.get(Attn.$value).word()); 
            break;
          case 104:
            session.openState("outline");
            subhandler = new OutlineHandler(fo.outline, session);
            break;
          default:
            throw new CompilerException("invalid element id: " + elem);
        }
      }
    }
    public void endElement(short elem) throws CompilerException {
      if (subhandler != null) {
        // A section ends at the first end event carrying one of these numbers; such end events are
        // never passed to the subhandler, while all others are.
        switch (elem) {
          case 4:
            subhandler = null;
            session.closeState("masters");
            break;
          // JavaScript opened no session state, so only the subhandler is cleared.
          case 123:
            subhandler = null;
            break;
          case 2:
            subhandler = null;
            session.closeState("declarations");
            break;
          case 16:
            fo.sequences.snoc(seq);
            // A sequence that has an id adds it to its own lids list.
            if (seq.containsKey(Attn.$id)) seq.lids.snoc(seq.get(Attn.$id));
            seq = null; subhandler = null;
            session.closeState("sequence");
            break;
          case 104:
            subhandler = null;
            session.closeState("outline");
            break;
          default:
            subhandler.endElement(elem);
        }
      }
      else {
        switch (elem) {
          case 1:
            // Resolve automatic force-page-count values
            resolveForcePageCount();
            // After resolution, the root's id is added to the lids list of the last sequence.
            if (fo.id != null) ((Sequence) fo.sequences.last()).lids.snoc(fo.id);
            reportUnclosedChangeBars();
            break;
          case 105:
            break;
          case 106:
            session.closeState("meta-info");
            break;
          default:
            throw new CompilerException("invalid element id: " + elem);
        }
      }
    }
    public void processingInstruction(String target, String data) throws CompilerException {
      // Outside any section the instruction is kept in fo.pilist; inside one it goes to the
      // subhandler only if that handler accepts instructions, and is otherwise dropped.
      if (subhandler == null) {
        fo.pilist.append(new PI(target, data));
      }
      else if (subhandler instanceof PIHandler) {
        ((PIHandler) subhandler).processingInstruction(target, data);
      }
    }
    private ElementHandler subhandler = null;
    private final Session session;
    private final FO fo;
    private Sequence seq;
    /** The root, parent of the page-sequences' Items. */
    private Item.Block root;
    
    /**
     * Walks the sequences in order with car and cdr. Each one whose force-page-count is auto gets
     * a concrete value chosen from the next sequence's initial-page-number, and the walk stops
     * after the last sequence.
     */
    private void resolveForcePageCount() {
      if (!fo.sequences.isEmpty()) {
        Sequence cur;
        List rest;
        for (cur = (Sequence) fo.sequences.car(), rest = fo.sequences.cdr(); ; cur = (Sequence) rest.car(), rest = rest.cdr()) {

          if (cur.get(Attn.$force_page_count) == Attr.auto) {

            // The last sequence has no successor, so auto becomes no-force.
            if (rest.isEmpty()) {
              cur.put(Attn.$force_page_count, Attr.newWord("no-force"));
              break;
            }

            // Resolve auto from the next sequence's initial page number
            Sequence next = (Sequence) rest.car();

            // An odd starting number needs the current sequence to end on an even page: a next
            // start of 5 gives end-on-even, and a start of 2 gives end-on-odd.
            if (next.get(Attn.$initial_page_number) instanceof Attr.Count) {
              cur.put(
                Attn.$force_page_count, Attr.newWord(next.get(Attn.$initial_page_number).count() % 2 == 1 ? "end-on-even" : "end-on-odd")
              );
            }
            else if (next.get(Attn.$initial_page_number) == Attr.newWord("auto-even")) {
              cur.put(Attn.$force_page_count, Attr.newWord("end-on-odd"));
            }
            else if (next.get(Attn.$initial_page_number) == Attr.newWord("auto-odd")) {
              cur.put(Attn.$force_page_count, Attr.newWord("end-on-even"));
            }
            else {
              // Any other initial-page-number on the next sequence leaves the page count unforced.
              cur.put(Attn.$force_page_count, Attr.newWord("no-force"));
            }

          }
          else if (rest.isEmpty()) {
            break;
          }
        }
      }
    } /* resolveForcePageCount */

    private void reportUnclosedChangeBars() {
      // Each change bar still on the session's cbStack when the root ends produces one warning
      // naming its class.
      if (session.cbStack.isPair()) {
        for (Enumeration e = session.cbStack.elements(); e.hasMoreElements(); ) {
          Item.ChangeBar cb = (Item.ChangeBar) e.nextElement();
          session.warning("Unclosed change-bar-begin element of class " + cb.cbclass);
        }
      }
    } /* reportUnclosedChangeBars */

}
