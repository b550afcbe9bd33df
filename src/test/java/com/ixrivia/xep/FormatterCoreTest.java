/*
 * Runs the whole formatter on small FO documents built as strings, then checks the log it writes
 * and the output it produces. render turns name/value option pairs into the formatter's Properties
 * and parses the FO text under the system id t.fo. An anonymous Logger writes both events and
 * messages into one StringBuilder, so each test compares a single ordered log. format decodes the
 * XEPOUT bytes as UTF-8, texts cuts XEPOUT down to its text values, and doc wraps a flow in a
 * 200pt by 100pt page sequence. The tagged-PDF test loads the PDF with PDFBox and walks its
 * structure tree through tree.
 */
package com.ixrivia.xep;

import static org.junit.Assert.*;

import com.ixrivia.sax.XMLReaderFactory;
import com.ixrivia.xep.lib.FormatterException;
import com.ixrivia.xep.lib.Logger;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.io.StringReader;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.COSObjectable;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDMarkedContentReference;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDObjectReference;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureElement;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureNode;
import org.apache.pdfbox.pdmodel.documentinterchange.markedcontent.PDMarkedContent;
import org.apache.pdfbox.text.PDFMarkedContentExtractor;
import org.apache.pdfbox.text.TextPosition;
import org.junit.Test;
import org.xml.sax.InputSource;

/** The optional stages of FormatterCore: validation, XSL 1.1 input and footnote reordering; tagged PDF. */
public class FormatterCoreTest {
    /** Formats fo to XEPOUT with the options (name, value, ...); events and messages go to log. */
    static String format(String fo, StringBuilder log, String... opts) throws Exception {
        // Calls render with the format name "xep" and decodes the bytes as UTF-8, which is what
        // texts and the string assertions expect.
        return render(fo, "xep", log, opts).toString("UTF-8");
    }

