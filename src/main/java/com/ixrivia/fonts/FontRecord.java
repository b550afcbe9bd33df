package com.ixrivia.fonts;

import com.ixrivia.util.SeekableByteArrayInputStream;
import com.ixrivia.util.SeekableInput;
import com.ixrivia.util.URLSpec;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * One configured font face. Its metrics are read on first use.
 */
public class FontRecord {

	/**
	 * 1 Type 1, 2 TrueType, 3 CFF written with one-byte codes, 4 CID-keyed CFF. Taken from the
	 * file name and settled when the metrics are read (an OpenType file may hold either
	 * outlines).
	 */
	public int datatype;

	public boolean embed = true;

	public boolean subset = true;

	/** Slant added to the glyphs when shown, in degrees (a synthetic oblique) */
	public double extraSlantAngle = 0;

	/** The font program: the Type 1 outlines, or the TrueType or OpenType file */
	public URLSpec fontfile;

	/** The AFM file of a Type 1 face */
	URLSpec metricfile;

	final int weight;

	final String style;

	private final FontCatalog catalog;

	private Metric metric;

	FontRecord(FontCatalog catalog, int weight, String style) {
		this.catalog = catalog;
		this.weight = weight;
		this.style = style;
	}

	/**
	 * @return the metrics, read on the first call
	 * @throws UncheckedIOException
	 *             if the font files cannot be read
	 */
	public synchronized Metric getMetric() {
		if (metric == null) {
			try {
				if (datatype == 1) {
					metric = Metric.readAFM(catalog.cache.openStream(metricfile, catalog.errorHandler),
							fontfile == null ? null : new PFxFont(openSeekableFontStream()));
				} else {
					metric = new TTMetric(catalog.read(fontfile));
					datatype = metric.isCIDFont ? 4 : metric.isCFF ? 3 : 2;
				}
			} catch (IOException e) {
				throw new UncheckedIOException("Cannot read font "
						+ (datatype == 1 ? metricfile : fontfile) + ": " + e.getMessage(), e);
			}
		}
		return metric;
	}

	public SeekableInput openSeekableFontStream() throws IOException {
		return new SeekableByteArrayInputStream(readFontFile());
	}

	/** The bytes of the font program */
	public byte[] readFontFile() throws IOException {
		return catalog.read(fontfile);
	}
}
