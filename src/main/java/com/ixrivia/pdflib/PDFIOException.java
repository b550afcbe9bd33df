package com.ixrivia.pdflib;

/**
 * Content that cannot be written in the PDF structure where it was placed.
 */
public class PDFIOException extends PDFException {

    public PDFIOException(String message) {
        super(message);
    }
}
