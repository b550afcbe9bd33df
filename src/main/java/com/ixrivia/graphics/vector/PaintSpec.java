package com.ixrivia.graphics.vector;

import java.io.IOException;
import java.io.PrintStream;

/**
 * <p>What fills or strokes a contour: an opaque colour or a paint server.</p>
 */

public abstract class PaintSpec {

	/** The following method prints out debugging information for this object. */
	public abstract void dump(PrintStream out, String ind) throws IOException;
}
