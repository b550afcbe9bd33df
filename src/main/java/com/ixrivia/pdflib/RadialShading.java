package com.ixrivia.pdflib;

import com.ixrivia.graphics.vector.Gradient;

public class RadialShading extends PDFShading {

  FunctionType3 function;

  RadialShading(IndirectObject id, Gradient gradient) {
    super(id, gradient);
  }

  String getShadingType() {
    return "3";
  }

  void writeShadingContent(PDFOutputStream out) {
    Gradient.RadialGradient gd = (Gradient.RadialGradient) super.gradient;
    out.print("/Coords [");
    out.print(
        ""+gd.xbeg+
        " "+gd.ybeg+
        " "+gd.rbeg+
        " "+gd.xend+
        " "+gd.yend+
        " "+gd.rend);
    out.println("]");
    // Consider always only the first 0..1 domain.
    out.println("/Domain [0 1]");

    // colorComponents is already set here, because writeBody resolves the color space before
    // calling writeShadingContent.
    function = new FunctionType3(new IndirectObject(out.lastObjectNumber++), colorComponents);
    // Link the FunctionType3 instance to the Shading
    out.println("/Function " + function.getID().toStringR());
    // Nothing is painted before the start circle, and the end color extends past the end circle.
    out.println("/Extend [false true]");
  }

  void writeSubObjects(PDFOutputStream out) {
    // The intervals are built only now, so their object numbers come after the function's own.
    setFunctionType3Intervals(out, function);
    // Write the functions separately, they are referenced from the /Function key.
    function.write(out);
  }
}
