/*
 * Writes a page dictionary with its boxes, content and annotation references, optional open and
 * close JavaScript actions, and structure and tab-order entries. It then writes its resources and
 * a stream that clips drawing to the bleed box. The boxes derive from the optional BLEED and
 * CROP_OFFSET entries in pageboundaries, four margins added outside the page size. writeBody puts
 * a reference numbered from out.lastObjectNumber at the front of Contents, and writeSubObjects
 * later opens the clip stream from that counter's then-current value, so the reference resolves
 * only if the two agree.
 */
package com.ixrivia.pdflib;

import com.ixrivia.util.Hashtable;
import com.ixrivia.util.List;
import com.ixrivia.util.Sort;

import java.util.Enumeration;

/**
 * <p>A PDFObject representing the PDF page Dictionary
 * object.</p>
 */

public class Page extends PDFObject {
  IndirectObject parent_id;
  float width, height;
  List contentIDs, annotIDs;
  int markedContentsCount, structParents;
  Hashtable pageboundaries;
  List printermarks;
  boolean specifiedTabOrder;
  Hashtable acroFields;
  Resources resources;
  String number;
  String js_open = null;
  String js_close = null;

  /** Creates the Page object.
   * @param id the identifier of the object.
   * @param width the page width.
   * @param height the page height.
   * @param num the page number.
   */
  Page(IndirectObject id, float width, float height, String num) {
    super(id);

    this.width = width;
    this.height = height;

    contentIDs = new List();
    annotIDs = new List();
    markedContentsCount = -1;
    // -1 means no /StructParents entry is written.
    structParents = -1;
    pageboundaries = new Hashtable();
    printermarks = new List();
    acroFields = new Hashtable();

    number = num;
    specifiedTabOrder = false;
  }

  String getType() {
    return "Page";
  }

  void addResources(IndirectObject resId) {
    resources = new Resources(resId);
  }

  void addContentID(IndirectObject contentId) {
    contentIDs.append(contentId);
  }

  void addLinkID(IndirectObject linkID) {
    annotIDs.append(linkID);
  }

  void addAcroField(AcroField field) {
    acroFields.put(field.getID(),new Integer(field.getFieldNo()));
    addLinkID(field.getID());
  }

  //Marked content functions
  void setMarkedContentID() {
    // The counter starts at -1, so the first call makes the current ID 0.
    markedContentsCount++;

  }
  int getMarkedContentID() {
    return markedContentsCount;
  }

  void setStructParents(int parents) {
    structParents = parents;
  }
  int getStructParents() {
    return structParents;
  }

  void setSize(int x, int y) {
  }

  void setTabOrder() {
    specifiedTabOrder=true;
  }

  void setJSOpen(String code) {
    js_open = code;
  }

  void setJSClose(String code) {
    js_close = code;
  }

  void writeBody(PDFOutputStream out) {
    out.println("/Parent "+parent_id.toStringR());

    float[] bleeds = getBleeds();
    float[] cropOffsets= getCropOffsets();
    // MediaBox and CropBox extend past the page by the crop offsets, which getCropOffsets raises
    // to at least the bleeds; e.g. width 600 with a bleed of 9 on each side and no crop offset
    // gives [-9 -9 609 height+9].
    out.println("/MediaBox ["+PDFOutputStream.pdf_float(-cropOffsets[0])+" "+PDFOutputStream.pdf_float(-cropOffsets[1])+" "+PDFOutputStream.pdf_float(width+cropOffsets[2])+" "+PDFOutputStream.pdf_float(height+cropOffsets[3])+"]");
    out.println("/CropBox ["+PDFOutputStream.pdf_float(-cropOffsets[0])+" "+PDFOutputStream.pdf_float(-cropOffsets[1])+" "+PDFOutputStream.pdf_float(width+cropOffsets[2])+" "+PDFOutputStream.pdf_float(height+cropOffsets[3])+"]");
    out.println("/BleedBox ["+PDFOutputStream.pdf_float(-bleeds[0])+" "+PDFOutputStream.pdf_float(-bleeds[1])+" "+PDFOutputStream.pdf_float(width+bleeds[2])+" "+PDFOutputStream.pdf_float(height+bleeds[3])+"]");
    out.println("/TrimBox [0 0 "+ PDFOutputStream.pdf_float(width) +" "+ PDFOutputStream.pdf_float(height) +"]");
    // The clip stream goes first so its clipping path is in effect for the page's own streams,
    // which PDF concatenates in array order; its q has no matching Q, so the clip persists into
    // the later streams.
    contentIDs.unshift(new IndirectObject(out.lastObjectNumber));
    out.println("/Resources "+resources.getID().toStringR());
    out.printVector("Contents", contentIDs);
    out.print("\n");
    if (!acroFields.isEmpty()) { //form field annotations are written in the order of their field numbers
      List toSort = new List();
      for (Enumeration e = acroFields.keys();e.hasMoreElements();) {
	toSort.append(e.nextElement());
      }
      List sorted = Sort.sort(toSort,new CmpFields(acroFields));
      // The copy is what contains() checks, because shift() removes entries from sorted as they
      // are placed.
      List sorted_annot = (List)sorted.clone();
      List res = new List();
      // Each annotation slot held by a form field is refilled with the next field in field-number
      // order, while other annotations keep their place; e.g. [L, A, B] with A numbered 5 and B
      // numbered 3 becomes [L, B, A].
      for (Enumeration e = annotIDs.elements();e.hasMoreElements();) {
	Object elem = e.nextElement();
	res.append(sorted_annot.contains(elem)?sorted.shift():elem);
      }
      annotIDs = res;
    }
    out.printVector("Annots", annotIDs);
    out.print("\n");		
    if (js_open != null || js_close != null) {
      out.print("/AA<<");
      if (js_open != null) {
        out.print("/O <</JS");
        out.printStringPDFEncoding(js_open);
        out.print("/S/JavaScript>>");
      }
      if (js_close != null) {
        out.print("/C <</JS");
        out.printStringPDFEncoding(js_close);
        out.print("/S/JavaScript>>");
      }
      out.print(">>");
    }
    if (structParents!=-1) {
      out.println("/StructParents "+structParents);
    }
    if (specifiedTabOrder) {
      out.println("/Tabs /S");
    }
  }

