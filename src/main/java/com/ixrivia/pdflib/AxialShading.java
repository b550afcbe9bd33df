/*
 * Writes a type 2 (axial) shading along the gradient's start and end points over the domain 0 to
 * 1. One FunctionType3 holds the colour stops. The function gets its object number while the
 * shading body is written, and is written itself afterwards as a sub-object.
 */
package com.ixrivia.pdflib;

import com.ixrivia.graphics.vector.Gradient;

/**
 * A linear gradient, with its colour extended beyond both ends.
 */
public class AxialShading extends PDFShading {

    FunctionType3 function;

    AxialShading(IndirectObject id, Gradient gradient) {
        super(id, gradient);
    }

    String getShadingType() {
        return "2";
    }

    void writeShadingContent(PDFOutputStream out) {
        Gradient.LinearGradient gd = (Gradient.LinearGradient)gradient;
        out.println("/Coords [" + PDFOutputStream.pdf_float(gd.xbeg) + " " + PDFOutputStream.pdf_float(gd.ybeg) + " "
            + PDFOutputStream.pdf_float(gd.xend) + " " + PDFOutputStream.pdf_float(gd.yend) + "]");
        out.println("/Domain [0 1]");
        // Takes the next free object number from the stream, so writeShadingContent must run
        // before writeSubObjects, which would otherwise find function null.
        function = new FunctionType3(new IndirectObject(out.lastObjectNumber++), colorComponents);
        out.println("/Function " + function.getID().toStringR());
        out.println("/Extend [true true]");
    }

    void writeSubObjects(PDFOutputStream out) {
        setFunctionType3Intervals(out, function);
        function.write(out);
    }
}
