package com.ixrivia.pdflib.parser;

import junit.framework.TestSuite;

/** Runs the JUnit 3 test nested in PDFInstance (main sources, so Surefire does not find it) */
public class PDFInstanceTest {

	public static junit.framework.Test suite() {
		return new TestSuite(PDFInstance.Test.class);
	}
}
