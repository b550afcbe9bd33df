package com.ixrivia.pdflib.parser;

import com.ixrivia.util.SeekableByteArrayInputStream;

import java.io.ByteArrayOutputStream;

import junit.framework.TestCase;
import junit.framework.TestSuite;

/** Runs the JUnit 3 test nested in PDFInstance (main sources, so Surefire does not find it), and the cases below */
public class PDFInstanceTest extends TestCase {

	public static junit.framework.Test suite() {
		TestSuite suite = new TestSuite(PDFInstance.Test.class);
		suite.addTestSuite(PDFInstanceTest.class);
		return suite;
	}

	/** A parsed PDF file of the given objects, numbered from 1 (the catalog) */
	static PDFInstance parse(String... objs) throws Exception {
		StringBuilder sb = new StringBuilder("%PDF-1.4\n"), xref = new StringBuilder();
		for (int i = 0; i < objs.length; i++) {
			xref.append(String.format("%010d 00000 n \n", sb.length()));
			sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
		}
		String end = "xref\n0 " + (objs.length + 1) + "\n0000000000 65535 f \n" + xref + "trailer\n<< /Size "
			+ (objs.length + 1) + " /Root 1 0 R >>\nstartxref\n" + sb.length() + "\n%%EOF\n";
		PDFInstance img = new PDFInstance();
		img.parse(new SeekableByteArrayInputStream(sb.append(end).toString().getBytes("ISO-8859-1")));
		return img;
	}

	/** /Rotate is inherited from the page tree, a page's own wins, and a page without any is at 0 */
	public void testRotationPerPage() throws Exception {
		PDFInstance img = parse("<< /Type /Catalog /Pages 2 0 R >>",
			"<< /Type /Pages /Kids [4 0 R 3 0 R 5 0 R] /Count 4 >>",
			"<< /Type /Page /Parent 2 0 R /Rotate 90 /MediaBox [0 0 200 100] >>",
			"<< /Type /Pages /Parent 2 0 R /Kids [6 0 R 7 0 R] /Count 2 /Rotate 270 /MediaBox [0 0 300 100] >>",
			"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] >>",
			"<< /Type /Page /Parent 4 0 R /MediaBox [0 0 200 100] >>",
			"<< /Type /Page /Parent 4 0 R /Rotate 180 >>");
		assertEquals(100, img.width, 0);
		assertEquals(200, img.height, 0);
		PDFInstance copy = (PDFInstance) img.clone();
		assertEquals(100, copy.width, 0);
		assertEquals(200, copy.height, 0);
		String angles = "";
		for (int i = 0; i < 4; i++) {
			img.getMediaBox(i);
			angles += img.angle + " ";
		}
		assertEquals("270 180 90 0 ", angles);
	}

	/** Page 0 holds LZW content (ClearCode, "q", EOI), page 1 plain content */
	public void testPlainPageAfterLZWPage() throws Exception {
		PDFInstance img = parse("<< /Type /Catalog /Pages 2 0 R >>",
			"<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 200 100] >>",
			"<< /Type /Page /Parent 2 0 R /Contents 5 0 R >>",
			"<< /Type /Page /Parent 2 0 R /Contents 6 0 R >>",
			"<< /Length 4 /Filter /LZWDecode >>\nstream\n\u0080\u001C\u0060\u0020\nendstream",
			"<< /Length 11 >>\nstream\n0 0 m 1 1 l\nendstream");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		img.getContent(0, out);
		assertEquals("\u0080\u001C\u0060\u0020", out.toString("ISO-8859-1"));
		out.reset();
		img.getContent(1, out);
		assertEquals("0 0 m 1 1 l", out.toString("ISO-8859-1"));
	}
}
