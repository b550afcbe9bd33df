package com.ixrivia.graphics.vector;

import com.ixrivia.util.List;

import java.io.IOException;
import java.io.PrintStream;

/**
 * <p>This paint source implements a gradient</p>
 *
 */

public abstract class Gradient extends PaintServer {

	/** This class represents the list of gradient stops */
	public List stoplist = new List();

	/**
	 * <p>This class represents a gradient stop</p>
	 *
	 */

	public static class Stop {

		/** This class represents a gradient stop offset */
		public double offset = 0.;
		/** This class represents a gradient stop color */
		public OpaqueColor color = null;

		/** This method creates an instance of this class */
		public Stop(double offset, OpaqueColor color) {
			// Nothing here checks the offset's range or keeps stops ordered by offset, and color
			// may be null.
			this.offset = offset;
			this.color = color;
		}
	}

	/**
	 * <p>This paint source implements a linear gradient</p>
	 *
	 */

	public static class LinearGradient extends Gradient {

		/** This method creates an instance of this class */
		public LinearGradient(double xbeg, double ybeg, double xend, double yend) {
			this.xbeg = xbeg;
			this.ybeg = ybeg;
			this.xend = xend;
			this.yend = yend;
		}

		/** This method gives out a copy of this object; the stop list is shared */
		public PaintServer cc() {
			// The matrix gets its own array, so transforming the copy leaves the original
			// unchanged. The stop list is shared, so a stop added to either gradient appears in
			// both.
			LinearGradient cc = new LinearGradient(xbeg, ybeg, xend, yend);
			cc.unit = unit;
			cc.matrix = new double[matrix.length];
			for (int i=0; i<matrix.length; i++) cc.matrix[i] = matrix[i];
			cc.stoplist = stoplist;
			return cc;
		}

		public void dump(PrintStream out, String ind) throws IOException {
			// Only a marker is written; coordinates and stops are not dumped.
			out.println(ind + "%<linear-gradient/>");
		}

		/** This class represents the beginning x in canvas dimensions */
		public double xbeg;
		/** This class represents the beginning y in canvas dimensions */
		public double ybeg;
		/** This class represents the end x in canvas dimensions */
		public double xend;
		/** This class represents the end y in canvas dimensions */
		public double yend;
	}

	/**
	 * <p>This paint source implements a radial gradient</p>
	 *
	 */

	public static class RadialGradient extends Gradient {

		/** This method creates an instance of this class */
		public RadialGradient(
			double xbeg, double ybeg, double rbeg,
			double xend, double yend, double rend
		) {
			this.xbeg = xbeg;
			this.ybeg = ybeg;
			this.rbeg = rbeg;
			this.xend = xend;
			this.yend = yend;
			this.rend = rend;
		}

		/** This method gives out a copy of this object; the stop list is shared */
		public PaintServer cc() {
			// As with the linear gradient, the matrix is copied element by element while the stop
			// list is shared with the copy.
			RadialGradient cc = new RadialGradient(xbeg, ybeg, rbeg, xend, yend, rend);
			cc.unit = unit;
			cc.matrix = new double[matrix.length];
			for (int i=0; i<matrix.length; i++) cc.matrix[i] = matrix[i];
			cc.stoplist = stoplist;
			return cc;
		}

		public void dump(PrintStream out, String ind) throws IOException {
			// Only a marker is written; circles and stops are not dumped.
			out.println(ind + "%<radial-gradient/>");
		}

		/** This class represents the beginning x in canvas dimensions */
		public double xbeg;
		/** This class represents the beginning y in canvas dimensions */
		public double ybeg;
		/** This class represents the beginning radius in canvas dimensions */
		public double rbeg;
		/** This class represents the end x in canvas dimensions */
		public double xend;
		/** This class represents the end y in canvas dimensions */
		public double yend;
		/** This class represents the end radius in canvas dimensions */
		public double rend;
	}
}
