/*
 * Serves as the base for gradient shading dictionaries. writeBody emits the shading type, resolves
 * the color space from the gradient's stops and then lets the subclass write its own content.
 * Resolving the color space also sets colorComponents, which createFunctionType2 uses as the
 * output size of each interpolation function, so functions must be built after writeBody. On
 * mixed, registration or unknown stop colors, the stop list is replaced by a black-to-black pair
 * and DeviceRGB is used, and the error handler is told when one is set.
 */
package com.ixrivia.pdflib;

import com.ixrivia.graphics.vector.Gradient;
import com.ixrivia.graphics.vector.OpaqueColor;
import com.ixrivia.util.List;

import java.util.Enumeration;

public abstract class PDFShading extends PDFObject {
  Gradient gradient;
  int colorComponents = -1; // 1 - Grayscale, 3 - RGB, 4 - CMYK

  PDFShading(IndirectObject id, Gradient gradient) {
    super(id);
    this.gradient = gradient;
  }

  abstract String getShadingType();

  void writeBody(PDFOutputStream out) {
    out.println("/ShadingType "+getShadingType());
    out.println("/ColorSpace "+getColorSpace(out));
    writeShadingContent(out);
  }

  abstract void writeShadingContent(PDFOutputStream out);

  abstract void writeSubObjects(PDFOutputStream out);

  FunctionType2 createFunctionType2(PDFOutputStream out, double[] c0, double[] c1) {
    FunctionType2 function = new FunctionType2(new IndirectObject(out.lastObjectNumber++), colorComponents, 1d);
    function.setC0(c0);
    function.setC1(c1);
    return function;
  }

  /**
   * Builds a stitching function with one type 2 function per rise in offset, interpolating from
   * the previous stop's color to this one, with each interior offset as a bound. E.g. stops at 0,
   * 0.4 and 1 give two functions and the bound 0.4; stops at 0 and 0.5 give one function, the
   * bound 0.5, then a constant one for 0.5..1. Stops whose offset does not rise add nothing but
   * still become the start color of the next piece.
   */
  void setFunctionType3Intervals(PDFOutputStream out, FunctionType3 function) {
    Gradient.Stop stop_prev = (Gradient.Stop) gradient.stoplist.car();
    // The first stop is forced to offset 0 in the gradient itself, so the pieces always begin at
    // the domain start.
    stop_prev.offset = 0;
    for (Enumeration e = gradient.stoplist.elements(); e.hasMoreElements();) {
      Gradient.Stop stop = (Gradient.Stop) e.nextElement();

      if (stop.offset > stop_prev.offset) {
        function.addFunction(createFunctionType2(out, stop_prev.color.values(), stop.color.values()));
        if (stop.offset < 1) {
          function.addBound(stop.offset);
        }
      }
      stop_prev = stop;
    }

    if (stop_prev.offset < 1) {
      // Add a function for the space between the last specified stop and 1.
      function.addFunction(createFunctionType2(out, stop_prev.color.values(), stop_prev.color.values()));
    }
  }

  private boolean checkColorSpaceConsistency() {
    OpaqueColor color_prev = ((Gradient.Stop) gradient.stoplist.car()).color;

    for (Enumeration e = gradient.stoplist.elements(); e.hasMoreElements();) {
      OpaqueColor color = ((Gradient.Stop) e.nextElement()).color;

      // Only the color classes are compared, so stops of the same kind pass regardless of their
      // values.
      if (!color_prev.getClass().getName().equals(color.getClass().getName())) {
        return false;
      }
      color_prev = color;
    }
    return true;
  }

  private void setDefaultColors() {
    Gradient.Stop stop_preset = new Gradient.Stop(0, new OpaqueColor.RGB(0.0, 0.0, 0.0));
    Gradient.Stop stop_addition = new Gradient.Stop(1, new OpaqueColor.RGB(0.0, 0.0, 0.0));
    List gradient_stops = new List();
    gradient_stops.append(stop_preset).append(stop_addition);
    gradient.stoplist = gradient_stops;
    colorComponents = 3;
  }

  private String getDefaultColorSpace() {
    return "/DeviceRGB";
  }

  private String getColorSpace(PDFOutputStream out) {
    if (!checkColorSpaceConsistency()) {
      // If there are mixed color spaces in the stoplist, report an error
      // and return the default color space and default black RGB color
      if (out.doc.errorHandler != null) {
        out.doc.errorHandler.error("Mismatched colors in a gradient; gradient reverted to solid black color.");
      }
      setDefaultColors();
      return getDefaultColorSpace();
    } else {
      return getColorSpace(((Gradient.Stop) gradient.stoplist.car()).color, out);
    }
  }

  private String getColorSpace(OpaqueColor color, PDFOutputStream out) {
    if (color instanceof OpaqueColor.RGB) {
      colorComponents = 3;
      return "/DeviceRGB";
    } else if (color instanceof OpaqueColor.CMYK) {
      colorComponents = 4;
      return "/DeviceCMYK";
    } else if (color instanceof OpaqueColor.Grayscale) {
      colorComponents = 1;
      return "/DeviceGray";
    } else if (color instanceof OpaqueColor.SpotColor) {
      return getColorSpace(((OpaqueColor.SpotColor) color).altcolor, out);
    } else if (color instanceof OpaqueColor.Registration) {
      if (out.doc.errorHandler != null) {
        out.doc.errorHandler.warning("Unsuported color space in a gradient; gradient reverted to solid black color.");
      }
      setDefaultColors();
      return getDefaultColorSpace();
    } else {
      if (out.doc.errorHandler != null) {
        out.doc.errorHandler.error("Unexpected color space in a gradient; gradient reverted to solid black color.");
      }
      setDefaultColors();
      return getDefaultColorSpace();
    }
  }
}
