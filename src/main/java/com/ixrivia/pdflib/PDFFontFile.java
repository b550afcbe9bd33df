/*
 * Base for embedded font program streams. writeBaseData allocates object numbers for /Length and
 * /Length1 and prints references to them. writeProgram records the raw and flated sizes while
 * writing the data, and writeSubObjects writes both sizes as separate objects. Subclasses must
 * call writeBaseData before writeSubObjects, or the length IDs are null.
 */
package com.ixrivia.pdflib;

import com.ixrivia.fonts.FontDescriptor;

public
abstract
class PDFFontFile
    extends PDFObject
{
    FontDescriptor            descriptor;
    boolean                   enableSubset;
    IndirectObject            length_id, length1_id;
    int                       length, length1;

    PDFFontFile(IndirectObject obj_id, FontDescriptor descriptor, boolean enableSubset) {
	super(obj_id);
	this.descriptor = descriptor;
	this.enableSubset = enableSubset;
    }

    public void writeBaseData(PDFOutputStream os) {
	length_id = new IndirectObject(os.lastObjectNumber++);
	length1_id = new IndirectObject(os.lastObjectNumber++);
	os.println("/Length "+length_id.toStringR());
	os.println("/Length1 "+length1_id.toStringR());
        if (os.compression)
            os.println("/Filter /FlateDecode");
    }

    /** Ends the dictionary and writes the whole program as the stream, setting both lengths. */
    void writeProgram(PDFOutputStream os, byte[] font) {
	// Length1 keeps the size before flate while Length holds the size after it; for example, 40000
	// raw bytes give Length1 40000 and Length equal to the flated size.
	length1 = font.length;
	font = os.flate(font);
	length = font.length;
	os.printStreamData(font);
    }

    public void writeSubObjects(PDFOutputStream os) {
	os.printLength(length_id, length);
	os.printLength(length1_id, length1);
    }

    public abstract String pdfFontType();
}
