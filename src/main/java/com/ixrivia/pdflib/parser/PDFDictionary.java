/*
 * A dictionary read from a file, held as a table from slash-prefixed keys to values. write copies
 * it into the output, renumbering references through each value's write, while toString gives the
 * values as read, references unchanged.
 */
package com.ixrivia.pdflib.parser;

import com.ixrivia.pdflib.PDFOutputStream;
import com.ixrivia.util.Hashtable;

import java.io.IOException;
import java.util.Enumeration;

public class PDFDictionary extends PDFElement {

	/** Keys are names with the slash ("/Pages"), values PDFElement */
	public Hashtable dict = new Hashtable();

	/** The /Type value, e.g. "/Page", or null */
	public String getType() {
		Object type = dict.get("/Type");
		return type == null ? null : type.toString();
	}

	public void write(PDFOutputStream os, PDFInstance pdf) throws IOException {
		os.print("<<");
		// Entries come out in the table's enumeration order, one per line; keys already carry
		// their slash, so they print as they are.
		for (Enumeration e = dict.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			os.print(key + " ");
			((PDFElement) dict.get(key)).write(os, pdf);
			os.println("");
		}
		os.print(">>");
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("<<");
		for (Enumeration e = dict.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			sb.append(key).append(' ').append(dict.get(key)).append('\n');
		}
		return sb.append(">>").toString();
	}
}
