/*
 * Embeds a Type 1 font program as a FontFile stream, either whole or as a subset of the used
 * glyphs. The clear-text head, binary body and trailer are written in turn and their sizes
 * recorded. /Length2 and /Length3 are indirect objects reserved in writeBody and written in
 * writeSubObjects after writeTail has measured them.
 */
package com.ixrivia.pdflib;

import com.ixrivia.fonts.CharMetrics;
import com.ixrivia.fonts.Encoding;
import com.ixrivia.fonts.FontDescriptor;
import com.ixrivia.fonts.Metric;
import com.ixrivia.fonts.PFxFont;
import com.ixrivia.util.SeekableInput;

public class T1FontFile extends PDFFontFile {

	IndirectObject length2_id;
	IndirectObject length3_id;
	int length2;
	int length3;
   
	T1FontFile(IndirectObject id, FontDescriptor fontDescriptor, boolean enableSubset) {
		super(id, fontDescriptor, enableSubset);
	}

	public String pdfFontType() {
		return "FontFile";
	}

	void writeBody(PDFOutputStream out) {
		writeBaseData(out);
		// These lengths are known only after the stream is written, so the references are printed
		// now and the numbers later.
		length2_id = new IndirectObject(out.lastObjectNumber++);
		length3_id = new IndirectObject(out.lastObjectNumber++);
		out.println("/Length2 " + length2_id.toStringR());
		out.println("/Length3 " + length3_id.toStringR());
	}

	void writeTail(PDFOutputStream out) {
 		out.println(">>");
 		
 		out.println("stream");
		int length0 = out.size();
		out.startStream();
 		try {
			SeekableInput seekableInput = descriptor.record.openSeekableFontStream();
			try {
   				PFxFont pFxFont = new PFxFont(seekableInput);
 				if (enableSubset && descriptor.record.subset) {
 					Metric metric = descriptor.record.getMetric();
 					pFxFont.newSubset();
 					// Every 16-bit code is tested; each used one that has metrics adds its glyph
 					// by name under the first encoding.
 					for (int i = 0; i < 65536; i++)
 			            if(descriptor.used.checkGlyph((char)i) == true) {
 			            	CharMetrics charMetrics = metric.ucm((char)i);
 			            	if (charMetrics != null)
								pFxFont.addGlyph(charMetrics.n, (Encoding)descriptor.encodingTable.get(0));
 			            }
 					pFxFont.endSubset();
 				}
 				out.print(pFxFont.head);
 				length1 = pFxFont.head.length();
 				if (enableSubset && descriptor.record.subset) {
 					out.print(pFxFont.subsetbody);
 					length2 = pFxFont.subsetbody.length;
 				} else {
 					out.print(pFxFont.body);
 					length2 = pFxFont.body.length;
 				}
 				out.println(pFxFont.tail);
 				length3 = pFxFont.tail.length();
			} finally {
				seekableInput.close();
			}
		} catch (Exception e) {
			// A failure is reported and the stream is still closed, so the lengths keep whatever
			// was set before it.
			out.exception("Cannot output subset for Type 1 font '" + 
					descriptor.record.fontfile +
                    "', the font is broken", e);
		}
 		out.finishStream();
		// Measured from before startStream to after finishStream, so it is the size of the stream
		// as written.
		length = out.size() - length0;
 		out.println("\nendstream");
 		out.println("endobj");
	}

	public void writeSubObjects(PDFOutputStream out) {
		super.writeSubObjects(out);
		out.printLength(length2_id, length2);
		out.printLength(length3_id, length3);
	}
	
}
