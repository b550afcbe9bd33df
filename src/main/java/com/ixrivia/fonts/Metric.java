package com.ixrivia.fonts;

import com.ixrivia.util.UnicodeTable;

import org.apache.fontbox.afm.AFMParser;
import org.apache.fontbox.afm.CharMetric;
import org.apache.fontbox.afm.FontMetrics;
import org.apache.fontbox.util.BoundingBox;
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;

import java.io.IOException;
import java.io.InputStream;

/**
 * Metrics of one font face. Lengths are in 1/1000 em; Float.MIN_VALUE marks an optional value
 * the font does not give.
 */
public class Metric {

	/** PostScript name */
	public String fontName;

	public String fullName;

	public float ascender, descender, capHeight, italicAngle, stdVW;

	public float stdHW = Float.MIN_VALUE, xHeight = Float.MIN_VALUE;

	/** llx, lly, urx, ury */
	public float[] fontBBox = new float[4];

	/** Outlines in CFF form */
	public boolean isCFF = false;

	/** A CID-keyed font */
	public boolean isCIDFont = false;

	/** A font whose glyphs are reached through its built-in encoding only (a symbol font) */
	public boolean isSymbolic = false;

	/** The glyph shown for a character the font lacks; null if none */
	public CharMetrics missingGlyph;

	/** Character to CharMetrics */
	public final UnicodeTable uniTable = new UnicodeTable();

	/**
	 * @return the metrics of the character's glyph, null if the font has none
	 */
	public CharMetrics ucm(char c) {
		return (CharMetrics) uniTable.get(c);
	}

	/** Adds a glyph under its character; the first glyph added for a character stays. */
	void add(CharMetrics cm) {
		if (ucm(cm.uc) == null)
			uniTable.put(cm.uc, cm);
	}

	/**
	 * Reads the metrics of a Type 1 font from its AFM file. Glyph names give the characters
	 * through the Adobe glyph list.
	 * 
	 * @param afm
	 *            the AFM file
	 * @param program
	 *            the font program, which supplies the stem widths the AFM file may lack; or null
	 */
	static Metric readAFM(InputStream afm, PFxFont program) throws IOException {
		FontMetrics fm;
		try {
			fm = new AFMParser(afm).parse(true);
		} finally {
			afm.close();
		}
		Metric m = new Metric();
		m.fontName = fm.getFontName();
		m.fullName = fm.getFullName();
		BoundingBox b = fm.getFontBBox();
		m.fontBBox = new float[] { b.getLowerLeftX(), b.getLowerLeftY(), b.getUpperRightX(),
				b.getUpperRightY() };
		m.ascender = fm.getAscender();
		m.descender = fm.getDescender();
		m.capHeight = fm.getCapHeight();
		if (fm.getXHeight() != 0)
			m.xHeight = fm.getXHeight();
		m.italicAngle = fm.getItalicAngle();
		m.stdVW = fm.getStandardVerticalWidth();
		if (fm.getStandardHorizontalWidth() != 0)
			m.stdHW = fm.getStandardHorizontalWidth();
		if (program != null && m.stdVW == 0) {
			m.stdVW = program.privateNumber("StdVW", 0);
			m.stdHW = program.privateNumber("StdHW", m.stdHW);
		}
		m.isSymbolic = "FontSpecific".equals(fm.getEncodingScheme());

		// Some AFM files give 0 for Ascender and Descender; the AFM definition then says where
		// to look: the top of "d" and the bottom of "p", else the font's box.
		float top = b.getUpperRightY(), bottom = b.getLowerLeftY();
		GlyphList gl = GlyphList.getAdobeGlyphList();
		for (CharMetric c : fm.getCharMetrics()) {
			String n = c.getName(), u = gl.toUnicode(n);
			CharMetrics cm = new CharMetrics(u != null && u.length() == 1 ? u.charAt(0) : 0,
					c.getCharacterCode(), c.getWx(), n);
			if (n.equals(".notdef"))
				m.missingGlyph = cm;
			else if (cm.uc != 0)
				m.add(cm);
			// The glyph list reads Omega, Delta and mu as signs; they are the Greek letters too
			int k = "\u2126\u2206\u00b5".indexOf(cm.uc);
			if (k >= 0)
				m.add(new CharMetrics("\u03a9\u0394\u03bc".charAt(k), cm.c, cm.wx, n));
			if (n.equals("d"))
				top = c.getBoundingBox().getUpperRightY();
			else if (n.equals("p"))
				bottom = c.getBoundingBox().getLowerLeftY();
		}
		if (m.ascender == 0 && m.descender == 0) {
			m.ascender = top;
			m.descender = bottom;
		}
		return m;
	}
}
