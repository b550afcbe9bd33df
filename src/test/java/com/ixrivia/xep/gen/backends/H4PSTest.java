/*
 * Drives H4PS with SAX-parsed XEPOUT, writes the PostScript under target/h4ps, and checks it both
 * as text and by running Ghostscript, ps2pdf and pdftotext on it. format writes the file, and
 * run's commands then read it by relative name. This works because run starts them in the same
 * directory, and run fails the test on any nonzero exit. One test goes through the Ant task
 * instead, and one checks an embedded EPS pixel by pixel.
 */
package com.ixrivia.xep.gen.backends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixrivia.sax.XMLReaderFactory;
import com.ixrivia.xep.lib.Conf;
import com.ixrivia.xep.lib.Session;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class H4PSTest {

    /**
     * Relative to the working directory and not cleared between tests; each test writes its own
     * file names.
     */
    static final File DIR = new File("target/h4ps");

    /** Formats the XEPOUT pages into DIR/name.ps and returns the PostScript. */
    static String format(String name, String pages) throws Exception {
        DIR.mkdirs();
        Conf conf = new Conf(null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLReader reader = XMLReaderFactory.createXMLReader();
        reader.setContentHandler(new H4PS(out, new Session(conf, null), new Properties()));
        reader.parse(new InputSource(new StringReader("<xep:document xmlns:xep='http://www.ixrivia.com/XEP/xep'>" + pages + "</xep:document>")));
        Files.write(new File(DIR, name + ".ps").toPath(), out.toByteArray());
        // ISO-8859-1 maps each byte to one char, so binary font or image data in the PostScript
        // comes back unchanged.
        return out.toString("ISO-8859-1");
    }

    /** Runs the command in DIR; its output if it ends well */
    static String run(String... command) throws Exception {
        // Commands run in DIR, so file names like document.ps resolve there.
        Process p = new ProcessBuilder(command).directory(DIR).redirectErrorStream(true).start();
        String log = new String(p.getInputStream().readAllBytes(), "UTF-8");
        // The exit code must be 0, with the tool's log as the failure message.
        assertEquals(log, 0, p.waitFor());
        return log;
    }

    /**
     * String.format fills in family, weight and style; 12000 is 12pt.
     */
    static final String FONT = "<xep:font family='%s' weight='%s' style='%s' variant='normal' size='12000'/>";

    /** Text in Type 1, TrueType and CFF fonts, with more than 256 characters in one font, graphics, colors, links, bookmarks; and pages of two sizes. */
    @Test
    public void documentRendersAndReadsBack() throws Exception {
        StringBuilder many = new StringBuilder();
        // 64 characters, U+0410 to U+044F.
        for (char c = '\u0410'; c < '\u0450'; c++) many.append(c); // Cyrillic
        // 192 more, U+00C0 to U+017F, for 256 in all.
        for (char c = '\u00c0'; c < '\u0180'; c++) many.append(c); // Latin-1 and Latin Extended-A
        String lines = "";
        // Four lines of 64 characters at y 715000, 703000, 691000 and 679000. Page 1 draws them in
        // DejaVu Sans, so that font gets these 256 plus the letters of the Greek line.
        for (int i = 0; i < 4; i++)
            lines += "<xep:text x='72000' y='" + (715000 - i * 12000) + "' value='" + many.substring(64 * i, 64 * i + 64) + "'/>";
        DIR.mkdirs();
        File jpeg = new File(DIR, "photo.jpg");
        // A fresh BufferedImage is all zero, so this writes a black 30×20 JPEG.
        ImageIO.write(new java.awt.image.BufferedImage(30, 20, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // Page 1 covers RGB, gray, CMYK, spot and registration colors, dashed and dotted lines,
        // and a clipped, rotated triangle. It also has both link kinds, a resource image scaled by
        // 4, a file that does not exist, and the JPEG under a shear transform.
        String page1 = "<xep:page page-number='1' page-id='1' width='595000' height='842000'>"
            + "<xep:info name='title' value='PS test'/>"
            + String.format(FONT, "Helvetica", 400, "normal") + "<xep:text x='72000' y='770000' value='Hello (PostScript) \u00e9t\u00e9 \u2014 Type1'/>"
            + String.format(FONT, "Times", 700, "italic") + "<xep:rgb-color red='0.8' green='0' blue='0'/><xep:text x='72000' y='750000' value='Bold italic Times'/>"
            + "<xep:gray-color gray='0'/>" + String.format(FONT, "DejaVu Sans", 400, "normal") + "<xep:text x='72000' y='730000' value='TrueType \u0394\u03b5\u03bb\u03c4\u03b1 \u0416'/>"
            + "<xep:font-stretch value='0.6'/>" + lines
            + String.format(FONT, "Palatino", 400, "normal") + "<xep:text x='72000' y='660000' value='Palatino CFF'/>"
            + "<xep:cmyk-color cyan='1' magenta='0' yellow='0' black='0'/><xep:line x-from='72000' y-from='645000' x-till='500000' y-till='645000' thickness='2000' style='dashed'/>"
            + "<xep:spot-color colorant='PANTONE 185 C' tint='1' alt-cyan='0' alt-magenta='1' alt-yellow='0.8' alt-black='0'/><xep:rectangle x-from='72000' y-from='560000' x-till='172000' y-till='630000'/>"
            + "<xep:clip x-from='200000' y-from='560000' x-till='260000' y-till='630000'><xep:translate x='230000' y='595000'/><xep:rotate phi='30'/><xep:gray-color gray='0.5'/>"
            + "<xep:polygon x-from='-50000' y-from='-30000'><xep:point x-till='50000' y-till='-30000'/><xep:point x-till='0' y-till='50000'/></xep:polygon></xep:clip>"
            + "<xep:registration-color tint='1'/><xep:line x-from='300000' y-from='600000' x-till='400000' y-till='600000' thickness='3000' style='dotted'/>"
            + "<xep:internal-link x-from='72000' y-from='765000' x-till='300000' y-till='785000' destination='2' destination-x='0' destination-y='400000' destination-id='p2'/>"
            + "<xep:external-link x-from='72000' y-from='745000' x-till='300000' y-till='765000' destination='http://example.com/' show-destination='replace'/>"
            + "<xep:image src='resource:com/ixrivia/graphics/brokenimage.png' type='image/png' x-from='72000' y-from='400000' scale-x='4' scale-y='4' width='0' height='0'/>"
            + "<xep:image src='missing.jpg' x-from='300000' y-from='400000' scale-x='1' scale-y='1' width='0' height='0'/>"
            + "<xep:transform a='1' b='0' c='0.5' d='1' e='100' f='0'/><xep:image src='" + jpeg.toURI() + "' x-from='300000' y-from='200000' scale-x='2' scale-y='2' width='0' height='0'/>"
            + "</xep:page>";
        // Page 2 is 300×400pt, with target p2 at its top, the destination of page 1's internal
        // link.
        String page2 = "<xep:page page-number='2' page-id='2' width='300000' height='400000'><xep:target x='0' y='400000' name='p2'/>"
            + String.format(FONT, "Helvetica", 400, "normal") + "<xep:text x='20000' y='300000' value='Second page'/></xep:page>";
        // Same size as page 2, so it needs no new page device.
        String page3 = page2.replace("'2'", "'3'").replace("Second", "Third");
        // Second é nests under Chapter, and Web sits at the top level.
        String bookmarks = "<xep:internal-bookmark id='1' parent-id='0' label='Chapter' destination='1' destination-x='0' destination-y='842000' collapse='false'/>"
            + "<xep:internal-bookmark id='2' parent-id='1' label='Second \u00e9' destination='2' destination-x='0' destination-y='400000' collapse='false'/>"
            + "<xep:external-bookmark id='3' parent-id='0' label='Web' destination='http://example.com/' collapse='false'/>";
        String ps = format("document", page1 + page2 + page3 + bookmarks);

        assertTrue(ps.startsWith("%!PS-Adobe-3.0\n") && ps.contains("%%Pages: 3\n"));
        // one setpagedevice for each change of size: pages 1 and 2, not 3
        assertEquals(2, ps.split("setpagedevice").length - 1);
        // Page 2's 300000×400000 millipoints become a 300 by 400 point bounding box and page size.
        assertTrue(ps.contains("%%Page: 2 2\n%%PageBoundingBox: 0 0 300 400\n%%BeginPageSetup\n<< /PageSize [300 400] >> setpagedevice"));
        // Rendering every page at 50 dpi checks that Ghostscript runs the file without error.
        run("gs", "-q", "-dSAFER", "-dBATCH", "-dNOPAUSE", "-r50", "-sDEVICE=png16m", "-sOutputFile=document-%d.png", "document.ps");
        run("ps2pdf", "document.ps", "document.pdf");
        String txt = run("pdftotext", "-layout", "document.pdf", "-");
        // many.substring(0, 64) and many.substring(192) are the first and last of the four lines.
        for (String s : new String[] { "Hello (PostScript) \u00e9t\u00e9 \u2014 Type1", "Bold italic Times", "TrueType \u0394\u03b5\u03bb\u03c4\u03b1 \u0416", many.substring(0, 64), many.substring(192), "Palatino CFF", "Second page", "Third page" })
            assertTrue(s, txt.contains(s));
    }

    /** The Ant task's format="PostScript" writes a PostScript file of the formatted document. */
    @Test
    public void antTaskWritesPostScript() throws Exception {
        DIR.mkdirs();
        org.apache.tools.ant.Project project = new org.apache.tools.ant.Project();
        // init sets up the project that the task needs before execute.
        project.init();
        com.ixrivia.xepx.ant.XEPTask t = new com.ixrivia.xepx.ant.XEPTask();
        t.setProject(project);
        t.setFormat("PostScript");
        t.setIn(new File("examples/fo/letters/two-pages.fo"));
        t.setOut(new File(DIR, "two-pages.ps"));
        t.execute();
        run("ps2pdf", "two-pages.ps", "two-pages.pdf");
        String txt = run("pdftotext", "two-pages.pdf", "-");
        // pdftotext separates pages with a form feed, so the second sentence must start page 2.
        assertTrue(txt, txt.contains("The first page of this letter.") && txt.contains("\fThe second page of this letter."));
    }

    /** An EPS file goes in as it is, placed and scaled to the image's box. */
    @Test
    public void epsImageIsInserted() throws Exception {
        DIR.mkdirs();
        File eps = new File(DIR, "box.eps");
        try (FileOutputStream o = new FileOutputStream(eps)) {
            // A 50pt square bounding box, filled blue.
            o.write("%!PS-Adobe-3.0 EPSF-3.0\n%%BoundingBox: 10 10 60 60\n%%EndComments\n0 0 1 setrgbcolor 10 10 50 50 rectfill showpage\n%%EOF\n".getBytes("ISO-8859-1"));
        }
        // The box is 100×50pt at 100,100; scale-x 2 and scale-y 1 stretch the 50pt square to fit
        // it.
        String ps = format("eps", "<xep:page page-number='1' page-id='1' width='200000' height='200000'>"
            + "<xep:image src='" + eps.toURI() + "' type='application/postscript' x-from='100000' y-from='100000' scale-x='2' scale-y='1' width='100000' height='50000'/></xep:page>");
        // The EPS appears verbatim between the document markers, with a blank line before
        // %%EndDocument.
        assertTrue(ps.contains("%%BeginDocument: ") && ps.contains("10 10 50 50 rectfill showpage\n%%EOF\n\n%%EndDocument\n"));
        // At 72 dpi one pixel is one point, so pixel coordinates equal points.
        run("gs", "-q", "-dSAFER", "-dBATCH", "-dNOPAUSE", "-r72", "-sDEVICE=png16m", "-sOutputFile=eps.png", "eps.ps");
        java.awt.image.BufferedImage png = ImageIO.read(new File(DIR, "eps.png"));
        // blue from x 100 to 200 pt, y 100 to 150 pt (rows from the top: 50 to 100); white elsewhere
        assertEquals(0x0000ff, png.getRGB(195, 55) & 0xffffff);
        // Just inside its bottom left corner.
        assertEquals(0x0000ff, png.getRGB(105, 95) & 0xffffff);
        // 5pt left of the box, at mid height.
        assertEquals(0xffffff, png.getRGB(95, 75) & 0xffffff);
        // Above the box, at its horizontal centre.
        assertEquals(0xffffff, png.getRGB(150, 45) & 0xffffff);
    }
}
