/*
 * Checks URLSpec resolution and the reading of data: URLs, Base64OutputStream padding, and List's
 * car/cdr walk. read() opens a URLSpec and decodes its bytes as UTF-8.
 */
package com.ixrivia.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class UtilTest {

    private static String read(URLSpec u) throws Exception {
        try (InputStream in = u.openStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    @Test
    public void urlSpecResolvesRelativeReferences() throws Exception {
        URLSpec base = new URLSpec("file:/tmp/a/b.xml");
        // The base's folder is /tmp/a/, so ../c/d.png lands in /tmp/c; an absolute URL ignores the
        // base.
        assertEquals("file:/tmp/c/d.png", new URLSpec(base, "../c/d.png").toString());
        assertEquals("http://x.org/e.svg", new URLSpec(base, "http://x.org/e.svg").toString());
        // With a null base, the reference resolves against the current directory as a file: URI.
        assertEquals(new File("f.png").getAbsoluteFile().toURI().toString(), new URLSpec(null, "f.png").toString());
        // a data: URL has no location of its own: references in it resolve against its base
        URLSpec inline = new URLSpec(base, "data:,x");
        assertEquals(1, inline.scheme);
        assertSame(base, inline.getBase());
        assertEquals(new URLSpec(base, "g.png"), new URLSpec(inline, "g.png"));
    }

    @Test
    public void urlSpecReadsDataURLs() throws Exception {
        assertEquals("<a b=\"1 2\"/>", read(new URLSpec("data:image/svg+xml,%3Ca%20b=%221%202%22/%3E")));
        // The newline and the space inside the base64 data are skipped.
        assertEquals("hello, world", read(new URLSpec("data:text/plain;base64,aGVsbG8s\n IHdvcmxk")));
    }

    /** The printer-mark path of PDFDocument: prefix into the writer, encode, close, read back. */
    @Test
    public void base64OutputStreamPadsOnClose() throws Exception {
        // Four bytes leave one byte after a full group, padded with two =; five bytes leave two
        // and get one =.
        String[][] cases = {{"abcd", "YWJjZA=="}, {"abcde", "YWJjZGU="}};
        for (String[] c : cases) {
            StringWriter w = new StringWriter();
            Base64OutputStream out = new Base64OutputStream(w);
            w.write("data:text/plain;base64,");
            out.write(c[0].getBytes(StandardCharsets.US_ASCII));
            // The padding reaches the writer only on close.
            out.close();
            assertEquals("data:text/plain;base64," + c[1], w.toString());
            assertEquals(c[0], read(new URLSpec(w.toString())));
        }
    }

    /** The walk of RootHandler.resolveForcePageCount: car/cdr until the rest is empty. */
    @Test
    public void listCarCdrWalk() {
        List l = new List();
        l.snoc("a");
        l.snoc("b");
        StringBuilder s = new StringBuilder();
        // The loop stops when the rest is empty, so it needs cdr to return an empty List rather
        // than null, as the last asserts show.
        for (Object a = l.car(), b = l.cdr(); ; a = ((List) b).car(), b = ((List) b).cdr()) {
            s.append(a);
            if (((List) b).isEmpty()) break;
        }
        assertEquals("ab", s.toString());
        assertEquals("b", l.last());
        List one = new List().append("x");
        assertNotNull(one.cdr());
        assertTrue(one.cdr().isEmpty());
    }
}
