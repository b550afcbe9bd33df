package com.ixrivia.graphics.vector;

import java.io.IOException;
import java.io.PrintStream;

/**
 * <p>A run of text set at (x, y) in one font.</p>
 */

public class Text extends Contour {

	public double x, y;
	public char[] value;
	public Font font = new Font();

	/** The font of a text, in the terms FontCatalog.getFontRecord takes */
	public static class Font {
		/** Size in user units */
		public double size = 12.;
		/** Horizontal scale, 1 = normal, as PDFDocument.setHorzScale takes it */
		public double stretch = 1.;
		public String family = "Helvetica";
		public int weight = 400;
		/** normal, italic or oblique */
		public String style = "normal";
		/** normal or small-caps */
		public String variant = "normal";
	}

	public void dump(PrintStream out, String ind) throws IOException {
		out.println(ind + "%<text x=\"" + x + "\" y=\"" + y + "\" font=\"" + font.family + " "
				+ font.weight + " " + font.style + " " + font.variant + " " + font.size + "\">"
				+ new String(value) + "</text>");
	}
}
