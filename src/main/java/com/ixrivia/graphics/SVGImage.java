/*
 * Turns an SVG document into a vector ImageTree. parse reads the document into a DOM only to fix
 * the size in points; getImageTree reads it again and hands it to a Builder, which walks the
 * elements recursively, merging inherited style properties, combining transforms into the current
 * matrix and appending groups, paths, text runs, images and links. Static helpers parse the
 * attribute syntaxes (lengths, number lists, transforms, colours, path data) and turn arcs and
 * quadratic curves into cubic curves. The Builder's base matrix and viewport size are state shared
 * across the recursion: draw saves and restores them around each element, and paint and server
 * read them to place gradients and patterns.
 */
package com.ixrivia.graphics;

import com.ixrivia.fonts.CharMetrics;
import com.ixrivia.fonts.Metric;
import static com.ixrivia.graphics.vector.GraphicObject.*;

import com.ixrivia.graphics.vector.Contour;
import com.ixrivia.graphics.vector.ExternalImage;
import com.ixrivia.graphics.vector.Gradient;
import com.ixrivia.graphics.vector.GraphicGroup;
import com.ixrivia.graphics.vector.GraphicObject;
import com.ixrivia.graphics.vector.ImageTree;
import com.ixrivia.graphics.vector.Link;
import com.ixrivia.graphics.vector.OpaqueColor;
import com.ixrivia.graphics.vector.PaintSpec;
import com.ixrivia.graphics.vector.Path;
import com.ixrivia.graphics.vector.Pattern;
import com.ixrivia.graphics.vector.StrokeSpec;
import com.ixrivia.graphics.vector.Subpath;
import com.ixrivia.graphics.vector.Text;
import com.ixrivia.util.URLSpec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * SVG images (image/svg+xml), drawn as vectors. parse reads the size; getImageTree builds the
 * drawing. The tree is in points with y upwards, from (0, 0) to (width, height), because PDFImage
 * draws it into a form that is placed without scaling; its root group maps SVG's user space (one
 * unit is a CSS pixel, 0.75 pt) onto that box. A paint server's matrix maps its space into the
 * space of the form it is painted in: the drawing, or the sub-form PDFImage makes of a group with
 * opacity or a clip of more than one shape.
 */
public class SVGImage extends XMLVectorImage {

	static final String XLINK = "http://www.w3.org/1999/xlink";
	/**
	 * A number with optional sign, fraction and exponent, such as -1.5e3 or .5; TRANSFORM matches
	 * one function of a transform list, with the name in group 1 and the arguments in group 2.
	 */
	static final java.util.regex.Pattern NUM = java.util.regex.Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?"),
		TRANSFORM = java.util.regex.Pattern.compile("(\\w+)\\s*\\(([^)]*)\\)");
	/**
	 * Units by index into FACTORS, which holds user units (CSS pixels) per unit: 1in is 96, 1pt is
	 * 4/3, and em and ex are taken as a fixed 16 and 8.
	 */
	static final List<String> UNITS = Arrays.asList("px", "pt", "pc", "in", "cm", "mm", "em", "ex");
	static final double[] FACTORS = { 1, 4 / 3., 16, 96, 96 / 2.54, 9.6 / 2.54, 16, 8 };
	static final double[] IDENTITY = { 1, 0, 0, 1, 0, 0 };
	/**
	 * Pairs of colour name and six-digit hex, each bounded by spaces, so that color finds a whole
	 * name by searching for it with a space on each side.
	 */
	static final String COLORS = " aliceblue f0f8ff antiquewhite faebd7 aqua 00ffff aquamarine 7fffd4 azure f0ffff"
		+ " beige f5f5dc bisque ffe4c4 black 000000 blanchedalmond ffebcd blue 0000ff blueviolet 8a2be2 brown a52a2a"
		+ " burlywood deb887 cadetblue 5f9ea0 chartreuse 7fff00 chocolate d2691e coral ff7f50 cornflowerblue 6495ed"
		+ " cornsilk fff8dc crimson dc143c cyan 00ffff darkblue 00008b darkcyan 008b8b darkgoldenrod b8860b"
		+ " darkgray a9a9a9 darkgreen 006400 darkgrey a9a9a9 darkkhaki bdb76b darkmagenta 8b008b darkolivegreen 556b2f"
		+ " darkorange ff8c00 darkorchid 9932cc darkred 8b0000 darksalmon e9967a darkseagreen 8fbc8f"
		+ " darkslateblue 483d8b darkslategray 2f4f4f darkslategrey 2f4f4f darkturquoise 00ced1 darkviolet 9400d3"
		+ " deeppink ff1493 deepskyblue 00bfff dimgray 696969 dimgrey 696969 dodgerblue 1e90ff firebrick b22222"
		+ " floralwhite fffaf0 forestgreen 228b22 fuchsia ff00ff gainsboro dcdcdc ghostwhite f8f8ff gold ffd700"
		+ " goldenrod daa520 gray 808080 grey 808080 green 008000 greenyellow adff2f honeydew f0fff0 hotpink ff69b4"
		+ " indianred cd5c5c indigo 4b0082 ivory fffff0 khaki f0e68c lavender e6e6fa lavenderblush fff0f5"
		+ " lawngreen 7cfc00 lemonchiffon fffacd lightblue add8e6 lightcoral f08080 lightcyan e0ffff"
		+ " lightgoldenrodyellow fafad2 lightgray d3d3d3 lightgreen 90ee90 lightgrey d3d3d3 lightpink ffb6c1"
		+ " lightsalmon ffa07a lightseagreen 20b2aa lightskyblue 87cefa lightslategray 778899 lightslategrey 778899"
		+ " lightsteelblue b0c4de lightyellow ffffe0 lime 00ff00 limegreen 32cd32 linen faf0e6 magenta ff00ff"
		+ " maroon 800000 mediumaquamarine 66cdaa mediumblue 0000cd mediumorchid ba55d3 mediumpurple 9370db"
		+ " mediumseagreen 3cb371 mediumslateblue 7b68ee mediumspringgreen 00fa9a mediumturquoise 48d1cc"
		+ " mediumvioletred c71585 midnightblue 191970 mintcream f5fffa mistyrose ffe4e1 moccasin ffe4b5"
		+ " navajowhite ffdead navy 000080 oldlace fdf5e6 olive 808000 olivedrab 6b8e23 orange ffa500 orangered ff4500"
		+ " orchid da70d6 palegoldenrod eee8aa palegreen 98fb98 paleturquoise afeeee palevioletred db7093"
		+ " papayawhip ffefd5 peachpuff ffdab9 peru cd853f pink ffc0cb plum dda0dd powderblue b0e0e6 purple 800080"
		+ " red ff0000 rosybrown bc8f8f royalblue 4169e1 saddlebrown 8b4513 salmon fa8072 sandybrown f4a460"
		+ " seagreen 2e8b57 seashell fff5ee sienna a0522d silver c0c0c0 skyblue 87ceeb slateblue 6a5acd"
		+ " slategray 708090 slategrey 708090 snow fffafa springgreen 00ff7f steelblue 4682b4 tan d2b48c teal 008080"
		+ " thistle d8bfd8 tomato ff6347 turquoise 40e0d0 violet ee82ee wheat f5deb3 white ffffff whitesmoke f5f5f5"
		+ " yellow ffff00 yellowgreen 9acd32 ";

