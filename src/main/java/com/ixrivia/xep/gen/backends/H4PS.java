package com.ixrivia.xep.gen.backends;

import com.ixrivia.fonts.CharMetrics;
import com.ixrivia.fonts.Encoding;
import com.ixrivia.fonts.FontDescriptor;
import com.ixrivia.fonts.FontRecord;
import com.ixrivia.fonts.PFxFont;
import com.ixrivia.fonts.TextHandler;
import com.ixrivia.graphics.BitmapImage;
import com.ixrivia.graphics.EPSImage;
import com.ixrivia.graphics.Image;
import com.ixrivia.graphics.ImageFormatException;
import com.ixrivia.graphics.PNGImage;
import com.ixrivia.graphics.UnregisteredMIMETypeException;
import com.ixrivia.util.SeekableInput;
import com.ixrivia.util.URLSpec;
import com.ixrivia.xep.gen.H4base;
import com.ixrivia.xep.lib.InternalException;
import com.ixrivia.xep.lib.Session;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;

import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TTFSubsetter;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_16BE;

public class H4PS extends H4base {

/*
  H4PS: generate PostScript (LanguageLevel 3, DSC 3.0) from XEP XML

  The pages are written to a temporary file first. At the end of the document the header, the
  prolog and the setup go out, with the fonts (their encodings grown to every character the
  pages used), the document information and the bookmarks; then the pages are copied after them.
  User space on a page is scaled to the XEPOUT units, 1/1000 pt.

  =========================================================================
*/

  /**
   * Procedures of the prolog: re-encoding a font (xepV makes an encoding of .notdef only, xepR
   * defines /new from /base with the encoding), a line (x2 y2 x1 y1 width dash cap L), a point
   * in default user space (xepD, for pdfmark views, which Ghostscript takes untransformed), and
   * the usual EPS wrapping.
   */
  private static final String PROLOG =
      "/pdfmark where {pop} {userdict /pdfmark /cleartomark load put} ifelse\n"
    + "/xepV { 256 array 0 1 255 {1 index exch /.notdef put} for } bind def\n"
    + "/xepR { exch findfont dup length dict begin { 1 index /FID ne {def} {pop pop} ifelse } forall\n"
    + "  /Encoding exch def currentdict end definefont pop } bind def\n"
    + "/L { setlinecap 0 setdash setlinewidth moveto lineto stroke } bind def\n"
    + "/xepD { transform matrix defaultmatrix itransform } bind def\n"
    + "/BeginEPSF { /xepEPS save def /xepDC countdictstack def /xepOC count 1 sub def userdict begin\n"
    + "  /showpage {} def 0 setgray 0 setlinecap 1 setlinewidth 0 setlinejoin 10 setmiterlimit\n"
    + "  [] 0 setdash newpath false setstrokeadjust false setoverprint } bind def\n"
    + "/EndEPSF { count xepOC sub {pop} repeat countdictstack xepDC sub {end} repeat xepEPS restore } bind def\n";

  /** Pages go here until the end of the document; then the whole file goes to outstream. */
  private OutputStream ps;
  private File body;

  private final Text text = new Text();

  /** Size of the current font (1/1000 pt) and the horizontal scale of text on this page */
  private float size, fontStretch = 1;

  /** The operators setting the current color, given again at the start of each page */
  private String color = "0 setgray";

  /** Color, font and size at the start of each open clip, which restores them */
  private final ArrayDeque<Object[]> saved = new ArrayDeque<>();

  private int pages = 0;
  private float pageWidth, pageHeight, maxWidth, maxHeight;

  private final HashSet<String> targets = new HashSet<>();

  /** Document information, as DOCINFO pdfmarks */
  private final StringBuilder info = new StringBuilder();

  /** Bookmarks in document order: id, parent id, the pdfmark entries other than /Count, collapse */
  private final ArrayList<Object[]> bookmarks = new ArrayList<>();

  // nesting depth of the element subtree currently being skipped
  private int skip = 0;

  public H4PS(OutputStream os, Session session, Properties o) {
    super(os, session, o);
  }

