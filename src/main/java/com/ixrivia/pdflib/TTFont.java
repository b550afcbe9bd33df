/*
 * Writes a Type0 composite font with the Identity-H encoding over one T0DescendantFont, plus a
 * ToUnicode CMap. writeAddInfo creates both objects and reserves their numbers, and
 * writeSubObjects writes them, so it must follow writeAddInfo.
 */
package com.ixrivia.pdflib;

import com.ixrivia.fonts.FontDescriptor;

public class TTFont extends PDFFont {

	T0DescendantFont t0DescendantFont;
	int encoding;
	private CMap cmap;

	TTFont(IndirectObject id, FontDescriptor fontDescriptor, int encoding) {
		super(id, fontDescriptor);
		this.encoding = encoding;
		
		if(enableSubset && fontDescriptor.record.subset == true 
				        && fontDescriptor.record.embed == true)
		  subsetName();

	}

	String getSubType() {
		return "Type0";
	}

	void writeAddInfo(PDFOutputStream out) {
		String cmapName = "Identity-H";
		t0DescendantFont = new T0DescendantFont(new IndirectObject(out.lastObjectNumber++), descriptor, enableSubset);

		out.println("/Encoding/" + cmapName);

		out.println("/DescendantFonts [" + t0DescendantFont.getID().toStringR() + "]");
		// A CID font that is not embedded gets no ToUnicode CMap.
		if (!descriptor.record.embed && descriptor.record.getMetric().isCIDFont)
			cmap=null;
		else {
			cmap = new CMap(new IndirectObject(out.lastObjectNumber++), descriptor, null, enableSubset);
			out.println("/ToUnicode " + cmap.getID().toStringR());
		}
	}
	
	void writeSubObjects(PDFOutputStream out) {
		if (cmap != null)
			cmap.write(out);
		t0DescendantFont.write(out);	
	}

}
