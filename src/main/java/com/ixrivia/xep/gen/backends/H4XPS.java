/*
 * Turns a SAX stream of XEP page-drawing elements into an XPS document by calling an XPSDocument
 * that is created in startDocument and finished in endDocument. startElement looks up each element
 * name in idtab to get a numeric code and issues the matching drawing, color, link or bookmark
 * call. endElement closes what a start opened: clips, polygons, pages and the whole document. The
 * state shared between the two handlers is the skip depth for foreign subtrees, the blank-page
 * flag for trial licenses, the current page number and the text stretch. Embedded XEPOUT images
 * are parsed by a nested handler that sends their elements back through this same
 * startElement/endElement pair.
 */
package com.ixrivia.xep.gen.backends;

import com.ixrivia.graphics.BitmapImage;
import com.ixrivia.graphics.Image;
import com.ixrivia.graphics.ImageFormatException;
import com.ixrivia.graphics.UnregisteredMIMETypeException;
import com.ixrivia.sax.XMLReaderFactory;
import com.ixrivia.util.URLSpec;
import com.ixrivia.xep.gen.H4base;
import com.ixrivia.xep.lib.InternalException;
import com.ixrivia.xep.lib.LicenseException;
import com.ixrivia.xep.lib.Session;
import com.ixrivia.xpslib.XPSDocument;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Calls must come in SAX order: startDocument creates xps, and every element handler and
 * endDocument use it.
 */
public class H4XPS extends H4base {

/*
  H4XPS: generate XPS from XEP XML

  =========================================================================
*/

  /**
   * XPS document being generated.
   */
  private XPSDocument xps = null;

  /**
   * Construction succeeds only when the session config has the full XPS flag or the trial XPS flag
   * set. Otherwise the error is logged to the session and a LicenseException is thrown, so no
   * generator object exists without one of the two.
   */
  public H4XPS(OutputStream os, Session session, Properties o) throws IOException, LicenseException {
    super(os, session, o); 
    if (session.config.XPS || session.config.XPSTrial) return;
    session.error("XPS support is not licensed for this installation.");
    throw new LicenseException("XPS support is not licensed for this installation.");
  }

  private static final float parseLengthSpecifier(String s) throws NumberFormatException {
    if (s.endsWith("in")) return (float)(72.0  * Double.valueOf(s.substring(0, s.length() - 2).trim()).doubleValue());
    if (s.endsWith("pt")) return (float)(1.0   * Double.valueOf(s.substring(0, s.length() - 2).trim()).doubleValue());
    if (s.endsWith("px")) return (float)(0.6   * Double.valueOf(s.substring(0, s.length() - 2).trim()).doubleValue()); // fixme: DPI?
    if (s.endsWith("pc")) return (float)(12.0  * Double.valueOf(s.substring(0, s.length() - 2).trim()).doubleValue());
    if (s.endsWith("cm")) return (float)(28.346456692913385  * Double.valueOf(s.substring(0, s.length() - 2).trim()).doubleValue());
    if (s.endsWith("mm")) return (float)(2.834645669291339  * Double.valueOf(s.substring(0, s.length() - 2).trim()).doubleValue());
    throw new NumberFormatException("Unknown measurement units in '" + s + "'");
  }

  /**
   * Attr has a form url('resource_name') 
   * or url("resource_name") 
   * This routine removes all parasitic characters
   */                                                 
  private final String resolveURL(String attrName, String st) {
    String uri = null;

    if (st != null && st.trim().startsWith("url")) {
      String s = st.trim().substring(3).trim();
      if (s.length()>2 && s.charAt(0) == '(' && s.charAt(s.length() - 1) == ')') {
        String res = s.substring(1, s.length() - 1).trim();
        if (res.length() > 2) {
          if (res.charAt(0) == '\'' && res.charAt(res.length() - 1) == '\'' || res.charAt(0) == '\"' && res.charAt(res.length() - 1) == '\"') {
            res = res.substring(1, res.length() - 1);
          }
          uri = res;
        }
      }
    }

    if (uri == null) {
      session.warning("Incorrect syntax in " + attrName + "; should be: url('<sorce name>')");
      return st;
    }
    return uri;
  }


