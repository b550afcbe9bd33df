/*
 * Holds an image placed inside a vector tree; dump prints it as one comment line showing the
 * image's display string.
 */
package com.ixrivia.graphics.vector;

import com.ixrivia.graphics.Image;

import java.io.IOException;
import java.io.PrintStream;

/**
 * <p>An image drawn inside a vector drawing.</p>
 */

public class ExternalImage extends GraphicObject {

	public Image image;

	public void dump(PrintStream out, String ind) throws IOException {
		out.println(ind + "%<image src=\"" + image.toDisplayString() + "\"/>");
	}
}
