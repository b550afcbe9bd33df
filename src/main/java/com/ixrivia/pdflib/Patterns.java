/*
 * Keeps a table of paint servers used on pages, giving each a content-stream name and an object
 * ID. It later writes each one under its recorded ID, as a shading pattern for gradients or a
 * tiling pattern for other patterns.
 */
package com.ixrivia.pdflib;

import com.ixrivia.graphics.UnregisteredMIMETypeException;
import com.ixrivia.graphics.vector.Gradient;
import com.ixrivia.graphics.vector.PaintServer;
import com.ixrivia.graphics.vector.Pattern;
import com.ixrivia.util.Hashtable;

import java.util.Enumeration;

public class Patterns {
  private int patternsCount;
  private Hashtable patterns;
  private Hashtable patternsOID;

  Patterns() {
    patternsCount = -1;
    patterns = new Hashtable();
    patternsOID = new Hashtable();
  }

  String getPDFPatternName(PaintServer paintServer) {
    return (String) patterns.get(paintServer);
  }

  void addPattern(PaintServer paintServer, IndirectObject id) {
    // Names run P0, P1 and so on in the order of adding, since the counter starts at -1.
    patternsCount++;
    // a simple identifier for a pattern in a content stream.
    patterns.put(paintServer, "P"+patternsCount);
    patternsOID.put(paintServer, id);
  }

  IndirectObject getPatternOID(PaintServer paintServer) {
    return (IndirectObject)patternsOID.get(paintServer);
  }

  void write(PDFOutputStream out) {
    for (Enumeration e = patterns.keys(); e.hasMoreElements();) {
      PaintServer paintServer = (PaintServer)e.nextElement();
      PDFObject pattern = null;
      try {
	if (paintServer instanceof Gradient) {
	  pattern = new ShadingPattern(getPatternOID(paintServer), (Gradient) paintServer);
	} else if (paintServer instanceof Pattern) {
	  pattern = new TilingPattern(getPatternOID(paintServer), (Pattern) paintServer);
	}
	pattern.write(out);
      } catch (UnregisteredMIMETypeException ex) {
	throw new PDFException(ex);
      }
    }
  }
}