  //////////////////////////////////////////////////////////////////
  //                                                              //
  //  mapped knobs and the like                                   //
  //                                                              //
  //////////////////////////////////////////////////////////////////

  protected void setOption(String key, String value) {}

  public String outFormat() { return "xps"; }
  protected String getPropertyPrefix() { return "com.ixrivia.xep.H4XPS."; }

  protected String getProcessingInstructionPrefix() { return "xep-xps-"; } 

  protected void resetDefaultOptions() {}

  //////////////////////////////////////////////////////////////////
  //                                                              //
  //  SAX document demarcation                                    //
  //                                                              //
  //////////////////////////////////////////////////////////////////

  public void startDocument() throws SAXException {
    // The base class is started first, and then the XPS document is opened on the inherited output
    // stream with the session's image factory and font catalog. Runtime failures are wrapped in
    // XPSException, and checked ones become an InternalException that carries the message text.
    super.startDocument();
    try{
      xps = new XPSDocument(outstream, session.config.imageFactory, session.config.fontCatalog, session);
    } catch(RuntimeException fatal) {
      throw new XPSException(this,fatal);
    } catch(Exception e) {
      throw new InternalException("fatal error at the start of document " + e);
    }
  }

  public void endDocument() throws SAXException {
    try{
      // The XPS document is finished before the base class's endDocument runs, so its output is
      // complete before the base class does its own end-of-document work.
      xps.endDocument();
    } catch(RuntimeException fatal) {
      throw new XPSException(this,fatal);
    } catch(Exception e) {
      throw new InternalException("fatal error at the end of document " + e);
    }
    super.endDocument();
  }

  //////////////////////////////////////////////////////////////////
  //                                                              //
  //  elements parsing                                            //
  //                                                              //
  //////////////////////////////////////////////////////////////////
  private float fontStretch = 1.0f;

  private static final int parseInteger(final String s){
    // A missing or non-numeric attribute makes valueOf throw a runtime exception, which
    // startElement wraps in an XPSException.
    return Integer.valueOf(s);
  }

  private static final float parseFloat(String s) {
    return Float.valueOf(s);
  }

  // degrees to radians
  private final static float parseAngle(String s) {
    // Example: "90" gives π·90/180 ≈ 1.5708 radians.
    return (float)(Math.PI * parseFloat(s)) / 180;
  }

  private final static float parseLength(String s) {
    // Lengths arrive as bare numbers, so no unit suffix is accepted here.
    return parseFloat(s);
  }

