/*
 * Writes a font descriptor dictionary from the font's metrics. When the font record asks for
 * embedding, it also allocates a font program object whose class follows the record's data type.
 * For data type 2, in a document where hasPDFA is true, it also allocates a CIDSet stream.
 * writeBody creates these objects and prints references to them, and writeSubObjects writes them
 * afterwards, CIDSet first.
 */
package com.ixrivia.pdflib;

import com.ixrivia.fonts.FontDescriptor;
import com.ixrivia.fonts.Metric;

import java.util.StringTokenizer;

public class PDFFontDescriptor extends PDFObject
{
    PDFFontFile               fontFile;
    FontDescriptor            descriptor;
    boolean                   enableSubset;
    int                       flags;
    String                    fontName;
    CIDSet                    cidSet = null;

    PDFFontDescriptor(IndirectObject obj_id, FontDescriptor fdescriptor,
                      String font_name, int fflags, boolean subset) {

        super(obj_id);

	this.descriptor = fdescriptor;

        // StringTokenizer with its default delimiters splits on spaces, tabs and line breaks, so
        // joining the tokens drops that whitespace; for example, Times New Roman becomes
        // TimesNewRoman.
        StringTokenizer tok = new StringTokenizer(font_name);

        fontName = ""; // strip whitespace from the name

        while (tok.hasMoreTokens())
            fontName += tok.nextToken();

        flags = fflags;
        enableSubset = subset;
    }

    String getType() {
        return "FontDescriptor";
    }

    void writeBody(PDFOutputStream os) {

        Metric  metric = descriptor.record.getMetric();

	os.println ("/FontName /" + fontName);

        os.println ("/Ascent "+PDFOutputStream.pdf_float(metric.ascender));
        os.println ("/Descent "+PDFOutputStream.pdf_float(metric.descender));
        os.println ("/CapHeight "+PDFOutputStream.pdf_float(metric.capHeight));
        os.println ("/Flags "+flags);

        os.println ("/FontBBox ["+PDFOutputStream.pdf_float(metric.fontBBox[0])+" "+
                                  PDFOutputStream.pdf_float(metric.fontBBox[1])+" "+
                                  PDFOutputStream.pdf_float(metric.fontBBox[2])+" "+
                                  PDFOutputStream.pdf_float(metric.fontBBox[3])+"]");

        os.println ("/ItalicAngle "+PDFOutputStream.pdf_float(metric.italicAngle));
        os.println ("/StemV "+PDFOutputStream.pdf_float(metric.stdVW));

	// StemH and XHeight are left out when the metric holds Float.MIN_VALUE.
	if (metric.stdHW != Float.MIN_VALUE) os.println ("/StemH "+PDFOutputStream.pdf_float(metric.stdHW));
	if (metric.xHeight != Float.MIN_VALUE) os.println ("/XHeight "+PDFOutputStream.pdf_float(metric.xHeight));

        if (descriptor.record.embed)
        {
            if (descriptor.record.datatype == 2) {
		if (os.doc.hasPDFA()) {
		    cidSet = new CIDSet (new IndirectObject(os.lastObjectNumber++));
		    os.println("/CIDSet "+cidSet.getID().toStringR());
		}
                fontFile = new TTFontFile(new IndirectObject(os.lastObjectNumber++), descriptor, enableSubset);
	    } else if (descriptor.record.datatype == 3 ||
                       descriptor.record.datatype == 4)
                fontFile = new CFFFontFile(new IndirectObject(os.lastObjectNumber++), descriptor, enableSubset);
            else if (descriptor.record.datatype == 1)
                fontFile = new T1FontFile(new IndirectObject(os.lastObjectNumber++), descriptor, enableSubset);
           
            // The entry key comes from the chosen file class's pdfFontType, so each kind of font
            // program is referenced under its own key.
            os.println("/" + fontFile.pdfFontType() + " "+fontFile.getID().toStringR());
        }
    }

    void writeSubObjects(PDFOutputStream os)
    {
        if (descriptor.record.embed)
	{
	    if (cidSet != null)
		cidSet.write(os);

	    fontFile.write(os);
	}
    }

    /**
     * Writes a stream with a fixed declared length, RunLengthDecode filter and fixed content; the
     * content does not depend on which glyphs the font uses.
     */
    class CIDSet extends PDFObject {

	CIDSet (IndirectObject obj_id) {
	    super (obj_id);
	}

	void writeBody (PDFOutputStream os) {
	    os.println ("/Length 1025");
	    os.println ("/Filter /RunLengthDecode");
	}

	void writeTail(PDFOutputStream os)
	{
	    os.println(">>");
	    os.println("stream");

	    for (int i = 0; i < 512; i++) {
		os.print (128 + 1);
		os.print (255);
	    }

	    os.print(128);
	    os.println("\nendstream");
	    os.println("endobj");
	}

	void writeSubObjects(PDFOutputStream os) { }
    }

}