    /** Formats fo to the output format with the options (name, value, ...); events and messages go to log. */
    static ByteArrayOutputStream render(String fo, String format, StringBuilder log, String... opts) throws Exception {
        Properties p = new Properties();
        // Options are read in pairs: opts[i] is a name and opts[i + 1] is its value, so opts must
        // hold an even number of strings.
        for (int i = 0; i < opts.length; i += 2) p.setProperty(opts[i], opts[i + 1]);
        FormatterImpl f = new FormatterImpl(p);
        // Only event, warning, error and exception write to log, one line each: an event as [name
        // value], a message prefixed W, E or X. Document and state calls write nothing, which is
        // why the expected logs hold no state lines; exception records the message but not the
        // Exception.
        Logger logger = new Logger() {
            public void openDocument() {}
            public void closeDocument() {}
            public void event(String name, String value) { log.append('[').append(name).append(' ').append(value).append("]\n"); }
            public void openState(String s) {}
            public void closeState(String s) {}
            public void warning(String m) { log.append("W ").append(m).append('\n'); }
            public void error(String m) { log.append("E ").append(m).append('\n'); }
            public void exception(String m, Exception e) { log.append("X ").append(m).append('\n'); }
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputSource in = new InputSource(new StringReader(fo));
        // This system id is the first event in every expected log, and it is quoted in the message
        // of the validation failure.
        in.setSystemId("t.fo");
        // The same logger goes to both the generator and render, so generator events such as
        // output-format land in the same log as validation messages, in call order.
        f.render(in, XMLReaderFactory.createXMLReader(), f.createGenerator(out, format, null, logger), logger);
        return out;
    }

    /**
     * masters is spliced into the layout-master-set after master m, and flow goes into a 10pt flow
     * with 12pt lines on master m.
     */
    static String doc(String masters, String flow) {
        return "<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format'><fo:layout-master-set><fo:simple-page-master"
                + " master-name='m' page-width='200pt' page-height='100pt'><fo:region-body/></fo:simple-page-master>" + masters
                + "</fo:layout-master-set><fo:page-sequence master-reference='m'><fo:flow flow-name='xsl-region-body'"
                + " font-size='10pt' line-height='12pt'>" + flow + "</fo:flow></fo:page-sequence></fo:root>";
    }

    /** The text runs of the XEPOUT, each followed by a bar. */
    static String texts(String xep) {
        StringBuilder b = new StringBuilder();
        // Captures the value attribute of each xep:text element in document order; for example,
        // runs "Hello " and "1" give "Hello |1|".
        for (Matcher m = Pattern.compile("<xep:text [^>]*value=\"([^\"]*)\"").matcher(xep); m.find(); ) b.append(m.group(1)).append('|');
        return b.toString();
    }

    @Test
    public void validDocumentIsOkAndFormatted() throws Exception {
        StringBuilder log = new StringBuilder();
        String xep = format(doc("", "<fo:block id='a' text-align='center'>Hello <fo:page-number-citation ref-id='a'/></fo:block>"),
                log, "VALIDATE", "true", "STRICTNESS", "3");
        // Equality is exact, so any warning or extra event would fail the test: system id, then
        // validation OK, then output format.
        assertEquals("[system-id t.fo]\n[validation OK]\n[output-format xep]\n", log.toString());
        // The citation points to its own block's id, so it resolves to page 1.
        assertEquals("Hello |1|", texts(xep));
    }

    @Test
    public void invalidDocumentReportsItsFaults() throws Exception {
        // Each kind of fault appears once: a page-sequence-master that names a missing master, an
        // unknown fo:blok, an enumeration value that is not allowed, a length with no unit, a
        // table-row inside a block, a citation to an absent id, a table with no body, and a
        // footnote inside a block-container.
        String fo = doc("<fo:page-sequence-master master-name='p'><fo:single-page-master-reference master-reference='n'/>"
                + "</fo:page-sequence-master>", "<fo:blok/><fo:block text-align='middle' space-before='6'>a<fo:table-row/>"
                + "</fo:block><fo:block>see <fo:page-number-citation ref-id='x'/></fo:block><fo:table><fo:table-column/></fo:table>"
                + "<fo:block-container><fo:block>b<fo:footnote><fo:inline>1</fo:inline><fo:footnote-body><fo:block>c</fo:block>"
                + "</fo:footnote-body></fo:footnote></fo:block></fo:block-container>");
        StringBuilder log = new StringBuilder();
        String xep = format(fo, log, "VALIDATE", "true", "STRICTNESS", "2");
        String flow = "E /fo:root/fo:page-sequence/fo:flow/";
        // Messages come in document order, and the positional steps [1] and [2] tell the sibling
        // blocks apart. startsWith leaves anything logged after the total unchecked, and at
        // STRICTNESS 2 the footnote placement counts as a warning.
        assertTrue(log.toString(), log.toString().startsWith("[system-id t.fo]\n"
                + "E /fo:root/fo:layout-master-set/fo:page-sequence-master/fo:single-page-master-reference: master-reference=\"n\" names no simple-page-master\n"
                + flow + "fo:blok: fo:blok is not an XSL-FO or extension element\n"
                + flow + "fo:block[1]: text-align=\"middle\" is not one of: relative start center end justify inside outside left right\n"
                + flow + "fo:block[1]: space-before=\"6\" has no unit\n"
                + flow + "fo:block[1]/fo:table-row: fo:table-row is not allowed in fo:block\n"
                + flow + "fo:block[2]/fo:page-number-citation: ref-id=\"x\" names no id\n"
                + flow + "fo:table: missing table-body\n"
                + "W /fo:root/fo:page-sequence/fo:flow/fo:block-container/fo:block/fo:footnote: the layout cannot place a footnote here\n"
                + "[validation total: 7 errors, 1 warning]\n"));
        // Without DISCARD_IF_NOT_VALID, formatting still runs after validation errors, so the
        // faulty blocks' text still appears.
        assertTrue(xep, texts(xep).startsWith("a|see |"));

        log.setLength(0);
        try {
            // With DISCARD_IF_NOT_VALID, render throws FormatterException instead of formatting.
            // STRICTNESS is not set here, and the expected total names no warning, unlike the
            // STRICTNESS 2 run above.
            format(fo, log, "VALIDATE", "true", "DISCARD_IF_NOT_VALID", "true");
            // Reached only if render returns normally.
            fail();
        } catch (FormatterException e) {
            assertEquals("Invalid XSL FO source 't.fo': 7 errors found during validation", e.getMessage());
        }
        assertTrue(log.toString(), log.toString().endsWith("[validation total: 7 errors]\n"));
    }

    @Test
    public void xsl11BookmarkTreeAndWrapperBecomeXsl10() throws Exception {
        // Three replacements turn the plain document into XSL 1.1 input: a bookmark-tree and an
        // opening page-sequence-wrapper with id w go before the page-sequence, a folio-prefix goes
        // before the flow, and the wrapper closes before the end of the root.
        String fo = doc("", "<fo:block id='c'>Text <fo:page-number-citation ref-id='w'/></fo:block>").replace("<fo:page-sequence ",
                "<fo:bookmark-tree><fo:bookmark"
                + " internal-destination='c'><fo:bookmark-title>Chapter</fo:bookmark-title><fo:bookmark external-destination="
                + "'url(http://a.org/)' starting-state='hide'><fo:bookmark-title>Site</fo:bookmark-title></fo:bookmark></fo:bookmark>"
                + "</fo:bookmark-tree><fo:page-sequence-wrapper id='w'><fo:page-sequence ").replace("<fo:flow",
                "<fo:folio-prefix>A-</fo:folio-prefix><fo:flow").replace("</fo:root>", "</fo:page-sequence-wrapper></fo:root>");
        StringBuilder log = new StringBuilder();
        // The folio-prefix warning comes before [validation OK], and the converted input validates
        // with no faults.
        String xep = format(fo, log, "SUPPORT_XSL11", "true", "VALIDATE", "true");
        assertEquals("[system-id t.fo]\nW fo:folio-prefix (XSL 1.1) has no XSL 1.0 form and is dropped\n[validation OK]\n"
                + "[output-format xep]\n", log.toString());
        // Bookmarks are numbered from 1 in document order, and a top-level bookmark has parent-id
        // 0.
        assertTrue(xep, xep.contains("<xep:internal-bookmark id=\"1\" parent-id=\"0\" label=\"Chapter\" destination=\"1\""));
        // The nested bookmark gets parent-id 1, its url(...) value is unwrapped, and
        // starting-state hide becomes collapse true.
        assertTrue(xep, xep.contains("<xep:external-bookmark id=\"2\" parent-id=\"1\" label=\"Site\" destination=\"http://a.org/\""
                + " collapse=\"true\"/>"));
        assertEquals("Text |1|", texts(xep)); // the wrapper's id is its first page-sequence's
    }

    @Test
    public void footnoteInTableHeaderMovesBeforeTheTable() throws Exception {
        String rows = "";
        // Twelve one-line rows, R0 to R11, so the table runs past one page.
        for (int i = 0; i < 12; i++) rows += "<fo:table-row><fo:table-cell><fo:block>R" + i + "</fo:block></fo:table-cell></fo:table-row>";
        String fo = doc("", "<fo:table><fo:table-header><fo:table-cell><fo:block>Head<fo:footnote><fo:inline>*</fo:inline>"
                + "<fo:footnote-body><fo:block>Note</fo:block></fo:footnote-body></fo:footnote></fo:block></fo:table-cell>"
                + "</fo:table-header><fo:table-body>" + rows + "</fo:table-body></fo:table>");
        StringBuilder log = new StringBuilder();
        // Eight lines a page, the header repeated on page 2: the layout puts its note under each page, the
        // stage moves it before the table, so it is drawn once, under page 1.
        String once = "Head|*|R0|R1|R2|R3|R4|R5|Note|Head|*|R6|R7|R8|R9|R10|R11|";
        // Without reordering, the note is drawn again under page 2, so a second "Note|" follows
        // the last row.
        assertEquals(once + "Note|", texts(format(fo, log)));
        // With FOOTNOTE_REORDERING, only the note under page 1 remains.
        assertEquals(once, texts(format(fo, log, "FOOTNOTE_REORDERING", "true")));
    }

    /**
     * Tagged PDF: a structure tree that follows the FO tree, each element's text in marked content whose MCID the
     * page's parent-tree entry maps back to it, a link's annotation an object of its Link; none of it untagged.
     */
    @Test
    public void taggedPdfFollowsTheFoTree() throws Exception {
        // Covers each structure kind the expected tree names: a link to the table, a block that
        // space-before pushes across a page break, a list item, and a table with a header row and
        // an image in a body cell.
        String fo = doc("", "<fo:block>See <fo:basic-link internal-destination='t'>the table</fo:basic-link>.</fo:block>"
                + "<fo:block space-before='60pt'>" + "split over pages ".repeat(10) + "</fo:block>"
                + "<fo:list-block><fo:list-item><fo:list-item-label end-indent='label-end()'><fo:block>1.</fo:block>"
                + "</fo:list-item-label><fo:list-item-body start-indent='body-start()'><fo:block>Item</fo:block></fo:list-item-body>"
                + "</fo:list-item></fo:list-block><fo:table id='t'><fo:table-header><fo:table-row><fo:table-cell><fo:block>Name</fo:block>"
                + "</fo:table-cell></fo:table-row></fo:table-header><fo:table-body><fo:table-row><fo:table-cell><fo:block>Logo"
                + " <fo:external-graphic src='examples/images/logo.png' content-height='8pt'/></fo:block></fo:table-cell>"
                + "</fo:table-row></fo:table-body></fo:table>");
        StringBuilder log = new StringBuilder();
        // In the expected tree, each element appears under its standard type and each piece of
        // marked content as page:first word. P( 1:split 2:over) shows that a block split across
        // pages gets one marked content on each page.
        try (PDDocument d = Loader.loadPDF(render(fo, "pdf", log, "com.ixrivia.xep.H4PDF.tagged-pdf", "true").toByteArray())) {
            assertEquals(" Document( Part( Sect( P( 1:See Link( 1:the OBJR) 1:.) P( 1:split 2:over) L( LI( Lbl( P( 2:1.))"
                    + " LBody( P( 2:Item)))) Table( THead( TR( TH( P( 2:Name)))) TBody( TR( TD( P( 2:Logo Figure( 2:)))))))))",
                    tree(d, d.getDocumentCatalog().getStructureTreeRoot()));
            // each element under its own name, which the RoleMap maps to the standard type
            PDStructureElement root = (PDStructureElement) d.getDocumentCatalog().getStructureTreeRoot().getKids().get(0);
            // The element's own type is Root, while tree, which reads standard types through the
            // RoleMap, reports it as Document.
            assertEquals("Root", root.getStructureType());
        }
        // Without the tagged-pdf option there is no structure tree, and page 1's content holds no
        // BDC operator. ISO_8859_1 maps each byte to one char, so the ASCII search works on any
        // content bytes.
        try (PDDocument d = Loader.loadPDF(render(fo, "pdf", log).toByteArray())) {
            assertNull(d.getDocumentCatalog().getStructureTreeRoot());
            assertFalse(new String(d.getPage(0).getContents().readAllBytes(), StandardCharsets.ISO_8859_1).contains("BDC"));
        }
    }

    /** The structure below n: type(kids), a marked content as page:its first word, an annotation as OBJR. */
    private static String tree(PDDocument d, PDStructureNode n) throws Exception {
        StringBuilder b = new StringBuilder();
        // Any kid that is neither a structure element nor an object reference is cast to
        // PDMarkedContentReference.
        for (Object k : n.getKids()) {
            if (k instanceof PDStructureElement) {
                // Recursion nests each child as " Type(...)", using the standard type that the
                // RoleMap resolves.
                b.append(' ').append(((PDStructureElement) k).getStandardStructureType()).append('(').append(tree(d, (PDStructureElement) k)).append(')');
            } else if (k instanceof PDObjectReference) {
                b.append(" OBJR");
            } else {
                PDMarkedContentReference r = (PDMarkedContentReference) k;
                // The page's StructParents key selects an array in the parent tree, indexed by
                // MCID. The entry at this MCID must be the very node n that holds the reference,
                // which checks the link back from content to structure.
                COSArray parents = (COSArray) ((COSObjectable) d.getDocumentCatalog().getStructureTreeRoot().getParentTree()
                        .getValue(r.getPage().getStructParents())).getCOSObject();
                assertSame(n.getCOSObject(), parents.getObject(r.getMCID()));
                // Parses the page again for each reference and joins the Unicode of the
                // TextPositions in the marked content with the same MCID. Non-text contents are
                // skipped, so a Figure yields the empty "2:".
                PDFMarkedContentExtractor x = new PDFMarkedContentExtractor();
                x.processPage(r.getPage());
                String text = "";
                for (PDMarkedContent m : x.getMarkedContents())
                    if (m.getMCID() == r.getMCID()) for (Object t : m.getContents()) if (t instanceof TextPosition) text += ((TextPosition) t).getUnicode();
                // Page numbers count from 1 through indexOf, and only the first space-separated
                // word is kept, for example "split" from "split over pages ...".
                b.append(' ').append(d.getPages().indexOf(r.getPage()) + 1).append(':').append(text.split(" ")[0]);
            }
        }
        return b.toString();
    }
}