	public SVGImage() {
		mimetype = "image/svg+xml";
		supportsVectorRendering = true;
	}

	/** Reads the size: width and height (a missing one from the viewBox's proportions) */
	public void parse(XMLReader parser, InputSource in) throws IOException, ImageFormatException, SAXException {
		Element svg = read(parser, in);
		if (!"svg".equals(svg.getLocalName()))
			throw new ImageFormatException("The root element is not svg", mimetype);
		// An absent or malformed viewBox yields fewer than four numbers and is then ignored.
		double[] vb = nums(svg.getAttribute("viewBox"));
		double w = size(svg, "width"), h = size(svg, "height");
		// With width 200, no height and viewBox 0 0 100 50, h becomes 200 * 50 / 100 = 100; with
		// neither size the viewBox's own width and height are used.
		if (vb.length == 4) {
			if (Double.isNaN(w))
				w = Double.isNaN(h) ? vb[2] : h * vb[2] / vb[3];
			if (Double.isNaN(h))
				h = w * vb[3] / vb[2];
		}
		// Without any size the CSS default of 300 by 150 pixels applies; .75 turns pixels into
		// points, so 300 gives 225 pt.
		width = (Double.isNaN(w) ? 300 : w) * .75;
		height = (Double.isNaN(h) ? 150 : h) * .75;
	}

	public ImageTree getImageTree(XMLReader parser, InputSource in, int type, SvgLevelParams param)
			throws IOException, ImageFormatException, SAXException {
		Element svg = read(parser, in);
		ImageTree tree = new ImageTree(0, 0, width, height);
		tree.root = new GraphicGroup();
		// The root matrix scales user units to points and flips y, so user (0, 0) lands at the top
		// left of the tree, (0, height).
		tree.root.matrix = new double[] { .75, 0, 0, -.75, 0, height };
		// The viewport passed to the Builder is in user units again, for percentages; the
		// inherited style map starts empty.
		new Builder(svg, width / .75, height / .75).draw(svg, tree.root, new HashMap<>(), tree.root.matrix);
		return tree;
	}

	private static Element read(XMLReader parser, InputSource in) throws SAXException {
		// Apache's feature to skip loading the external DTD, so a DOCTYPE does not cause a fetch;
		// the identity transformer then builds a DOM from the SAX events.
		parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DOMResult r = new DOMResult();
		try {
			TransformerFactory.newInstance().newTransformer().transform(new SAXSource(parser, in), r);
		} catch (TransformerException e) {
			// A transformer failure surfaces as a SAXException, one of the exceptions the callers
			// already declare.
			throw new SAXException(e.getMessage());
		}
		return ((Document) r.getNode()).getDocumentElement();
	}

	/** The length in user units, NaN when it is missing or a percentage */
	private static double size(Element e, String name) {
		String s = e.getAttribute(name);
		// Percentages give NaN here because parse has no viewport to measure them against, so it
		// falls back to the viewBox or the defaults.
		return s.isEmpty() || s.endsWith("%") ? Double.NaN : length(s, 0, 0);
	}

	/** A length in user units; a percentage is of ref; def when s holds no number */
	static double length(String s, double def, double ref) {
		// Only the first number counts; the rest of the text, trimmed, is the unit. Examples: 2in
		// gives 2 * 96 = 192, 12pt gives 16, 50% with ref 400 gives 200, and an unknown or missing
		// unit leaves the number as it is.
		Matcher m = NUM.matcher(s == null ? "" : s);
		if (!m.find())
			return def;
		String u = s.substring(m.end()).trim();
		int i = UNITS.indexOf(u);
		return Double.parseDouble(m.group()) * (u.equals("%") ? ref / 100 : i < 0 ? 1 : FACTORS[i]);
	}

	static double[] nums(String s) {
		// Every number in s, in order; an array sized to the string's length is large enough
		// because each number takes at least one character.
		Matcher m = NUM.matcher(s);
		double[] a = new double[s.length()];
		int n = 0;
		while (m.find())
			a[n++] = Double.parseDouble(m.group());
		return Arrays.copyOf(a, n);
	}