  //////////////////////////////////////////////////////////////////
  //                                                              //
  //  mapped knobs and the like                                   //
  //                                                              //
  //////////////////////////////////////////////////////////////////

  protected void setOption(String key, String value) {}

  public String outFormat() { return "ps"; }
  protected String getPropertyPrefix() { return "com.ixrivia.xep.H4PS."; }

  protected String getProcessingInstructionPrefix() { return "xep-ps-"; }

  protected void resetDefaultOptions() {}

  //////////////////////////////////////////////////////////////////
  //                                                              //
  //  SAX document demarcation                                    //
  //                                                              //
  //////////////////////////////////////////////////////////////////

  public void startDocument() throws SAXException {
    super.startDocument();
    try {
      body = File.createTempFile("xep", ".ps");
      body.deleteOnExit();
      ps = new BufferedOutputStream(new FileOutputStream(body));
    } catch (IOException e) {
      throw new InternalException("fatal error at the start of document " + e);
    }
  }

  public void endDocument() throws SAXException {
    try {
      ps.close();
      ps = new BufferedOutputStream(outstream);
      p("%!PS-Adobe-3.0\n%%Creator: ixrivia XSL-FO formatter\n%%LanguageLevel: 3\n%%Pages: " + pages
        + "\n%%BoundingBox: 0 0 " + (int) Math.ceil(maxWidth) + " " + (int) Math.ceil(maxHeight)
        + "\n%%EndComments\n%%BeginProlog\n" + PROLOG + "%%EndProlog\n%%BeginSetup\n");
      writeFonts();
      p(info.toString());
      writeBookmarks(0);
      p("%%EndSetup\n");
      Files.copy(body.toPath(), ps);
      p("%%Trailer\n%%EOF\n");
      ps.flush();
      body.delete();
    } catch (IOException e) {
      throw new InternalException("fatal error at the end of document " + e);
    }
    super.endDocument();
  }

  //////////////////////////////////////////////////////////////////
  //                                                              //
  //  elements parsing                                            //
  //                                                              //
  //////////////////////////////////////////////////////////////////

  private static float f(Attributes atts, String name) {
    return Float.parseFloat(atts.getValue(name));
  }

  /** Trailing zeros of a decimal, with the point when nothing follows it */
  private static final Pattern ZEROS = Pattern.compile("\\.?0+$");

  /** A number as PostScript reads it, to four decimals */
  private static String n(double v) {
    return ZEROS.matcher(String.format(Locale.ROOT, "%.4f", v)).replaceAll("");
  }

  /** Two coordinates, x and y */
  private static String pt(Attributes atts, String x, String y) {
    return n(f(atts, x)) + " " + n(f(atts, y));
  }

  /** The corners of a box as x y width height */
  private static String box(Attributes atts) {
    float x = f(atts, "x-from"), y = f(atts, "y-from");
    return n(x) + " " + n(y) + " " + n(f(atts, "x-till") - x) + " " + n(f(atts, "y-till") - y);
  }

  private static String rect(Attributes atts) {
    return "/Rect [" + pt(atts, "x-from", "y-from") + " " + pt(atts, "x-till", "y-till") + "]";
  }

  /** A view of a point on a page (not this one), in points */
  private static String view(Attributes atts) {
    return " /Page " + atts.getValue("destination") + " /View [/XYZ " + n(f(atts, "destination-x") / 1000) + " " + n(f(atts, "destination-y") / 1000) + " null]";
  }

  private static String uri(String uri) {
    return " /Action << /Subtype /URI /URI " + string(uri) + " >>";
  }

  /** A PostScript string: bytes 0-255 with the specials escaped */
  private static String esc(String s) {
    StringBuilder b = new StringBuilder("(");
    for (char c : s.toCharArray()) {
      if (c == '(' || c == ')' || c == '\\') b.append('\\').append(c);
      else if (c < 32 || c > 126) b.append(String.format("\\%03o", (int) c));
      else b.append(c);
    }
    return b.append(')').toString();
  }

