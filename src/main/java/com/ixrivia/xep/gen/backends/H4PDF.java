package com.ixrivia.xep.gen.backends;

import com.ixrivia.graphics.Image;
import com.ixrivia.graphics.Media;
import com.ixrivia.pdflib.PDFDocument;
import com.ixrivia.pdflib.StructElem;
import com.ixrivia.util.Base32;
import com.ixrivia.util.URLSpec;
import com.ixrivia.xep.gen.H4base;
import com.ixrivia.xep.lib.InternalException;
import com.ixrivia.xep.lib.Session;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class H4PDF extends H4base {

/*
  H4PDF: generate PDF from XEP XML, through pdflib.PDFDocument

  XEPOUT lengths are thousandths of a point; PDFDocument takes points, with the same origin
  (bottom left) and direction (y up), so every length is divided by 1000 and nothing is flipped.
  =========================================================================
*/

  /**
   * PDF document being generated.
   */
  private PDFDocument pdf;

  public H4PDF(OutputStream os, Session session, Properties o) throws IOException {
    super(os, session, o);
  }

  //////////////////////////////////////////////////////////////////
  //                                                              //
  //  mapped knobs and the like                                   //
  //                                                              //
  //////////////////////////////////////////////////////////////////

  /**
   * The options, in the order they are applied: the version before tagging (which raises it),
   * PDF/A before the output profile (which adds a PDF/A intent only under PDF/A).
   */
  private static final String[] OPTIONS = {"pdf-version", "compress", "linearize", "unicode-annotations",
    "drop-unused-destinations", "page-labels", "initial-zoom", "initial-destination", "view-mode", "page-layout",
    "viewer-settings", "tagged-pdf", "pdf-x", "pdf-a", "output-profile", "user-password", "owner-password", "privileges"};

  /** Permission names; the one at index i is bit 4 << i of the /P flags. */
  private static final String[] PRIVILEGES = {"print", "modify", "copy", "annotate", "", "", "fill-in",
    "accessibility", "assemble", "print-high"};

  // Set from H4base's constructor, before this class's initializers would run: no initializer.
  private Properties options;

  protected void resetDefaultOptions() {
    options = new Properties();
    // Only destinations that links and bookmarks name are written; the initial destination
    // resolves only then.
    options.setProperty("drop-unused-destinations", "true");
    options.setProperty("page-labels", "true");
    // Bookmarks and document information may be in any script.
    options.setProperty("unicode-annotations", "true");
    // The first page opens at the viewer's zoom; a js-open script runs only with this zoom.
    options.setProperty("initial-zoom", "auto");
  }

  protected void setOption(String key, String value) {
    if (Arrays.asList(OPTIONS).contains(key)) options.setProperty(key, value.trim());
    else session.warning("Unknown PDF option '" + key + "'; ignored");
  }

  public String outFormat() { return "pdf"; }
  protected String getPropertyPrefix() { return "com.ixrivia.xep.H4PDF."; }

  protected String getProcessingInstructionPrefix() { return "xep-pdf-"; }

  /**
   * Hands the options to the document; called at the document element, after the processing
   * instructions that come before it, and before the PDF header is written.
   */
  private void applyOptions() {
    for (String k : OPTIONS) {
      String v = options.getProperty(k);
      if (v == null) continue;
      boolean on = Boolean.valueOf(v).booleanValue();
      switch (k) {
        case "pdf-version": pdf.setPDFVersion(v); break;
        case "compress": pdf.setCompression(on); break;
        case "linearize": pdf.setLinearize(on); break;
        case "unicode-annotations": pdf.setUnicodeAnnotations(on); break;
        case "drop-unused-destinations": pdf.setDestinationTreatment(on); break;
        case "page-labels": pdf.setPageNumbering(on); break;
        case "initial-zoom": pdf.setInitialZoom(v); break;
        case "initial-destination": pdf.setInitialDestination(v); break;
        case "view-mode": pdf.setViewMode(v); break;
        case "page-layout": pdf.setPageLayout(v); break;
        case "viewer-settings": pdf.setViewerSetting(v); break;
        case "tagged-pdf": pdf.setTaggedPDF(on); break;
        case "pdf-x": pdf.setPDFXConformanceStatus(v); break;
        case "pdf-a": pdf.setPDFAConformanceStatus(v); break;
        case "output-profile": pdf.addOutputIntent(v); break;
      }
    }
    String user = options.getProperty("user-password"), owner = options.getProperty("owner-password");
    if (user == null && owner == null) return;
    // Without a privileges option every permission is granted.
    int flags = 0;
    for (String p : options.getProperty("privileges", String.join(" ", PRIVILEGES)).split("[\\s,]+")) {
      int i = Arrays.asList(PRIVILEGES).indexOf(p);
      if (i >= 0) flags |= 4 << i;
      else session.warning("Unknown PDF privilege '" + p + "'; ignored");
    }
    pdf.setEncryption(user, owner, flags);
  }

  //////////////////////////////////////////////////////////////////
  //                                                              //
  //  SAX document demarcation                                    //
  //                                                              //
  //////////////////////////////////////////////////////////////////

  public void startDocument() throws SAXException {
    super.startDocument();
    try {
      pdf = new PDFDocument(outstream, session.config.imageFactory, session.config.fontCatalog, session);
    } catch (IOException e) {
      throw new InternalException("fatal error at the start of document " + e);
    }
  }

  public void endDocument() throws SAXException {
    pdf.endDocument();
    // The PDF document is finished before the base class ends the document.
    super.endDocument();
  }

  //////////////////////////////////////////////////////////////////
  //                                                              //
  //  elements parsing                                            //
  //                                                              //
  //////////////////////////////////////////////////////////////////

  private static float number(Attributes atts, String name) {
    return Float.parseFloat(atts.getValue(name));
  }

  // thousandths of a point to points
  private static float length(Attributes atts, String name) {
    return number(atts, name) / 1000;
  }

  // the text of a javascript element, and its name, while it is read
  private StringBuilder script;
  private String scriptName;

  // nesting depth of the element subtree currently being skipped
  private int skip;

  // the page's number; the open structure elements, innermost first: {structure type, path}; and
  // whether the marked content of the innermost has begun since it opened or its last child closed
  private int page;
  private final ArrayDeque<String[]> structure = new ArrayDeque<String[]>();
  private boolean marked;

  /**
   * Elements outside the XEP namespace are skipped together with their content.
   */
  public void startElement(String namespaceURI, String name, String qname, Attributes atts) throws SAXException {
    if (skip > 0) {
      skip ++;
      return;
    }
    if (!XEPNS.equals(namespaceURI)) {
      skip = 1;
      return;
    }
    try {
      switch (id(name)) {

        case 0: { // document
          applyOptions();
          String v = atts.getValue("initial-destination");
          if (v != null) pdf.setInitialDestination(v);
          if ((v = atts.getValue("language")) != null) pdf.setLanguage(v);
          if ((v = atts.getValue("js-open")) != null) pdf.setOpenActionJS(v);
          for (String a : PDFDocument.DocumentAdditionalAcrionNames)
            if ((v = atts.getValue(a)) != null) pdf.setDocumentAdditionalAction(a, v);
          pdf.startDocument();
          break;
        }

        case 1: // page
          pdf.beginPage(length(atts, "width"), length(atts, "height"), atts.getValue("page-id"));
          page = Integer.parseInt(atts.getValue("page-number"));
          // Font stretch never carries over from one page to the next.
          pdf.setHorzScale(1);
          // Fonts are resources of each page: the encoder sets its font again.
          pdf.resetFont();
          break;

        case 2:
          pdf.rotate(number(atts, "phi"));
          break;

        case 3:
          pdf.translate(length(atts, "x"), length(atts, "y"));
          break;

        case 4: // e and f are in points already
          pdf.transform(number(atts, "a"), number(atts, "b"), number(atts, "c"), number(atts, "d"), number(atts, "e"), number(atts, "f"));
          break;

        case 5: { // clip; endElement restores the state saved here
          float x = length(atts, "x-from"), y = length(atts, "y-from");
          pdf.save();
          pdf.rectangle(x, y, length(atts, "x-till") - x, length(atts, "y-till") - y);
          pdf.clip();
          pdf.endPath();
          break;
        }

        case 8:
          pdf.setHorzScale(number(atts, "value"));
          break;

        case 9:
          pdf.selectFont(atts.getValue("family"), Integer.parseInt(atts.getValue("weight")), atts.getValue("style"), atts.getValue("variant"));
          pdf.setFontSize(length(atts, "size"));
          break;

        case 10: // text
          mark();
          pdf.setTextPos(length(atts, "x"), length(atts, "y"));
          pdf.processText(atts.getValue("value"));
          break;

        case 11: { // line
          float thickness = length(atts, "thickness");
          // A line of zero or negative thickness draws nothing.
          if (thickness <= 0) break;
          String style = atts.getValue("style");
          boolean dotted = "dotted".equals(style), dashed = dotted || "dashed".equals(style);
          if (dashed) {
            pdf.save();
            // dots are dashes of length 0 with round caps
            if (dotted) pdf.setLineCap(1);
            pdf.setDash(0, dotted ? 0 : 3 * thickness, (dotted ? 2 : 3) * thickness);
          }
          pdf.setLineWidth(thickness);
          pdf.moveTo(length(atts, "x-from"), length(atts, "y-from"));
          pdf.lineTo(length(atts, "x-till"), length(atts, "y-till"));
          pdf.stroke();
          if (dashed) restore();
          break;
        }

        case 12: { // rectangle
          float x = length(atts, "x-from"), y = length(atts, "y-from");
          pdf.rectangle(x, y, length(atts, "x-till") - x, length(atts, "y-till") - y);
          pdf.fill();
          break;
        }

        case 13: // polygon; endElement fills it
          pdf.moveTo(length(atts, "x-from"), length(atts, "y-from"));
          break;

        case 14:
          pdf.lineTo(length(atts, "x-till"), length(atts, "y-till"));
          break;

        case 15:
          mark();
          image(atts);
          break;

        case 16:
          pdf.setRGBColor(number(atts, "red"), number(atts, "green"), number(atts, "blue"));
          break;

        case 17:
          pdf.setGray(number(atts, "gray"));
          break;

        case 18:
          pdf.setCMYKColor(number(atts, "cyan"), number(atts, "magenta"), number(atts, "yellow"), number(atts, "black"));
          break;

        case 19: { // spot color, with its alternate in gray, RGB or CMYK
          float[] alt = atts.getValue("alt-gray") != null ? new float[] {number(atts, "alt-gray")}
            : atts.getValue("alt-red") != null ? new float[] {number(atts, "alt-red"), number(atts, "alt-green"), number(atts, "alt-blue")}
            : new float[] {number(atts, "alt-cyan"), number(atts, "alt-magenta"), number(atts, "alt-yellow"), number(atts, "alt-black")};
          pdf.setSpotColor(number(atts, "tint"), atts.getValue("colorant"), alt);
          break;
        }

        case 20: // the colorant All marks every separation
          pdf.setSpotColor(number(atts, "tint"), "All", new float[] {1, 1, 1, 1});
          break;

        case 21:
          pdf.addNamedDestination(atts.getValue("name"), length(atts, "x"), length(atts, "y"));
          break;

        case 22: { // internal link: to the named destination when there is one
          float x = length(atts, "x-from"), y = length(atts, "y-from");
          float w = length(atts, "x-till") - x, h = length(atts, "y-till") - y;
          String dest = atts.getValue("destination-id");
          // In tagged PDF the annotation is an object of its basic-link's structure element.
          if (dest != null) pdf.addLocalLink(dest, x, y, w, h, dest, path());
          else pdf.addLocalLink(x, y, w, h, Integer.parseInt(atts.getValue("destination")), length(atts, "destination-x"), length(atts, "destination-y"), null);
          break;
        }

        case 23: { // external link
          float x = length(atts, "x-from"), y = length(atts, "y-from");
          pdf.addWebLink(x, y, length(atts, "x-till") - x, length(atts, "y-till") - y, atts.getValue("destination"), "new".equals(atts.getValue("show-destination")), path());
          break;
        }

        case 24: { // internal bookmark
          int id = Integer.parseInt(atts.getValue("id")), parent = Integer.parseInt(atts.getValue("parent-id"));
          boolean open = !"true".equals(atts.getValue("collapse"));
          String dest = atts.getValue("destination-id");
          if (dest != null) pdf.addLocalBookmark(dest, atts.getValue("label"), id, parent, open);
          else pdf.addLocalBookmark(atts.getValue("label"), id, parent, Integer.parseInt(atts.getValue("destination")), length(atts, "destination-x"), length(atts, "destination-y"), open);
          break;
        }

        case 25: // external bookmark: a URI, or a local .pdf file
          pdf.addWebBookmark(atts.getValue("label"), Integer.parseInt(atts.getValue("id")), Integer.parseInt(atts.getValue("parent-id")), atts.getValue("destination"), !"true".equals(atts.getValue("collapse")), false);
          break;

        case 26: { // info; FOPreprocessor Base32-encodes the names of custom fields
          String n = atts.getValue("name");
          if (n.startsWith("__custom_field__")) n = new String(Base32.decode(n.substring(16)));
          pdf.setInfo(n, atts.getValue("value"));
          break;
        }

        case 27: // javascript; characters collects the script
          scriptName = atts.getValue("name");
          script = new StringBuilder();
          break;

        case 28: { // structure: what tagged PDF makes of it (nothing without), and the Lang given on it
          String type = atts.getValue("name"), lang = atts.getValue("language");
          pdf.addStructElemItem(type, page, atts.getValue("path"));
          if (lang != null) pdf.setStructOptionalKey("Lang", lang);
          structure.push(new String[] {StructElem.getStructureType(type), atts.getValue("path")});
          marked = false;
          break;
        }
      }
    } catch (IOException e) {
      throw new InternalException("fatal error at element: " + name + " : " + e);
    }
  }

  public void endElement(String namespaceURI, String name, String qname) throws SAXException {
    if (skip > 0) {
      skip --;
      return;
    }
    switch (id(name)) {
      case 1:
        // A custom stamp replaces the default one, drawn only when PUT_STAMP is set; either is
        // drawn in the page's own coordinates, before endPage.
        if (session.config.CUSTOM_STAMP != null || session.config.PUT_STAMP) {
          restore();
          pdf.save();
          if (session.config.CUSTOM_STAMP != null) putCustomStamp();
          else Stamp.put(this, session, true);
        }
        pdf.endPage();
        break;
      case 5:
        restore();
        break;
      case 13:
        // Polygon points come from child elements between moveTo and this call.
        pdf.fill();
        break;
      case 27:
        pdf.addJavaScript(scriptName, script.toString());
        script = null;
        break;
      case 28: // ends its marked content too
        pdf.closeStructElemItem();
        structure.pop();
        marked = false;
        break;
    }
  }

  public void characters(char[] ch, int start, int length) {
    if (script != null) script.append(ch, start, length);
  }

  private static short id(String name) throws SAXException {
    Short id = (Short)idtab.get(name);
    if (id == null) throw new InternalException("unknown instruction '" + name + "'");
    return id.shortValue();
  }

  /** Text and images are drawn in marked content of the innermost structure element, begun once they come. */
  private void mark() {
    if (marked || structure.isEmpty()) return;
    pdf.startMarkedContent(structure.peek()[0]);
    marked = true;
  }

  /** The path of the innermost structure element: the structure element of a link or a media clip ("" outside). */
  private String path() {
    return structure.isEmpty() ? "" : structure.peek()[1];
  }

  /** The restored state has lost the font that the text encoder set: it sets it again. */
  private void restore() {
    pdf.restore();
    pdf.resetFont();
  }

  /**
   * An image at (x-from, y-from) scaled by scale-x and scale-y of its own size. A sound or video
   * clip (a graphics.Media) becomes an embedded media annotation over the image's area; a plain
   * image is drawn; one that cannot be read or placed is drawn as the error image over the area.
   */
  private void image(Attributes atts) throws IOException {
    float x = length(atts, "x-from"), y = length(atts, "y-from"), w = length(atts, "width"), h = length(atts, "height");
    String sx = atts.getValue("scale-x"), sy = atts.getValue("scale-y");
    // A zero scale on either axis draws nothing.
    if (Float.parseFloat(sx) == 0 || Float.parseFloat(sy) == 0) return;
    String sr = atts.getValue("src"), bs = atts.getValue("base");
    URLSpec source = bs == null ? new URLSpec(sr) : new URLSpec(new URLSpec(bs), sr);
    // placeMedia's answer: {"media"}, {"error"} or {"image", type, scale-x, scale-y}
    String[] answer;
    try {
      Image im = session.config.imageFactory.makeImage(source, atts.getValue("type"));
      answer = im instanceof Media
        ? pdf.placeMedia(x, y, w, h, 1, 1, source, im.mimetype, true, true, sr, sr, path(), null, 0, 1)
        : new String[] {"image", im.mimetype, sx, sy};
    } catch (Exception e) {
      session.exception("Cannot read image '" + source + "'", e);
      answer = new String[] {"error"};
    }
    if ("error".equals(answer[0])) {
      String[] error = pdf.getErrorImage();
      double[] size = pdf.getPosterSize(null, error[1], error[0]);
      source = new URLSpec(error[1]);
      answer = new String[] {"image", error[0], "" + w / size[0], "" + h / size[1]};
    }
    if (!"image".equals(answer[0])) return;
    pdf.save();
    pdf.transform(Float.parseFloat(answer[2]), 0, 0, Float.parseFloat(answer[3]), x, y);
    pdf.placeImage(source, answer[1]);
    pdf.restore();
  }
}
