package com.ixrivia.fonts;

import org.apache.fontbox.cff.CFFCIDFont;
import org.apache.fontbox.cff.CFFFont;
import org.apache.fontbox.ttf.CmapLookup;
import org.apache.fontbox.ttf.HeaderTable;
import org.apache.fontbox.ttf.OS2WindowsMetricsTable;
import org.apache.fontbox.ttf.OTFParser;
import org.apache.fontbox.ttf.OpenTypeFont;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.io.RandomAccessReadBuffer;

import java.io.IOException;

/**
 * Metrics of a TrueType or OpenType font, read with FontBox. Each character of the Unicode cmap
 * (BMP) gets the glyph index as its code, or the CID in a CID-keyed CFF font; the missing glyph
 * is glyph 0.
 */
public class TTMetric extends Metric {

	/** The character collection of a CFF font */
	public static class CFFMetric {
		public String registry = "Adobe", ordering = "Identity";
		public int supplement = 0;
	}

	private final CFFMetric cffMetric = new CFFMetric();

	TTMetric(byte[] data) throws IOException {
		TrueTypeFont f = new OTFParser().parse(new RandomAccessReadBuffer(data));
		try {
			float k = 1000f / f.getUnitsPerEm();
			fontName = f.getName();
			fullName = f.getNaming().getName(4, 3, 1, 0x409);
			if (fullName == null)
				fullName = fontName;
			HeaderTable h = f.getHeader();
			fontBBox = new float[] { h.getXMin() * k, h.getYMin() * k, h.getXMax() * k,
					h.getYMax() * k };
			OS2WindowsMetricsTable os2 = f.getOS2Windows();
			ascender = (os2 != null ? os2.getTypoAscender() : f.getHorizontalHeader().getAscender()) * k;
			descender = (os2 != null ? os2.getTypoDescender() : f.getHorizontalHeader().getDescender()) * k;
			italicAngle = f.getPostScript().getItalicAngle();
			// TrueType gives no stem width: estimated from the weight class
			stdVW = 10 + 220 * ((os2 != null ? os2.getWeightClass() : 400) - 50) / 900f;

			CFFFont cff = null;
			if (f instanceof OpenTypeFont && ((OpenTypeFont) f).isPostScript()) {
				isCFF = true;
				cff = ((OpenTypeFont) f).getCFF().getFont();
				if (cff instanceof CFFCIDFont) {
					isCIDFont = true;
					cffMetric.registry = ((CFFCIDFont) cff).getRegistry();
					cffMetric.ordering = ((CFFCIDFont) cff).getOrdering();
					cffMetric.supplement = ((CFFCIDFont) cff).getSupplement();
				}
			}
			CmapLookup cmap = f.getUnicodeCmapLookup(false);
			for (int u = 1; u < 0x10000; u++) {
				int g = cmap.getGlyphId(u);
				if (g > 0)
					add(glyph(f, cff, (char) u, g, k));
			}
			missingGlyph = glyph(f, cff, (char) 0, 0, k);
			if (os2 != null && os2.getVersion() >= 2) {
				capHeight = os2.getCapHeight() * k;
				xHeight = os2.getHeight() * k;
			} else { // older tables lack them: the tops of H and x in TrueType outlines
				capHeight = top(f, cff, cmap, 'H', k, ascender);
				xHeight = top(f, cff, cmap, 'x', k, Float.MIN_VALUE);
			}
		} finally {
			f.close();
		}
	}

	private CharMetrics glyph(TrueTypeFont f, CFFFont cff, char u, int g, float k)
			throws IOException {
		if (cff == null)
			return new CharMetrics(u, g, f.getAdvanceWidth(g) * k, f.getPostScript().getName(g));
		return isCIDFont ? new CharMetrics(u, cff.getCharset().getCIDForGID(g), f.getAdvanceWidth(g) * k, null)
				: new CharMetrics(u, g, f.getAdvanceWidth(g) * k, cff.getCharset().getNameForGID(g));
	}

	private static float top(TrueTypeFont f, CFFFont cff, CmapLookup cmap, char c, float k,
			float dflt) throws IOException {
		int g = cmap.getGlyphId(c);
		return g <= 0 || cff != null ? dflt : f.getGlyph().getGlyph(g).getYMaximum() * k;
	}

	/**
	 * @return the character collection: the font's own for a CID-keyed CFF font, else
	 *         Adobe-Identity-0
	 */
	public CFFMetric getCFFMetric() {
		return cffMetric;
	}
}
