package com.ixrivia.graphics.vector;

import java.io.IOException;
import java.io.PrintStream;

/**
 * <p>A link area to a URL: two opposite corners, in the space of the group that holds the link.</p>
 */

public class Link extends GraphicObject {

	public double xfrom, yfrom, xtill, ytill;
	public String dest;
	/** Open the destination in a new window */
	public boolean show = false;

	public void dump(PrintStream out, String ind) throws IOException {
		out.println(ind + "%<link dest=\"" + dest + "\" area=\"" + xfrom + " " + yfrom + " "
				+ xtill + " " + ytill + "\"/>");
	}
}
