package com.ixrivia.xpslib;

import com.ixrivia.fonts.CharMetrics;
import com.ixrivia.fonts.FontCatalog;
import com.ixrivia.fonts.FontRecord;
import com.ixrivia.fonts.Metric;
import com.ixrivia.graphics.BitmapImage;
import com.ixrivia.graphics.Image;
import com.ixrivia.graphics.ImageFactory;
import com.ixrivia.xep.lib.Session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TTFSubsetter;
import org.apache.pdfbox.io.RandomAccessReadBuffer;

/**
 * Writes an XPS document: a ZIP package with one FixedDocument of FixedPages. Page content is a
 * tree of Canvases: transform, rotate and translate open one that stays open until closeCanvas,
 * the end of the enclosing clip or the end of the page; a clip opens one with a Clip geometry and
 * saves the color and font, which endClip restores. Text is drawn as Glyphs in an embedded
 * TrueType font part, subset to the characters used; a face of another kind (Type 1, CFF) is
 * drawn with the TrueType face of the matching DejaVu family, placed with the advance widths of
 * the face the text was laid out in. Images become ImageBrush fills with their JPEG or PNG data
 * as parts. Lengths and coordinates are in the units of the current canvas; page sizes are in
 * 1/96 inch.
 */
public class XPSDocument {

	private static final String NS = "http://schemas.microsoft.com/xps/2005/06";
	private static final String RELNS = "http://schemas.openxmlformats.org/package/2006/relationships";
	private static final String FDOC = "/Documents/1/FixedDocument.fdoc";

	/** A font part and the characters shown in it */
	private static class Font {
		final String uri;
		final TreeSet<Integer> chars = new TreeSet<Integer>();

		Font(String uri) {
			this.uri = uri;
		}
	}

	/** What a clip saves: the canvas depth outside it, the color and the font */
	private static class State {
		final int depth;
		final String color;
		final Metric metric;
		final Font font;
		final float size;

		State(int depth, String color, Metric metric, Font font, float size) {
			this.depth = depth;
			this.color = color;
			this.metric = metric;
			this.font = font;
			this.size = size;
		}
	}

	private final ZipOutputStream zip;
	private final FontCatalog fontCatalog;

	/** Embedded TrueType face to its font part */
	private final LinkedHashMap<FontRecord, Font> fonts = new LinkedHashMap<FontRecord, Font>();
	private final HashMap<Image, String> images = new HashMap<Image, String>();

	/** Target names as given to the names used in the package (XPS names allow no '-' or '.') */
	private final HashMap<String, String> names = new HashMap<String, String>();
	private final HashSet<String> anchored = new HashSet<String>();

	/** Bookmarks: outline level, label, destination, page, external */
	private final ArrayList<Object[]> bookmarks = new ArrayList<Object[]>();
	private final HashMap<Integer, Integer> levels = new HashMap<Integer, Integer>();

	/** The PageContent elements of the FixedDocument */
	private final StringBuilder pageList = new StringBuilder();
	private int pageCount = 0;

	/** The current page: its markup, link targets and the parts it uses */
	private StringBuilder page;
	private StringBuilder targets;
	private LinkedHashSet<String> resources;
	private float pageWidth, pageHeight;
	private int openCanvases = 0;
	private final ArrayDeque<State> clips = new ArrayDeque<State>();
	private StringBuilder polygon;

	private String color;
	/** The metrics the text was laid out with, and the font part that shows it */
	private Metric metric;
	private Font font;
	private float fontSize;

	public XPSDocument(OutputStream out, ImageFactory imageFactory, FontCatalog fontCatalog,
			Session session) {
		zip = new ZipOutputStream(out);
		this.fontCatalog = fontCatalog;
	}

	//
	// pages and canvases
	//

	public void beginPage(int pageNo, float width, float height) {
		page = new StringBuilder();
		targets = new StringBuilder("<LinkTarget Name=\"P" + pageNo + "\"/>");
		resources = new LinkedHashSet<String>();
		color = "#000000";
		pageWidth = width;
		pageHeight = height;
		page.append("<FixedPage xmlns=\"" + NS + "\" xml:lang=\"und\" Name=\"P" + pageNo + "\" Width=\"").append(num(width))
				.append("\" Height=\"").append(num(height)).append("\">");
	}

