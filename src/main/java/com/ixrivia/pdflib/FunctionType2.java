/*
 * Writes a one-input PDF function of type 2, which interpolates exponentially between the output
 * arrays C0 and C1 with exponent N, for ncomps outputs.
 */
package com.ixrivia.pdflib;

public class FunctionType2 extends PDFFunction {
	
	double exponent;
	double[] C0;
	double[] C1;
	
	FunctionType2(IndirectObject id, int ncomps, double exponent) {
		super(id, 1, ncomps);
		this.exponent = exponent;
	}

	String getFunctionType() {
		return "2";
	}
	
	void setC0(double[] C0) {
		this.C0 = C0;
	}

	void setC1(double[] C1) {
		this.C1 = C1;
	}
	
	/**
	 * setC0 and setC1 must be called before this; each array is printed space-separated with no
	 * trailing space, and the exponent follows as /N.
	 */
	void writeFunctionContent(PDFOutputStream output) {
		output.print("/C0 [");
		for (int i = 0; i < C0.length; i++) {
			output.print(PDFOutputStream.pdf_float(C0[i]));
			if (i < C0.length - 1)
				output.print(" ");
		}
		output.println("]");
		output.print("/C1 [");
		for (int i = 0; i < C1.length; i++) {
			output.print(PDFOutputStream.pdf_float(C1[i]));
			if (i < C1.length - 1)
				output.print(" ");
		}
		output.println("]");
		output.print("/N ");
		output.println(PDFOutputStream.pdf_float(exponent));
	}

	void writeSubObjects(PDFOutputStream output) {
	}

}
