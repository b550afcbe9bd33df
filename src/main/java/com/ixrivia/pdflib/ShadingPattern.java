package com.ixrivia.pdflib;

import com.ixrivia.graphics.vector.Gradient;

public class ShadingPattern extends PDFPattern {

  PDFShading shading = null;

  ShadingPattern(IndirectObject id, Gradient gradient) {
    super(id, gradient);
  }

  String getPatternType() {
    return "2";
  }

  void writePatternContent(PDFOutputStream out) {
    // Only linear and radial gradients are handled. Any other kind leaves shading null.
    if (super.paintServer instanceof Gradient.LinearGradient) {
      shading = new AxialShading(new IndirectObject(out.lastObjectNumber++), (Gradient) super.paintServer);
    } else if (super.paintServer instanceof Gradient.RadialGradient) {
      shading = new RadialShading(new IndirectObject(out.lastObjectNumber++), (Gradient) super.paintServer);
    }
    // Link the Shading instance to the ShadingPattern
    out.println("/Shading " + shading.getID().toStringR());
  }

  void writeSubObjects(PDFOutputStream out) {
    // Write the shading separately, it is referenced from the /Shading key.
    shading.write(out);
  }
}
