package com.ixrivia.graphics.vector;

/**
 * <p>How a contour is stroked; the codes are PDF's.</p>
 */

public class StrokeSpec {

	public PaintSpec paint = null;
	public double thickness = 1.;
	/** 0 butt, 1 round, 2 square */
	public int lineCap = 0;
	/** 0 miter, 1 round, 2 bevel */
	public int lineJoin = 0;
	public double miterLimit = 4.;
	/** null: solid */
	public double[] dashArray = null;
	public double dashPhase = 0.;
}
