package com.ixrivia.fonts;

import java.util.BitSet;

/**
 * The set of characters shown with one base font, for subsetting, widths and ToUnicode maps.
 */
public class UsedGlyphs {

	private final BitSet used = new BitSet(65536);

	public void markGlyph(char c) {
		used.set(c);
	}

	public boolean checkGlyph(char c) {
		return used.get(c);
	}
}
