package com.ixrivia.pdflib.parser;

/**
 * A name, kept as written in the file
 */
public class PDFName extends PDFElement {

	/** The name with its slash, e.g. "/Type" */
	public String value;

	public PDFName(String value) {
		this.value = value;
	}

	public String toString() {
		return value;
	}
}