	public void endPage() throws IOException {
		while (openCanvases > 0)
			closeCanvas();
		clips.clear();
		page.append("</FixedPage>");
		String name = "/Documents/1/Pages/" + (++pageCount) + ".fpage";
		part(name, page);
		StringBuilder rels = new StringBuilder();
		for (String r : resources)
			rel(rels, NS + "/required-resource", r);
		part("/Documents/1/Pages/_rels/" + pageCount + ".fpage.rels", rels(rels));
		pageList.append("<PageContent Source=\"").append(name).append("\" Width=\"").append(num(pageWidth))
				.append("\" Height=\"").append(num(pageHeight)).append("\"><PageContent.LinkTargets>").append(targets)
				.append("</PageContent.LinkTargets></PageContent>");
	}

	/** Opens a canvas whose coordinates map to the current ones by the matrix (as in PDF's cm) */
	public void transform(float a, float b, float c, float d, float e, float f) {
		page.append("<Canvas RenderTransform=\"").append(num(a)).append(',').append(num(b)).append(',')
				.append(num(c)).append(',').append(num(d)).append(',').append(num(e)).append(',')
				.append(num(f)).append("\">");
		openCanvases++;
	}

	/** Counter-clockwise in a y-up system; angle in radians */
	public void rotate(float angle) {
		float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
		transform(cos, sin, -sin, cos, 0, 0);
	}

	public void translate(float x, float y) {
		transform(1, 0, 0, 1, x, y);
	}

	public void closeCanvas() {
		page.append("</Canvas>");
		openCanvases--;
	}

	public int getOpenCanvasesCount() {
		return openCanvases;
	}

	public void startClip(float left, float top, float right, float bottom) {
		clips.push(new State(openCanvases, color, metric, font, fontSize));
		page.append("<Canvas Clip=\"").append(rect(left, top, right, bottom)).append("\">");
		openCanvases++;
	}

	/** Closes the clip's canvas and every canvas opened inside it that is still open */
	public void endClip() {
		State s = clips.pop();
		while (openCanvases > s.depth)
			closeCanvas();
		color = s.color;
		metric = s.metric;
		font = s.font;
		fontSize = s.size;
	}

	//
	// colors
	//

	public void setRGBColor(float r, float g, float b) {
		color = String.format("#%02X%02X%02X", Math.round(r * 255), Math.round(g * 255), Math.round(b * 255));
	}

	public void setGreyColor(float g) {
		setRGBColor(g, g, g);
	}

	public void setCMYKColor(float c, float m, float y, float k) {
		setRGBColor((1 - c) * (1 - k), (1 - m) * (1 - k), (1 - y) * (1 - k));
	}

	//
	// graphics
	//

	/** A line; style dashed or dotted, anything else draws solid */
	public void putLine(float x1, float y1, float x2, float y2, float thickness, String style) {
		page.append("<Path Data=\"M ").append(num(x1)).append(',').append(num(y1)).append(" L ").append(num(x2))
				.append(',').append(num(y2)).append("\" Stroke=\"").append(color).append("\" StrokeThickness=\"")
				.append(num(thickness)).append("\"");
		if ("dashed".equals(style))
			page.append(" StrokeDashArray=\"3 3\"");
		else if ("dotted".equals(style))
			page.append(" StrokeDashArray=\"0 2\" StrokeDashCap=\"Round\" StrokeStartLineCap=\"Round\" StrokeEndLineCap=\"Round\"");
		page.append("/>");
	}

	public void putRectangle(float left, float top, float right, float bottom) {
		fill(rect(left, top, right, bottom));
	}

	public void startPolygon(float x, float y) {
		polygon = new StringBuilder("M ").append(num(x)).append(',').append(num(y));
	}

	public void addPolygonPoint(float x, float y) {
		polygon.append(" L ").append(num(x)).append(',').append(num(y));
	}

	public void endPolygon() {
		fill(polygon.append(" Z").toString());
	}

	private void fill(String data) {
		page.append("<Path Data=\"").append(data).append("\" Fill=\"").append(color).append("\"/>");
	}

	private static String rect(float left, float top, float right, float bottom) {
		return "M " + num(left) + "," + num(top) + " L " + num(right) + "," + num(top) + " " + num(right) + ","
				+ num(bottom) + " " + num(left) + "," + num(bottom) + " Z";
	}

	//
	// text
	//

