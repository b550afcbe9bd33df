package com.ixrivia.pdflib.parser;

import com.ixrivia.pdflib.PDFOutputStream;

/**
 * A string; its bytes are held as chars 0-255
 */
public class PDFString extends PDFElement {

	public String value;

	/** True if the file wrote it in hexadecimal, and so is it written back */
	public boolean hex;

	public PDFString(String value, boolean hex) {
		this.value = value;
		this.hex = hex;
	}

	public String toString() {
		if (!hex)
			return PDFOutputStream.literal(value);
		StringBuilder sb = new StringBuilder("<");
		for (char c : value.toCharArray())
			sb.append(Character.forDigit(c >> 4, 16)).append(Character.forDigit(c & 15, 16));
		return sb.append(">").toString();
	}
}