	/** The transform attribute's matrix */
	static double[] matrix(String s) {
		// Functions apply left to right, each combined onto the matrix so far; missing arguments
		// are zero, as Arrays.copyOf pads the list to six.
		double[] m = IDENTITY;
		Matcher t = TRANSFORM.matcher(s);
		while (t.find()) {
			double[] a = Arrays.copyOf(nums(t.group(2)), 6);
			switch (t.group(1)) {
			case "matrix": m = multipleMatrix(m, a); break;
			case "translate": m = translate(m, a[0], a[1]); break;
			// scale with a single argument scales both axes by it.
			case "scale": m = scale(m, a[0], nums(t.group(2)).length > 1 ? a[1] : a[0]); break;
			case "rotate":
				// rotate(a, cx, cy) turns about (cx, cy) by moving that point to the origin and
				// back; with one argument cx and cy are zero.
				m = translate(rotate(translate(m, a[1], a[2]), a[0]), -a[1], -a[2]);
				break;
			case "skewX": m = skew(m, a[0], 0); break;
			case "skewY": m = skew(m, 0, a[0]);
			}
		}
		return m;
	}

	/** The matrix that fits the viewBox vb (none if empty) into the viewport as preserveAspectRatio par says */
	static double[] viewport(double x, double y, double w, double h, double[] vb, String par) {
		// Without a viewBox only the viewport's origin is applied.
		if (vb.length != 4)
			return new double[] { 1, 0, 0, 1, x, y };
		double sx = w / vb[2], sy = h / vb[3];
		if (!par.startsWith("none")) {
			// meet takes the smaller scale so the whole viewBox fits, slice the larger so it fills
			// the viewport; the leftover space is shared out by the alignment factor. Example:
			// viewport 200 by 100, viewBox 0 0 100 100, default alignment: s = 1, x moves by .5 *
			// (200 - 100) = 50, giving 1, 0, 0, 1, 50, 0.
			double s = par.endsWith("slice") ? Math.max(sx, sy) : Math.min(sx, sy);
			x += align(par, "xMid", "xMax") * (w - vb[2] * s);
			y += align(par, "YMid", "YMax") * (h - vb[3] * s);
			sx = sy = s;
		}
		return new double[] { sx, 0, 0, sy, x - vb[0] * sx, y - vb[1] * sy };
	}

	private static double align(String par, String mid, String max) {
		// An empty attribute means the default mid alignment; otherwise 0 for min, .5 for mid and
		// 1 for max on the given axis.
		return par.isEmpty() || par.contains(mid) ? .5 : par.contains(max) ? 1 : 0;
	}

	/** #rgb, #rrggbb, rgb(r, g, b) or a colour name; null for none or an unknown colour */
	static OpaqueColor color(String s) {
		s = s.trim().toLowerCase();
		if (s.startsWith("rgb(")) {
			// Each channel is a number or a percentage of 255, so rgb(255, 0, 50%) gives 1, 0 and
			// .5.
			String[] c = s.substring(4).split("[,)]");
			double[] v = new double[3];
			for (int i = 0; i < 3; i++)
				v[i] = length(c[i], 0, 255) / 255;
			return new OpaqueColor.RGB(v[0], v[1], v[2]);
		}
		int i = COLORS.indexOf(" " + s + " ");
		// Three digits are doubled, #abc to aabbcc; a name's hex starts two characters after the
		// name's length, past the space that ends it.
		String hex = s.matches("#\\p{XDigit}{6}") ? s.substring(1)
			: s.matches("#\\p{XDigit}{3}") ? s.replaceAll("(\\p{XDigit})", "$1$1").substring(1)
			: i >= 0 ? COLORS.substring(i + s.length() + 2, i + s.length() + 8) : null;
		if (hex == null)
			return null;
		int v = Integer.parseInt(hex, 16);
		return new OpaqueColor.RGB((v >> 16) / 255., (v >> 8 & 255) / 255., (v & 255) / 255.);
	}

	/** The presentation attributes and the style attribute's properties of an element */
	static Map<String, String> style(Element e) {
		Map<String, String> m = new HashMap<>();
		NamedNodeMap a = e.getAttributes();
		for (int i = 0; i < a.getLength(); i++)
			if (a.item(i).getNamespaceURI() == null)
				m.put(a.item(i).getNodeName(), a.item(i).getNodeValue().trim());
		// Style declarations are put after the attributes, so they override a presentation
		// attribute of the same name.
		for (String d : e.getAttribute("style").split(";")) {
			int i = d.indexOf(':');
			if (i > 0)
				m.put(d.substring(0, i).trim(), d.substring(i + 1).trim());
		}
		// Removing inherit lets draw's merge keep the inherited value instead.
		m.values().removeIf("inherit"::equals);
		return m;
	}

	static String href(Element e) {
		// xlink:href is preferred; a plain href is the fallback.
		String h = e.getAttributeNS(XLINK, "href");
		return h.isEmpty() ? e.getAttribute("href") : h;
	}

