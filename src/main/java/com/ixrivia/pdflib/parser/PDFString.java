package com.ixrivia.pdflib.parser;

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
		StringBuilder sb = new StringBuilder(hex ? "<" : "(");
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (hex)
				sb.append(Character.forDigit(c >> 4, 16)).append(Character.forDigit(c & 15, 16));
			else if (c == '\r')
				sb.append("\\r");
			else
				sb.append(c == '(' || c == ')' || c == '\\' ? "\\" : "").append(c);
		}
		return sb.append(hex ? ">" : ")").toString();
	}
}