  /** A PDF text string for pdfmark: ASCII as it is, anything else in UTF-16 */
  private static String string(String s) {
    if (s.chars().allMatch(c -> c < 127)) return esc(s);
    return "<FEFF" + hex(s.getBytes(UTF_16BE), 0, 2 * s.length()) + ">";
  }

  private static String hex(byte[] b, int from, int till) {
    StringBuilder s = new StringBuilder();
    for (int i = from; i < till; i++) {
      s.append("0123456789ABCDEF".charAt(b[i] >> 4 & 15)).append("0123456789ABCDEF".charAt(b[i] & 15));
      if ((i - from) % 40 == 39) s.append('\n');
    }
    return s.toString();
  }

  private void p(String s) throws IOException {
    ps.write(s.getBytes(ISO_8859_1));
  }

  private void setColor(String c) throws IOException {
    color = c;
    p(c + "\n");
  }

  /**
   * Elements outside the XEP namespace are skipped together with their content.
   */
  public void startElement(String namespaceURI, String name, String qname, Attributes atts) throws SAXException {
    if (skip > 0) {
      skip++;
      return;
    }
    if (!XEPNS.equals(namespaceURI)) {
      skip = 1;
      return;
    }
    try {
      switch (((Short) idtab.get(name)).shortValue()) {

        case 0:
        case 28: // structure
          break;

        case 1: { // page
          float w = f(atts, "width") / 1000, h = f(atts, "height") / 1000;
          pages++;
          fontStretch = 1;
          text.resetFont();
          p("%%Page: " + pages + " " + pages + "\n%%PageBoundingBox: 0 0 " + (int) Math.ceil(w) + " " + (int) Math.ceil(h) + "\n%%BeginPageSetup\n");
          // The page device changes only with the page size
          if (w != pageWidth || h != pageHeight) p("<< /PageSize [" + n(w) + " " + n(h) + "] >> setpagedevice\n");
          pageWidth = w;
          pageHeight = h;
          maxWidth = Math.max(maxWidth, w);
          maxHeight = Math.max(maxHeight, h);
          p("/xepPage save def 0.001 0.001 scale " + color + "\n%%EndPageSetup\n");
          break;
        }

        case 2:
          p(n(f(atts, "phi")) + " rotate\n");
          break;

        case 3:
          p(pt(atts, "x", "y") + " translate\n");
          break;

        case 4: // e and f are in points
          p("[" + pt(atts, "a", "b") + " " + pt(atts, "c", "d") + " " + n(f(atts, "e") * 1000) + " " + n(f(atts, "f") * 1000) + "] concat\n");
          break;

        case 5: // clip
          saved.push(new Object[] { color, text.current(), size });
          p("gsave " + box(atts) + " rectclip\n");
          break;

        case 8:
          fontStretch = f(atts, "value");
          text.resetFont();
          break;

        case 9:
          text.selectFont(atts.getValue("family"), Integer.parseInt(atts.getValue("weight")), atts.getValue("style"), atts.getValue("variant"));
          size = f(atts, "size");
          break;

        case 10: // text
          p(pt(atts, "x", "y") + " moveto\n");
          text.processText(atts.getValue("value"));
          break;

        case 11: { // line
          float t = f(atts, "thickness");
          if (t <= 0) break;
          String style = atts.getValue("style");
          String dash = "dashed".equals(style) ? "[" + n(3 * t) + "] 0" : "dotted".equals(style) ? "[0 " + n(2 * t) + "] 1" : "[] 0";
          p(pt(atts, "x-till", "y-till") + " " + pt(atts, "x-from", "y-from") + " " + n(t) + " " + dash + " L\n");
          break;
        }

        case 12:
          p(box(atts) + " rectfill\n");
          break;

        case 13:
          p(pt(atts, "x-from", "y-from") + " moveto\n");
          break;

        case 14:
          p(pt(atts, "x-till", "y-till") + " lineto\n");
          break;

        case 15: { // image
          float sX = f(atts, "scale-x"), sY = f(atts, "scale-y");
          if (sX == 0f || sY == 0f) break;
          String bs = atts.getValue("base");
          URLSpec source = bs == null ? new URLSpec(atts.getValue("src")) : new URLSpec(new URLSpec(bs), atts.getValue("src"));
          Image img = null;
          try {
            img = session.config.imageFactory.makeImage(source, atts.getValue("type"));
          } catch (IOException | ImageFormatException | UnregisteredMIMETypeException e) {
            session.error("Cannot read image '" + source + "': " + e.getMessage());
          }
          if (img != null && !(img instanceof BitmapImage || img instanceof EPSImage)) {
            session.error("'" + img.mimetype + "' - Unsupported image type, skipping '" + img.toDisplayString() + "'.");
            img = null;
          }
          // A missing or unsupported image is drawn as the broken-image picture at the same
          // place and scale
          if (img == null) img = session.config.imageFactory.makeImage(session.config.BROKENIMAGE);
          putImage(img, source, f(atts, "x-from"), f(atts, "y-from"), sX * 1000, sY * 1000);
          break;
        }

        case 16:
          setColor(n(f(atts, "red")) + " " + n(f(atts, "green")) + " " + n(f(atts, "blue")) + " setrgbcolor");
          break;

        case 17:
          setColor(n(f(atts, "gray")) + " setgray");
          break;

        case 18:
          setColor(n(f(atts, "cyan")) + " " + n(f(atts, "magenta")) + " " + n(f(atts, "yellow")) + " " + n(f(atts, "black")) + " setcmykcolor");
          break;

        case 19: { // spot color: a Separation whose tint goes from no ink (white) to the alternate
          String[] alt = atts.getValue("alt-gray") != null ? new String[] { "Gray", "alt-gray" }
            : atts.getValue("alt-red") != null ? new String[] { "RGB", "alt-red", "alt-green", "alt-blue" }
            : atts.getValue("alt-cyan") != null ? new String[] { "CMYK", "alt-cyan", "alt-magenta", "alt-yellow", "alt-black" }
            : null;
          if (alt == null) break;
          float white = alt.length == 5 ? 0 : 1;
          StringBuilder tint = new StringBuilder();
          for (int i = 1; i < alt.length; i++)
            tint.append(i < alt.length - 1 ? " dup " : " ").append(n(f(atts, alt[i]) - white)).append(" mul ").append(n(white)).append(i < alt.length - 1 ? " add exch" : " add");
          setColor("[/Separation " + esc(atts.getValue("colorant")) + " cvn /Device" + alt[0] + " {" + tint + " }] setcolorspace " + n(f(atts, "tint")) + " setcolor");
          break;
        }

        case 20:
          setColor("[/Separation /All /DeviceCMYK {dup dup dup}] setcolorspace " + n(f(atts, "tint")) + " setcolor");
          break;

        case 21: // target
          if (!targets.add(atts.getValue("name"))) {
            session.warning("Duplicate target name used, ignoring.");
            break;
          }
          p("[ /Dest " + esc(atts.getValue("name")) + " cvn /View [/XYZ " + pt(atts, "x", "y") + " xepD null] /DEST pdfmark\n");
          break;

        case 22:
          p("[ " + rect(atts) + " /Border [0 0 0]" + view(atts) + " /Subtype /Link /ANN pdfmark\n");
          break;

        case 23:
          p("[ " + rect(atts) + " /Border [0 0 0]" + uri(atts.getValue("destination")) + " /Subtype /Link /ANN pdfmark\n");
          break;

        case 24:
        case 25:
          bookmarks.add(new Object[] { Integer.valueOf(atts.getValue("id")), Integer.valueOf(atts.getValue("parent-id")),
            " /Title " + string(atts.getValue("label")) + (name.startsWith("internal") ? view(atts) : uri(atts.getValue("destination"))),
            Boolean.valueOf(atts.getValue("collapse")) });
          break;

        case 26: { // info; custom fields (Base32 names) have no place among the PDF keys
          String key = atts.getValue("name");
          if (!key.startsWith("__custom_field__"))
            info.append("[ /").append(Character.toUpperCase(key.charAt(0))).append(key.substring(1).toLowerCase()).append(' ').append(string(atts.getValue("value"))).append(" /DOCINFO pdfmark\n");
          break;
        }

        case 27:
          // skip the element together with its content
          skip = 1;
          break;

        default:
          throw new InternalException("unknown instruction '" + name + "'");
      }
    } catch (IOException | ImageFormatException | UnregisteredMIMETypeException e) {
      throw new InternalException("fatal error at element: " + name + " : " + e);
    }
  }