	/** Path data as absolute subpaths: lines and cubic curves; what follows an error is dropped */
	static Path path(String d) {
		Path p = new Path();
		Subpath sp = null;
		// at is a one-element array holding the read position, so skip, num and flag can all
		// advance it; m reads numbers in a region starting there.
		Matcher m = NUM.matcher(d);
		int[] at = { 0 };
		double x = 0, y = 0, x0 = 0, y0 = 0, kx = 0, ky = 0;
		char cmd = 0, prev = 0;
		try {
			while (skip(d, at) < d.length()) {
				char c = d.charAt(at[0]);
				// A letter sets the command; a number without one repeats the current command,
				// except after Z or before any command, where the path ends.
				if (Character.isLetter(c)) {
					cmd = c;
					at[0]++;
				} else if ("Zz\0".indexOf(cmd) >= 0)
					break;
				char u = Character.toUpperCase(cmd);
				// Lowercase commands are relative: their coordinates are offset by the current
				// point.
				double ox = cmd == u ? 0 : x, oy = cmd == u ? 0 : y;
				// A drawing command with no open subpath, as after Z, starts a new one at the
				// current point.
				if (u != 'M' && u != 'Z' && (sp == null || sp.closed))
					p.subs.append(sp = new Subpath(x, y));
				switch (u) {
				case 'M':
					// x0, y0 keep the subpath start for Z; further coordinate pairs after a moveto
					// are lines, hence the switch to L or l.
					p.subs.append(sp = new Subpath(x0 = x = num(d, m, at) + ox, y0 = y = num(d, m, at) + oy));
					cmd = cmd == 'M' ? 'L' : 'l';
					break;
				case 'Z':
					sp.closed = true;
					x = x0;
					y = y0;
					break;
				case 'L': case 'H': case 'V':
					// H keeps y and V keeps x; only the changed coordinate is read.
					x = u == 'V' ? x : num(d, m, at) + ox;
					y = u == 'H' ? y : num(d, m, at) + oy;
					sp.segs.append(new Subpath.Line(x, y));
					break;
				case 'C': case 'S': {
					// S reflects the previous curve's second control point about the current point
					// only when the previous command was C or S; otherwise the first control point
					// is the current point. kx, ky keep the second control point for the next
					// command.
					boolean r = "CS".indexOf(prev) >= 0;
					double ax = u == 'C' ? num(d, m, at) + ox : r ? 2 * x - kx : x;
					double ay = u == 'C' ? num(d, m, at) + oy : r ? 2 * y - ky : y;
					kx = num(d, m, at) + ox;
					ky = num(d, m, at) + oy;
					sp.segs.append(new Subpath.Curve(ax, ay, kx, ky, x = num(d, m, at) + ox, y = num(d, m, at) + oy));
					break;
				}
				case 'Q': case 'T': {
					// Quadratics become cubics with control points two thirds of the way toward
					// the quadratic control point. Example: from (0, 0) via (3, 3) to (6, 0) gives
					// (2, 2) and (4, 2).
					boolean r = "QT".indexOf(prev) >= 0;
					double sx = x, sy = y;
					kx = u == 'Q' ? num(d, m, at) + ox : r ? 2 * x - kx : x;
					ky = u == 'Q' ? num(d, m, at) + oy : r ? 2 * y - ky : y;
					x = num(d, m, at) + ox;
					y = num(d, m, at) + oy;
					sp.segs.append(new Subpath.Curve(sx + 2 * (kx - sx) / 3, sy + 2 * (ky - sy) / 3,
						x + 2 * (kx - x) / 3, y + 2 * (ky - y) / 3, x, y));
					break;
				}
				case 'A': {
					// Radii and rotation are never relative; the flags are single characters and
					// may stand without separators.
					double rx = num(d, m, at), ry = num(d, m, at), phi = num(d, m, at);
					boolean fa = flag(d, at), fs = flag(d, at);
					double ex = num(d, m, at) + ox, ey = num(d, m, at) + oy;
					arc(sp, x, y, rx, ry, phi, fa, fs, x = ex, y = ey);
					break;
				}
				default:
					// An unknown letter ends the path here, through the catch below.
					throw new IllegalArgumentException();
				}
				// prev decides whether the next S or T may reflect a control point.
				prev = u;
			}
		} catch (IllegalArgumentException | IndexOutOfBoundsException e) {
			// the path is drawn up to the error
		}
		return p;
	}

	private static int skip(String d, int[] at) {
		while (at[0] < d.length() && (Character.isWhitespace(d.charAt(at[0])) || d.charAt(at[0]) == ','))
			at[0]++;
		return at[0];
	}

	private static double num(String d, Matcher m, int[] at) {
		// lookingAt anchors the match at the read position, so a stray character raises
		// IllegalArgumentException instead of being skipped.
		if (!m.region(skip(d, at), d.length()).lookingAt())
			throw new IllegalArgumentException();
		at[0] = m.end();
		return Double.parseDouble(m.group());
	}

	private static boolean flag(String d, int[] at) {
		// charAt past the end throws IndexOutOfBoundsException, which path also catches.
		char c = d.charAt(skip(d, at));
		if (c != '0' && c != '1')
			throw new IllegalArgumentException();
		at[0]++;
		return c == '1';
	}

	/** An elliptical arc from (x0, y0) to (x, y) as cubic curves of at most 90 degrees each */
	static void arc(Subpath sp, double x0, double y0, double rx, double ry, double phi,
			boolean large, boolean sweep, double x, double y) {
		// Coincident endpoints draw nothing, and a zero radius draws a straight line.
		if (x0 == x && y0 == y)
			return;
		if (rx == 0 || ry == 0) {
			sp.segs.append(new Subpath.Line(x, y));
			return;
		}
		double cos = Math.cos(Math.toRadians(phi)), sin = Math.sin(Math.toRadians(phi));
		double dx = (x0 - x) / 2, dy = (y0 - y) / 2;
		// The half chord, rotated into the ellipse's frame.
		double x1 = cos * dx + sin * dy, y1 = -sin * dx + cos * dy;
		rx = Math.abs(rx);
		ry = Math.abs(ry);
		// When l > 1 the radii cannot span the chord, so both are scaled up by sqrt(l) until they
		// just do, and the centre falls on the chord's midpoint.
		double l = x1 * x1 / (rx * rx) + y1 * y1 / (ry * ry);
		if (l > 1) {
			rx *= Math.sqrt(l);
			ry *= Math.sqrt(l);
		}
		double q = rx * rx * y1 * y1 + ry * ry * x1 * x1;
		// Of the two possible centres, the sign picks the one that gives the arc the requested
		// large and sweep flags; Math.max guards against a slightly negative radicand from
		// rounding.
		double co = (large == sweep ? -1 : 1) * Math.sqrt(Math.max(0, (rx * rx * ry * ry - q) / q));
		double cx1 = co * rx * y1 / ry, cy1 = -co * ry * x1 / rx;
		double cx = cos * cx1 - sin * cy1 + (x0 + x) / 2, cy = sin * cx1 + cos * cy1 + (y0 + y) / 2;
		// t is the start angle and dt the swept angle, moved by 2 pi so that its sign matches the
		// sweep flag.
		double t = Math.atan2((y1 - cy1) / ry, (x1 - cx1) / rx);
		double dt = Math.atan2((-y1 - cy1) / ry, (-x1 - cx1) / rx) - t;
		if (sweep && dt < 0)
			dt += 2 * Math.PI;
		else if (!sweep && dt > 0)
			dt -= 2 * Math.PI;
		// One curve per quarter turn or part of one; the tolerance keeps an exact 90 degrees at
		// one curve. A semicircle (dt = pi) gives n = 2, h = pi/2 and handle factor k = 4/3
		// tan(pi/8), about .552.
		int n = (int) Math.ceil(Math.abs(dt) / (Math.PI / 2) - 1e-9);
		double h = dt / n, k = 4. / 3 * Math.tan(h / 4);
		double px = x0, py = y0;
		for (int i = 1; i <= n; i++) {
			double a = t + i * h, ca = Math.cos(a), sa = Math.sin(a);
			// The last curve ends exactly at (x, y), so rounding leaves no gap before the next
			// segment.
			double ex = i == n ? x : cx + rx * ca * cos - ry * sa * sin;
			double ey = i == n ? y : cy + rx * ca * sin + ry * sa * cos;
			double ca0 = Math.cos(a - h), sa0 = Math.sin(a - h);
			// Control points lie along the tangents at both ends, k times the radius vector turned
			// a quarter.
			sp.segs.append(new Subpath.Curve(
				px - k * (rx * sa0 * cos + ry * ca0 * sin), py - k * (rx * sa0 * sin - ry * ca0 * cos),
				ex + k * (rx * sa * cos + ry * ca * sin), ey + k * (rx * sa * sin - ry * ca * cos), ex, ey));
			px = ex;
			py = ey;
		}
	}

