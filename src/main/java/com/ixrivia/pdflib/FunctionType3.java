/*
 * Writes a one-input PDF stitching function of type 3, which splits its domain at the given bounds
 * and hands each piece to a subfunction; subfunctions and bounds are kept in the order they were
 * added and written as lists.
 */
package com.ixrivia.pdflib;

import com.ixrivia.util.List;

import java.util.Enumeration;

public class FunctionType3 extends PDFFunction {

	private List subfunctions = new List();
	private List bounds = new List();
	
	FunctionType3(IndirectObject id, int ncomps) {
		super(id, 1, ncomps);
	}

	String getFunctionType() {
		return "3";
	}
	
	void addFunction(PDFFunction subfunc) {
		subfunctions.append(subfunc);
	}
	
	void addBound(double v) {
		bounds.append(new Double(v));
	}
	
	
	void writeFunctionContent(PDFOutputStream output) {
		output.print("/Functions [");
		for (Enumeration en = subfunctions.elements(); en.hasMoreElements();) {
			PDFFunction pf = (PDFFunction)en.nextElement();
			// Subfunctions appear here only as references; writeSubObjects writes each of them as
			// its own object.
			output.print(pf.getID().toStringR());
			if (en.hasMoreElements())
				output.print(" ");
		}
		output.println("]");
		
		output.print("/Bounds [");
		for (Enumeration en = bounds.elements(); en.hasMoreElements();) {
			Double bound = (Double)en.nextElement();
			output.print(PDFOutputStream.pdf_float(bound.doubleValue()));
			if (en.hasMoreElements())
				output.print(" ");
		}
		output.println("]");
		
		output.print("/Encode [");
		// Each subfunction gets the range 0 1, so three subfunctions give /Encode [0 1 0 1 0 1].
		for (int i = 0; i < subfunctions.length(); i++) {
			output.print("0 1");
			if (i < subfunctions.length() - 1)
				output.print(" ");
		}
		output.println("]");
	}

	void writeSubObjects(PDFOutputStream output) {
		for (Enumeration en = subfunctions.elements(); en.hasMoreElements();) {
			PDFFunction pf = (PDFFunction)en.nextElement();
			pf.write(output);
		}
	}
}