  /**
   * Elements outside the XEP namespace are skipped together with their content.
   */
  public void startElement(String namespaceURI, String name, String qname, Attributes atts) throws SAXException {
    // While a subtree is being skipped, each nested start raises the depth and endElement lowers
    // it. Example: a foreign element with one child goes 1 → 2 → 1 → 0, and skipping stops only
    // when the foreign element itself ends.
    if (skip > 0 ) {
      skip ++; 
      return; 
    }
    if (!XEPNS.equals(namespaceURI)) {
      skip = 1; 
      return; 
    }
    // The blank-page check comes after the namespace check, so foreign subtrees are still counted
    // and their ends still balance.
    if (emptyPage) return;   // nothing is drawn on a blanked trial page
    try {
      switch(((Short)idtab.get(name)).shortValue()){

        case 0:
        case 6:
        case 7:
        case 26:
        case 28:
        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
          break;    // just ignore it

        case 1: { // page
          // The page number is stored so that endElement of the document can tell whether any page
          // was seen; -1 means none.
          fontStretch = 1.0f;
          currentPageNumber = parseInteger(atts.getValue("page-number"));
          // Example: a height of 792000 gives 96·792000/1000/72 = 1056. Either side below 48 is
          // raised to 48.
          float height = 96.0f * parseLength(atts.getValue("height")) /1000 / 72f;
          float width  = 96.0f * parseLength(atts.getValue("width"))  /1000 / 72f;
          if (height < 48) height = 48;
          if (width < 48) width = 48;
          // After beginPage, the transform that follows scales by 96/72/1000 ≈ 0.0013333, the same
          // factor used for the size, and negates y with an offset of height. So y = 0 lands on
          // the bottom edge and y grows upward.
          xps.beginPage(currentPageNumber, width, height);
          // here we have to take into account the page flip
          xps.transform(0.0013333334f, 0, 0, -0.0013333334f, 0f, height); // scale to 96dpi units and flip the Y-axis
          // On a trial license, odd pages past 10 (11, 13, ...) are opened but left blank.
          // emptyPage makes both element handlers ignore everything until the page ends; the
          // flip is in place for the stamp.
          if (session.config.XPSTrial && currentPageNumber>10 && (currentPageNumber%2)==1){
            emptyPage = true;
            break;
          }
          break;
        }
        // the numeric defines are relative to the current user-space coordinate system of the page
          
        case 2: {
          // Rotate, translate and transform change the page's current user space in place. Their
          // end tags do nothing, so the change lasts for the rest of the page.
          xps.rotate(parseAngle(atts.getValue("phi")));
          break;
        }
        case 3: {
          xps.translate(parseLength(atts.getValue("x")), parseLength(atts.getValue("y")));
          break;
        }
        case 4: {
          // a to d are used as given, while e and f are multiplied by 1000. Example: f = "1.5"
          // shifts by 1500, in the same units as the other coordinates.
          xps.transform(parseFloat(atts.getValue("a")), parseFloat(atts.getValue("b")), parseFloat(atts.getValue("c")), parseFloat(atts.getValue("d")), parseFloat(atts.getValue("e"))*1000,  parseFloat(atts.getValue("f"))*1000);
          break;
        }

        case 5: { // clip
          float left = parseLength(atts.getValue("x-from"));
          float top = parseLength(atts.getValue("y-from"));
          float right = parseLength(atts.getValue("x-till"));
          float bottom = parseLength(atts.getValue("y-till"));
          // Corners are put in order so that left ≤ right and top ≤ bottom. Example: x-from 500
          // and x-till 100 become left 100 and right 500. The clip stays in force until endClip
          // runs at this element's end tag.
          if (right < left) {
            float x = left;
            left = right;
            right = x;
          }
          if (bottom < top) {
            float y = top;
            top = bottom;
            bottom = y;
          }
          xps.startClip(left, top, right, bottom);
          break;
        }

        case 8: {
          fontStretch = parseFloat(atts.getValue("value"));
          break;
        }

        case 9: {
          xps.selectFont(atts.getValue("family"), parseInteger(atts.getValue("weight")), atts.getValue("style"), atts.getValue("variant"), parseLength(atts.getValue("size")));
          break;
        }
  
        case 10: { // text
          float x = parseLength(atts.getValue("x"));
          float y = parseLength(atts.getValue("y"));
          // allow negative offset -y, since we have an own Y-axis
          xps.transform(fontStretch, 0F, 0F, -1F, x, y);
          // The transform just made scales x by fontStretch and sets d to -1, flipping y back so
          // glyphs stand upright under the page's flipped axis, with the origin at the text
          // position. The text is printed at that origin, and closeCanvas pairs off the transform
          // as the image branches do.
          xps.printText(0F,0F,atts.getValue("value"));
          xps.closeCanvas();
          break;
        }

        case 11: { // line
          float thickness = parseLength(atts.getValue("thickness"));
          // A zero or negative thickness draws nothing. Endpoints are passed in their given order
          // and are not sorted, unlike the box-shaped elements.
          if (thickness <= 0) break;
          float left = parseLength(atts.getValue("x-from"));
          float top = parseLength(atts.getValue("y-from"));
          float right = parseLength(atts.getValue("x-till"));
          float bottom = parseLength(atts.getValue("y-till"));
          xps.putLine(
            left,
            top,
            right,
            bottom,
            thickness,
            atts.getValue("style")
          );
          break;
        }

        case 12: { // rectangle
          float left = parseLength(atts.getValue("x-from"));
          float top = parseLength(atts.getValue("y-from"));
          float right = parseLength(atts.getValue("x-till"));
          float bottom = parseLength(atts.getValue("y-till"));
          if (right < left) {
            float x = left;
            left = right;
            right = x;
          }
          if (bottom < top) {
            float y = top;
            top = bottom;
            bottom = y;
          }
          // Corners are put in order first, as for clips and links, so putRectangle always gets
          // left ≤ right and top ≤ bottom.
          xps.putRectangle(left, top, right, bottom);
          break;
        }

        case 13: {
          // A polygon spans three events: code 13 starts it at the from point, each code 14 child
          // adds a vertex, and the code 13 end tag calls endPolygon.
          xps.startPolygon(parseLength(atts.getValue("x-from")), parseLength(atts.getValue("y-from")));
          break;
        }

        case 14: {
          xps.addPolygonPoint(parseLength(atts.getValue("x-till")), parseLength(atts.getValue("y-till")));
          break;
        }

        case 15: { // image
          //
          //process matrix transformation
          //Translate works for all images
          //rotation and scaling only bitmaps
          //
          Image img = null;
          float width_f = 0F, height_f = 0F;
          // A scale of zero on either axis draws nothing. A relative src is resolved against the
          // base attribute when base is present.
          float sX = parseFloat(atts.getValue("scale-x"));
          float sY = parseFloat(atts.getValue("scale-y"));
          float tX = parseLength(atts.getValue("x-from"));
          float tY = parseLength(atts.getValue("y-from"));
          if(sX == 0f || sY == 0f) break;
          String sr = atts.getValue("src");
          String bs = atts.getValue("base");
          URLSpec source = bs == null ? new URLSpec(sr): new URLSpec(new URLSpec(bs), sr);
          String compression = atts.getValue("type");
          // An unsupported type draws the session's broken-image placeholder at the requested
          // position and scale instead of the image.
          if(!xps.isImageTypeSupported(compression)){
            session.error("'" + compression + "' - Unsupported image type, skipping '" + source + "'.");
            img = session.config.imageFactory.makeImage(session.config.BROKENIMAGE);
            float i_width = (float) img.width;
            float i_height = (float) img.height;
            // The sizes passed to putImage are multiplied by 96/72 and the transform by 72/96, so
            // the two cancel. Example: a placeholder 50 wide with sX = 1 spans 50·1000 = 50000
            // units. The y offset of height·sY·1000 together with the negative y scale makes the
            // image hang upright from tY.
            xps.transform(sX * 1000.0f * 72f / 96f, 0, 0, -sY * 1000.0f * 72f / 96f, tX, tY + i_height * sY * 1000);
            xps.putImage(img, img.mimetype, tX, tY, i_width * 96f/72f, i_height * 96f/72f, sX, sY);
            xps.closeCanvas();
            break;
          }
          if (compression.equalsIgnoreCase("image/svg") ||
            compression.equalsIgnoreCase("image/svg+xml") ||
            compression.equalsIgnoreCase("application/xepout")) {
            // Both SVG types are accepted as supported but are dropped here without drawing
            // anything.
            if (compression.equalsIgnoreCase("image/svg+xml") || compression.equalsIgnoreCase("image/svg")) {
              break;
            } else if (compression.equalsIgnoreCase("application/xepout")) {
              InputStream imageStream = null;
              // A source whose scheme value is 1 is opened directly, and any other source goes
              // through the session cache.
              if (source.scheme == 1)
                  imageStream = source.openStream();
              else
                  imageStream = session.config.cache.openStream(source, session);
              // The nested handler is given this generator as its downstream, so the image's
              // drawing elements run through this same startElement switch under the image's
              // transform and clip. Failures from parse, including XEPOUTImageParseException,
              // reach the outer catch and become an InternalException.
              XEPOUTImageHandler eventHandlerForImage = new XEPOUTImageHandler(this, tX, tY, sX, sY, xps);
              XMLReader reader = XMLReaderFactory.createXMLReader();
              InputSource inputSource = new InputSource(imageStream);
              reader.setContentHandler(eventHandlerForImage);
              reader.parse(inputSource);
              break;
            }
          } else {
            try{
              // A format error or an unknown MIME type is logged and nothing is drawn. A missing
              // file draws the broken-image placeholder. Any other exception is logged and also
              // draws nothing.
              img = session.config.imageFactory.makeImage(source);
              width_f = (float) img.width;
              height_f = (float) img.height;
            }catch(ImageFormatException ife) {
              session.exception("Cannot parse image file", ife);
              break;
            }catch(UnregisteredMIMETypeException umtx) {
              session.error("Unknown MIME type: " + umtx.toString());
              break;
            }catch(FileNotFoundException fex) {
              session.error("Image '" + source + "' not found.");
              img = session.config.imageFactory.makeImage(session.config.BROKENIMAGE);
              float i_width = (float) img.width;
              float i_height = (float) img.height;
              xps.transform(sX * 1000.0f * 72f / 96f, 0, 0, -sY * 1000.0f * 72f / 96f, tX, tY + i_height * sY * 1000);
              xps.putImage(img, img.mimetype, tX, tY, i_width * 96f/72f, i_height * 96f/72f, sX, sY);
              xps.closeCanvas();
              break;
            }catch(Exception ex) {
              session.exception("Unexpected error while parsing image", ex);
              break;
            }
            // With no detected resolution the bitmap is scaled by 72 over the image's own
            // resolution values and sized in pixels. Example: 200 px wide at 72 gives 200·sX·1000
            // units. Otherwise the 96-dpi path below is used, the same one the placeholder uses.
            if(((BitmapImage)img).noResolution){
              //XEP can't detect resolution -- draw image 1:1
              float x_res = (float) ((BitmapImage)img).horzResolution;
              float y_res = (float) ((BitmapImage)img).vertResolution;
              int px_width = ((BitmapImage)img).pxWidth;
              int px_height = ((BitmapImage)img).pxHeight;
              xps.transform(sX * 1000.0f * 72f / x_res, 0, 0, -sY * 1000.0f * 72f / y_res, tX, tY + height_f * sY * 1000);
              xps.putImage(img, compression, tX, tY, px_width, px_height,   sX, sY);
            }
            else{
              xps.transform(sX * 1000.0f * 72f / 96f, 0, 0, -sY * 1000.0f * 72f / 96f, tX, tY + height_f * sY * 1000);
              xps.putImage(img, compression, tX, tY, width_f * 96f/72f, height_f * 96f/72f,   sX, sY);
            }
            // One closeCanvas follows the single transform made in either bitmap branch.
            xps.closeCanvas();
          }
          break;
        }

        case 16: {
          xps.setRGBColor(parseFloat(atts.getValue("red")), parseFloat(atts.getValue("green")), parseFloat(atts.getValue("blue")));
          break;
        }

        case 17: {
          xps.setGreyColor(parseFloat(atts.getValue("gray")));
          break;
        }

        case 18: {
          xps.setCMYKColor(parseFloat(atts.getValue("cyan")), parseFloat(atts.getValue("magenta")), parseFloat(atts.getValue("yellow")), parseFloat(atts.getValue("black")));
          break;
        }

        case 19: { // spot color, rendered through its alternate color
          // The tint goes from no ink (white) at 0 to the alternate at 1: gray and RGB alternates
          // are blended with white, CMYK alternates scaled by tint. Example: alt-gray 0.5 with tint
          // 0.2 gives 0.9. With no alternate given, the current color stays as it was.
          float tint = parseFloat(atts.getValue("tint"));
          if (atts.getValue("alt-gray") != null) {
            xps.setGreyColor(1 - tint * (1 - parseFloat(atts.getValue("alt-gray"))));
          } else if (atts.getValue("alt-red") != null) {
            xps.setRGBColor(1 - tint * (1 - parseFloat(atts.getValue("alt-red"))), 1 - tint * (1 - parseFloat(atts.getValue("alt-green"))), 1 - tint * (1 - parseFloat(atts.getValue("alt-blue"))));
          } else if (atts.getValue("alt-cyan") != null) {
            xps.setCMYKColor(tint * parseFloat(atts.getValue("alt-cyan")), tint * parseFloat(atts.getValue("alt-magenta")), tint * parseFloat(atts.getValue("alt-yellow")), tint * parseFloat(atts.getValue("alt-black")));
          }
          break;
        }

        case 20: {
          // Gray is 1 − tint, so tint 0 is white and 1 is black. Example: tint 0.25 gives 0.75.
          xps.setGreyColor(1 - parseFloat(atts.getValue("tint")));
          break;
        }

        case 21: { // target
          // Each target is placed as a 1×1 anchor. When putAnchor returns false because the name
          // is taken, only a warning is logged and the earlier anchor keeps the name.
          if (!xps.putAnchor(parseLength(atts.getValue("x")), parseLength(atts.getValue("y")), 1, 1, atts.getValue("name"))) {
            session.warning("Duplicate target name used, ignoring.");
          }
          break;
        }

        case 22: { // internal link
          float left = parseLength(atts.getValue("x-from"));
          float top = parseLength(atts.getValue("y-from"));
          float right = parseLength(atts.getValue("x-till"));
          float bottom = parseLength(atts.getValue("y-till"));
          if (right < left) {
            float x = left;
            left = right;
            right = x;
          }
          if (bottom < top) {
            float y = top;
            top = bottom;
            bottom = y;
          }
          // The link's box is put in order like a clip's. The destination is given both as a page
          // number, parsed as an integer, and as an id string.
          xps.putInternalLink(left, top, right, bottom, parseInteger(atts.getValue("destination")), atts.getValue("destination-id"));
          break;
        }

        case 23: { // external link
          float left = parseLength(atts.getValue("x-from"));
          float top = parseLength(atts.getValue("y-from"));
          float right = parseLength(atts.getValue("x-till"));
          float bottom = parseLength(atts.getValue("y-till"));
          if (right < left) {
            float x = left;
            left = right;
            right = x;
          }
          if (bottom < top) {
            float y = top;
            top = bottom;
            bottom = y;
          }
          xps.putExternalLink(left, top, right, bottom, atts.getValue("destination"));
          break;
        }

        case 24: {
          // Code 24 passes a numeric page destination plus destination-id with the flag false.
          // Code 25 passes 0 for the page, puts the destination string in the id slot and sets the
          // flag true.
          xps.rememberBookmark(parseInteger(atts.getValue("id")), parseInteger(atts.getValue("parent-id")), parseInteger(atts.getValue("destination")), atts.getValue("label"), atts.getValue("destination-id"), false);
          break;
        }

        case 25: {
          xps.rememberBookmark(parseInteger(atts.getValue("id")), parseInteger(atts.getValue("parent-id")), 0, atts.getValue("label"), atts.getValue("destination"), true);
          break;
        }

        // Setting skip to 1 makes every child be counted and ignored. The element's own end tag
        // then brings skip back to 0 and returns before the switch.
        case 27:
          // skip the element together with its content
          skip = 1;
          break;

        default:
          //unknown element;
          throw new InternalException("unknown instruction '" + name + "'");
      }
    } catch(RuntimeException fatal) {
      // Any runtime failure inside a handler, including a failed number parse, leaves as an
      // XPSException. Checked exceptions leave as an InternalException with the element name in
      // the message.
      throw new XPSException(this, fatal);
    } catch(Exception e) {
      throw new InternalException("fatal error at element: " + name + " : " + e);
    }
  }

