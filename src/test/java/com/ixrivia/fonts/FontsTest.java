/*
 * Checks the font layer through one FontCatalog that setUp builds once and most tests share. The
 * tests cover metric lookup and family, weight and style matching, code assignment in an Encoding,
 * and Type 1 subsetting. They also check how TextHandler splits text into runs, one run per
 * encoding. The Runs subclass takes the place of the output side and writes each flushed run as
 * text, so a whole encode pass can be compared as a single string. The unembedded test builds its
 * own catalog because it changes a font record.
 */
package com.ixrivia.fonts;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixrivia.util.DefaultErrorHandler;
import com.ixrivia.util.URLCache;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

public class FontsTest {

	static FontCatalog catalog;

	@BeforeClass
	public static void setUp() throws Exception {
		catalog = new FontCatalog(new URLCache(), new DefaultErrorHandler());
	}

	private static Metric metric(String family, int weight, String style) {
		return catalog.getFontRecord(family, weight, style, "normal").getMetric();
	}

	/**
	 * Sums the advance widths in the font's own units. Every character in s must have metrics,
	 * because the result of ucm(c) is used directly.
	 */
	private static double width(Metric m, String s) {
		double w = 0;
		for (char c : s.toCharArray())
			w += m.ucm(c).wx;
		return w;
	}

	/**
	 * Helvetica sums to 722 + 556 + 222 + 222 + 556 = 2278. The DejaVu sum is divided by 2.048 to
	 * bring its 2048 units per em onto the same 1000-unit scale as the AFM values.
	 */
	@Test
	public void wordWidths() {
		// AFM widths: H 722, e 556, l 222, o 556
		assertEquals(2278, width(metric("Helvetica", 400, "normal"), "Hello"), 1e-6);
		// hmtx advances at 2048 units per em: H 1540, e 1260, l 569, o 1253
		assertEquals((1540 + 1260 + 569 * 2 + 1253) / 2.048, width(metric("DejaVu Sans", 400, "normal"), "Hello"), 1e-3);
		// Symbol's Omega, Delta, mu serve the Greek letters too (the glyph list names the signs)
		assertEquals(768 + 612 + 576, width(metric("Symbol", 400, "normal"), "\u03a9\u0394\u03bc"), 1e-6);
	}

	@Test
	public void familyStyleAndWeightSelection() {
		// A family list is tried in order: the unknown Foo is passed over, and the quoted,
		// lower-case times still finds the Times replacement.
		assertEquals("NimbusRoman-Regular", metric("Foo, 'times'", 400, "normal").fontName);
		// When no family matches, the lookup falls back to the sans face instead of failing.
		assertEquals("NimbusSans-Regular", metric("Foo", 400, "normal").fontName);
		assertEquals("NimbusSans-BoldItalic", metric("Helvetica", 700, "italic").fontName);
		// 600 resolves to the bold face and 500 to the regular one, so the cut-off between those
		// two faces lies between 500 and 600.
		assertEquals("NimbusSans-Bold", metric("Helvetica", 600, "normal").fontName);
		assertEquals("NimbusSans-Regular", metric("Helvetica", 500, "normal").fontName);
		// For this family an italic request is answered by the face named Oblique.
		assertEquals("DejaVuSans-Oblique", metric("DejaVu Sans", 300, "italic").fontName);
	}

	@Test
	public void encodingAssignsCodesUntilFull() {
		Encoding e = new Encoding();
		CharMetrics cm = new CharMetrics('A', 0, 500, "A");
		// A keeps its own code, 65. Zhe, whose value is above 255, is given the lowest free code,
		// 0.
		assertEquals(65, e.assignCode('A', cm));
		assertEquals(0, e.assignCode('\u0416', cm));
		int n = 0;
		// Codes 0 and 65 are already taken, so 254 more assignments fill the 256 slots before
		// hasRoom turns false.
		for (char c = '\u0417'; e.hasRoom(); c++, n++)
			e.assignCode(c, cm);
		assertEquals(254, n);
		assertEquals(0, e.getFirstCode());
		assertEquals(255, e.getLastCode());
		assertEquals(65, e.getCode('A'));
		assertEquals(-1, e.getCode('B'));
	}