	/** Extends b (x0, y0, x1, y1) by the points of o mapped through m */
	double[] bbox(GraphicObject o, double[] m, double[] b) {
		// Groups add their own matrix before their children; paths contribute control points too,
		// so the box can be larger than the curve.
		if (o instanceof GraphicGroup)
			for (Enumeration e = ((GraphicGroup) o).children.elements(); e.hasMoreElements();)
				bbox((GraphicObject) e.nextElement(), multipleMatrix(m, ((GraphicGroup) o).matrix), b);
		else if (o instanceof Path)
			for (Enumeration e = ((Path) o).subs.elements(); e.hasMoreElements();) {
				Subpath s = (Subpath) e.nextElement();
				add(b, m, s.startX, s.startY);
				for (Enumeration f = s.segs.elements(); f.hasMoreElements();) {
					Subpath.Segment g = (Subpath.Segment) f.nextElement();
					add(b, m, g.xend, g.yend);
					if (g instanceof Subpath.Curve) {
						add(b, m, ((Subpath.Curve) g).cpx1, ((Subpath.Curve) g).cpy1);
						add(b, m, ((Subpath.Curve) g).cpx2, ((Subpath.Curve) g).cpy2);
					}
				}
			}
		else if (o instanceof Text) {
			Text t = (Text) o;
			// Text is estimated: .2 of the font size below the baseline, .8 above, and the advance
			// width across.
			add(b, m, t.x, t.y - t.font.size * .2);
			add(b, m, t.x + width(t), t.y + t.font.size * .8);
		} else if (o instanceof ExternalImage) {
			// An external image spans 0, 0 to its width and height in points.
			add(b, m, 0, 0);
			add(b, m, ((ExternalImage) o).image.width, ((ExternalImage) o).image.height);
		}
		return b;
	}

	private static void add(double[] b, double[] m, double x, double y) {
		double[] p = transformPoint(m, x, y);
		b[0] = Math.min(b[0], p[0]);
		b[1] = Math.min(b[1], p[1]);
		b[2] = Math.max(b[2], p[0]);
		b[3] = Math.max(b[3], p[1]);
	}

	double[] bbox(GraphicObject o, double[] m) {
		// The box starts inverted, so an object with no points returns b[0] > b[2]; draw tests
		// this before adding a link.
		return bbox(o, m, new double[] { Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE });
	}

	/** The advance width of a text run in user units */
	double width(Text t) {
		// Metric widths are per 1000 units of font size; a character without metrics takes the
		// missing glyph's width, or none. Example: ten characters 500 wide at size 16 give 5000 *
		// 16 / 1000 = 80.
		Metric m = factory.fontCatalog.getFontRecord(t.font.family, t.font.weight, t.font.style, t.font.variant)
			.getMetric();
		double w = 0;
		for (char ch : t.value) {
			CharMetrics cm = m.ucm(ch);
			w += cm != null ? cm.wx : m.missingGlyph != null ? m.missingGlyph.wx : 0;
		}
		return w * t.font.size / 1000;
	}

	/** The state of one tree building */
	private class Builder {
		final Map<String, Element> ids = new HashMap<>();
		/** The viewport size in user units, for percentages */
		double vpW, vpH;
		/** The matrix of the form being painted: paint servers are placed relative to it */
		double[] base = IDENTITY;

		Builder(Element svg, double vpW, double vpH) {
			// Every element below the root, in document order; a later element with the same id
			// replaces an earlier one.
			NodeList all = svg.getElementsByTagNameNS("*", "*");
			for (int i = 0; i < all.getLength(); i++)
				ids.put(((Element) all.item(i)).getAttribute("id"), (Element) all.item(i));
			// Elements without an id were stored under the empty string.
			ids.remove("");
			this.vpW = vpW;
			this.vpH = vpH;
		}

		/** The element an IRI (#id, url(#id)) names, or null */
		Element ref(String iri) {
			// Drops everything up to # and from a closing parenthesis, quote or space on, so #a,
			// url(#a) and url('#a') all give a.
			return iri == null ? null : ids.get(iri.replaceAll("^[^#]*#|[)'\"\\s].*$", ""));
		}

		/** An attribute of an element or of the elements it refers to with xlink:href */
		String attr(Element e, String name) {
			// Follows the href chain, so a gradient takes attributes it lacks from the one it
			// refers to; empty when no element in the chain has the attribute.
			for (; e != null; e = ref(href(e)))
				if (e.hasAttribute(name))
					return e.getAttribute(name);
			return "";
		}

		double len(Element e, String name, double ref) {
			return length(e.getAttribute(name), 0, ref);
		}