  public void endElement(String namespaceURI, String name, String qname) throws SAXException {
    if (skip > 0) {
      skip --;
      return;
    }
    // A foreign end tag is normally used up by the skip counter above, so this only returns for
    // unmatched ones.
    if (!XEPNS.equals(namespaceURI)) return;
    // The flag is cleared before it is tested, so a blanked page's own end tag still gets its
    // stamp and endPage.
    if ("page".equals(name)) emptyPage = false;
    if (emptyPage) return;
    try{
      switch(((Short)idtab.get(name)).shortValue()){

        // If the document ends with the page number still at -1, no page was ever started, and one
        // blank page of the 48×48 minimum is written.
        case 0:
          // a document without pages still gets one blank page
          if (currentPageNumber == -1) {
            xps.beginPage(1, 48, 48);
            xps.endPage();
          }
          break;
        case 1:
          // The built-in stamp is used only when there is no custom stamp and the license is trial
          // or stamping is asked for. A custom stamp is drawn whenever one is configured. Both are
          // drawn before endPage so they land on the page being closed.
          if (session.config.CUSTOM_STAMP == null && (session.config.XPSTrial || session.config.PUT_STAMP )) Stamp.put(this, session, true);
          if (session.config.CUSTOM_STAMP != null) {
            putCustomStamp();
          }
          xps.endPage();
          break;

        case 2:
        case 3:
        case 4:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
          break;

        case 13:
          // This end tag matches code 13, which started the polygon, and closing the clip matches
          // the startClip made for code 5.
          xps.endPolygon();
          break;
        case 5:
          xps.endClip();
          break;
        default:
          //unknown element;
          throw new InternalException("unknown instruction '" + name + "'");
      }
    } catch(RuntimeException fatal) {
      throw new XPSException(this, fatal);
    } catch(Exception e) {
      throw new InternalException("fatal error at element: " + name + " : " + e);
    }
  }

