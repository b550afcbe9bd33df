/*
 * Writes the CIDFont that a Type0 font names as its descendant, for a TrueType or CFF-based font.
 * writeAddInfo adds /CIDSystemInfo and reserves numbers for the font descriptor and, for an
 * embedded TrueType subset, the CID-to-GID map. It also writes the /W widths of the glyphs in use.
 * writeSubObjects then writes those reserved objects, so it needs writeAddInfo to have run first.
 */
package com.ixrivia.pdflib;

import com.ixrivia.fonts.CharMetrics;
import com.ixrivia.fonts.FontDescriptor;
import com.ixrivia.fonts.FontRecord;
import com.ixrivia.fonts.Metric;
import com.ixrivia.fonts.TTMetric;
import com.ixrivia.util.Array;
import com.ixrivia.util.UnicodeTable;

public class T0DescendantFont extends PDFFont {

	PDFFontDescriptor pdfFontDescriptor;
	PDFObject cidToGIDMap;

	T0DescendantFont(IndirectObject id, FontDescriptor fontDescriptor, boolean enableSubset) {
		super(id, fontDescriptor);
		this.enableSubset = enableSubset;
		
		// Subsetting applies only when it is enabled here and the font record asks for both
		// subsetting and embedding.
		if(this.enableSubset && fontDescriptor.record.subset == true 
				             && fontDescriptor.record.embed == true)
		  subsetName();
	}

	String getSubType() {
		if (descriptor.record.getMetric().isCFF)
			return "CIDFontType0";
		else {
			return "CIDFontType2";
		}
	}

	void writeAddInfo(PDFOutputStream out) {
		FontRecord fr = descriptor.record;
		// These defaults are used for a TrueType font, and kept for a CFF font if reading its data
		// throws; a value read before the failure stays.
		String registry	 = "Adobe"; //default registry
		String ordering	 = "";
		String supplement = "0";

		Metric metric = fr.getMetric();
		if (metric.isCFF) {
			try {
				registry  = ((TTMetric)metric).getCFFMetric().registry;
				ordering  = ((TTMetric)metric).getCFFMetric().ordering;
				supplement= String.valueOf( ((TTMetric)metric).getCFFMetric().supplement );
			}
			catch (Exception e) {
				out.exception("Cannot extract CFF data; ", e);
			}
		}

		out.println("/CIDSystemInfo <<");
		out.println("/Registry (" + registry +")");
		out.println("/Ordering (" + ordering +")");
		out.println("/Supplement " + supplement + " >>");

		// Only the object number is reserved here; the descriptor itself is written in
		// writeSubObjects. Its font name is subsetName followed by the metric's font name.
		pdfFontDescriptor = new PDFFontDescriptor(new IndirectObject(out.lastObjectNumber++),descriptor,subsetName + fr.getMetric().fontName, make_fontflags(),enableSubset);

		out.println("/FontDescriptor " + pdfFontDescriptor.getID().toStringR());

		writeTTFWidths(out);
		
		// An embedded TrueType subset renumbers its glyphs, so a map takes the CIDs (the original
		// glyph ids) to the new ones; it is written after the font file, which makes the subset.
		// PDF/A wants the identity map of a whole font written.
		if (!metric.isCFF && fr.embed && enableSubset && fr.subset) {
			cidToGIDMap = new TTFontFile.CIDToGIDMap(new IndirectObject(out.lastObjectNumber++), pdfFontDescriptor);
			out.println("/CIDToGIDMap " + cidToGIDMap.getID().toStringR());
		} else if (!metric.isCFF && fr.embed && out.doc.hasPDFA()) 
			out.println("/CIDToGIDMap /Identity");
	}

	void writeSubObjects(PDFOutputStream out) {
		pdfFontDescriptor.write(out);	
		if (cidToGIDMap != null) cidToGIDMap.write(out);
	}
	
	
	/**
	 * Widths go into a map keyed by each glyph metric's code c, covering the characters marked
	 * used plus the missing-glyph entry. They are then written as /W runs, each run of consecutive
	 * keys printed as its first key followed by its widths in brackets. For keys 65, 66, 67 and 70
	 * this gives two runs, 65[w65 w66 w67] and 70[w70].
	 */
	void writeTTFWidths(PDFOutputStream out) {
		Metric metric = descriptor.record.getMetric();
		int i0, i1;
		Array charSet0;
		CharMetrics cm;
		UnicodeTable usedWidths = new UnicodeTable();
		
		if(metric.missingGlyph != null){
		  usedWidths.put((char)metric.missingGlyph.c, new Double(metric.missingGlyph.wx));
		}
		
		// The Unicode table is walked as 256 blocks of 256 entries, with code i0<<8|i1.
		for (i0=0; i0<256; i0++)
			if ((charSet0 = (Array)metric.uniTable.ranges.get(i0)) != null)
				for (i1=0; i1<256; i1++)
					if ((cm = (CharMetrics)charSet0.get(i1)) != null)
						if(descriptor.used.checkGlyph((char)(i0<<8|i1)) == true)
							usedWidths.put((char)cm.c, new Double(cm.wx));

		out.println("/W [");
		boolean unfinishedRange = false;
		// unfinishedRange tracks an open bracket; an empty entry or a missing block closes it, and
		// the last run is closed after the loop.
		for (i0=0; i0<256; i0++)
			if ((charSet0 = (Array)usedWidths.ranges.get(i0)) != null)
				for (i1=0; i1<256; i1++){
					Double index = (Double)charSet0.get(i1);
					if (index == null) {
						if (unfinishedRange) {
							out.print("]");
							unfinishedRange = false;
						}
					}
					else if (unfinishedRange)
						out.print(" "+PDFOutputStream.pdf_float(index.doubleValue()));
					else {
						out.print((i0<<8|i1) + "[" + index);
						unfinishedRange = true;
					}
				}
			else {
				if (unfinishedRange) {
					out.print("]");
					unfinishedRange = false;
				}
			}
		if (unfinishedRange)
			out.print("]");
		out.println("\n]");
	}
}