		double diag() {
			// The reference for percentages not tied to one axis (r, stroke-width, dashes): the
			// diagonal over root 2, about 237.2 for 300 by 150.
			return Math.sqrt((vpW * vpW + vpH * vpH) / 2);
		}

		void children(Element e, GraphicGroup out, Map<String, String> p, double[] ctm) {
			for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
				if (c instanceof Element)
					draw((Element) c, out, p, ctm);
		}

		/** Draws e into out; ctm maps out's inner space onto the drawing's */
		void draw(Element e, GraphicGroup out, Map<String, String> inherited, double[] ctm) {
			String n = e.getLocalName();
			// p is the inherited properties with this element's own laid over them; opacity and
			// clip-path are read from own only, so they apply to this element alone.
			Map<String, String> own = style(e), p = new HashMap<>(inherited);
			p.putAll(own);
			// Only these elements render; others such as defs, gradients and clipPath are reached
			// only through references. display none is read from p, so it also hides a descendant
			// when an ancestor sets it.
			if (!" svg symbol g a use path rect circle ellipse line polyline polygon text image ".contains(" " + n + " ")
					|| "none".equals(p.get("display")))
				return;
			GraphicGroup g = new GraphicGroup();
			g.matrix = matrix(e.getAttribute("transform"));
			g.opacity = length(own.get("opacity"), 1, 1);
			Element clip = ref(own.get("clip-path"));
			if (clip != null) {
				g.clippath = new GraphicGroup();
				g.clippath.matrix = matrix(clip.getAttribute("transform"));
				// The clip's children are drawn with the clipped element's ctm and the clip
				// element's own style as a fresh inheritance.
				children(clip, g.clippath, style(clip), ctm);
			}
			// base and the viewport size change for nested svg, symbol and sub-forms; their old
			// values are restored at the end of draw.
			double[] vb = nums(e.getAttribute("viewBox")), saved = base, savedVp = { vpW, vpH };
			String par = e.getAttribute("preserveAspectRatio");
			double x = len(e, "x", vpW), y = len(e, "y", vpH);
			// Width and height default to the whole viewport, as for an svg without them.
			double w = length(e.getAttribute("width"), vpW, vpW), h = length(e.getAttribute("height"), vpH, vpH);
			Element use = n.equals("use") ? ref(href(e)) : null;
			ExternalImage im = null;
			if (n.equals("svg") || n.equals("symbol")) {
				// A nested viewport: percentages inside are then relative to the viewBox size, or
				// to the viewport when there is no viewBox.
				g.matrix = multipleMatrix(g.matrix, viewport(x, y, w, h, vb, par));
				vpW = vb.length == 4 ? vb[2] : w;
				vpH = vb.length == 4 ? vb[3] : h;
			} else if (use != null) {
				g.matrix = translate(g.matrix, x, y);
				if (use.getLocalName().matches("svg|symbol")) {
					// A cloned svg or symbol takes the use element's width and height, leaving the
					// referenced element unchanged for its other references.
					use = (Element) use.cloneNode(true);
					for (String a : new String[] { "width", "height" })
						if (e.hasAttribute(a))
							use.setAttribute(a, e.getAttribute(a));
				}
			} else if (n.equals("image")) {
				im = new ExternalImage();
				try {
					// The href is resolved against this image's source; a failure is reported and
					// the element skipped.
					im.image = factory.makeImage(new URLSpec(source, href(e)));
				} catch (IOException | ImageFormatException | UnregisteredMIMETypeException ex) {
					factory.errorHandler.exception("Cannot draw image '" + href(e) + "' in an SVG image: ", ex);
					return;
				}
				double iw = im.image.width, ih = im.image.height;
				// The image's box in points is fitted into x, y, width and height, which default
				// to its size in user units (points over .75), combined with the y flip 1, 0, 0,
				// -1, 0, ih across the image height.
				g.matrix = multipleMatrix(g.matrix, transform(viewport(x, y,
					length(e.getAttribute("width"), iw / .75, vpW), length(e.getAttribute("height"), ih / .75, vpH),
					new double[] { 0, 0, iw, ih }, par), 1, 0, 0, -1, 0, ih));
			}
			double[] inner = multipleMatrix(ctm, g.matrix);
			// Opacity or a clip that is not simple makes a sub-form, so paint servers inside are
			// placed relative to it.
			if (g.opacity != 1 || g.clippath != null && !g.clippath.isSimple())
				base = inner;
			// An element with no transform, opacity or clip needs no group and draws straight into
			// out; an a element always keeps its group so the link box covers its content only.
			boolean plain = g.isIdentityTransform() && g.opacity == 1 && clip == null && !n.equals("a");
			GraphicGroup t = plain ? out : g;
			if (im != null)
				t.append(im);
			else if (use != null)
				draw(use, t, p, inner);
			else if (" svg symbol g a ".contains(" " + n + " "))
				children(e, t, p, inner);
			else if (n.equals("text"))
				text(e, t, p, inner);
			else if (!n.equals("use")) {
				Path s = shape(e, n);
				paint(s, p, inner);
				t.append(s);
			}
			if (!plain)
				out.append(g);
			if (n.equals("a")) {
				Link l = new Link();
				// The box is in out's space, as the group's own matrix maps its content there;
				// target _blank or xlink:show new asks for a new window.
				double[] b = bbox(g, IDENTITY);
				l.xfrom = b[0];
				l.yfrom = b[1];
				l.xtill = b[2];
				l.ytill = b[3];
				l.dest = href(e);
				l.show = "_blank".equals(e.getAttribute("target")) || "new".equals(e.getAttributeNS(XLINK, "show"));
				// No drawn content means no link.
				if (b[0] <= b[2])
					out.append(l);
			}
			base = saved;
			vpW = savedVp[0];
			vpH = savedVp[1];
		}