  public void endElement(String namespaceURI, String name, String qname) throws SAXException {
    if (skip > 0) {
      skip--;
      return;
    }
    try {
      switch (((Short) idtab.get(name)).shortValue()) {
        case 1:
          if (session.config.CUSTOM_STAMP != null) putCustomStamp();
          else if (session.config.PUT_STAMP) Stamp.put(this, session, true);
          p("xepPage restore showpage\n%%PageTrailer\n");
          break;

        case 5: { // the clip's grestore brings back the color and font of its start
          Object[] s = saved.pop();
          color = (String) s[0];
          text.restore((FontDescriptor) s[1]);
          size = (Float) s[2];
          p("grestore\n");
          break;
        }

        case 13:
          p("closepath fill\n");
          break;
      }
    } catch (IOException e) {
      throw new InternalException("fatal error at element: " + name + " : " + e);
    }
  }

  //////////////////////////////////////////////////////////////////
  //                                                              //
  //  text and fonts                                              //
  //                                                              //
  //////////////////////////////////////////////////////////////////

  /**
   * Text in one-byte codes: each font has encodings of 256 codes, assigned to the characters
   * as they come, and each encoding becomes a re-encoded copy of the font named FONT-E<n>.
   */
  private final class Text extends TextHandler {

    Text() {
      super(session.config.fontCatalog);
    }