  /**
   * emptyPage is used to denote that the current page is empty (used in trial version)
   */
  private boolean emptyPage = false;

  private int currentPageNumber = -1;

  // nesting depth of the element subtree currently being skipped
  private int skip = 0;

  public static class XEPOUTImageParseException extends SAXException {
    private final H4XPS owner;

    public XEPOUTImageParseException(H4XPS owner) {
      super("");
      this.owner = owner;
    }

    public XEPOUTImageParseException(H4XPS owner, String message) {
      super(message);
      this.owner = owner;
    }
  }

  /**
   * Replays one XEPOUT image into the current page. The first page element sets up a
   * scale-and-translate transform and a clip the size of that page. Its other elements are
   * forwarded to ch, and every page after the first is ignored.
   */
  public class XEPOUTImageHandler implements ContentHandler {
    private ContentHandler ch = null;
    private int page = 0;
    private float xepoutScaleX = 0;
    private float xepoutScaleY = 0;
    private float xepoutX = 0;
    private float xepoutY = 0;
    private float xepoutW = 0;
    private float xepoutH = 0;
    private int openCanvases = 0;
    private XPSDocument XPSGenerator = null;

    //sX,sY - scales, tX, tY - origin coordinates,
    public XEPOUTImageHandler(ContentHandler ch, float tX, float tY, float sX, float sY, XPSDocument xps) {
      this.ch = ch;
      xepoutScaleX = sX;
      xepoutScaleY = sY;
      xepoutX = tX;
      xepoutY = tY;
      XPSGenerator = xps;
    }
    public void startDocument() throws SAXException {
    }

