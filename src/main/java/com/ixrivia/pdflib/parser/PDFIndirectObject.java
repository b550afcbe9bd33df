package com.ixrivia.pdflib.parser;

import com.ixrivia.pdflib.PDFOutputStream;

/**
 * A reference "n g R"
 */
public class PDFIndirectObject extends PDFElement {

	int num, gen;

	public PDFIndirectObject(int num, int gen) {
		this.num = num;
		this.gen = gen;
	}

	/** The object number */
	public int intValue() {
		return num;
	}

	/**
	 * Writes the reference under the object's number in the output. An object
	 * met for the first time gets the next free number there and joins
	 * pdf.pendingObjects, to be copied later.
	 */
	public void write(PDFOutputStream os, PDFInstance pdf) {
		String key = "" + num;
		if (!pdf.converObjects.containsKey(key)) {
			os.lastObjectNumber = pdf.addNewID(key, Integer.valueOf(os.lastObjectNumber));
			pdf.pendingObjects.append(key);
		}
		os.print(pdf.converObjects.get(key) + " 0 R");
	}

	public String toString() {
		return num + " " + gen + " R";
	}
}