    FontDescriptor current() {
      return curFont;
    }

    void restore(FontDescriptor d) {
      curFont = d;
      fontEncoding = 0;
      fontSpecified = false;
    }

    /** A CID-keyed face is not embedded: the default family's face stands in for it. */
    public void selectFont(String family, int weight, String style, String variant, boolean canExtend) {
      super.selectFont(family, weight, style, variant, canExtend);
      if (curFont.record.datatype == 4) {
        session.warning("CID-keyed font " + curFont.record.getMetric().fontName + " is not supported in PostScript output; a Type 1 face is used instead");
        super.selectFont(session.config.props.getProperty("DEFAULT_FONT_FAMILY"), weight, style, variant, canExtend);
      }
    }

    protected boolean isOneByteText(FontRecord fr) {
      return true;
    }

    protected boolean isProcessAsUnicode(FontRecord fr) {
      return false;
    }

    protected void flushTextBuffer() throws IOException {
      if (!fontSpecified) {
        double slant = Math.tan(Math.toRadians(curFont.record.extraSlantAngle));
        p("/" + curFont.record.getMetric().fontName + "-E" + fontEncoding + " [" + n(size * fontStretch) + " 0 " + n(size * slant) + " " + n(size) + " 0 0] selectfont\n");
        fontSpecified = true;
      }
      p(esc(new String(txt, 0, itxt)) + " show\n");
      itxt = 0;
    }
  }

  /** The glyphs of the codes in use in every encoding of the font */
  private static ArrayList<CharMetrics> glyphs(FontDescriptor d) {
    ArrayList<CharMetrics> g = new ArrayList<>();
    for (int i = 0; i < d.encodingTable.length(); i++)
      for (CharMetrics cm : ((Encoding) d.encodingTable.get(i)).table)
        if (cm != null) g.add(cm);
    return g;
  }

  /** A TrueType glyph is named after its character, as the glyph list names them, so the text can be read back. */
  private static String glyphName(FontRecord r, CharMetrics cm) {
    return r.datatype != 2 ? cm.n : cm.uc == 0 ? ".notdef" : String.format("uni%04X", (int) cm.uc);
  }

