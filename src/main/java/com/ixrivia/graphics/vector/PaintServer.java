package com.ixrivia.graphics.vector;

/**
 * <p>A paint made of other graphics: a gradient or a pattern. Outputs keep their copies of it by
 * identity, so it keeps Object's equals and hashCode.</p>
 */

public abstract class PaintServer extends PaintSpec {

	/** Units of the coordinates: 0 the user space where it is used, 1 the bounding box of the shape */
	public int unit = 0;
	/** Transformation of the paint space, {a, b, c, d, e, f} */
	public double[] matrix = { 1, 0, 0, 1, 0, 0 };

	/** A copy with its own matrix */
	public abstract PaintServer cc();
}
