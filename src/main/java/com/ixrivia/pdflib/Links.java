package com.ixrivia.pdflib;

import com.ixrivia.util.List;

import java.util.Enumeration;

/**
 * The class is responsible for processing of pdf's links output.
 */
public class Links {
	
	List links;
	
	Links() {
		links = new List();
	}
	
	void addLink(Annot link) {
		links.append(link);
	}
	
	/**
	 * Annotations are written in the order they were added.
	 */
	void write(PDFOutputStream out) {
		for (Enumeration en = links.elements(); en.hasMoreElements();) {
			Annot annot = (Annot)en.nextElement();
			annot.write(out);
		}
	}
}