  /**
   * Each base font once: its program (a Type 1 font subset to the glyphs used, a TrueType font
   * as Type 42, a CFF font as a FontSet), then a re-encoded copy for each of its encodings.
   * Records sharing a base font share its encodings.
   */
  private void writeFonts() throws IOException {
    HashSet<String> done = new HashSet<>();
    for (Object o : text.fontStateTable.values()) {
      FontDescriptor d = (FontDescriptor) o;
      FontRecord r = d.record;
      String name = r.getMetric().fontName;
      if (d.encodingTable.length() == 0 || !done.add(name)) continue; // selected, never shown
      if (r.datatype == 1 && !r.embed) {
        p("%%IncludeResource: font " + name + "\n");
      } else if (r.datatype == 1) {
        PFxFont t1 = new PFxFont(r.openSeekableFontStream());
        if (r.subset) {
          t1.newSubset();
          for (CharMetrics cm : glyphs(d)) t1.addGlyph(cm.n, null);
          t1.endSubset();
        }
        byte[] b = r.subset ? t1.subsetbody : t1.body;
        p("%%BeginResource: font " + name + "\n" + t1.head + hex(b, 0, b.length) + "\n" + t1.tail + "\n%%EndResource\n");
      } else if (r.datatype == 2) {
        writeType42(r, name, glyphs(d));
      } else {
        byte[] otf = r.readFontFile();
        int[] cff = table(otf, "CFF ");
        String start = "/" + name + " " + cff[1] + " StartData ";
        p("%%BeginResource: FontSet (" + name + ")\n/FontSetInit /ProcSet findresource begin\n%%BeginData: " + (start.length() + cff[1] + 1) + " Binary Bytes\n" + start);
        ps.write(otf, cff[0], cff[1]);
        p("\n%%EndData\n%%EndResource\n"); // StartData ends the FontSetInit dictionary
      }
      for (int i = 0; i < d.encodingTable.length(); i++) {
        CharMetrics[] t = ((Encoding) d.encodingTable.get(i)).table;
        StringBuilder s = new StringBuilder("/" + name + "-E" + i + " /" + name + " xepV");
        for (int c = 0; c < 256; c++)
          if (t[c] != null) s.append(c % 16 == 0 ? "\n" : "").append(" dup ").append(c).append(" /").append(glyphName(r, t[c])).append(" put");
        p(s + " xepR\n");
      }
    }
  }

  /** Offset and length of a table of an sfnt (TrueType or OpenType) file, or null */
  private static int[] table(byte[] sfnt, String tag) {
    ByteBuffer b = ByteBuffer.wrap(sfnt);
    for (int e = 12; e < 12 + 16 * b.getShort(4); e += 16)
      if (new String(sfnt, e, 4, ISO_8859_1).equals(tag)) return new int[] { b.getInt(e + 8), b.getInt(e + 12) };
    return null;
  }

  /**
   * A TrueType font as Type 42, subset to the glyphs used. Glyph names map to the indices in
   * the file written. The sfnts strings break at table boundaries, and in glyf at glyph
   * boundaries, to stay within the 65535 bytes of a string.
   */
  private void writeType42(FontRecord r, String name, ArrayList<CharMetrics> used) throws IOException {
    byte[] t = r.readFontFile();
    Map<Integer, Integer> gids = new TreeMap<>(); // index in the font file -> index written
    for (CharMetrics cm : used) gids.put(cm.c, cm.c);
    if (r.subset) {
      TrueTypeFont ttf = new TTFParser().parse(new RandomAccessReadBuffer(t));
      TTFSubsetter sub = new TTFSubsetter(ttf, java.util.List.of("head", "hhea", "hmtx", "loca", "maxp", "glyf", "cvt ", "fpgm", "prep"));
      sub.addGlyphIds(gids.keySet());
      ByteArrayOutputStream o = new ByteArrayOutputStream();
      sub.writeToStream(o);
      for (Map.Entry<Integer, Integer> g : sub.getGIDMap().entrySet()) gids.put(g.getValue(), g.getKey());
      ttf.close();
      t = o.toByteArray();
    }
    float[] bb = r.getMetric().fontBBox;
    StringBuilder s = new StringBuilder("%%BeginResource: font " + name + "\n10 dict begin /FontName /" + name
      + " def /FontType 42 def /PaintType 0 def /FontMatrix [1 0 0 1 0 0] def\n/FontBBox [" + n(bb[0] / 1000) + " " + n(bb[1] / 1000)
      + " " + n(bb[2] / 1000) + " " + n(bb[3] / 1000) + "] def /Encoding xepV def\n/CharStrings " + (used.size() + 1) + " dict dup begin /.notdef 0 def");
    for (int i = 0; i < used.size(); i++)
      s.append(i % 8 == 0 ? "\n" : "").append(" /").append(glyphName(r, used.get(i))).append(' ').append(gids.get(used.get(i).c)).append(" def");
    s.append(" end def\n/sfnts [\n");

    ByteBuffer b = ByteBuffer.wrap(t);
    TreeSet<Integer> cuts = new TreeSet<>();
    for (int e = 12; e < 12 + 16 * b.getShort(4); e += 16) cuts.add(b.getInt(e + 8));
    int[] glyf = table(t, "glyf"), loca = table(t, "loca"), head = table(t, "head");
    boolean longLoca = b.getShort(head[0] + 50) != 0;
    for (int i = 0; i < loca[1]; i += longLoca ? 4 : 2)
      cuts.add(glyf[0] + (longLoca ? b.getInt(loca[0] + i) : 2 * (b.getShort(loca[0] + i) & 0xffff)));
    cuts.add(t.length);
    int from = 0, last = 0;
    for (int c : cuts) {
      if (c - from > 65534 && last > from) {
        s.append('<').append(hex(t, from, last)).append(">\n");
        from = last;
      }
      last = c;
    }
    p(s.append('<').append(hex(t, from, t.length)).append(">\n] def FontName currentdict end definefont pop\n%%EndResource\n").toString());
  }

