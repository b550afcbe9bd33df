/*
 * Checks SVG support by building images from data URLs and comparing the resulting ImageTree with
 * expected paths, matrices and paint. The tree helper wraps a fragment in an svg element and loads
 * it with no MIME type, so the factory must recognise SVG by its content. contours walks the group
 * tree, composing each group's matrix, and returns every leaf with its combined matrix in drawing
 * order. d prints a path as absolute SVG-style commands rounded to three decimals, so whole
 * outlines compare as strings. The last test renders an XSL-FO example end to end and inspects the
 * PDF with the external qpdf and pdftoppm tools.
 */
package com.ixrivia.graphics;

import static org.junit.Assert.*;

import com.ixrivia.fonts.FontCatalog;
import com.ixrivia.sax.XMLReaderFactory;
import com.ixrivia.graphics.vector.*;
import com.ixrivia.util.DefaultErrorHandler;
import com.ixrivia.util.URLCache;
import com.ixrivia.util.URLSpec;
import com.ixrivia.xep.FormatterImpl;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

public class SVGImageTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static ImageTree tree(String body, String size) throws Exception {
        DefaultErrorHandler eh = new DefaultErrorHandler();
        URLCache cache = new URLCache(eh);
        ImageFactory f = new ImageFactory(new FontCatalog(cache, eh), cache, eh);
        // no type given: sniffed from "<svg"
        VectorImage im = (VectorImage) f.makeImage(new URLSpec("data:,<svg xmlns='http://www.w3.org/2000/svg' "
            + size + ">" + body.replace("%", "%25") + "</svg>"), null);
        assertTrue(im instanceof SVGImage && im.supportsVectorRendering);
        return im.getImageTree();
    }

    /** The contours in drawing order, each with the matrix that maps it onto the drawing */
    private static List<Object[]> contours(GraphicGroup g, double[] m, List<Object[]> out) {
        // The group's matrix is combined with the inherited one, so each leaf's matrix maps its
        // own coordinates all the way onto the drawing.
        m = GraphicObject.multipleMatrix(m, g.matrix);
        for (Enumeration e = g.children.elements(); e.hasMoreElements();) {
            Object o = e.nextElement();
            // Nested groups are flattened in place, which keeps document order in the list.
            if (o instanceof GraphicGroup) contours((GraphicGroup) o, m, out);
            else out.add(new Object[] { o, m });
        }
        return out;
    }

    private static List<Object[]> contours(ImageTree t) {
        return contours(t.root, new double[] { 1, 0, 0, 1, 0, 0 }, new ArrayList<>());
    }

    private static String f(double x) {
        // Prints at most three decimals with no trailing zeros, so 4.0 prints as 4 and 1.10457 as
        // 1.105.
        return new DecimalFormat("0.###").format(Math.round(x * 1000) / 1000.);
    }

    private static String d(Path p) {
        StringBuilder s = new StringBuilder();
        for (Enumeration e = p.subs.elements(); e.hasMoreElements();) {
            Subpath sp = (Subpath) e.nextElement();
            s.append("M" + f(sp.startX) + " " + f(sp.startY));
            for (Enumeration g = sp.segs.elements(); g.hasMoreElements();) {
                Subpath.Segment seg = (Subpath.Segment) g.nextElement();
                // A curve prints both control points and its end point; any other segment prints
                // as a line to its end.
                if (seg instanceof Subpath.Curve) {
                    Subpath.Curve c = (Subpath.Curve) seg;
                    s.append(" C" + f(c.cpx1) + " " + f(c.cpy1) + " " + f(c.cpx2) + " "
                        + f(c.cpy2) + " " + f(c.xend) + " " + f(c.yend));
                } else s.append(" L" + f(seg.xend) + " " + f(seg.yend));
            }
            // Closed subpaths end in Z, and the final trim removes the last space.
            s.append(sp.closed ? " Z " : " ");
        }
        return s.toString().trim();
    }

    @Test
    public void eachShapeGivesItsPath() throws Exception {
        ImageTree t = tree("<rect x='1' y='2' width='3' height='4'/><rect width='10' height='6' rx='2'/>"
            + "<circle cx='5' cy='5' r='2'/><ellipse cx='5' cy='5' rx='3' ry='1'/><line x1='1' y1='2' x2='3' y2='4'/>"
            + "<polyline points='1,1 2,2 3,1'/><polygon points='1 1,2 2'/>", "width='200' height='100pt' viewBox='0 0 100 50'");
        // 200 px at 0.75 pt per px gives 150 pt; the height is already given in points.
        assertEquals(150, t.width, 1e-9);
        assertEquals(100, t.height, 1e-9);
        List<Object[]> c = contours(t);
        assertEquals(7, c.size());
        // 200 px = 150 pt for 100 units, y downwards, the 50 units centred in 100 pt
        assertArrayEquals(new double[] { 1.5, 84.5 }, GraphicObject.transformPoint((double[]) c.get(0)[1], 1, 2), 1e-9);
        assertEquals("M1 2 L4 2 L4 6 L1 6 Z", d((Path) c.get(0)[0]));
        // rx = 2 starts the rounded outline at x = 2. The corners are quarter curves whose control
        // points sit 1.105 (2 × 0.5523) from the curve ends.
        assertTrue(d((Path) c.get(1)[0]).startsWith("M2 0 L8 0 C9.105 0 10 0.895 10 2 L10 4 C10 5.105 9.105 6 8 6 L2 6 C"));
        // The circle starts at its rightmost point, (cx + r, cy), and is drawn as four quarter
        // curves.
        assertEquals("M7 5 C7 6.105 6.105 7 5 7 C3.895 7 3 6.105 3 5 C3 3.895 3.895 3 5 3 C6.105 3 7 3.895 7 5 Z",
            d((Path) c.get(2)[0]));
        assertTrue(d((Path) c.get(3)[0]).startsWith("M8 5 C8 5.552 6.657 6 5 6 C"));
        // polyline stays open, and polygon gets Z even with only two points.
        assertEquals("M1 2 L3 4", d((Path) c.get(4)[0]));
        assertEquals("M1 1 L2 2 L3 1", d((Path) c.get(5)[0]));
        assertEquals("M1 1 L2 2 Z", d((Path) c.get(6)[0]));
        Path p = (Path) c.get(0)[0];
        assertEquals(0, ((OpaqueColor.RGB) p.fill).r, 0); // black by default, not stroked
        assertNull(p.stroke);
    }

    @Test
    public void pathDataComesOutAbsolute() throws Exception {
        // Relative and shorthand commands are resolved against the current point. h20 from (10,
        // 10) reaches (30, 10), and z returns to (10, 10), so m5 0 starts at (15, 10).
        String s = d(SVGImage.path("M10 10 h20 v10 l-5 5 H10 z m5 0 c1 1 2 1 3 0 s2-1 3 0 q1-2 2 0 t2 0"
            + "a2 2 0 0 1 4 0 L30 30 Z"));
        // s reflects the previous control point. q becomes a cubic whose control points lie
        // two-thirds of the way towards its control point: from (21, 10) with control (22, 8) that
        // gives 21.667 and 8.667. In 0120,0 the flags read as 0 and 1, then the end point 20,0. A
        // chord of 20 needs a radius of 10, so the radius of 1 grows into a half circle.
        assertEquals("M10 10 L30 10 L30 20 L25 25 L10 25 Z M15 10 C16 11 17 11 18 10 C19 9 20 9 21 10"
            + " C21.667 8.667 22.333 8.667 23 10 C23.667 11.333 24.333 11.333 25 10"
            + " C25 8.895 25.895 8 27 8 C28.105 8 29 8.895 29 10 L30 30 Z", s);
        // flags need no separators; a radius too small grows to reach the end point
        assertEquals("M0 0 C0 -5.523 4.477 -10 10 -10 C15.523 -10 20 -5.523 20 0",
            d(SVGImage.path("M0,0A1,1 0 0120,0")));
    }

    @Test
    public void paintIsInheritedStyledAndPlaced() throws Exception {
        List<Object[]> c = contours(tree("<defs><linearGradient id='g' x2='0' y2='1'><stop offset='0' stop-color='red'/>"
            + "<stop offset='50%' stop-color='#00f'/></linearGradient></defs>"
            + "<g fill='green' stroke='#abc' style='stroke-width:2pt' transform='translate(10,20)'>"
            + "<rect width='10' height='10' fill='navy' style='fill:red' stroke-dasharray='1 2 3'/>"
            + "<rect x='10' y='10' width='20' height='40' fill='url(#g)' stroke='none' opacity='.5'/>"
            + "<text x='50' y='50' text-anchor='end' font-size='10' font-weight='bold'>AV</text></g>", ""));
        Path a = (Path) c.get(0)[0], b = (Path) c.get(1)[0];
        // style fill:red overrides the fill='navy' attribute, while the stroke colour comes from
        // the group.
        assertEquals(1, ((OpaqueColor.RGB) a.fill).r, 0);
        assertArrayEquals(new double[] { 0xaa / 255., 0xbb / 255., 0xcc / 255. }, ((OpaqueColor) a.stroke.paint).values(), 1e-9);
        // 2pt in user units of 0.75 pt each is 2 / 0.75 = 8/3.
        assertEquals(8 / 3., a.stroke.thickness, 1e-9);
        // A dash list with an odd count is repeated once to give an even count.
        assertArrayEquals(new double[] { 1, 2, 3, 1, 2, 3 }, a.stroke.dashArray, 0);
        // stroke='none' on the shape cancels the stroke it would inherit from the group.
        assertNull(b.stroke);
        // the shape's bounding box, in the space of the sub-form its opacity makes
        Gradient.LinearGradient g = (Gradient.LinearGradient) b.fill;
        // The gradient's unit square maps onto the 20 × 40 box at (10, 10). The group's translate
        // is left out of this matrix.
        assertArrayEquals(new double[] { 20, 0, 0, 40, 10, 10 }, g.matrix, 1e-9);
        assertEquals(1, g.yend, 0);
        // The offset given as 50% is read as 0.5.
        assertEquals(.5, ((Gradient.Stop) g.stoplist.last()).offset, 0);
        // the text stands upright and ends at x = 50
        Text t = (Text) c.get(2)[0];
        double[] m = (double[]) c.get(2)[1];
        assertEquals(700, t.font.weight);
        // A positive 0.75 in m[3] means the px-to-pt scale leaves the glyphs upright instead of
        // mirroring them with the y flip.
        assertEquals(.75, m[3], 1e-9);
        // Adding the advance of AV at size 10, (722 + 667) / 1000 × 10 = 13.89, to t.x gives the
        // right end of the text. With text-anchor end that is x = 50, plus the translate of 10,
        // times 0.75, which is 45 pt.
        assertArrayEquals(new double[] { 45, 60 },
            GraphicObject.transformPoint(m, t.x + 10 * (722 + 667) / 1000., t.y), 1e-9);
    }

    /** The example's fo:instream-foreign-object: a form of path operators in the PDF, no image; the sun shows */
    @Test
    public void instreamSvgIsDrawnAsVectors() throws Exception {
        File pdf = tmp.newFile("svg.pdf"), qdf = tmp.newFile("q.pdf");
        FormatterImpl f = new FormatterImpl(new Properties());
        try (OutputStream out = new FileOutputStream(pdf)) {
            f.render(new InputSource(new File("examples/fo/svg.fo").toURI().toString()), XMLReaderFactory.createXMLReader(),
                f.createGenerator(out, "pdf", null, null), null);
        }
        // In QDF mode with object streams disabled, qpdf writes content streams uncompressed so
        // their operators can be searched. Both tools must be on the path, or start() throws an
        // IOException.
        assertEquals(0, new ProcessBuilder("qpdf", "--qdf", "--object-streams=disable", pdf.getPath(), qdf.getPath()).start().waitFor());
        String q = new String(java.nio.file.Files.readAllBytes(qdf.toPath()), "ISO-8859-1");
        // A form XObject with curve (c) and fill (f) operators and no image XObject shows the SVG
        // was written as vectors.
        assertTrue(q.contains("/Subtype /Form") && !q.contains("/Subtype /Image") && q.contains(" c\n") && q.contains("\nf\n"));
        // Rasterises the PDF at 36 dpi into a single p.png in the temporary folder.
        assertEquals(0, new ProcessBuilder("pdftoppm", "-r", "36", "-png", "-singlefile", pdf.getPath(), tmp.getRoot() + "/p").start().waitFor());
        BufferedImage im = ImageIO.read(new File(tmp.getRoot(), "p.png"));
        int gold = 0;
        for (int x = 0; x < im.getWidth(); x++)
            for (int y = 0; y < im.getHeight(); y++)
                if ((im.getRGB(x, y) & 0xffffff) == 0xffd700) gold++;
        assertTrue("gold pixels: " + gold, gold > 20);
    }
}