    public void endDocument() throws SAXException {
      //nothing to do here
    }

    public void processingInstruction(String target, String data) throws SAXException {
      //nothing to do here
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
      //nothing to do here
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
      //nothing to do here
    }

    public void skippedEntity(String name) {
    }

    public void startPrefixMapping(String prefix, String namespace) {
    }

    public void endPrefixMapping(String prefix) {
    }

    public void setDocumentLocator(Locator locator) {
    }

    public void startElement(String namespace, String name, String qualifiedName, Attributes attribute) throws SAXException {
      // Unlike the main handler, which skips foreign elements, this one fails the whole parse on
      // any element outside the XEP namespace.
      if (!namespace.equalsIgnoreCase(XEPNS)) throw new SAXException("Element in an XEPOUT image is not in the XEP namespace (http://www.ixrivia.com/XEP/xep)");
      if (name.equalsIgnoreCase("document")) return;
      // The page counter rises when the first page ends, so everything from the second page on is
      // dropped.
      if (page > 0) return;
      if (name.equalsIgnoreCase("page")) {
        // The count of open canvases is taken before the transform, so the end tag knows how many
        // this image opened.
        openCanvases = XPSGenerator.getOpenCanvasesCount();
        //first we need to process the page open tag.
        if (attribute.getValue("height") != null) {
          // Both height and width are required. A missing one throws XEPOUTImageParseException
          // before any transform or clip is made, so nothing is left open.
          xepoutH = H4XPS.parseLength(attribute.getValue("height"));
          if (attribute.getValue("width") != null) {
            xepoutW = H4XPS.parseLength(attribute.getValue("width"));
            //transform for page -- scale and translate
            XPSGenerator.transform(xepoutScaleX, 0, 0, xepoutScaleY, xepoutX, xepoutY);
            XPSGenerator.startClip(0, 0, xepoutW, xepoutH);
          } else {
            throw new XEPOUTImageParseException(H4XPS.this, "Attribute 'width' is null.");
          }
        } else {
          throw new XEPOUTImageParseException(H4XPS.this, "Attribute 'height' is null.");
        }
      } else {
        if (ch != null) {
          // Forwarded elements get XEPNS as their namespace and an XEPNS-prefixed qualified name,
          // so they pass the namespace check in the main startElement.
          ch.startElement(XEPNS, name, XEPNS + ":" + name, attribute);
        }
      }
    }

