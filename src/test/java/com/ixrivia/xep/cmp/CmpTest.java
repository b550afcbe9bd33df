/*
 * Tests the FO compiler. compile wraps the body in fo:root with the fo and rx namespaces declared,
 * then feeds it through the Parser's content handler into a new FO; its session's Logger sends
 * warnings, errors and exceptions to log. LayoutTest reuses compile and session to feed its
 * layout. The tests inspect the compiled masters, sequences, items, meta-info, script and outline,
 * and check that misplaced elements stop the parse with a SAXException after an error is logged.
 */
package com.ixrivia.xep.cmp;

import static org.junit.Assert.*;

import com.ixrivia.sax.XMLReaderFactory;
import com.ixrivia.xep.lib.Conf;
import com.ixrivia.xep.lib.Logger;
import com.ixrivia.xep.lib.Session;
import com.ixrivia.xep.pre.Attn;
import com.ixrivia.xep.pre.Parser;

import java.io.StringReader;
import java.util.Properties;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class CmpTest {
    /** Compiles FO text (namespaces fo and rx declared on the root) and logs warnings and errors. */
    public static FO compile(String root, String body, StringBuilder log) throws Exception {
        // The parser works within this session, so log receives everything the parse reports.
        Session session = session(log);
        FO fo = new FO();
        XMLReader r = XMLReaderFactory.createXMLReader();
        r.setContentHandler(new Parser(session).createContentHandler("t.fo", fo));
        // root is spliced in as raw attribute text after the namespace declarations; an empty root
        // leaves only a space before the '>'.
        r.parse(new InputSource(new StringReader("<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format'"
                + " xmlns:rx='http://www.ixrivia.com/XSL/Extensions' " + root + ">" + body + "</fo:root>")));
        return fo;
    }

    public static Session session(StringBuilder log) throws Exception {
        // Empty Properties give a Conf with only its defaults. Events and state calls are dropped,
        // so log holds messages alone.
        return new Session(new Conf(new Properties()), new Logger() {
            public void openDocument() {}
            public void closeDocument() {}
            public void event(String name, String value) {}
            public void openState(String state) {}
            public void closeState(String state) {}
            public void warning(String s) { log.append("warning: ").append(s).append('\n'); }
            public void error(String s) { log.append("error: ").append(s).append('\n'); }
            public void exception(String s, Exception e) { log.append("exception: ").append(s).append('\n'); }
        });
    }

    /**
     * Master a has a region-body and a region-before, and master b has a region-body only.
     * Sequence master ab uses b once, then alternatives: a for a first page, otherwise b. The
     * tests depend on this shape, and one test renames b's single reference.
     */
    public static final String LMS = "<fo:layout-master-set>"
            + "<fo:simple-page-master master-name='a' page-width='200pt' page-height='100pt' margin='10pt'>"
            + "<fo:region-body margin-top='20pt'/><fo:region-before extent='15pt'/></fo:simple-page-master>"
            + "<fo:simple-page-master master-name='b' page-width='200pt' page-height='100pt'><fo:region-body/>"
            + "</fo:simple-page-master><fo:page-sequence-master master-name='ab'>"
            + "<fo:single-page-master-reference master-reference='b'/><fo:repeatable-page-master-alternatives>"
            + "<fo:conditional-page-master-reference master-reference='a' page-position='first'/>"
            + "<fo:conditional-page-master-reference master-reference='b'/>"
            + "</fo:repeatable-page-master-alternatives></fo:page-sequence-master></fo:layout-master-set>";

    @Test
    public void compilesTheTree() throws Exception {
        StringBuilder log = new StringBuilder();
        FO fo = compile("id='top'", LMS + "<fo:declarations/><rx:meta-info><rx:meta-field name='title' value='T'/>"
                + "<rx:meta-field name='author' value='A'/></rx:meta-info>"
                + "<rx:javascript name='j'>app.alert(1);</rx:javascript><rx:outline>"
                + "<rx:bookmark internal-destination='p1'><rx:bookmark-label>One <fo:bidi-override>x</fo:bidi-override></rx:bookmark-label>"
                + "<rx:bookmark external-destination='url(http://e.org/)' starting-state='hide'>"
                + "<rx:bookmark-label>Two</rx:bookmark-label></rx:bookmark></rx:bookmark></rx:outline>"
                + "<fo:page-sequence master-reference='ab' force-page-count='auto'>"
                + "<fo:static-content flow-name='xsl-region-before'><fo:block>H</fo:block></fo:static-content>"
                + "<fo:flow flow-name='xsl-region-body'><fo:block id='p1'>a<fo:inline>b</fo:inline></fo:block></fo:flow>"
                + "</fo:page-sequence><fo:page-sequence master-reference='a' initial-page-number='5'>"
                + "<fo:flow flow-name='xsl-region-body'><fo:block/></fo:flow></fo:page-sequence>", log);
        assertEquals("", log.toString());
        Master ab = (Master) fo.masters.get("ab"), a = (Master) fo.masters.get("a");
        // ab's refs are the single reference and the alternatives, and the last of these holds the
        // two conditional references.
        assertEquals(2, ab.refs.length());
        assertEquals(2, ((Master.Ref) ab.refs.last()).alts.length());
        // Master a declares two regions: slots 0 and 1 are filled, and slot 2 stays null.
        assertNotNull(a.regions[0]);
        assertNotNull(a.regions[1]);
        assertNull(a.regions[2]);
        assertEquals(2, fo.sequences.length());
        Sequence s1 = (Sequence) fo.sequences.car(), s2 = (Sequence) fo.sequences.last();
        // The next sequence starts at page 5, which is odd, so force-page-count auto on the first
        // sequence resolves to end-on-even.
        assertEquals("end-on-even", s1.get(Attn.$force_page_count).word());
        Item.Block block = (Item.Block) ((Item.Block) s1.flow.kids.car()).kids.car(); // in the anonymous block
        assertEquals(20, block.elem);
        assertEquals("p1", block.atl.get(Attn.$id).word());
        assertEquals("a", ((Item.Text) block.kids.car()).text);
        // The last kid of the block is the fo:inline, compiled as an Item.Block.
        assertEquals(27, ((Item.Block) block.kids.last()).elem);
        assertNotNull(s1.statics.get("xsl-region-before"));
        // The root's id 'top' ends up among the lids of the second, last sequence.
        assertEquals("top", ((com.ixrivia.xep.pre.Attr) s2.lids.car()).word());
        assertEquals("T", fo.metainfo.get("title"));
        // Meta-info keys keep the order of the meta-field elements.
        assertEquals("[title, author]", java.util.Collections.list(fo.metainfo.keys.elements()).toString());
        assertEquals("app.alert(1);", fo.javascript.script);
        Item.Bookmark b1 = (Item.Bookmark) fo.outline.car(), b2 = (Item.Bookmark) fo.outline.last();
        // The label joins the text inside fo:bidi-override into "One x".
        assertEquals("One x", b1.label);
        assertEquals("p1", b1.internal);
        // The outline lists nested bookmarks in document order, with the nested one last; its
        // parent is the first bookmark.
        assertSame(b1, b2.parent);
        assertEquals("http://e.org/", b2.external);
        assertTrue(b2.collapse);
        assertEquals(2, b2.num);
    }

    @Test
    public void forcePageCountAutoFollowsTheNextSequence() throws Exception {
        // Every sequence has force-page-count auto, and %s sets its initial-page-number, which
        // decides what auto resolves to in the sequence before it.
        String seq = "<fo:page-sequence master-reference='b' force-page-count='auto' initial-page-number='%s'>"
                + "<fo:flow flow-name='xsl-region-body'/></fo:page-sequence>";
        FO fo = compile("", LMS + String.format(seq, "auto") + String.format(seq, "auto-even")
                + String.format(seq, "auto-odd") + String.format(seq, "4") + String.format(seq, "auto"), new StringBuilder());
        StringBuilder got = new StringBuilder();
        for (java.util.Enumeration e = fo.sequences.elements(); e.hasMoreElements(); )
            got.append(((Sequence) e.nextElement()).get(Attn.$force_page_count).word()).append(' ');
        // Traced: the next sequence is auto-even, so the first ends on odd; auto-odd makes the
        // second end on even; 4 makes the third end on odd. The fourth is followed by auto and the
        // fifth is last, so both get no-force.
        assertEquals("end-on-odd end-on-even end-on-odd no-force no-force ", got.toString());
    }

    @Test
    public void misplacedElementsAreReported() throws Exception {
        // Four invalid documents: a block directly in page-sequence, an unknown master name, ab's
        // single reference renamed to zz, and a region-body in layout-master-set. Each lines up
        // with msg at the same index.
        String[] bad = {LMS + "<fo:page-sequence master-reference='a'><fo:block/></fo:page-sequence>",
                LMS + "<fo:page-sequence master-reference='zz'/>",
                LMS.replace("'b'/><fo:repeatable", "'zz'/><fo:repeatable") + "<fo:page-sequence master-reference='ab'/>",
                "<fo:layout-master-set><fo:region-body/></fo:layout-master-set>"};
        String[] msg = {"fo:block is not allowed in fo:page-sequence", "no master named 'zz'", "fo:page-sequence-master ab: no simple-page-master named 'zz'",
                "fo:region-body is not allowed in fo:layout-master-set"};
        for (int i = 0; i < bad.length; i++) {
            StringBuilder log = new StringBuilder();
            try {
                compile("", bad[i], log);
                fail(bad[i]);
            } catch (SAXException e) {
                // Each must throw SAXException after logging an error; contains lets the text
                // around the expected message vary.
                assertTrue(log.toString(), log.toString().startsWith("error: ") && log.toString().contains(msg[i]));
            }
        }
    }
}
