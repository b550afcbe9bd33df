package com.ixrivia.fonts;

import com.ixrivia.util.Array;

/**
 * The state of one font record within one document: its one-byte encodings, the characters
 * shown with it, and how it may be encoded.
 */
public class FontDescriptor {

	public final FontRecord record;

	/** Encodings of the font, indexed by the encoding number of its PDF font dictionaries */
	public final Array encodingTable;

	public final UsedGlyphs used;

	/**
	 * True if new codes may be assigned: the font is embedded (or embedding is required), so
	 * custom encodings reach every glyph. False for a font left unembedded, which is written
	 * with fixed standard encodings only.
	 */
	public final boolean canExtend;

	/** Set when a character had to be replaced because no encoding holds it */
	public boolean hasUnmappedChars = false;

	/** False when embedding was required but the font may not be embedded */
	public boolean forceEmbedSuccess = true;

	/**
	 * @param record
	 *            the font
	 * @param encodingTable
	 *            encodings shared with other records of the same base font, or null to start
	 *            them
	 * @param used
	 *            characters shared with other records of the same base font, or null
	 * @param canExtend
	 *            true if the font must be embedded (PDF/X, PDF/A)
	 */
	public FontDescriptor(FontRecord record, Array encodingTable, UsedGlyphs used,
			boolean canExtend) {
		this.record = record;
		this.canExtend = canExtend || record.embed;
		forceEmbedSuccess = !canExtend || record.embed;
		this.used = used != null ? used : new UsedGlyphs();
		if (encodingTable == null) {
			encodingTable = new Array();
			if (!this.canExtend) {
				// A fixed encoding for the glyphs a viewer finds in its own copy of the font:
				// the built-in one for a symbol font, else WinAnsi with MacRoman for the rest.
				Metric m = record.getMetric();
				if (m.isSymbolic)
					encodingTable.put(0, new Encoding(1, m));
				else {
					encodingTable.put(0, new Encoding(2, m));
					encodingTable.put(1, new Encoding(3, m));
				}
			}
		}
		this.encodingTable = encodingTable;
	}
}