    public void endElement(String namespace, String name, String qName) throws SAXException {
      if (!namespace.equalsIgnoreCase(XEPNS)) throw new SAXException("Element in a XEPOUT image is not in the XEP namespace (http://www.ixrivia.com/XEP/xep)");
      if (name.equalsIgnoreCase("document")) return;
      if (page > 0) return;
      if (name.equalsIgnoreCase("page")) {
        // openCanvases now holds only the number opened since page start. Example: 3 open at the
        // start and 5 now means 2 are closed, leaving the outer page's canvases as they were.
        openCanvases = XPSGenerator.getOpenCanvasesCount() - openCanvases;
        for (int i = 0; i < openCanvases; i++) XPSGenerator.closeCanvas();
        // The clip from the page start is ended after the canvases are closed. The page count then
        // rises so later pages are ignored.
        XPSGenerator.endClip();
        page ++;
      } else {
        if (ch != null) {
          ch.endElement(XEPNS, name, XEPNS + ":" + name);
        }
      }
    }
  }

  public static class XPSException extends RuntimeException{
    private final H4XPS owner;
    public XPSException(H4XPS owner) { this.owner = owner; }
    public XPSException(H4XPS owner, String message) { super(message); this.owner = owner; }
    /**
     * The wrapped exception is kept only as its string form in the message, together with the
     * generator that raised it.
     */
    public XPSException(H4XPS owner, Exception rtx) { super(rtx.toString()); this.owner = owner; }
  }
}
