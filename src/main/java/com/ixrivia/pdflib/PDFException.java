package com.ixrivia.pdflib;

/**
 * A failure while writing PDF.
 */
public class PDFException extends RuntimeException {

    public PDFException(String message) {
        super(message);
    }

    public PDFException(Throwable cause) {
        super(cause);
    }
}
