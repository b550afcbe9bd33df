/*
 * A true or false value read from a file, printed as its keyword.
 */
package com.ixrivia.pdflib.parser;

public class PDFBoolean extends PDFElement {

	public boolean value;

	public PDFBoolean(boolean value) {
		this.value = value;
	}

	public String toString() {
		return String.valueOf(value);
	}
}
