package com.ixrivia.fonts;

import com.ixrivia.util.Array;
import com.ixrivia.util.Hashtable;

import java.io.IOException;

/**
 * This class maintains information about current fonts used while generating
 * text data
 *
 * This is the class that you need to modify in order to redefine the
 * programming interface to the data generator or how the font encoding is
 * chosen
 */
public abstract class FontTextEncoder {

	/**
	 * Maps each FontRecord to its FontDescriptor, so selecting a font again reuses the same
	 * descriptor along with its encoding tables and used glyphs.
	 */
	public final Hashtable fontStateTable = new Hashtable();

	/* Font catalog */
	protected final FontCatalog catalog;

	/* Current font descriptor for text positioning */
	protected FontDescriptor curFont = null;

	/* If true, do not start a new text string */
	protected boolean fontSpecified = false;

	/*
	 * If true, text should be added to the font dictionary even if it is likely
	 * to match an existing font dictionary.
	 */
	protected boolean forceAddFont = false;

	/*
	 * Id in the array of encodings for current font
	 *
	 * Can be set to non-zero only for fully embedded fonts that support more
	 * than 256 glyphs.
	 */
	protected int fontEncoding = 0;

	/**
	 * Keyed by the metric's font name, so records that share one base font also share their
	 * encoding tables.
	 */
	protected Hashtable encodingTablesCache = new Hashtable();

	/**
	 * Keyed like encodingTablesCache, so every record that shares a base font marks glyphs into
	 * one shared set.
	 */
	protected Hashtable usedGlyphsCache = new Hashtable();

	/**
	 * Sized only from the incoming string length, so the writes assume itxt starts each call at
	 * zero.
	 */
	protected char[] txt = new char[32];

	protected int itxt = 0;

	/**
	 * Construct the object
	 * 
	 * @param catalog
	 *            catalog of (new) fonts
	 */
	public FontTextEncoder(FontCatalog catalog) {
		this.catalog = catalog;
	}

	/**
	 * Flush any pending text to the output stream Should be called before we
	 * switch to a different font or when the text string is no longer valid
	 * 
	 * @exception IOException
	 *                thrown by the output stream
	 */
	protected abstract void flushTextBuffer() throws IOException;

	/**
	 * Check if the specified font works with 1-byte codes
	 * 
	 * @param fr
	 *            font record
	 * @return true if the font works with 1-byte codes, false otherwise
	 */
	protected abstract boolean isOneByteText(FontRecord fr);

	/**
	 * Check if the specified font expects Unicode
	 * 
	 * @param fr
	 *            font record
	 * @return true if the font expects unicode, false otherwise
	 */
	protected abstract boolean isProcessAsUnicode(FontRecord fr);

	/**
	 * Signals for the font encoder that a new text string must be started even
	 * if there are no font or style changes.
	 */
	public void resetFont() {
		fontSpecified = false;
	}

	/**
	 * Select the font for writing
	 * 
	 * @param fontFamily
	 *            list of font families
	 * @param fontWeight
	 *            font weight
	 * @param fontStyle
	 *            font style
	 * @param fontVariant
	 *            font variant
	 */
	public void selectFont(String fontFamily, int fontWeight, String fontStyle,
			String fontVariant) {
		selectFont(fontFamily, fontWeight, fontStyle, fontVariant, false);
	}

	/**
	 * Select the font for writing
	 * 
	 * @param fontFamily
	 *            list of font families
	 * @param fontWeight
	 *            font weight
	 * @param fontStyle
	 *            font style
	 * @param fontVariant
	 *            font variant
	 * @param canExtend
	 *            if true, create an extendable font
	 */
	public void selectFont(String fontFamily, int fontWeight, String fontStyle,
			String fontVariant, boolean canExtend) {
		fontSpecified = false;
		// Every selection starts from the first encoding; processOneByteText moves to another only
		// when a character needs it.
		fontEncoding = 0;
		FontRecord fr = catalog.getFontRecord(fontFamily, fontWeight,
				fontStyle, fontVariant);
		// A font seen before returns here and keeps its accumulated encoding state.
		curFont = (FontDescriptor) fontStateTable.get(fr);
		if (curFont != null)
			return;

		String baseFont = fr.getMetric().fontName;
		Array ets = (Array) encodingTablesCache.get(baseFont);
		UsedGlyphs ug = (UsedGlyphs) usedGlyphsCache.get(baseFont);
		// The descriptor is built on the cached tables for this base font, and its tables are
		// written back so that a newly created table becomes the shared one.
		curFont = new FontDescriptor(fr, ets, ug, canExtend);

		fontStateTable.put(fr, curFont);
		encodingTablesCache.put(baseFont, curFont.encodingTable);
		usedGlyphsCache.put(baseFont, curFont.used);
	}

	/**
	 * Add text to the output stream
	 * 
	 * @param txt
	 *            text string
	 * @exception IOException
	 *                thrown by the output stream
	 */
	public void processText(String txt) throws IOException {
		processText(txt, false);
	}

