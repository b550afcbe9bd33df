package com.ixrivia.graphics.vector;

import com.ixrivia.util.List;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;

/**
 * <p>A contour made of subpaths.</p>
 */

public class Path extends Contour {

	/** The subpaths, of type {@link Subpath} */
	public List subs = new List();

	/** Adds the closed rectangle with corner (x, y), width w and height h */
	public void rectangle(double x, double y, double w, double h) {
		Subpath s = new Subpath(x, y);
		s.segs.append(new Subpath.Line(x + w, y)).append(new Subpath.Line(x + w, y + h))
				.append(new Subpath.Line(x, y + h));
		s.closed = true;
		subs.append(s);
	}

	public void dump(PrintStream out, String ind) throws IOException {
		out.println(ind + "%<path>");
		out.println(ind + "  newpath");
		for (Enumeration e = subs.elements(); e.hasMoreElements();)
			((Subpath) e.nextElement()).dump(out, ind + "  ");
		out.println(ind + "%</path>");
	}
}
