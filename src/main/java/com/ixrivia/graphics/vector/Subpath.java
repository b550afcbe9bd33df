package com.ixrivia.graphics.vector;

import com.ixrivia.util.List;

import java.io.PrintStream;
import java.util.Enumeration;

/**
 * <p>One connected piece of a path: a start point and the segments that follow it.</p>
 */

public class Subpath {

	public double startX, startY;
	/** The segments, of type {@link Segment} */
	public List segs = new List();
	public boolean closed = false;

	public Subpath(double startX, double startY) {
		this.startX = startX;
		this.startY = startY;
	}

	public static abstract class Segment {
		public double xend, yend;
	}

	/** A straight line to (xend, yend) */
	public static class Line extends Segment {
		public Line(double xend, double yend) {
			this.xend = xend;
			this.yend = yend;
		}
	}

	/** A cubic Bezier curve to (xend, yend) */
	public static class Curve extends Segment {
		public double cpx1, cpy1, cpx2, cpy2;

		public Curve(double cpx1, double cpy1, double cpx2, double cpy2, double xend, double yend) {
			this.cpx1 = cpx1;
			this.cpy1 = cpy1;
			this.cpx2 = cpx2;
			this.cpy2 = cpy2;
			this.xend = xend;
			this.yend = yend;
		}
	}

	/** Prints the subpath as PostScript path operators */
	void dump(PrintStream out, String ind) {
		out.println(ind + startX + " " + startY + " moveto");
		for (Enumeration e = segs.elements(); e.hasMoreElements();) {
			Segment s = (Segment) e.nextElement();
			out.println(ind + (s instanceof Curve ? ((Curve) s).cpx1 + " " + ((Curve) s).cpy1 + " "
					+ ((Curve) s).cpx2 + " " + ((Curve) s).cpy2 + " " : "")
					+ s.xend + " " + s.yend + (s instanceof Curve ? " curveto" : " lineto"));
		}
		if (closed)
			out.println(ind + "closepath");
	}
}
