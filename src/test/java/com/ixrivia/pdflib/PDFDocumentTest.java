/*
 * Builds PDF files through PDFDocument's call order and checks the bytes with the command-line
 * tools qpdf, pdftotext, pdftoppm, pdfimages and pdfinfo, which must be on the path. The call
 * order is optional encryption and information, then startDocument, then beginPage and endPage for
 * each page, then bookmarks or scripts, then endDocument. run() starts each tool and puts its exit
 * code ahead of the merged output, so a check of startsWith("0") means success. write(), marks()
 * and open() build the fixtures in the per-test temporary folder, and checkXref, ink and qdf read
 * results back. The last two tests call static helpers directly, with no tool.
 */
package com.ixrivia.pdflib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixrivia.fonts.FontCatalog;
import com.ixrivia.graphics.ImageFactory;
import com.ixrivia.util.DefaultErrorHandler;
import com.ixrivia.util.ErrorHandler;
import com.ixrivia.util.URLCache;
import com.ixrivia.util.URLSpec;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Documents made through PDFDocument's public API, checked with qpdf and poppler.
 */
public class PDFDocumentTest {

    /**
     * A fresh folder is made for each test, and newFile fails on a name already made there, so
     * write() and marks() can each run only once per test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Type 1 and TrueType text, a JPEG and a PNG, two links, bookmarks and information. */
    private File write(String password) throws Exception {
        // A 40 by 30 gradient: red grows as x * 6 (at most 234), green as y * 8 (at most 232), and
        // blue stays 200. Multiplication binds before <<, which binds before |, so each channel
        // stays in its own byte.
        BufferedImage rgb = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) for (int y = 0; y < 30; y++) rgb.setRGB(x, y, x * 6 << 16 | y * 8 << 8 | 200);
        File jpg = tmp.newFile("a.jpg"), png = tmp.newFile("a.png"), pdf = tmp.newFile("a.pdf");
        // The same pixels are saved as a JPEG and as a PNG, so both image types go through
        // placeImage.
        ImageIO.write(rgb, "jpeg", jpg);
        ImageIO.write(rgb, "png", png);
        PDFDocument d = open(pdf);
        // Only the encrypted test passes a user password; the owner password and the last argument
        // are fixed.
        if (password != null) d.setEncryption(password, "owner", 4);
        d.setInfo("Title", "Secret title");
        d.startDocument();
        for (int p = 1; p <= 2; p++) {
            // Pages are 842 points high, which ink() assumes when it turns heights into pixel
            // rows.
            d.beginPage(595, 842, "" + p);
            d.save();
            d.selectFont("Helvetica", 400, "normal", "normal");
            d.setFontSize(24);
            d.setTextPos(72, 770);
            // Helvetica with an accented letter; pdftotext must return the letter unchanged, so
            // the text has to map back to Unicode.
            d.processText("Type one caf\u00e9 (" + p + ")");
            // DejaVu Sans must be found by the FontCatalog. Its Cyrillic line sits at baseline
            // 700, inside the 730 to 690 band that ink() scans.
            d.selectFont("DejaVu Sans", 400, "normal", "normal");
            d.setTextPos(72, 700);
            d.processText("TrueType \u0416\u0438\u0437\u043d\u044c");
            for (int i = 0; i < 2; i++) {
                d.save();
                // Each image gets its own save and restore, so the translation to x = 72 or 272
                // and the scale of 3 do not carry into the next image or into the links.
                d.translate(72 + 200 * i, 400);
                d.scale(3, 3);
                d.placeImage(new URLSpec((i == 0 ? jpg : png).getPath()), i == 0 ? "image/jpeg" : "image/png");
                d.restore();
            }
            // The target page is 3 - p, so page 1 links to page 2 and page 2 back to page 1. The
            // rectangle lies over the first text line.
            d.addLocalLink(72, 760, 200, 30, 3 - p, 0, 842, "next");
            // The URI is later found as a plain string in the unencrypted file and must be absent
            // from the encrypted one.
            d.addWebLink(72, 690, 200, 30, "http://example.com/", false, null);
            d.endPage();
        }
        // Bookmarks are added after the last endPage and before endDocument.
        d.addLocalBookmark("First", 1, 0, 1, 0, 842, true);
        d.addLocalBookmark("Second", 2, 1, 2, 0, 842, true);
        d.endDocument();
        return pdf;
    }

    private static String run(String... cmd) throws Exception {
        // stderr is merged into stdout so that qpdf warnings can be searched. All output is read
        // before waitFor, so a child that fills its pipe cannot block.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The exit code comes first, then a newline and the output; callers test startsWith("0")
        // or compare the whole string.
        return p.waitFor() + "\n" + out;
    }

    /** Each object in use of the cross-reference table starts at its offset. */
    private static void checkXref(byte[] b) {
        // ISO-8859-1 maps each byte to one char, so string indexes equal file offsets.
        String s = new String(b, StandardCharsets.ISO_8859_1);
        Matcher m = Pattern.compile("startxref\\s+(\\d+)").matcher(s);
        assertTrue(m.find());
        int xref = Integer.parseInt(m.group(1));
        // The header must start exactly at the startxref offset and name one subsection from
        // object 0; a wrong offset makes lookingAt fail.
        Matcher h = Pattern.compile("xref\n0 (\\d+)\n").matcher(s).region(xref, s.length());
        assertTrue(h.lookingAt());
        int used = 0;
        // Each entry is 20 bytes: a 10-digit offset, a space, a 5-digit generation, a space, the
        // type letter at 10 + 1 + 5 + 1 = 17, and a two-byte end of line.
        for (int i = 0, e = h.end(); i < Integer.parseInt(h.group(1)); i++, e += 20) {
            // Free entries, such as object 0, have 'f' in that place and are skipped.
            if (s.charAt(e + 17) != 'n') continue;
            int off = Integer.parseInt(s.substring(e, e + 10));
            // Each in-use object i must begin with "i 0 obj" at its listed offset; the assertion
            // message names the object that fails.
            assertTrue("object " + i, s.startsWith(i + " 0 obj", off));
            used++;
        }
        // Requiring more than 20 in-use objects keeps a nearly empty table from passing.
        assertTrue(used > 20);
    }

    /** Dark pixels in the rows of a rendering at 36 dpi between the two heights (in points). */
    private int ink(File pdf, int top, int bottom, String... pw) throws Exception {
        File png = new File(tmp.getRoot(), "page");
        // 36 dpi gives one pixel per two points; only page 1 is rendered, in grayscale.
        String[] cmd = {"pdftoppm", "-r", "36", "-gray", "-png", "-singlefile", "-f", "1", "-l", "1", pdf.getPath(), png.getPath()};
        // With a password the command is rebuilt with -upw. -singlefile still keeps it to the
        // first page and writes the name plus ".png".
        if (pw.length > 0) cmd = new String[] {"pdftoppm", "-upw", pw[0], "-r", "36", "-gray", "-png", "-singlefile", pdf.getPath(), png.getPath()};
        assertTrue(run(cmd).startsWith("0"));
        BufferedImage im = ImageIO.read(new File(png.getPath() + ".png"));
        int n = 0;
        // Rows count from the top, while PDF heights count from the bottom of an 842-point page.
        // For example, top 800 and bottom 760 give rows 21 to 40 by integer division.
        for (int y = (842 - top) / 2; y < (842 - bottom) / 2; y++)
            for (int x = 0; x < im.getWidth(); x++) if ((im.getRGB(x, y) & 0xff) < 128) n++;
        return n;
    }

    /**
     * The unencrypted document: qpdf finds no fault, both text lines read back and are drawn, the
     * JPEG keeps jpeg encoding, the cross-reference offsets hold, and raw strings appear in clear.
     */
    @Test
    public void documentIsValidAndReadsBack() throws Exception {
        File f = write(null);
        String check = run("qpdf", "--check", f.getPath());
        assertTrue(check, check.startsWith("0") && !check.contains("WARNING"));
        String text = run("pdftotext", f.getPath(), "-");
        assertTrue(text, text.contains("Type one caf\u00e9 (1)") && text.contains("TrueType \u0416\u0438\u0437\u043d\u044c"));
        // Text extraction alone would pass even if no glyphs were drawn, so both text bands must
        // also carry dark pixels.
        assertTrue(ink(f, 800, 760) > 50);
        assertTrue(ink(f, 730, 690) > 50);
        String images = run("pdfimages", "-list", f.getPath());
        assertTrue(images, images.contains(" jpeg ") && images.contains(" image "));
        byte[] b = Files.readAllBytes(f.toPath());
        checkXref(b);
        String s = new String(b, StandardCharsets.ISO_8859_1);
        assertTrue(s.contains("/URI (http://example.com/)") && s.contains("/Title (Second)") && s.contains("/Title (Secret title)"));
    }

    /**
     * The user password is "user". qpdf opens the file only with that password and reports
     * revision 3, and the clear strings of the plain test must all be absent.
     */
    @Test
    public void encryptedDocumentNeedsItsPassword() throws Exception {
        File f = write("user");
        String check = run("qpdf", "--password=user", "--check", f.getPath());
        assertTrue(check, check.startsWith("0") && check.contains("R = 3") && !check.contains("WARNING"));
        // Without the password qpdf must fail to check the file.
        assertFalse(run("qpdf", "--check", f.getPath()).startsWith("0"));
        assertTrue(run("pdftotext", "-upw", "user", f.getPath(), "-").contains("TrueType \u0416\u0438\u0437\u043d\u044c"));
        assertTrue(ink(f, 730, 690, "user") > 50);
        String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
        // Strings that classes write as raw literals (the CIDFont's /Registry) are encrypted too.
        assertFalse(s.contains("Secret") || s.contains("example.com") || s.contains("(Adobe)"));
        // Encryption changes the length of strings, so the offsets are checked again.
        checkXref(Files.readAllBytes(f.toPath()));
    }

    /** A document through the configured fonts; its pages follow. */
    private PDFDocument open(File pdf) throws Exception {
        // One error handler and one FontCatalog serve both the image factory and the document,
        // each with its own URLCache. The output stream is handed to PDFDocument.
        ErrorHandler h = new DefaultErrorHandler();
        FontCatalog fonts = new FontCatalog(new URLCache(), h);
        return new PDFDocument(new FileOutputStream(pdf), new ImageFactory(fonts, new URLCache(), h), fonts, h);
    }

    /** The content streams uncompressed, by qpdf. */
    private String qdf(File pdf) throws Exception {
        // The file is made with new File rather than newFile, so each call overwrites q.pdf in the
        // same folder without failing.
        File q = new File(tmp.getRoot(), "q.pdf");
        // --qdf leaves streams uncompressed and --object-streams=disable keeps each object as
        // plain text, so operators and appearance names can be searched.
        assertTrue(run("qpdf", "--qdf", "--object-streams=disable", pdf.getPath(), q.getPath()).startsWith("0"));
        return new String(Files.readAllBytes(q.toPath()), StandardCharsets.ISO_8859_1);
    }

    /**
     * Two radio buttons in group "shape" and one checkbox, each with a drawn on appearance and an
     * empty Off appearance, with resetFont called between fields.
     */
    @Test
    public void drawnOnAppearancesAfterResetFont() throws Exception {
        File f = tmp.newFile("radio.pdf");
        PDFDocument d = open(f);
        d.startDocument();
        d.beginPage(300, 200, "1");
        d.selectFont("Helvetica", 400, "normal", "normal");
        d.setFontSize(10);
        d.setTextPos(20, 170);
        d.processText("Shapes");
        String[] names = {"square", "wide", "tick"};
        for (int i = 0; i < 3; i++) {
            // Field i spans x from 40 + 60i to 56 + 60i and y from 120 to 136, a 16-point square;
            // for i = 1 that is x 100 to 116.
            float[] r = {40 + 60 * i, 120, 56 + 60 * i, 136};
            d.addAcroField(names[i], r, false, false, false, false, i + 1, true, null, null, null, null, null, null, null, null, null, null);
            if (i < 2) d.addAcroFieldRadio("shape"); else d.addAcroFieldCheckbox();
            d.addAcroFieldOption(names[i], i != 1);
            // The on appearance is an 8-point square starting at r[0] + 4 and y 124, so it sits
            // inside the field's rectangle.
            d.rectangle(r[0] + 4, 124, 8, 8);
            d.fill();
            d.endAcroFieldOption();
            d.addAcroFieldOption("Off", false);
            d.endAcroFieldOption();
            d.endAcroField();
            // The next field is built after the font state has been reset, and qpdf below must
            // still accept the file.
            d.resetFont();
        }
        d.endPage();
        d.endDocument();
        String check = run("qpdf", "--check", f.getPath());
        assertTrue(check, check.startsWith("0") && !check.contains("WARNING"));
        String s = qdf(f);
        // Each field's on-state name and Off must appear as names in the uncompressed output.
        for (String n : names) assertTrue(n, s.contains("/" + n + " ") && s.contains("/Off "));
    }

    /** Document-wide crop offset 20, bleed 6 and crop marks; page 2 has a bleed of 24 of its own. */
    private File marks(boolean tagged) throws Exception {
        File f = tmp.newFile(tagged ? "tagged.pdf" : "marks.pdf");
        PDFDocument d = open(f);
        d.setTaggedPDF(tagged);
        d.startDocument();
        // Document-wide boundary entries are set after startDocument and apply to every page
        // unless a page sets its own.
        d.setPageBoundaryEntry("CROP_OFFSET", new float[] {20, 20, 20, 20});
        d.setPageBoundaryEntry("BLEED", new float[] {6, 6, 6, 6});
        d.setPageBoundaryEntry("CROP_MARK_WIDTH", "1");
        for (int p = 1; p <= 3; p++) {
            d.beginPage(400, 300, "" + p);
            // Page 2's bleed is set after its beginPage; the box test shows that page 3 is back at
            // the document-wide values.
            if (p == 2) d.setPageBoundaryEntry("BLEED", new float[] {24, 24, 24, 24});
            if (p == 1) d.save(); // a state left open, closed by endPage with the page's clip
            // The running head is marked as a Pagination artifact; with tagging on, the test below
            // expects a BDC sequence.
            d.startArtifactMarkedContent("Pagination");
            d.selectFont("Helvetica", 400, "normal", "normal");
            d.setFontSize(12);
            d.setTextPos(20, 280);
            d.processText("Running head " + p);
            d.endArtifactMarkedContent();
            d.endPage();
        }
        d.endDocument();
        return f;
    }

    @Test
    public void eachPageHasItsOwnBoxes() throws Exception {
        // pdfinfo -box prints the boxes of pages 1 to 3. The expected CropBoxes show offset 20
        // winning over bleed 6, and page 2's bleed of 24 widening only that page.
        String boxes = run("pdfinfo", "-box", "-f", "1", "-l", "3", marks(false).getPath());
        assertTrue(boxes, boxes.contains("Page    1 CropBox:     -20.00   -20.00   420.00   320.00"));
        assertTrue(boxes, boxes.contains("Page    2 CropBox:     -24.00   -24.00   424.00   324.00"));
        assertTrue(boxes, boxes.contains("Page    3 CropBox:     -20.00   -20.00   420.00   320.00"));
    }

    @Test
    public void marksAreDrawnOutsideThePageClip() throws Exception {
        File f = marks(false);
        String s = qdf(f);
        // Lines that hold only q and lines that hold only Q must be equally many, so the state
        // left open on page 1 was closed. split with limit -1 keeps trailing empty strings, so
        // both counts are one more than the matches.
        assertEquals(s.split("(?m)^q$", -1).length, s.split("(?m)^Q$", -1).length);
        File png = new File(tmp.getRoot(), "marks");
        // At 72 dpi one pixel is one point; only the first 14 columns of the rendering are
        // counted.
        assertTrue(run("pdftoppm", "-r", "72", "-gray", "-png", "-singlefile", f.getPath(), png.getPath()).startsWith("0"));
        BufferedImage im = ImageIO.read(new File(png.getPath() + ".png"));
        int n = 0;
        for (int y = 0; y < im.getHeight(); y++) for (int x = 0; x < 14; x++) if ((im.getRGB(x, y) & 0xff) < 128) n++;
        assertTrue("crop marks in the left band", n > 10);
    }

    @Test
    public void artifactIsAMarkedContentSequence() throws Exception {
        File f = marks(true);
        // The artifact is written as a BDC with its property dictionary; qdf formatting puts each
        // operator on its own line.
        assertTrue(qdf(f).contains("/Artifact <</Type /Pagination>>\nBDC\n"));
        String text = run("pdftotext", f.getPath(), "-");
        // The check wants pdftotext's exit code 0, the last running head, and no EMC leaking into
        // the text.
        assertTrue(text, text.startsWith("0") && text.contains("Running head 3") && !text.contains("EMC"));
    }

    /** Every document script is written, sorted by name. */
    @Test
    public void allJavaScriptNamesAreWritten() throws Exception {
        File f = tmp.newFile("js.pdf");
        PDFDocument d = open(f);
        d.startDocument();
        d.beginPage(300, 200, "1");
        d.endPage();
        // Scripts are added after the last page in the order b, c, a. The name tree must list them
        // as a, b, c, with the parentheses in each script escaped.
        d.addJavaScript("b", "two()");
        d.addJavaScript("c", "three()");
        d.addJavaScript("a", "one()");
        d.endDocument();
        String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(s, s.contains("/Names[(a)<</JS(one\\(\\))/S/JavaScript>>(b)<</JS(two\\(\\))/S/JavaScript>>(c)"));
    }

    /**
     * Images that cannot be drawn leave a valid file: two EPS files (no PDF form) each become the
     * placeholder at their own object, a PDF page whose contents fail to read an empty form.
     */
    @Test
    public void imagesThatFailLeaveAValidFile() throws Exception {
        // The input PDF is built by hand; its page's /Contents is the number 5, and there is no
        // object 5.
        File pdf = tmp.newFile("broken.pdf"), f = tmp.newFile("out.pdf");
        String body = "%PDF-1.4\n1 0 obj\n<</Type/Catalog/Pages 2 0 R>>\nendobj\n2 0 obj\n<</Type/Pages/Kids[3 0 R]/Count 1>>\nendobj\n"
            + "3 0 obj\n<</Type/Page/Parent 2 0 R/MediaBox[0 0 100 100]/Resources<<>>/Contents 5>>\nendobj\n";
        String xref = "xref\n0 4\n0000000000 65535 f \n";
        // Offsets of objects 1 to 3. The +1 skips the newline found before each header, so object
        // 1, after the 9-byte "%PDF-1.4\n" line, is at offset 9.
        for (int i = 1; i <= 3; i++) xref += String.format("%010d 00000 n \n", body.indexOf("\n" + i + " 0 obj") + 1);
        // startxref is body.length(), the offset where the table begins. The trailer's /Size 4
        // covers the free entry and the three objects.
        Files.write(pdf.toPath(), (body + xref + "trailer\n<</Size 4/Root 1 0 R>>\nstartxref\n" + body.length() + "\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1));
        ErrorHandler h = new DefaultErrorHandler();
        FontCatalog fonts = new FontCatalog(new URLCache(), h);
        ImageFactory images = new ImageFactory(fonts, new URLCache(), h);
        // data: URLs keep the order of the image table the same on every machine
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        // A new TYPE_INT_RGB image is all black; brokenimage is set to this 8 by 8 PNG, which is
        // drawn where an image fails.
        images.brokenimage = new URLSpec("data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()));
        PDFDocument d = new PDFDocument(new FileOutputStream(f), images, fonts, h);
        d.startDocument();
        d.beginPage(300, 200, "1");
        for (int i = 0; i < 2; i++)
            d.placeImage(new URLSpec("data:,%25!PS-Adobe-3.0 EPSF-3.0%0A%25%25BoundingBox: 0 0 " + (10 + i) + " 10%0A"), "application/postscript");
        d.placeImage(new URLSpec(pdf.getPath()), "application/pdf");
        d.endPage();
        d.endDocument();
        String check = run("qpdf", "--check", f.getPath());
        assertTrue(check, check.startsWith("0") && !check.contains("WARNING"));
        // Since stderr is merged, "0\n" means pdftoppm exited with 0 and printed no message at
        // all.
        String draw = run("pdftoppm", "-r", "20", f.getPath(), tmp.getRoot() + "/out");
        assertEquals("0\n", draw);
    }

    /** A form's box holds all four corners of the area it is drawn in, under a rotation too. */
    @Test
    public void boundingBoxOfARotatedArea() {
        // A 45-degree rotation maps (x, y) to (c x - c y, c x + c y). The corners go to (0, 0),
        // (10c, 10c), (-10c, 10c) and (0, 20c), so x runs from -10c to 10c and y from 0 to 20c.
        double c = Math.sqrt(.5);
        double[] bbox = PDFImage.calcBBox(0, 0, 10, 10, new double[] {c, c, -c, c, 0, 0});
        assertEquals(-10 * c, bbox[0], 1e-9);
        assertEquals(0, bbox[1], 1e-9);
        assertEquals(10 * c, bbox[2], 1e-9);
        assertEquals(20 * c, bbox[3], 1e-9);
    }

    @Test
    public void pdfFloat() {
        // pdf_float rounds to three places and drops trailing zeros and the point. For example,
        // cos 30 degrees (0.8660...) gives 0.866 and 0.0005 gives 0.001. It writes -0.0001 as 0
        // with no sign and prints 12345678 without an exponent; pdf_float_coarse keeps one place.
        assertEquals("1", PDFOutputStream.pdf_float(1f));
        assertEquals("0.866", PDFOutputStream.pdf_float(Math.cos(Math.PI / 6)));
        assertEquals("1.25", PDFOutputStream.pdf_float(1.25f));
        assertEquals("-10.5", PDFOutputStream.pdf_float(-10.5));
        assertEquals("0", PDFOutputStream.pdf_float(-0.0001f));
        assertEquals("0.001", PDFOutputStream.pdf_float(0.0005));
        assertEquals("12345678", PDFOutputStream.pdf_float(12345678.0));
        assertEquals("12.3", PDFOutputStream.pdf_float_coarse(12.34f));
    }
}
