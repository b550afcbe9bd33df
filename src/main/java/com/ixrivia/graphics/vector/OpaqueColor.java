package com.ixrivia.graphics.vector;

import java.io.IOException;
import java.io.PrintStream;

/**
 * <p>This object stores the data of a vector graphics paint entity</p>
 *
 */

public abstract class OpaqueColor extends PaintSpec {

	/** This class represents the color values */
	public abstract double[] values();

	/**
	 * <p>This object stores the data of a vector graphics color</p>
	 *
	 */

	public static class Grayscale extends OpaqueColor {

		/** This method creates an instance of this class */
		public Grayscale(double g) {
			this.g = g;
		}

		/** This method returns color values array */
		public double[] values() {
			// Each call returns a fresh array, so callers may modify it without changing the
			// color.
			return(new double[] { g });
		}

		public void dump(PrintStream out, String ind) throws IOException {
			out.println(ind + "%<grayscale gray=\"" + g + "\">");
			out.println(ind + "  " + g + " " + "setgray");
			out.println(ind + "%</grayscale>");
		}

		/** This class represents the grayscale value */
		public double g;
	}

	/**
	 * <p>This object stores the data of a vector graphics color</p>
	 *
	 */

	public static class RGB extends OpaqueColor {

		/** This method creates an instance of this class */
		public RGB(double r, double g, double b) {
			this.r = r;
			this.g = g;
			this.b = b;
		}

		/** This method returns color values array */
		public double[] values() {
			return(new double[] { r, g, b });
		}

		public void dump(PrintStream out, String ind) throws IOException {
			out.println(ind + "%<rgb-color red=\"" + r + "\" " +
				"green=\"" + g + "\" " + "blue=\"" + b + "\">");
			out.println(ind + "  " + r + " " + g + " " + b + " " + "setrgbcolor");
			out.println(ind + "%</rgb-color>");
		}

		/** This class represents the red value */
		public double r;
		/** This class represents the green value */
		public double g;
		/** This class represents the blue value */
		public double b;
	}

	/**
	 * <p>This object stores the data of a vector graphics color</p>
	 *
	 */

	public static class CMYK extends OpaqueColor {

		/** This method creates an instance of this class */
		public CMYK(double c, double m, double y, double k) {
			this.c = c;
			this.m = m;
			this.y = y;
			this.k = k;
		}

		/** This method returns color values array */
		public double[] values() {
			// Order is cyan, magenta, yellow, black, the same operand order setcmykcolor takes.
			return(new double[] { c, m, y, k });
		}

		public void dump(PrintStream out, String ind) throws IOException {
			out.println(ind + "%<cmyk-color cyan=\"" + c + "\" " +
				"magenta=\"" + m + "\" " + "yellow=\"" + y + "\" "+
				"black=\"" + k + "\">");
			out.println(ind + "  " + c + " " + m + " " + y + " " + k + " " + "setcmykcolor");
			out.println(ind + "%</cmyk-color>");
		}

		/** This class represents the cyan value */
		public double c;
		/** This class represents the magenta value */
		public double m;
		/** This class represents the yellow value */
		public double y;
		/** This class represents the black value */
		public double k;
	}

	/**
	 * <p>This object stores the data of a vector graphics color</p>
	 *
	 */

	public static class SpotColor extends OpaqueColor {

		/** This method creates an instance of this class */
		public SpotColor(double t, String colorant, double c, double m, double y, double k) {
			this.colorant = colorant;
			this.tint = t;
			// The alternate color is CMYK here and grayscale in the other constructors; values()
			// reports the alternate, not the tint.
			this.altcolor = new CMYK(c, m, y, k);
		}

		/** This method creates an instance of this class */
		public SpotColor(double t, String colorant, double g) {
			this.colorant = colorant;
			this.tint = t;
			this.altcolor = new Grayscale(g);
		}

		/** This method creates an instance of this class */
		public SpotColor(double t, String colorant) {
			this.colorant = colorant;
			this.tint = t;
			// Without an alternate, gray 0 is used.
			this.altcolor = new Grayscale(0);
		}

		/** This method returns color values array */
		public double[] values() {
			// Returns one or four elements depending on the constructor used; the tint is not
			// included.
			return(altcolor.values());
		}

		public void dump(PrintStream out, String ind) throws IOException {
			out.println(ind + "%<spot-color colorant=\"" + colorant + "\" " +
				"tint=\"" + tint + "\">");
			// The debug line writes the tint as the black component with zero cyan, magenta and
			// yellow, whatever the alternate color is.
			out.println(ind + "   " + 0 + " " + 0 + " " + 0 + " " + tint + " " + "setcmykcolor");
			out.println(ind + "%</spot-color>");
		}

		/** This class represents the tint value */
		public double tint;
		/** This class represents the alternate color space */
		public OpaqueColor altcolor;
		/** This class represents the colorant value */
		public String colorant;
	}

	/**
	 * <p>This object stores the data of a vector graphics color</p>
	 *
	 */

	public static class Registration extends OpaqueColor {

		/** This method creates an instance of this class */
		public Registration(double t) {
			this.tint = t;
		}

		/** This method returns color values array */
		public double[] values() {
			// Returns the tint itself, while dump prints its inverse as a gray level.
			return(new double[] { tint });
		}

		public void dump(PrintStream out, String ind) throws IOException {
			out.println(ind + "%<registration-color tint=\"" + tint + "\">");
			// The tint is inverted for setgray, where 0 is black: tint 1 prints 0 setgray, and
			// tint 0.25 prints 0.75 setgray.
			out.println(ind + "  " + (1-tint) + " setgray");
			out.println(ind + "%</registration-color>");
		}

		/** This class represents the tint value */
		public double tint;
	}
}
