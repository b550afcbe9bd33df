package com.ixrivia.graphics.vector;

import java.io.IOException;
import java.io.PrintStream;

/**
 * <p>Base of the objects of a vector image tree, with the affine matrix helpers. A matrix is
 * {a, b, c, d, e, f}, as PDF's cm and PostScript's concat take it: a point (x, y) goes to
 * (a x + c y + e, b x + d y + f). Every helper returns a new array.</p>
 */

public abstract class GraphicObject {

	/** The following method prints out debugging information for this object. */
	public abstract void dump(PrintStream out, String ind) throws IOException;

	public static boolean isIdentityTransform(double[] m) {
		return m[0] == 1 && m[1] == 0 && m[2] == 0 && m[3] == 1 && m[4] == 0 && m[5] == 0;
	}

	/**
	 * The matrix that applies inner first, then outer: what concatenating inner (cm) inside a
	 * space already transformed by outer gives.
	 */
	public static double[] multipleMatrix(double[] outer, double[] inner) {
		return new double[] {
			inner[0] * outer[0] + inner[1] * outer[2],
			inner[0] * outer[1] + inner[1] * outer[3],
			inner[2] * outer[0] + inner[3] * outer[2],
			inner[2] * outer[1] + inner[3] * outer[3],
			inner[4] * outer[0] + inner[5] * outer[2] + outer[4],
			inner[4] * outer[1] + inner[5] * outer[3] + outer[5] };
	}

	/** The inverse matrix */
	public static double[] reverseMatrix(double[] m) {
		double det = m[0] * m[3] - m[1] * m[2];
		return new double[] { m[3] / det, -m[1] / det, -m[2] / det, m[0] / det,
			(m[2] * m[5] - m[3] * m[4]) / det, (m[1] * m[4] - m[0] * m[5]) / det };
	}

	/** m followed inside by the matrix {a, b, c, d, e, f} */
	public static double[] transform(double[] m, double a, double b, double c, double d, double e, double f) {
		return multipleMatrix(m, new double[] { a, b, c, d, e, f });
	}

	/** m followed inside by a rotation by angle degrees, counter-clockwise */
	public static double[] rotate(double[] m, double angle) {
		double r = Math.toRadians(angle), cos = Math.cos(r), sin = Math.sin(r);
		return transform(m, cos, sin, -sin, cos, 0, 0);
	}

	public static double[] translate(double[] m, double tx, double ty) {
		return transform(m, 1, 0, 0, 1, tx, ty);
	}

	public static double[] scale(double[] m, double sx, double sy) {
		return transform(m, sx, 0, 0, sy, 0, 0);
	}

	/** m followed inside by a skew along x by sx degrees and along y by sy degrees (SVG skewX, skewY) */
	public static double[] skew(double[] m, double sx, double sy) {
		return transform(m, 1, Math.tan(Math.toRadians(sy)), Math.tan(Math.toRadians(sx)), 1, 0, 0);
	}

	/** The point (x, y) mapped by m, as {x', y'} */
	public static double[] transformPoint(double[] m, double x, double y) {
		return new double[] { m[0] * x + m[2] * y + m[4], m[1] * x + m[3] * y + m[5] };
	}
}
