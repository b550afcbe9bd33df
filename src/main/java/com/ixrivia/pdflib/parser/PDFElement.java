package com.ixrivia.pdflib.parser;

import com.ixrivia.pdflib.PDFOutputStream;

import java.io.IOException;

/**
 * A value read from a PDF file. toString() gives it in PDF syntax.
 */
public abstract class PDFElement {

	/**
	 * Writes the value into the output document; indirect references in it
	 * are renumbered for the output through pdf.
	 */
	public void write(PDFOutputStream os, PDFInstance pdf) throws IOException {
		os.print(toString());
	}
}