		Path shape(Element e, String n) {
			if (n.equals("path"))
				return path(e.getAttribute("d"));
			// Points become a moveto followed by implicit lines, closed for polygon.
			if (n.startsWith("poly"))
				return path("M" + e.getAttribute("points") + (n.equals("polygon") ? "Z" : ""));
			if (n.equals("line"))
				return path("M" + len(e, "x1", vpW) + "," + len(e, "y1", vpH)
					+ "L" + len(e, "x2", vpW) + "," + len(e, "y2", vpH));
			boolean c = n.equals("circle");
			// -1 marks a missing radius: a missing rx takes ry and the reverse, and both missing
			// give 0. A circle's r is measured against diag.
			double rx = length(e.getAttribute(c ? "r" : "rx"), -1, c ? diag() : vpW);
			double ry = length(e.getAttribute(c ? "r" : "ry"), -1, c ? diag() : vpH);
			rx = rx < 0 ? Math.max(ry, 0) : rx;
			ry = ry < 0 ? rx : ry;
			String a = "A" + rx + "," + ry + " 0 0 1 ";
			if (n.equals("rect")) {
				double x = len(e, "x", vpW), y = len(e, "y", vpH);
				double w = len(e, "width", vpW), h = len(e, "height", vpH);
				// Corner radii are clamped to half the sides. Example: width 10, height 4 and only
				// rx 3 give ry 3, clamped to 2; a zero radius gives a plain rectangle.
				rx = Math.min(rx, w / 2);
				ry = Math.min(ry, h / 2);
				if (rx == 0 || ry == 0) {
					Path p = new Path();
					p.rectangle(x, y, w, h);
					return p;
				}
				// The arc text is rebuilt with the clamped radii.
				a = "A" + rx + "," + ry + " 0 0 1 ";
				return path("M" + (x + rx) + "," + y + "H" + (x + w - rx) + a + (x + w) + "," + (y + ry)
					+ "V" + (y + h - ry) + a + (x + w - rx) + "," + (y + h) + "H" + (x + rx) + a + x + "," + (y + h - ry)
					+ "V" + (y + ry) + a + (x + rx) + "," + y + "Z");
			}
			double cx = len(e, "cx", vpW), cy = len(e, "cy", vpH);
			// Four quarter arcs, starting and ending at the rightmost point.
			return path("M" + (cx + rx) + "," + cy + a + cx + "," + (cy + ry) + a + (cx - rx) + "," + cy
				+ a + cx + "," + (cy - ry) + a + (cx + rx) + "," + cy + "Z");
		}

		/** Sets fill and stroke of a contour drawn in the space ctm maps onto the drawing */
		void paint(Contour c, Map<String, String> p, double[] ctm) {
			// rel maps the contour's space into the form being painted, whose matrix is base.
			double[] rel = multipleMatrix(reverseMatrix(base), ctm);
			// Fill defaults to black and stroke to none; a null paint means none.
			c.fill = paint(p.getOrDefault("fill", "black"), c, p, rel);
			c.fillOpacity = length(p.get("fill-opacity"), 1, 1);
			c.fillRule = "evenodd".equals(p.get("fill-rule")) ? 1 : 0;
			c.clipRule = "evenodd".equals(p.get("clip-rule")) ? 1 : 0;
			c.strokeOpacity = length(p.get("stroke-opacity"), 1, 1);
			PaintSpec s = paint(p.getOrDefault("stroke", "none"), c, p, rel);
			if (s == null)
				return;
			StrokeSpec k = c.stroke = new StrokeSpec();
			k.paint = s;
			k.thickness = length(p.get("stroke-width"), 1, diag());
			// An unknown or missing keyword gives index -1, clamped to 0: butt and miter.
			k.lineCap = Math.max(0, Arrays.asList("butt", "round", "square").indexOf(p.get("stroke-linecap")));
			k.lineJoin = Math.max(0, Arrays.asList("miter", "round", "bevel").indexOf(p.get("stroke-linejoin")));
			k.miterLimit = length(p.get("stroke-miterlimit"), 4, 1);
			String[] d = p.getOrDefault("stroke-dasharray", "none").split("[\\s,]+");
			// An odd dash list is repeated to make it even, so 5,3,2 becomes 5,3,2,5,3,2; none, or
			// a list summing to zero, gives no dashes.
			double[] a = new double[d.length % 2 == 0 ? d.length : 2 * d.length];
			double sum = 0;
			for (int i = 0; i < a.length; i++)
				sum += a[i] = length(d[i % d.length], 0, diag());
			k.dashArray = sum > 0 ? a : null;
			k.dashPhase = length(p.get("stroke-dashoffset"), 0, diag());
		}

		/** A paint: none, a colour, currentColor, or url(#id) with a fallback */
		PaintSpec paint(String v, Contour c, Map<String, String> p, double[] rel) {
			if (v.startsWith("url(")) {
				Element r = ref(v);
				if (r != null)
					return server(r, c, rel);
				// An unresolved url falls back to the text after it, such as red in url(#g) red;
				// an empty fallback gives no paint.
				v = v.substring(v.indexOf(')') + 1);
			}
			return color(v.trim().equals("currentColor") ? p.getOrDefault("color", "black") : v);
		}

