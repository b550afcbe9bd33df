package com.ixrivia.pdflib.parser;

/**
 * An integer or real number, kept as written in the file
 */
public class PDFNumeric extends PDFElement {

	public String value;

	/** True if the number is written with digits only */
	public boolean isUnsignedInteger;

	public PDFNumeric(String value, boolean unsignedInteger) {
		this.value = value;
		this.isUnsignedInteger = unsignedInteger;
	}

	public String toString() {
		return value;
	}
}
