/*
 * Writes the shared part of a font dictionary for fonts whose codes are single bytes: the first
 * and last code, a widths array, the encoding entry, and references to a font descriptor and a
 * ToUnicode CMap. writeAddInfo runs first. It narrows the encoding to used glyphs, allocates
 * object numbers for the descriptor, the CMap and any custom encoding, and prints references to
 * them. writeSubObjects must come after it, because it writes those objects and does nothing while
 * pdfFontDescriptor is still null.
 */
package com.ixrivia.pdflib;

import com.ixrivia.fonts.CharMetrics;
import com.ixrivia.fonts.Encoding;
import com.ixrivia.fonts.FontDescriptor;
import com.ixrivia.fonts.Metric;

public
abstract
class OneByteFont
    extends PDFFont
{
    CMap cmap;
    PDFFontDescriptor pdfFontDescriptor;
    PDFEncoding pdfEncoding;

    OneByteFont(IndirectObject obj_id, FontDescriptor fontDescriptor, int encoding) {

	super(obj_id, fontDescriptor);

        this.encoding = encoding;

        // subsetName() runs only when subsetting is enabled and the font record asks for both
        // subsetting and embedding; the subsetName value is later prefixed to the font name given
        // to the descriptor.
        if (enableSubset && fontDescriptor.record.subset && fontDescriptor.record.embed)
            subsetName();
    }

    abstract String getSubType();

    String getEncoding(Encoding encoding) {

	String encodingName = null;

	switch (encoding.encoding_type) {
	case 2:
	    encodingName = "/WinAnsiEncoding";
	    break;
	case 3:
	    encodingName = "/MacRomanEncoding";
	    break;
	case 4:
	    encodingName = "/MacExpertEncoding";
	    break;
	case 0:
	    // custom encoding, written as a separate object
	    encodingName = pdfEncoding.getID().toStringR();
	    break;
	default:
	    break;
	}

	return encodingName;
    }

    void writeEncoding(PDFOutputStream os, Encoding encoding) {

	if (encoding.encoding_type != 1)
	{
	    // A custom encoding gets its object number here, before getEncoding runs, because
	    // getEncoding reads pdfEncoding's ID for that case.
	    if (encoding.encoding_type == 0) {
		pdfEncoding = new PDFEncoding
		    (new IndirectObject(os.lastObjectNumber++), encoding);
	    }

	    os.println("/Encoding "+getEncoding(encoding));
	}
    }

    void writeAddInfo(PDFOutputStream os) {

	Metric          metric = descriptor.record.getMetric();
	Encoding        encoding = (Encoding) descriptor.encodingTable.get(this.encoding);

	// When subsetting, or when the encoding index is not 0, a new encoding is built. It holds only
	// the codes 0..255 whose glyph is nonzero and marked used, with their metrics, so the widths
	// cover just those codes.
	if (descriptor.record.subset || this.encoding != 0) {

	    Encoding enc = new Encoding();

	    enc.encoding_type = encoding.encoding_type;

	    boolean hasCharacters = false;

	    for (int i = 0; i < 256; i++) {

		char glyph = encoding.byte2uni[i];

		if (glyph != 0 && descriptor.used.checkGlyph(glyph)) {

		    enc.uni2byte.put(glyph, new Integer(i));
		    enc.table[i] = metric.ucm(glyph);
		    enc.byte2uni[i] = glyph;
		    hasCharacters = true;
		}
	    }

	    if (!hasCharacters) {
		/*
		  we must place at least one character in the subset
		*/
		CharMetrics spaceGlyph = metric.ucm(' ');

		if (spaceGlyph == null)
		    spaceGlyph = metric.missingGlyph;

		enc.assignCode(' ', spaceGlyph);
	    }

	    encoding = enc;
	}

	int firstch = encoding.getFirstCode();
	int lastch = encoding.getLastCode();

	if ((firstch == -1) || (lastch == -1))
	    throw new PDFException("Internal error: empty encoding");

	os.println("/FirstChar "+firstch);
	os.println("/LastChar "+lastch);

	os.print("/Widths [");
	for (int i = firstch; i <= lastch; i++)
	{
	    // Positions 15, 31, 47 and so on start a new line instead of adding a space, so the
	    // separator is a line break there; a null metric prints width 0.
	    if (i % 16 == 15)	os.println();
	    else if (i > 0)	os.print(" ");
	    if (encoding.table[i] == null) os.print("0");
	    else os.print(PDFOutputStream.pdf_float(encoding.table[i].wx));
	}
	os.println("]");

	writeEncoding(os, encoding);

	pdfFontDescriptor = new PDFFontDescriptor
	    (new IndirectObject(os.lastObjectNumber++), descriptor, subsetName + metric.fontName,
	     make_fontflags(), enableSubset);

	cmap = new CMap(new IndirectObject(os.lastObjectNumber++), descriptor, encoding, enableSubset);

	os.println("/FontDescriptor "+pdfFontDescriptor.getID().toStringR());
        os.println("/ToUnicode "+cmap.getID().toStringR());
    }

    void writeSubObjects(PDFOutputStream os)
    {
	if (pdfFontDescriptor != null) {
	    if (pdfEncoding != null)
		pdfEncoding.write(os);

	    pdfFontDescriptor.write(os);
	    cmap.write(os);
	}
    }
}
