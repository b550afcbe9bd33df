package com.ixrivia.graphics.vector;

import java.io.IOException;
import java.io.PrintStream;

/**
 * <p>This object stores the data of a vector graphics tiling pattern.</p>
 *
 */

public class Pattern extends PaintServer {

	/** This class represents the content of the pattern */
	public GraphicGroup content = null;
	/** This class represents the horizontal shift for this pattern */
	public double xstep = 0;
	/** This class represents the vertical shift for this pattern */
	public double ystep = 0;

	/** This method creates an instance of this class */
	public Pattern(double xstep, double ystep) {
		// Starts with an empty group, so content is non-null after construction and children can
		// be appended directly.
		this.content = new GraphicGroup();
		this.xstep = xstep;
		this.ystep = ystep;
	}

	/** This method gives out a copy of this object; the content is shared */
	public PaintServer cc() {
		Pattern cc = new Pattern(xstep, ystep);
		// Content is shared with the copy, while the matrix gets its own array.
		cc.content = this.content;
		cc.unit = this.unit;
		cc.matrix = new double[this.matrix.length];
		for (int i=0; i<this.matrix.length; i++) cc.matrix[i] = this.matrix[i];
		return(cc);
	}

	public void dump(PrintStream out, String ind) throws IOException {
		out.println(ind + "%<pattern xstep=\"" + xstep + "\" ystep=\"" + ystep + "\">");
		// The "% " prefix turns every line of the nested dump into a PostScript comment line.
		content.dump(out, "% " + ind);
		out.println(ind + "%</pattern>");
	}
}
