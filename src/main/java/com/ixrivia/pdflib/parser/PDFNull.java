/*
 * The null object read from a file, printed as the keyword null.
 */
package com.ixrivia.pdflib.parser;

public class PDFNull extends PDFElement {

	public String toString() {
		return "null";
	}
}
