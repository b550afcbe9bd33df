package com.ixrivia.graphics.vector;

/**
 * <p>A shape that is filled and stroked: a path or a text.</p>
 */

public abstract class Contour extends GraphicObject {

	/** null: not filled */
	public PaintSpec fill = null;
	public double fillOpacity = 1.;
	/** 0 nonzero winding, otherwise even-odd */
	public int fillRule = 0;
	/** The same, when the contour clips */
	public int clipRule = 0;
	/** null: not stroked */
	public StrokeSpec stroke = null;
	public double strokeOpacity = 1.;
}