		/** A gradient or pattern for contour c; a gradient of one stop is its colour, of none no paint */
		PaintSpec server(Element r, Contour c, double[] rel) {
			boolean pattern = r.getLocalName().equals("pattern");
			// objectBoundingBox is the default: coordinates are fractions of the contour's box, so
			// sw, sh and sd are 1 and 50% means .5; with userSpaceOnUse percentages are of the
			// viewport.
			boolean obb = !"userSpaceOnUse".equals(attr(r, pattern ? "patternUnits" : "gradientUnits"));
			double[] b = bbox(c, IDENTITY), t = matrix(attr(r, pattern ? "patternTransform" : "gradientTransform"));
			double bw = b[2] - b[0], bh = b[3] - b[1], sw = obb ? 1 : vpW, sh = obb ? 1 : vpH, sd = obb ? 1 : diag();
			Element kids = r;
			// The stops or tile content come from the first element in the href chain that has
			// children.
			while (kids != null && !kids.hasChildNodes())
				kids = ref(href(kids));
			if (pattern) {
				double x = length(attr(r, "x"), 0, sw), y = length(attr(r, "y"), 0, sh);
				double w = length(attr(r, "width"), 0, sw), h = length(attr(r, "height"), 0, sh);
				// In bounding-box units the tile size and origin are scaled by the box.
				Pattern s = new Pattern(obb ? w * bw : w, obb ? h * bh : h);
				s.matrix = translate(multipleMatrix(rel, t), obb ? b[0] + x * bw : x,
					obb ? b[1] + y * bh : y);
				double[] saved = base;
				// Tile content is placed relative to the pattern's own space, so base is identity
				// while it is drawn.
				base = IDENTITY;
				if (kids != null)
					children(kids, s.content, style(r), IDENTITY);
				base = saved;
				return s;
			}
			Gradient g;
			// x2 defaults to 100% and the other ends to 0, a left-to-right gradient.
			if (r.getLocalName().equals("linearGradient"))
				g = new Gradient.LinearGradient(length(attr(r, "x1"), 0, sw), length(attr(r, "y1"), 0, sh),
					length(attr(r, "x2"), sw, sw), length(attr(r, "y2"), 0, sh));
			else {
				// cx, cy and r default to 50%, and the focus to the centre.
				double cx = length(attr(r, "cx"), sw / 2, sw), cy = length(attr(r, "cy"), sh / 2, sh);
				g = new Gradient.RadialGradient(length(attr(r, "fx"), cx, sw), length(attr(r, "fy"), cy, sh), 0,
					cx, cy, length(attr(r, "r"), sd / 2, sd));
			}
			// The gradient space: rel, then in bounding-box units the unit square mapped onto the
			// box, then gradientTransform.
			g.matrix = multipleMatrix(obb ? multipleMatrix(rel,
				new double[] { bw, 0, 0, bh, b[0], b[1] }) : rel, t);
			double last = 0;
			for (Node n = kids == null ? null : kids.getFirstChild(); n != null; n = n.getNextSibling())
				if ("stop".equals(n.getLocalName())) {
					Map<String, String> st = style((Element) n);
					// Offsets are clamped to [0, 1] and never decrease: .5, .3, 1.2 give .5, .5,
					// 1.
					last = Math.min(1, Math.max(last, length(st.get("offset"), 0, 1)));
					g.stoplist.append(new Gradient.Stop(last, color(st.getOrDefault("stop-color", "black"))));
				}
			// Two or more stops make a gradient; one gives its colour, none gives no paint.
			return g.stoplist.length() > 1 ? g : g.stoplist.isEmpty() ? null : ((Gradient.Stop) g.stoplist.car()).color;
		}

		/** A text element: its runs in a group that turns y upwards again, so glyphs stand upright */
		void text(Element e, GraphicGroup out, Map<String, String> p, double[] ctm) {
			GraphicGroup f = new GraphicGroup();
			// The flip turns glyphs upright again; runs are placed at y = -pen y inside it to keep
			// their position.
			f.matrix = new double[] { 1, 0, 0, -1, 0, 0 };
			out.append(f);
			List<Text> runs = new ArrayList<>();
			runs(e, f, p, new double[2], multipleMatrix(ctm, f.matrix), runs);
			if (runs.isEmpty())
				return;
			Text last = runs.get(runs.size() - 1);
			// Trailing whitespace of the last run is removed so it does not count in the anchor
			// width.
			last.value = new String(last.value).stripTrailing().toCharArray();
			String anchor = p.getOrDefault("text-anchor", "start");
			double w = 0;
			if (!anchor.equals("start"))
				for (Text t : runs)
					w += width(t);
			// middle shifts all runs left by half the total width; any value other than start
			// shifts by the whole, as for end.
			for (Text t : runs)
				t.x -= anchor.equals("middle") ? w / 2 : w;
		}

		/** The runs of a text or tspan, set from the pen position on; whitespace collapsed */
		void runs(Element e, GraphicGroup out, Map<String, String> p, double[] pen, double[] ctm, List<Text> runs) {
			// pen is shared across the text and its tspans, so each run continues where the last
			// ended; x and y set it, only their first number counting, and dx and dy move it.
			pen[0] = length(e.getAttribute("x"), pen[0], vpW) + len(e, "dx", vpW);
			pen[1] = length(e.getAttribute("y"), pen[1], vpH) + len(e, "dy", vpH);
			for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
				if ("tspan".equals(c.getLocalName())) {
					Map<String, String> q = new HashMap<>(p);
					q.putAll(style((Element) c));
					runs((Element) c, out, q, pen, ctm, runs);
				} else if (c.getNodeType() == Node.TEXT_NODE) {
					// Line breaks are removed and whitespace collapses to one space; a leading
					// space is dropped at the start or after a run that ends with one.
					String v = c.getNodeValue().replaceAll("[\\r\\n]", "").replaceAll("\\s+", " ");
					if (runs.isEmpty() || new String(runs.get(runs.size() - 1).value).endsWith(" "))
						v = v.stripLeading();
					if (v.isEmpty())
						continue;
					Text t = new Text();
					t.x = pen[0];
					t.y = -pen[1];
					t.value = v.toCharArray();
					t.font.family = p.getOrDefault("font-family", t.font.family);
					// 16 is both the default and the em base: 2em gives 32 and 50% gives 8.
					t.font.size = length(p.get("font-size"), 16, 16);
					String w = p.getOrDefault("font-weight", "");
					// bold and bolder give 700, lighter 300, a number itself, and anything else,
					// such as normal, 400.
					t.font.weight = w.matches("bold(er)?") ? 700 : w.equals("lighter") ? 300 : (int) length(w, 400, 0);
					t.font.style = p.getOrDefault("font-style", "normal");
					t.font.variant = p.getOrDefault("font-variant", "normal");
					paint(t, p, ctm);
					out.append(t);
					runs.add(t);
					// The pen advances by the run's width for the next run.
					pen[0] += width(t);
				}
		}
	}
}
