/*
 * Writes a Separation color space as the array [/Separation /name /alternate function], whose type
 * 2 tint function maps tint 0 to white and tint 1 to the given alternate color. writeBody reserves
 * the function's object number, so it must run before writeSubObjects, which fills in the
 * function's endpoints and writes it.
 */
package com.ixrivia.pdflib;

//The Separation color space.
public class PDFSeparateColorSpace extends PDFObject {
  String name, altcolorName;
  FunctionType2 function;
  float[] altcolor;

  PDFSeparateColorSpace(IndirectObject id, String name, float[] altcolor) {
    super(id);
    this.altcolor = altcolor;
    this.name = "";
    for (int i = 0; i < name.length(); i++) {
      char ch = name.charAt(i);
      switch (ch) {
      // Tabs, line breaks and non-breaking spaces are folded into a space, which is then written
      // as "#20".
      case '\t':
      case '\n':
      case '\r':
      case (char)160:
        ch = ' ';
      }
      if (ch == ' ')
        this.name += "#20";
      else if (ch == '(' || ch == ')' || ch == '<' || ch == '>' || ch == '[' || ch == ']' ||
      ch == '{' || ch == '}' || ch == '/' || ch == '%' || ch == '#') {
        // Name delimiters and '#' are written as '#' plus the hex code, e.g. '/' (47) gives "#2f".
        this.name += "#";
        this.name += Integer.toHexString(ch);
      } else
        this.name += ch;
    }
    // Without an alternate color the fallback is one gray component of 0, so full tint renders
    // black.
    if (altcolor == null) {
      altcolorName = "DeviceGray";
      this.altcolor = new float[]{0};
    }
    switch (this.altcolor.length) {
    case 1:
      altcolorName = "DeviceGray";
      break;
    case 3:
      altcolorName = "DeviceRGB";
      break;
    case 4:
      altcolorName = "DeviceCMYK";
      break;
    default:
      altcolorName = "DeviceGray";
    }
  }

  void writeBody(PDFOutputStream out) {
    out.println("[/Separation");
    out.println("/"+name);
    out.print("/"+altcolorName+" ");
    function = new FunctionType2(new IndirectObject(out.lastObjectNumber++), altcolor.length, 1d);
    out.print(function.getID().toStringR());
    out.print("]");
  }

  void writeSubObjects(PDFOutputStream out) {
    setTransformFunction();
    function.write(out);
  }

  public void writeHead(PDFOutputStream out) throws PDFIOException {
    start_offset = out.size();
    out.println(obj_id+" obj");
  }

  void writeTail(PDFOutputStream out) throws PDFIOException {
    out.println("\nendobj");
  }

  private void setTransformFunction() {
    int dim = function.outputDimension;
    double[] C0 = new double[dim];
    double[] C1 = new double[dim];
    for (int i = 0; i < dim; i++) {
      // White is 1 in gray and RGB but 0 in CMYK, so C0 is white in each alternate space.
      if (dim == 1 || dim == 3) {
        C0[i] = 1.0;
      } else {
        C0[i] = 0.0;
      }
      C1[i] = altcolor[i];
    }
    function.setC0(C0);
    function.setC1(C1);
  }
}
