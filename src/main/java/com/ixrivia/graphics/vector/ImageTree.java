package com.ixrivia.graphics.vector;

/**
 * <p>A vector drawing: its root group and its box in user units.</p>
 */

public class ImageTree {

	public double startX, startY, width, height;
	public GraphicGroup root = null;

	public ImageTree(double startX, double startY, double width, double height) {
		this.startX = startX;
		this.startY = startY;
		this.width = width;
		this.height = height;
	}
}
