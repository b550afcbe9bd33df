package com.ixrivia.pdflib;

import com.ixrivia.util.Hashtable;

/**
 * <p>A PDFObject representing a node in the Page Tree.</p>
 */
public class Pages extends PDFObject {
  Pages[] kids;
  int pagesCount;
  Hashtable pages;
  IndirectObject parent_id;
  int start, end;
  public static final int NODESIZE = 10;
    
  /** Gets the object type.
   * @return "Pages" string as required for Page Tree node. */
  String getType() {
    return "Pages";
  }
    
  Pages(IndirectObject id) {
    super(id);
    kids = null;
    start = end = -1;
    parent_id = null;
    // -1 means empty. addPage pre-increments, so page keys start at 0 and /Count is pagesCount+1.
    pagesCount = -1;
    pages = new Hashtable();
  }

  Pages(IndirectObject id, IndirectObject parent_id, Hashtable pages, int start, int end) {
    super(id);
    this.start = start;
    this.end = end;
    this.kids = null;
    // The range is inclusive, so this node's /Count is end-start+1.
    this.pagesCount = end - start;
    this.pages = pages;
    this.parent_id = parent_id;
  }

  /** Gets the number of the last page.
   * @return the number of the last page. */
  int getPagesCount() {
    return pagesCount;
  }

  /** Adds a page at the end of the page tree.
   * @param page the Page object. */
  void addPage(Page page) {
    pagesCount++;
    pages.put(new Integer(pagesCount),page);
  }

  void writeBody(PDFOutputStream out) {
    out.println("/Count "+(pagesCount+1));
    if (parent_id!=null) {
      out.println("/Parent "+parent_id.toStringR());
    }
    if (start==-1) {
      // With no pages the range is 0..-1, which takes the direct branch and writes an empty /Kids.
      kids = enumerateKids(out,0,pages.size()-1);
    } else {
      //continue enumeration
      kids = enumerateKids(out,start,end);
    }
  }

  void writeSubObjects(PDFOutputStream out) {
    if (kids!=null) {
      for (int i=0;i<kids.length;i++) {
        kids[i].write(out);
      }
      kids = null;
    }
    // only the root node writes the pages themselves
    if (start==-1) {
      // This runs after the kids are written, because page parent_id is set while the kids' bodies
      // are written.
      for (int i=0;i<pages.size();i++) {
        ((Page)pages.get(new Integer(i))).write(out);
      }
      pages = null;
    }
  }

  private Pages[] enumerateKids(PDFOutputStream out, int start, int end) {
    Pages[] ret = null;
    // A range of at most NODESIZE pages is listed directly.
    if ((end-start)<NODESIZE) {
      out.print("/Kids [");
      for (int i=start;i<=end;i++) {
        Page p = (Page)pages.get(new Integer(i));
        out.print(p.getID().toStringR()+" ");
        p.parent_id = getID();
        pages.put(new Integer(i),p);
      }
      out.println("]");
    } else {
      int chunk = NODESIZE;
      // E.g. pages 0..249: childCnt=25 > 10, so childCnt=3 and chunk=100, giving kids 0-99,
      // 100-199 and 200-249.
      int childCnt = (end-start+NODESIZE)/NODESIZE;
      while (childCnt>NODESIZE) {
        childCnt = (childCnt+NODESIZE-1)/NODESIZE;
        chunk *= NODESIZE;
      }
      out.print("/Kids [");
      ret = new Pages[childCnt];
      for (int i=0;i<childCnt;i++) {
        //split pages
        int to = start+chunk-1;
        if (to>end) to = end;
        ret[i] = new Pages(new IndirectObject(out.lastObjectNumber++),getID(),pages,start,to);
        start = start+chunk;
        out.print(" "+ret[i].getID().toStringR());
      }
      out.println("]");
    }
    return ret;
  }
}
