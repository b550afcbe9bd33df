/*
 * Reads cross-reference data from test resources and from files built by the test. XRefTable is
 * used alone for object streams and encryption, and PDFInstance for the page data behind them.
 * update() appends an incremental section to a resource file and links it to the old table through
 * /Prev.
 */
package com.ixrivia.pdflib.parser;

import static org.junit.Assert.*;

import com.ixrivia.graphics.ImageFormatException;
import com.ixrivia.util.List;
import com.ixrivia.util.SeekableByteArrayInputStream;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

public class XRefTableTest {

	/**
	 * Resources are loaded from the class path under this package's folder; if one is missing, in
	 * is null.
	 */
	static byte[] resource(String name) throws Exception {
		try (InputStream in = XRefTableTest.class.getClassLoader().getResourceAsStream("com/ixrivia/pdflib/parser/" + name)) {
			return in.readAllBytes();
		}
	}

	/** qpdf's output: the catalog and page tree in an object stream, a cross-reference stream with a PNG predictor */
	@Test
	public void objectStreams() throws Exception {
		byte[] pdf = resource("objstm.pdf");
		XRefTable xref = new XRefTable(new SeekableByteArrayInputStream(pdf));
		assertEquals(2, xref.getRoot());
		List l = (List) xref.compressed_objects.get(5);
		assertEquals(1, l.car());
		assertEquals(3, l.last());
		// Object 6 has a direct offset, while getOffset refuses 5 with an ImageFormatException.
		assertEquals(266, xref.getOffset(6));
		try {
			xref.getOffset(5);
			fail();
		} catch (ImageFormatException e) {
		}

		// the page (inherited MediaBox) and its Flate content come through PDFInstance
		PDFInstance img = new PDFInstance();
		img.parse(new SeekableByteArrayInputStream(pdf));
		assertEquals(300, img.width, 0);
		assertEquals(400, img.height, 0);
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		img.getContent(content);
		assertEquals("0 0 1 rg 10 10 80 30 re f", content.toString("ISO-8859-1").trim());
	}

	/** mediaBoxSimple.pdf with an update appended: a new page object 3, and extra trailer entries */
	static byte[] update(String trailer) throws Exception {
		String base = new String(resource("TEST_DATA/mediaBoxSimple.pdf"), "ISO-8859-1");
		// The old table's offset begins 10 chars past the last startxref (the keyword and its
		// newline) and is reused as /Prev.
		String prev = base.substring(base.lastIndexOf("startxref") + 10).trim().split("\\s")[0];
		String obj = "3 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 50 60] /Contents 4 0 R >>\nendobj\n";
		// ISO-8859-1 keeps one char per byte, so string lengths are offsets: object 3 starts at
		// the end of base, and the new table starts right after it.
		int at = base.length(), xref = at + obj.length();
		return (base + obj + "xref\n0 1\n0000000000 65535 f \n3 1\n" + String.format("%010d 00000 n \n", at)
			+ "trailer\n<< /Size 5 /Root 1 0 R /Prev " + prev + trailer + " >>\nstartxref\n" + xref + "\n%%EOF\n").getBytes("ISO-8859-1");
	}

	@Test
	public void prevChainNewestWins() throws Exception {
		PDFInstance img = new PDFInstance();
		img.parse(new SeekableByteArrayInputStream(update("")));
		// The newer section's object 3 wins, so the page box is 50 by 60.
		assertEquals("[0.0 0.0 50.0 60.0]", img.getMediaBox().toString());
		assertEquals(1, img.xRefTable.getRoot());
	}

	/** A classic section whose entries are all in the cross-reference stream named by /XRefStm */
	@Test
	public void hybridXRefStm() throws Exception {
		String base = new String(resource("objstm.pdf"), "ISO-8859-1");
		// A classic section with only the free entry. /XRefStm points at object 7's offset in
		// base, and startxref points at the start of the tail.
		String tail = "xref\n0 1\n0000000000 65535 f \ntrailer\n<< /Size 8 /Root 2 0 R /XRefStm " + base.indexOf("7 0 obj")
			+ " >>\nstartxref\n" + base.length() + "\n%%EOF\n";
		PDFInstance img = new PDFInstance();
		img.parse(new SeekableByteArrayInputStream((base + tail).getBytes("ISO-8859-1")));
		assertEquals(400, img.height, 0);
	}

	@Test(expected = ImageFormatException.class)
	public void encryptedRefused() throws Exception {
		// A trailer with an /Encrypt entry makes the constructor throw.
		new XRefTable(new SeekableByteArrayInputStream(update(" /Encrypt 9 0 R")));
	}
}