  //////////////////////////////////////////////////////////////////
  //                                                              //
  //  images                                                      //
  //                                                              //
  //////////////////////////////////////////////////////////////////

  /**
   * Draws the image with its bottom left corner at (x, y), its intrinsic size in points scaled
   * by sX and sY.
   */
  private void putImage(Image img, URLSpec source, float x, float y, float sX, float sY) throws IOException, ImageFormatException {
    p("gsave " + n(x) + " " + n(y) + " translate\n");
    if (img instanceof EPSImage) {
      // the program as it is, its box at the origin
      EPSImage eps = (EPSImage) img;
      double[] bb = eps.boundingBox;
      p("BeginEPSF " + n(sX) + " " + n(sY) + " scale " + n(-bb[0]) + " " + n(-bb[1]) + " translate "
        + n(bb[0]) + " " + n(bb[1]) + " " + n(eps.width) + " " + n(eps.height) + " rectclip\n%%BeginDocument: " + source + "\n");
      SeekableInput in = eps.openSeekableImageStream();
      byte[] b = new byte[(int) eps.psLength];
      in.seek(eps.psOffset);
      in.readFully(b);
      in.close();
      ps.write(b);
      p("\n%%EndDocument\nEndEPSF grestore\n");
      return;
    }
    BitmapImage bmp = (BitmapImage) img;
    // DCT and Flate data (a plain PNG) go as they are; any other is expanded and deflated
    boolean copy = bmp.canCopyData && (bmp.compressionMethod == 2 || bmp.compressionMethod == 3);
    int cs = bmp.colorSpace, comps = cs == 1 ? 3 : cs == 2 || cs == 3 ? 4 : 1, max = (1 << bmp.bitsPerComponent) - 1;
    String space = cs == 1 ? "/DeviceRGB" : cs == 2 || cs == 3 ? "/DeviceCMYK" : cs == 6
      ? "[/Indexed /DeviceRGB " + (bmp.colorTable.length / 3 - 1) + " <" + hex(bmp.colorTable, 0, bmp.colorTable.length) + ">]" : "/DeviceGray";
    StringBuilder decode = new StringBuilder();
    for (int i = 0; i < comps; i++) decode.append(cs == 6 ? "0 " + max : cs == 3 || cs == 5 ? "1 0 " : "0 1 ");
    StringBuilder key = new StringBuilder();
    if (bmp.transparentColor != null)
      for (byte k : bmp.transparentColor) key.append(' ').append(k & 0xff);
    // An alpha channel becomes a mask (ImageType 3): its sample, before each pixel's colors, paints where its top bit is set
    boolean alpha = bmp.separatedAlphaChannel && bmp.bitsPerComponent >= 8;
    String filter = !copy ? "/FlateDecode" : bmp.compressionMethod == 3 ? "/DCTDecode"
      : (bmp.predictor == 2 ? "<< /Predictor 15 /Colors " + comps + " /BitsPerComponent " + bmp.bitsPerComponent + " /Columns " + bmp.pxWidth + " >> " : "") + "/FlateDecode";
    String size = " /Width " + bmp.pxWidth + " /Height " + bmp.pxHeight + " /BitsPerComponent " + bmp.bitsPerComponent
      + " /ImageMatrix [" + bmp.pxWidth + " 0 0 -" + bmp.pxHeight + " 0 " + bmp.pxHeight + "]";
    String dict = size + " /Decode [" + decode + "]\n   /DataSource currentfile /ASCII85Decode filter " + filter + " filter";
    p(n(img.width * sX) + " " + n(img.height * sY) + " scale " + space + " setcolorspace\n<< /ImageType "
      + (alpha ? "3 /InterleaveType 1 /MaskDict << /ImageType 1" + size + " /Decode [1 0] >> /DataDict << /ImageType 1" + dict + " >>"
        : key.length() > 0 ? "4 /MaskColor [" + key + " ]" + dict : "1" + dict) + " >> image\n");
    OutputStream data = new ASCII85(ps);
    if (copy) {
      bmp.copyData(data);
    } else if (alpha) {
      ByteArrayOutputStream c = new ByteArrayOutputStream(), a = new ByteArrayOutputStream();
      ((PNGImage) bmp).expandData(c, null, false);
      ((PNGImage) bmp).expandData(a, null, true);
      byte[] cb = c.toByteArray(), ab = a.toByteArray();
      data = new DeflaterOutputStream(data);
      for (int i = 0, j = 0, k = bmp.bitsPerComponent / 8; j < ab.length; i += comps * k, j += k) {
        data.write(ab, j, k);
        data.write(cb, i, comps * k);
      }
    } else {
      data = new DeflaterOutputStream(data);
      bmp.expandData(data);
    }
    data.close();
    p("grestore\n");
  }