	@Test
	public void type1SubsetHoldsOnlyTheGlyphsAdded() throws Exception {
		PFxFont f = new PFxFont(catalog.getFontRecord("Helvetica", 400, "normal", "normal").openSeekableFontStream());
		// The font file is split into a clear-text head that ends at eexec and a tail of zeros
		// that ends with cleartomark. The encrypted part between them is what subsetting rewrites.
		assertTrue(f.head.startsWith("%!PS-AdobeFont") && f.head.trim().endsWith("eexec"));
		assertTrue(f.tail.startsWith("0000") && f.tail.endsWith("cleartomark"));
		f.newSubset();
		f.addGlyph("A", null);
		f.endSubset();
		// 55665 is the Type 1 eexec key, so decrypting the subset body gives back the private
		// dictionary as searchable text.
		String s = new String(PFxFont.crypt(f.subsetbody, 55665, false), ISO_8859_1);
		// The dict has two entries: .notdef is kept as well as the one glyph added.
		assertTrue(s.contains("/CharStrings 2 dict"));
		assertTrue(s.contains("/.notdef ") && s.contains("/A "));
		assertFalse(s.contains("/B "));
		assertTrue(s.contains("/Subrs") && s.contains("closefile"));
	}

	/** Records each flushed run as "encoding:codes|" */
	static class Runs extends TextHandler {
		final StringBuilder out = new StringBuilder();

		Runs(FontCatalog c) {
			super(c);
		}

		/**
		 * Writes the encoding index and then each buffered code in hex. Resetting itxt empties the
		 * buffer so the next run starts fresh, and an empty buffer writes nothing.
		 */
		protected void flushTextBuffer() {
			if (itxt == 0)
				return;
			out.append(fontEncoding).append(':');
			for (int i = 0; i < itxt; i++)
				out.append(Integer.toHexString(txt[i])).append(' ');
			out.append('|');
			itxt = 0;
		}

		/**
		 * Datatypes 1 and 3 are always one byte per character. Datatype 2 counts as one byte only
		 * when the font is not embedded.
		 */
		protected boolean isOneByteText(FontRecord r) {
			return r.datatype == 1 || r.datatype == 3 || r.datatype == 2 && !r.embed;
		}

		protected boolean isProcessAsUnicode(FontRecord r) {
			return false;
		}
	}

	@Test
	public void textEncoderSplitsRunsPerEncoding() throws IOException {
		Runs u = new Runs(catalog);
		u.selectFont("Helvetica", 400, "normal", "normal");
		// 256 codes fill the first encoding; the 257th character starts a second one
		StringBuilder s = new StringBuilder();
		// Only characters that have metrics are added, so the loop skips gaps until it holds
		// exactly 257.
		for (char c = 'A'; s.length() < 257; c++)
			if (u.curFont.record.getMetric().ucm(c) != null)
				s.append(c);
		u.processText(s.toString());
		String[] runs = u.out.toString().split("\\|");
		assertEquals(2, runs.length);
		assertTrue(runs[0].startsWith("0:41 42 43 "));
		// split(" ") drops the trailing empty piece, and the encoding prefix shares a piece with
		// the first code, so 256 pieces mean 256 codes.
		assertEquals(256, runs[0].split(" ").length);
		assertEquals(1, runs[1].split(" ").length);
		assertTrue(runs[1].startsWith("1:"));

		// TrueType embedded: two-byte glyph indexes
		u.out.setLength(0);
		u.selectFont("DejaVu Sans", 400, "normal", "normal");
		u.processText("AB");
		// Each glyph index is written as a high byte and then a low byte: A is glyph 0x24 and B is
		// 0x25, each after a zero high byte.
		assertEquals("0:0 24 0 25 |", u.out.toString());
	}

	@Test
	public void unembeddedFontKeepsToStandardEncodings() throws Exception {
		// The test uses a catalog of its own, because setting embed to false would otherwise
		// change Times for the shared catalog.
		FontCatalog c = new FontCatalog(new URLCache(), new DefaultErrorHandler());
		c.getFontRecord("Times", 400, "normal", "normal").embed = false;
		Runs u = new Runs(c);
		u.selectFont("Times", 400, "normal", "normal");
		// a in WinAnsi; notequal only in MacRoman, then b there too; Zhe in neither: a space
		u.processText("a\u2260b\u0416");
		// a is 0x61 in encoding 0. The not-equal sign forces encoding 1 at 0xad, and b stays in
		// that encoding as 0x62. Zhe becomes a space, 0x20, which also sets hasUnmappedChars.
		assertEquals("0:61 |1:ad 62 20 |", u.out.toString());
		assertTrue(u.curFont.hasUnmappedChars);
	}
}