	/**
	 * The face for the family, weight, style and variant, as the catalog finds it; size in the
	 * units of the canvas the text is shown in
	 */
	public void selectFont(String family, int weight, String style, String variant, float size) {
		FontRecord r = fontCatalog.getFontRecord(family, weight, style, variant);
		metric = r.getMetric();
		if (r.datatype != 2) {
			String n = metric.fontName;
			r = fontCatalog.getFontRecord(n.contains("Mono") || n.contains("Courier") ? "DejaVu Sans Mono"
					: n.matches(".*(Roman|Serif|Times|P052|Palatino).*") ? "DejaVu Serif" : "DejaVu Sans",
					weight, style, variant);
		}
		font = fonts.get(r);
		if (font == null)
			fonts.put(r, font = new Font("/Resources/Fonts/F" + (fonts.size() + 1) + ".ttf"));
		fontSize = size;
	}

	/** Text with its baseline starting at (x, y), in a canvas whose y axis points down */
	public void printText(float x, float y, String text) {
		if (text.isEmpty())
			return;
		StringBuilder indices = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			CharMetrics cm = metric.ucm(c);
			if (cm == null)
				cm = metric.missingGlyph;
			indices.append(i == 0 ? "," : ";,").append(num(cm == null ? 0 : (float) cm.wx / 10));
			font.chars.add((int) c);
		}
		resources.add(font.uri);
		page.append("<Glyphs Fill=\"").append(color).append("\" FontUri=\"").append(font.uri)
				.append("\" FontRenderingEmSize=\"").append(num(fontSize)).append("\" OriginX=\"").append(num(x))
				.append("\" OriginY=\"").append(num(y)).append("\" UnicodeString=\"")
				.append(esc(text.startsWith("{") ? "{}" + text : text)).append("\" Indices=\"").append(indices)
				.append("\"/>");
	}

	//
	// images
	//

	public boolean isImageTypeSupported(String mime) {
		return "image/jpeg".equals(mime) || "image/png".equals(mime) || "application/xepout".equals(mime);
	}

	/**
	 * A JPEG or PNG bitmap filling the rectangle (0, 0, w, h) of the current canvas. The
	 * position and scale are those of the canvas; x, y, sX and sY are not used.
	 */
	public void putImage(Image img, String mime, float x, float y, float w, float h, float sX, float sY)
			throws IOException {
		BitmapImage b = (BitmapImage) img;
		String uri = images.get(img);
		if (uri == null) {
			uri = "/Resources/Images/I" + (images.size() + 1) + ("image/png".equals(img.mimetype) ? ".png" : ".jpg");
			zip.putNextEntry(new ZipEntry(uri.substring(1)));
			try (InputStream in = img.openImageStream()) {
				in.transferTo(zip);
			}
			zip.closeEntry();
			images.put(img, uri);
		}
		resources.add(uri);
		// The viewbox is the whole image in 1/96 inch at its own resolution (96 dpi when it has none)
		float vw = b.noResolution ? b.pxWidth : (float) b.width * 4 / 3;
		float vh = b.noResolution ? b.pxHeight : (float) b.height * 4 / 3;
		page.append("<Path Data=\"").append(rect(0, 0, w, h)).append("\"><Path.Fill><ImageBrush ImageSource=\"")
				.append(uri).append("\" Viewbox=\"0,0,").append(num(vw)).append(',').append(num(vh))
				.append("\" ViewboxUnits=\"Absolute\" Viewport=\"0,0,").append(num(w)).append(',').append(num(h))
				.append("\" ViewportUnits=\"Absolute\"/></Path.Fill></Path>");
	}

	//
	// links and the outline
	//

	/** A named element at (x, y); false if the name is taken */
	public boolean putAnchor(float x, float y, int w, int h, String name) {
		if (!anchored.add(name))
			return false;
		targets.append("<LinkTarget Name=\"").append(name(name)).append("\"/>");
		page.append("<Path Name=\"").append(name(name)).append("\" Data=\"").append(rect(x, y, x + w, y + h))
				.append("\"/>");
		return true;
	}

	/** A link to the named target, or to the page when destId is null */
	public void putInternalLink(float left, float top, float right, float bottom, int pageNo, String destId) {
		putExternalLink(left, top, right, bottom, FDOC + "#" + (destId != null ? name(destId) : "P" + pageNo));
	}

	public void putExternalLink(float left, float top, float right, float bottom, String uri) {
		page.append("<Path Data=\"").append(rect(left, top, right, bottom))
				.append("\" Fill=\"#00FFFFFF\" FixedPage.NavigateUri=\"").append(esc(uri)).append("\"/>");
	}

	/**
	 * An outline entry under the entry parentId (0 for the top). An external one goes to the URI
	 * dest; an internal one to the target dest, or to the page when no such target was placed.
	 */
	public void rememberBookmark(int id, int parentId, int pageNo, String label, String dest, boolean external) {
		int level = parentId == 0 ? 1 : levels.getOrDefault(parentId, 0) + 1;
		levels.put(id, level);
		bookmarks.add(new Object[] { level, label, dest, pageNo, external });
	}

	private String name(String target) {
		String n = names.get(target);
		if (n == null)
			names.put(target, n = "T" + (names.size() + 1));
		return n;
	}

	//
	// the package
	//

	public void endDocument() throws IOException {
		for (java.util.Map.Entry<FontRecord, Font> e : fonts.entrySet()) {
			byte[] data = e.getKey().readFontFile();
			if (e.getKey().subset) {
				// tables that index glyphs are left out: the subset renumbers them
				TTFSubsetter s = new TTFSubsetter(new TTFParser().parse(new RandomAccessReadBuffer(data)),
						Arrays.asList("head", "hhea", "loca", "maxp", "cvt ", "prep", "glyf", "hmtx", "fpgm", "gasp",
								"cmap", "OS/2", "name", "post"));
				s.addAll(e.getValue().chars);
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				s.writeToStream(b); // closes b
				data = b.toByteArray();
			}
			zip.putNextEntry(new ZipEntry(e.getValue().uri.substring(1)));
			zip.write(data);
			zip.closeEntry();
		}
		part(FDOC, new StringBuilder("<FixedDocument xmlns=\"" + NS + "\">").append(pageList).append("</FixedDocument>"));
		if (!bookmarks.isEmpty()) {
			StringBuilder s = new StringBuilder("<DocumentStructure xmlns=\"" + NS
					+ "/documentstructure\"><DocumentStructure.Outline><DocumentOutline xml:lang=\"und\">");
			for (Object[] b : bookmarks)
				s.append("<OutlineEntry OutlineLevel=\"").append(b[0]).append("\" OutlineTarget=\"")
						.append(esc((Boolean) b[4] ? (String) b[2]
								: FDOC + "#" + (anchored.contains(b[2]) ? name((String) b[2]) : "P" + b[3])))
						.append("\" Description=\"").append(esc((String) b[1])).append("\"/>");
			part("/Documents/1/Structure/DocStructure.struct",
					s.append("</DocumentOutline></DocumentStructure.Outline></DocumentStructure>"));
			part("/Documents/1/_rels/FixedDocument.fdoc.rels",
					rels(rel(new StringBuilder(), NS + "/documentstructure", "/Documents/1/Structure/DocStructure.struct")));
		}
		part("/FixedDocumentSequence.fdseq", new StringBuilder("<FixedDocumentSequence xmlns=\"" + NS
				+ "\"><DocumentReference Source=\"" + FDOC + "\"/></FixedDocumentSequence>"));
		part("/_rels/.rels", rels(rel(new StringBuilder(), NS + "/fixedrepresentation", "/FixedDocumentSequence.fdseq")));
		StringBuilder types = new StringBuilder("<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">");
		String[] defaults = { "rels", "application/vnd.openxmlformats-package.relationships+xml",
			"fdseq", "application/vnd.ms-package.xps-fixeddocumentsequence+xml",
			"fdoc", "application/vnd.ms-package.xps-fixeddocument+xml",
			"fpage", "application/vnd.ms-package.xps-fixedpage+xml",
			"struct", "application/vnd.ms-package.xps-documentstructure+xml",
			"ttf", "application/vnd.ms-opentype", "jpg", "image/jpeg", "png", "image/png" };
		for (int i = 0; i < defaults.length; i += 2)
			types.append("<Default Extension=\"").append(defaults[i]).append("\" ContentType=\"")
					.append(defaults[i + 1]).append("\"/>");
		part("/[Content_Types].xml", types.append("</Types>"));
		zip.finish();
	}

	private StringBuilder rel(StringBuilder rels, String type, String target) {
		return rels.append("<Relationship Id=\"R").append(target.replaceAll("\\W", "")).append("\" Type=\"").append(type)
				.append("\" Target=\"").append(target).append("\"/>");
	}

	private static StringBuilder rels(StringBuilder rels) {
		return rels.insert(0, "<Relationships xmlns=\"" + RELNS + "\">").append("</Relationships>");
	}

	private void part(String name, CharSequence xml) throws IOException {
		zip.putNextEntry(new ZipEntry(name.substring(1)));
		zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
	}

	/** A number as XPS writes it: no trailing ".0" */
	private static String num(float v) {
		String s = Float.toString(v);
		return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