  /** ASCII85 encoding; close ends the data with ~> and leaves the stream under it open. */
  private static final class ASCII85 extends FilterOutputStream {
    private long group;
    private int n, column;

    ASCII85(OutputStream out) {
      super(out);
    }

    public void write(int b) throws IOException {
      group = group << 8 | (b & 0xff);
      if (++n == 4) {
        put(4);
        group = n = 0;
      }
    }

    /** The group of bytes (zeros added to make four) as bytes + 1 characters */
    private void put(int bytes) throws IOException {
      if (bytes == 4 && group == 0) {
        out('z');
        return;
      }
      char[] c = new char[5];
      for (int i = 4; i >= 0; i--, group /= 85) c[i] = (char) ('!' + group % 85);
      for (int i = 0; i <= bytes; i++) out(c[i]);
    }

    private void out(int c) throws IOException {
      out.write(c);
      if (++column == 72) {
        out.write('\n');
        column = 0;
      }
    }

    public void close() throws IOException {
      if (n > 0) {
        group <<= 8 * (4 - n);
        put(n);
      }
      out.write("~>\n".getBytes(ISO_8859_1));
    }
  }

  //////////////////////////////////////////////////////////////////
  //                                                              //
  //  bookmarks                                                   //
  //                                                              //
  //////////////////////////////////////////////////////////////////

  /** The children of the parent in order, each followed by its own; /Count tells how many. */
  private void writeBookmarks(int parent) throws IOException {
    for (Object[] b : bookmarks) {
      if ((Integer) b[1] != parent) continue;
      int count = 0;
      for (Object[] c : bookmarks) if (c[1].equals(b[0])) count++;
      p("[" + (count > 0 ? " /Count " + ((Boolean) b[3] ? -count : count) : "") + b[2] + " /OUT pdfmark\n");
      writeBookmarks((Integer) b[0]);
    }
  }
}