	/**
	 * Add text to the output stream
	 * 
	 * @param txt
	 *            text string
	 * @param forceAddFont
	 *            if true, force addition of this font
	 * @exception IOException
	 *                thrown by the output stream
	 */
	public void processText(String txt, boolean forceAddFont)
			throws IOException {
		this.forceAddFont = forceAddFont;
		// The one-byte test wins over the Unicode test; everything else is written as two-byte
		// glyph codes from the metrics.
		if (isOneByteText(curFont.record))
			processOneByteText(txt);
		else if (isProcessAsUnicode(curFont.record))
			processMultiByteTextUnicode(txt);
		else
			processMultiByteTextCID(txt);
	}

	private void processOneByteText(String txt) throws IOException {
		if (this.txt.length < txt.length())
		// handle arbitrarily long strings
		{
			this.txt = new char[txt.length()];
		}
		Encoding enc = null;
		// A fixed-encoding font must arrive with at least one table; an extendable font with none
		// gets a new Encoding at index 0 on first use.
		if (!curFont.canExtend) // non-embeddable font
		{
			if (curFont.encodingTable.length() == 0) {
				throw new RuntimeException(
						"Empty encoding table in font descriptor");
			}
			enc = (Encoding) curFont.encodingTable.get(fontEncoding);
		} else if (curFont.encodingTable.length() != 0) {
			try {
				enc = (Encoding) curFont.encodingTable.get(fontEncoding);
			} catch (Exception e) {
				throw new RuntimeException("Wrong encoding is specified");
			}
		} else {
			enc = new Encoding();
			curFont.encodingTable.put(0, enc);
		}

		for (int k = 0; k < txt.length(); k++) {
			char ch = txt.charAt(k);
			int c = enc.getCode(ch);
			CharMetrics cm = curFont.record.getMetric().ucm(ch);
			// Characters without metrics fall back to the missing glyph, and are dropped if the
			// font has no missing glyph.
			if (cm == null) { // missing glyph
				cm = curFont.record.getMetric().missingGlyph;

				if (cm == null) {
					continue;
				}
				ch = cm.uc;
				c = enc.getCode(ch);
			}
			// The search runs over all tables from index 0; t stops at the first table that maps
			// ch, or at the table count if none does.
			if (c == -1) { // Character not mapped, find the code in the reference
							// encodings
				int t = 0;
				Encoding enc1 = null;
				while (t < curFont.encodingTable.length()) {
					enc1 = (Encoding) curFont.encodingTable.get(t);
					if (enc1 == null) // should never happen
					{
						throw new RuntimeException(
								"Null encoding in font descriptor");
					}
					c = enc1.getCode(ch);
					if (c != -1) {
						break;
					} else {
						t++;
					}
				}
				if (c == -1) { // no codes exist in the reference encodings, try
								// assigning a new code in the current encoding
					if (!curFont.canExtend) { // cannot extend current encoding,
												// replace with space character
						curFont.hasUnmappedChars = true;
						t = fontEncoding;
						CharMetrics cmSp = curFont.record.getMetric().ucm(' ');
						if (cmSp == null) // character not defined
						{
							cmSp = curFont.record.getMetric().missingGlyph;
							if (cmSp == null) {
								continue;
							}
						}
						c = enc.getCode(cmSp.uc);
						ch = cmSp.uc;
					} else { // assign new codepoint
						// enc1 is the last table searched. With two tables, t ends at 2: if table
						// 1 has room, t steps back to 1, otherwise a new table fills slot 2.
						if (enc1.hasRoom()) {
							t--;
						} else {
							enc1 = new Encoding();
							curFont.encodingTable.put(t, enc1);
						}
						c = enc1.assignCode(ch, cm);
					}
				}
				// Codes from another table cannot share one text string, so pending text is
				// flushed and a new string is started under the new encoding.
				if (t != fontEncoding) // this font has a different encoding
				{
					flushTextBuffer();
					fontSpecified = false;
					fontEncoding = t;
					enc = enc1;
				}
			}
			this.txt[itxt++] = (char) c;
			curFont.used.markGlyph(ch);
		}
		// Every call ends with a flush, so no text stays pending between calls.
		flushTextBuffer();
	}

	public void processMultiByteTextUnicode(String txt) throws IOException {
		// Two bytes per character, high byte first: 'A' (0x0041) becomes 0x00, 0x41.
		if (this.txt.length < txt.length() * 2)
		// handle arbitrarily long strings
		{
			this.txt = new char[txt.length() * 2];
		}
		char ch;
		for (int k = 0; k < txt.length(); k++) {
			ch = txt.charAt(k);
			this.txt[itxt++] = (char) ((ch >> 8) & 0xff);
			this.txt[itxt++] = (char) (ch & 0xff);
			curFont.used.markGlyph(ch);
		}
		flushTextBuffer();
	}

	public void processMultiByteTextCID(String txt) throws IOException {
		if (this.txt.length < txt.length() * 2)
		// handle arbitrarily long strings
		{
			this.txt = new char[txt.length() * 2];
		}
		for (int k = 0; k < txt.length(); k++) {
			char ch = txt.charAt(k);
			CharMetrics cm = curFont.record.getMetric().ucm(ch);
			char chw;
			// Characters without metrics are written as code 0 and are not marked as used.
			if (cm == null) {
				chw = 0;
			} else {
				curFont.used.markGlyph(ch);
				chw = (char) cm.c;
			}

			this.txt[itxt++] = (char) ((chw >> 8) & 0xff);
			this.txt[itxt++] = (char) (chw & 0xff);
		}
		flushTextBuffer();
	}
}
