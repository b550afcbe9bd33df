package com.ixrivia.fonts;

/**
 * Metrics of one glyph.
 */
public class CharMetrics {

	/** Unicode value */
	public char uc;

	/**
	 * Code: the built-in code of a Type 1 glyph (-1 if not encoded), the glyph index of a
	 * TrueType or name-keyed CFF glyph, the CID of a CID-keyed CFF glyph
	 */
	public int c;

	/** Advance width in 1/1000 em */
	public double wx;

	/** Glyph name, or null if the font names no glyphs */
	public String n;

	public CharMetrics(char uc, int c, double wx, String n) {
		this.uc = uc;
		this.c = c;
		this.wx = wx;
		this.n = n;
	}
}
