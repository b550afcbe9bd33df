package com.ixrivia.pdflib.parser;

import com.ixrivia.pdflib.IndirectObject;
import com.ixrivia.pdflib.PDFOutputStream;

import java.io.IOException;

/**
 * An indirect object: its number and its value
 */
public class PDFUniversalObject {

	public int obj_id;

	/** The value; null writes the null object */
	public PDFElement objdata;

	public PDFUniversalObject(int obj_id) {
		this.obj_id = obj_id;
	}

	public void setID(int obj_id) {
		this.obj_id = obj_id;
	}

	/** Writes the object under its number, renumbering the references in it */
	public void write(PDFOutputStream os, PDFInstance pdf) throws IOException {
		os.trailer.xref.addObjectOffset(new IndirectObject(obj_id), os.size());
		os.println(obj_id + " 0 obj");
		if (objdata == null)
			os.print("null");
		else
			objdata.write(os, pdf);
		os.println("\nendobj");
	}
}
