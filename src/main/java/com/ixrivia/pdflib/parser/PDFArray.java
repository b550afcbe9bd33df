/*
 * A PDF array read from a file. write copies each item in order through the item's own write, so
 * references inside it are renumbered, while toString gives the items in PDF syntax.
 */
package com.ixrivia.pdflib.parser;

import com.ixrivia.pdflib.PDFOutputStream;
import com.ixrivia.util.Array;

import java.io.IOException;

public class PDFArray extends PDFElement {

	/** The items (PDFElement) */
	public Array array = new Array();

	public void write(PDFOutputStream os, PDFInstance pdf) throws IOException {
		os.print("[");
		for (int i = 0; i < array.length(); i++) {
			((PDFElement) array.get(i)).write(os, pdf);
			// A space follows every item, the last too, keeping tokens apart; an empty array
			// writes [].
			os.print(" ");
		}
		os.print("]");
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < array.length(); i++)
			sb.append(array.get(i)).append(' ');
		return sb.append(']').toString();
	}
}