  void writeSubObjects(PDFOutputStream out) {
    resources.write(out);    
    // clip contents to the bleed box
    float[] bleeds=getBleeds();
    // The stream is numbered from the current counter, and the counter is then set to the number
    // beginStream returns.
    out.lastObjectNumber = out.beginStream(new IndirectObject(out.lastObjectNumber)).num;
    out.println("q");
    out.println(PDFOutputStream.pdf_float(-bleeds[0]) +" "+ PDFOutputStream.pdf_float(-bleeds[1])+" m" );
    out.println(PDFOutputStream.pdf_float(width+bleeds[2]) +" "+ PDFOutputStream.pdf_float(-bleeds[1])+" l" );
    out.println(PDFOutputStream.pdf_float(width+bleeds[2]) +" "+ PDFOutputStream.pdf_float(height+bleeds[3])+" l" );
    out.println(PDFOutputStream.pdf_float(-bleeds[0]) +" "+ PDFOutputStream.pdf_float(height+bleeds[3])+" l" );
    out.println("h");
    // W n sets the rectangle as the clipping path without painting it.
    out.println("W n");
    out.endStream();
  }

  private class CmpFields implements Sort.Cmp {
    Hashtable h;
    public CmpFields() {h = new Hashtable();}
    public CmpFields(Hashtable h) {this.h = h;}

    public int cmp(Object a, Object b) {
      // Orders field IDs by the field numbers recorded in addAcroField.
      return ((Integer)h.get(a)).compareTo((Integer)h.get(b));
    }
  }

  /**
   * Margins are ordered left, bottom, right, top, as the boxes use them; with no BLEED entry all
   * four are 0, otherwise the stored array itself is returned.
   */
  public float[] getBleeds() {
    float[] ret = new float[4];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = 0f;
        }
        if (pageboundaries.containsKey("BLEED")){
            ret = (float[]) pageboundaries.get("BLEED");
        }                
    return ret;
  }
  
    public float[] getCropOffsets() {
        float[] ret = new float[4];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = 0f;
        }
        if (pageboundaries.containsKey("CROP_OFFSET")){
            ret = ((float[]) pageboundaries.get("CROP_OFFSET")).clone(); // raised below, the stored offsets stay
        }             
        float[] bl = getBleeds();
        for (int i = 0; i < ret.length; i++) {
            if (ret[i] < bl[i]){
               ret[i] = bl[i]; 
            }
        }   
        return ret;
    }
    
    public float getBleedMarkWidth(){
        if (pageboundaries.containsKey("BLEED_MARK_WIDTH")){
            // The width is stored as a string and parsed here.
            return new Float((String) pageboundaries.get("BLEED_MARK_WIDTH")).floatValue();
        }
        return 0f;
    }
    
    public float getCropMarkWidth(){
        if(pageboundaries.containsKey("CROP_MARK_WIDTH")){
            return new Float((String) pageboundaries.get("CROP_MARK_WIDTH")).floatValue();
        }
        return 0f;
    }
}
