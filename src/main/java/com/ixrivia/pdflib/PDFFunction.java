/*
 * Writes the common part of a function dictionary, its function type and the fixed domain [0 1],
 * then lets the subclass write the rest of the dictionary.
 */
package com.ixrivia.pdflib;

/**
 * A function object of one input over [0 1].
 */
public abstract class PDFFunction extends PDFObject {

    int outputDimension;

    PDFFunction(IndirectObject id, int inputDimension, int outputDimension) {
        super(id);
        this.outputDimension = outputDimension;
    }

    abstract String getFunctionType();

    abstract void writeFunctionContent(PDFOutputStream out);

    void writeBody(PDFOutputStream out) {
        out.println("/FunctionType " + getFunctionType());
        out.println("/Domain [0 1]");
        writeFunctionContent(out);
    }
}
