package com.ixrivia.pdflib;

/**
 * An external file (such as a PDF placed as an image) that cannot be used.
 */
public class PDFExternalFileException extends PDFException {

    public PDFExternalFileException(String message) {
        super(message);
    }
}
